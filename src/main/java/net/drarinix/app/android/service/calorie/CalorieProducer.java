/*
 * Estimates energy burned during an activity and pushes the running total as an ECO key figure.
 * init reads the body weight from the default shared preferences into a Holder. start subscribes
 * to scans, takes the sportlet of the running activity and stamps the current time; resume stamps
 * it again so paused time is not counted. onScan turns the gap since the last stamp into whole
 * seconds, gets a ratio for the scan's speed and sportlet from calorieRatio, and adds the scaled
 * product to the total. Nothing is computed unless the weight is above zero.
 */
package net.drarinix.app.android.service.calorie;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.inject.Inject;

import java.util.Collections;
import java.util.List;

import net.drarinix.app.android.brand.mysportics.R;
import net.drarinix.app.android.log.LoggerFactory;
import net.drarinix.app.android.model.Keyfigure;
import net.drarinix.app.android.model.Scan;
import net.drarinix.app.android.model.activity.RunningActivity;
import net.drarinix.app.android.model.sportkind.StaticSportlet;
import net.drarinix.app.android.mvc.Controller;
import net.drarinix.app.android.mvc.ScanListener;
import net.drarinix.app.android.service.TelemetryProducer;
import net.drarinix.app.android.service.TelemetryService;
import net.drarinix.app.android.service.util.NumberConverter;

import org.slf4j.Logger;

import roboguice.inject.InjectResource;

/**
 * Responsible for calculating the calories during a sport activity
 */
public class CalorieProducer extends TelemetryProducer implements ScanListener {

	private final static Logger LOG = LoggerFactory.logger();

	/**
	 * Factor applied to every calorie increment.
	 */
	private final static double ECO_CONSTANT = 0.85;

	// State
	@Inject
	private Context context;
	@InjectResource(R.string.pref_weight)
	private String KEY_WEIGHT;
	private Controller controller;
	private RunningActivity runningActivity;
	private StaticSportlet sportlet;
	private CalorieProducer.Holder holder;

	private TelemetryService.TelemetryServiceDelegate serviceDelegate;

	public CalorieProducer(final TelemetryService.TelemetryServiceDelegate serviceDelegate, final boolean tailoring) {
		super(serviceDelegate, tailoring);
		this.serviceDelegate = serviceDelegate;
	}

	@Override
	public void init() {
		LOG.debug("onInit()");

		controller = Controller.getInstance();

		// "0.0d" is the fallback when no weight is stored; whatever number it converts to, onScan
		// computes only for weights above zero.
		String weightString = getSharedPreferences().getString(KEY_WEIGHT, "0.0d");
		double weight = NumberConverter.convertStringToDouble(weightString);
		holder = new Holder(weight);
	}

	@Override
	public void start() {
		LOG.debug("onStart()");

		controller.registerScanListener(this);

		runningActivity = TelemetryService.getRunningActivity();
		sportlet = runningActivity.getSportkind().getSportlet();
		// Set from the wall clock in milliseconds; onScan measures against it and then replaces it
		// with the scan's TIMESTAMP value.
		holder.lastTime = System.currentTimeMillis();
	}

	@Override
	public void pause() {
		LOG.debug("onPause()");

		controller.removeScanListener(this);
	}

	@Override
	public void resume() {
		LOG.debug("onResume()");

		controller.registerScanListener(this);
		// the paused time is not active time
		holder.lastTime = System.currentTimeMillis();
	}

	@Override
	public void stop() {
		LOG.debug("onStop()");
	}

	@Override
	public void destroy() {
		LOG.debug("onDestroy()");

		controller.removeScanListener(this);
		controller = null;
		holder = null;
	}

