/*
 * Runs a tracked activity: onCreate builds the location, auto-mark and calorie producers, and each
 * start, pause, resume or stop command is passed to all of them in list order. Producers feed
 * keyfigures into one shared map through the delegate. While running, a tick on the main looper
 * adds duration and timestamp, hands the controller a copied scan and reschedules itself every
 * second. Duration counts only running time, because a pause folds the elapsed span into runTime
 * and a resume restarts the clock.
 */
package net.drarinix.app.android.service;

import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.drarinix.app.android.log.LoggerFactory;
import net.drarinix.app.android.model.Keyfigure;
import net.drarinix.app.android.model.Scan;
import net.drarinix.app.android.model.activity.RunningActivity;
import net.drarinix.app.android.model.sportkind.Sportkind;
import net.drarinix.app.android.model.sportkind.StaticSportlet;
import net.drarinix.app.android.mvc.Controller;
import net.drarinix.app.android.service.automark.AutoMarkerProducer;
import net.drarinix.app.android.service.calorie.CalorieProducer;
import net.drarinix.app.android.service.location.LocationProducer;

import org.slf4j.Logger;

import roboguice.RoboGuice;
import roboguice.service.RoboService;

/**
 * Creates and drives the telemetry producers and, once a second while a run goes on, hands a scan
 * of the latest keyfigures to the controller's scan listeners. Java lets no class implement its own
 * nested interface, so the producers get an inner delegate that speaks for the service.
 */
public class TelemetryService extends RoboService {

	private static final Logger LOG = LoggerFactory.logger();

	public static final String ACTION_START = "net.drarinix.app.android.service.START";
	public static final String ACTION_PAUSE = "net.drarinix.app.android.service.PAUSE";
	public static final String ACTION_RESUME = "net.drarinix.app.android.service.RESUME";
	public static final String ACTION_STOP = "net.drarinix.app.android.service.STOP";
	/** With ACTION_START: the name of a StaticSportlet. */
	public static final String EXTRA_SPORTLET = "sportlet";

	/**
	 * Milliseconds between scans, and also the delay before the first one, so a start shows its
	 * first scan after one second.
	 */
	private static final long SCAN_INTERVAL = 1000;

	/**
	 * Static, replaced by each start command and read through getRunningActivity; null before the
	 * first start.
	 */
	private static RunningActivity runningActivity;

	/**
	 * What the producers may ask of the service.
	 */
	public interface TelemetryServiceDelegate {

		void pushTelemetry(List<Keyfigure> data);

		Object getSystemService(String name);

		void setStateFlag(int flag);

		void clearStateFlag(int flag);
	}

	/**
	 * Latest keyfigure of each type, overwritten by producer pushes and by each tick; emptied on
	 * start so one run's values do not show in the next.
	 */
	private final Map<Keyfigure.Type, Keyfigure> keyfigures = new EnumMap<Keyfigure.Type, Keyfigure>(Keyfigure.Type.class);
	private final Handler handler = new Handler(Looper.getMainLooper());
	private List<TelemetryProducer> producers;
	/**
	 * Bits set and cleared by producers through the delegate, read back only through
	 * getStateFlags.
	 */
	private int stateFlags = 0;
	// milliseconds run before the last start or resume, and when that was
	private long runTime;
	private long runningSince;

	private final TelemetryServiceDelegate delegate = new TelemetryServiceDelegate() {
		@Override
		public void pushTelemetry(final List<Keyfigure> data) {
			for (final Keyfigure keyfigure : data) {
				keyfigures.put(keyfigure.getType(), keyfigure);
			}
		}

		@Override
		public Object getSystemService(final String name) {
			return TelemetryService.this.getSystemService(name);
		}

		@Override
		public void setStateFlag(final int flag) {
			stateFlags |= flag;
		}

		@Override
		public void clearStateFlag(final int flag) {
			stateFlags &= ~flag;
		}
	};

	private final Runnable scanTick = new Runnable() {
		@Override
		public void run() {
			final long now = System.currentTimeMillis();
			// Whole seconds of running time, floored by the long division: after 2000 ms run
			// before a pause and 1500 ms since the resume, (2000 + 1500) / 1000 gives 3.
			keyfigures.put(Keyfigure.Type.DURATION, new Keyfigure(Keyfigure.Type.DURATION, (runTime + now - runningSince) / 1000));
			keyfigures.put(Keyfigure.Type.TIMESTAMP, new Keyfigure(Keyfigure.Type.TIMESTAMP, now));
			Controller.getInstance().fireScan(new Scan(keyfigures));
			// Reschedules itself, so ticks go on until removeCallbacks cancels the pending one.
			handler.postDelayed(this, SCAN_INTERVAL);
		}
	};

	public static RunningActivity getRunningActivity() {
		return runningActivity;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		LOG.debug("onCreate()");

		producers = Arrays.asList(new LocationProducer(delegate, false), new AutoMarkerProducer(delegate, false), new CalorieProducer(delegate, false));
		for (final TelemetryProducer producer : producers) {
			// Members are injected before init, so init may already use them.
			RoboGuice.getInjector(this).injectMembers(producer);
			producer.init();
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		final String action = intent.getAction();
		LOG.debug("onStartCommand() action: {}", action);

		if (ACTION_START.equals(action)) {
			// valueOf throws when the extra is missing or names no StaticSportlet.
			runningActivity = new RunningActivity(new Sportkind(StaticSportlet.valueOf(intent.getStringExtra(EXTRA_SPORTLET))));
			keyfigures.clear();
			runTime = 0;
		} else if (ACTION_PAUSE.equals(action)) {
			// Adds the span since the last start or resume to runTime, so the ticks after a resume
			// do not count the pause.
			runTime += System.currentTimeMillis() - runningSince;
		}
		// Cancels any pending tick for every action, so pause and stop halt the scans and a
		// repeated start or resume never leaves two ticks running.
		handler.removeCallbacks(scanTick);
		if (ACTION_START.equals(action) || ACTION_RESUME.equals(action)) {
			runningSince = System.currentTimeMillis();
			handler.postDelayed(scanTick, SCAN_INTERVAL);
		}

		// An action other than the four leaves the producers untouched, though it has still
		// cancelled the tick above.
		for (final TelemetryProducer producer : producers) {
			if (ACTION_START.equals(action)) {
				producer.start();
			} else if (ACTION_PAUSE.equals(action)) {
				producer.pause();
			} else if (ACTION_RESUME.equals(action)) {
				producer.resume();
			} else if (ACTION_STOP.equals(action)) {
				producer.stop();
			}
		}
		super.onStartCommand(intent, flags, startId);
		// a run is not taken up again after the system has killed the service
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		LOG.debug("onDestroy()");

		// Stops the tick before the producers are torn down.
		handler.removeCallbacks(scanTick);
		for (final TelemetryProducer producer : producers) {
			producer.destroy();
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(final Intent intent) {
		return null;
	}

	public int getStateFlags() {
		return stateFlags;
	}
}