	@Override
	public void onScan(final Scan data) {

		if ((holder != null) && (data != null) && (holder.weight > 0.0)) {

			// The TIMESTAMP figure is read without a null check, unlike SPEED and DURATION, so
			// every scan reaching here is expected to carry it.
			Double timestamp = data.getKeyfigure(Keyfigure.Type.TIMESTAMP).getValue();
			Keyfigure kf_speed = data.getKeyfigure(Keyfigure.Type.SPEED);
			Keyfigure kf_dur = data.getKeyfigure(Keyfigure.Type.DURATION);
			// whole seconds since the last calculation
			double time = (timestamp.longValue() - holder.lastTime) / 1000;

			if ((runningActivity != null) && (kf_speed != null) && (kf_dur != null)) {
				double calorieRatio = calorieRatio(sportlet, kf_speed.getValue());
				// lastTime advances only when at least one whole second has passed, so closely
				// spaced scans add up into a later increment instead of being dropped.
				if ((holder != null) && (time > 0)) {
					// The step is the ratio divided by 60, times the minutes, the weight and 0.85.
					// Running at 3 m/s gives a ratio of 10.8; after 60 s at a weight of 70 the
					// total grows by (10.8/60) × 1 × 70 × 0.85 = 10.71.
					holder.calorie += ((calorieRatio / 60) * (time / 60) * holder.weight * ECO_CONSTANT);
					holder.lastTime = timestamp.longValue();
					// The pushed value is the cumulative total since init, not the step. It is
					// pushed whenever the step time is positive, even when the ratio is 0.
					Keyfigure kf_eco = new Keyfigure(Keyfigure.Type.ECO, holder.calorie);
					List<Keyfigure> dataList = Collections.singletonList(kf_eco);
					serviceDelegate.pushTelemetry(dataList);
				}
			}
		}
	}

	private double calorieRatio(final StaticSportlet sportlet, final Double speed) {
		double metValue = 0.0;
		// Multiplying by 3.6 turns m/s into km/h, so 3 m/s becomes 10.8 km/h.
		Double kmh = speed * (3600.0 / 1000.0); // m/sec. --> km/h
		switch (sportlet) {
		case SPORTLET_RUNNING:
			// Running uses 7 up to 7 km/h and for NaN or infinite speeds, the km/h value itself
			// above 7, and 0 at exactly zero.
			metValue = 7.0; // MET Value: range(7-9)
			if (!kmh.isNaN() && !kmh.isInfinite() && (kmh > 7.0)) {
				metValue = kmh;
			} else if ((!kmh.isNaN() && !kmh.isInfinite()) && (kmh == 0.0)) {
				metValue = 0.0;
			}
			break;
		case SPORTLET_CYCLING:
			// Cycling uses 4 up to 16 km/h and (kmh - 4) / 2 above that, so 20 km/h gives 8;
			// exactly zero gives 0.
			metValue = 4.0; // MET Value: 4 or formula (kmh-4)/2
			if (!kmh.isNaN() && !kmh.isInfinite() && (kmh > 16.0)) {
				metValue = ((kmh - 4.0) / 2.0);
			} else if ((!kmh.isNaN() && !kmh.isInfinite()) && (kmh == 0.0)) {
				metValue = 0.0;
			}
			break;
		case SPORTLET_AQUATICS:
			// Aquatics and skating use 7 at every speed, including zero.
			metValue = 7.0; // MET Value: 7
			break;
		case SPORTLET_SKATING:
			metValue = 7.0; // MET Value: range(5.5-12) or 7
			break;

		case SPORTLET_SKIING:
			// Skiing keeps the initial 0 for zero, negative, NaN or infinite speeds. From 12 km/h
			// up it is 14, and below that it is speed / 2 + 5, so 8 km/h gives 9 and just under 12
			// gives almost 11.
			if (!kmh.isNaN() && !kmh.isInfinite() && (kmh >= 12)) {
				metValue = 14.0;
			} else if ((!kmh.isNaN() && !kmh.isInfinite()) && (kmh <= 0.0)) {

			} else if (!kmh.isNaN() && !kmh.isInfinite()) {
				metValue = (kmh / 2) + 5; // MET Value: (speed/2)+5
			}
			break;

		default:
			// Any other sportlet gets 1 for a finite speed and 0 otherwise.
			if (!kmh.isNaN() && !kmh.isInfinite()) {
				metValue = 1.0;
			}
			break;
		}
		return metValue;
	}

	private SharedPreferences getSharedPreferences() {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	/**
	 * Per-activity accumulator: lastTime is the last counted moment in milliseconds, calorie is
	 * the running total, and weight is fixed at init.
	 */
	public static class Holder {

		long lastTime = 0;
		double calorie;
		private final Double weight;

		public Holder(final Double weight) {
			this.weight = weight;
		}

	}

}
