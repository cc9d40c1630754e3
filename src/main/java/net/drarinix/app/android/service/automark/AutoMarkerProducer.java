/*
 * Fires automatic split marks during an activity, either when the elapsed duration hits an exact
 * multiple of a set interval or when the covered distance passes the next multiple of it. init
 * must run first: it fetches the Controller and reads the mode and interval from the default
 * shared preferences into a Holder. start and resume subscribe to scans, and pause and destroy
 * unsubscribe. onScan checks each scan and sends each hit back through the Controller as a
 * REPORT_AUTOMATIC_MARK sport event carrying a MarkValues.
 */
package net.drarinix.app.android.service.automark;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.inject.Inject;

import net.drarinix.app.android.brand.mysportics.R;
import net.drarinix.app.android.log.LoggerFactory;
import net.drarinix.app.android.model.Keyfigure;
import net.drarinix.app.android.model.Scan;
import net.drarinix.app.android.model.marks.user.MarkValues;
import net.drarinix.app.android.model.spectation.Relation;
import net.drarinix.app.android.mvc.Controller;
import net.drarinix.app.android.mvc.ScanListener;
import net.drarinix.app.android.mvc.SportEvent;
import net.drarinix.app.android.service.TelemetryProducer;
import net.drarinix.app.android.service.TelemetryService;

import org.slf4j.Logger;

import roboguice.inject.InjectResource;

public class AutoMarkerProducer extends TelemetryProducer implements ScanListener {

	private final static Logger LOG = LoggerFactory.logger();

	// State
	@Inject
	private Context context;
	@InjectResource(R.string.pref_intervals)
	private String KEY_POSITION;
	@InjectResource(R.string.pref_intervals_value)
	private String KEY_VALUE;
	private Controller controller = null;
	/**
	 * Holds the mode, interval and distance-mark counter. It is rebuilt on every init, so the
	 * counter only restarts there, and destroy sets it to null, which turns later scans into
	 * no-ops.
	 */
	private AutoMarkerProducer.Holder holder;

	private final TelemetryService.TelemetryServiceDelegate serviceDelegate;

	public AutoMarkerProducer(final TelemetryService.TelemetryServiceDelegate serviceDelegate, final boolean tailoring) {
		super(serviceDelegate, tailoring);
		this.serviceDelegate = serviceDelegate;
	}

	@Override
	public void init() {
		LOG.debug("onInit()");

		controller = Controller.getInstance();

		int position = getSharedPreferences().getInt(KEY_POSITION, 0);
		int value = getSharedPreferences().getInt(KEY_VALUE, 0);
		holder = new AutoMarkerProducer.Holder(position, value);
	}

	@Override
	public void start() {
		LOG.debug("onStart()");

		controller.registerScanListener(this);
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
		// A mode of 0, which is also the default when the preference is missing, disables marking;
		// modes other than 1 and 2 match no case and do nothing.
		if ((holder != null) && (holder.position != 0)) {
			Keyfigure kf_dist = data.getKeyfigure(Keyfigure.Type.DISTANCE);
			Keyfigure kf_dur = data.getKeyfigure(Keyfigure.Type.DURATION);
			MarkValues splitMarkValues = null;
			switch (holder.position) {
			case 1: // by time
				if (kf_dur != null) {
					Double duration = kf_dur.getValue();
					// Only exact multiples fire. With an interval of 60, a duration of 120.0 marks
					// while 119.0 or 120.5 do not, so a scan stream that skips the exact value
					// gives no mark for that interval. An interval of 0 or less disables it.
					if ((holder.value > 0) && (duration > 0) && (duration % holder.value == 0)) {
						/*
						 * modulo will return remainder of the divide operation
						 */
						LOG.debug("onScan() automark by time " + holder.value + " sec");
						splitMarkValues = new MarkValues(Keyfigure.Type.DURATION, Relation.EQ, holder.value);
						fireSportEvent(SportEvent.Type.REPORT_AUTOMATIC_MARK, splitMarkValues);
					}
				}
				break;
			case 2: // by distance
				if (kf_dist != null) {
					Double distance = kf_dist.getValue();
					LOG.debug("onScan() automark by distance " + holder.value + " meter");
					// count holds the number of the next mark and starts at 1. With an interval of
					// 1000, a truncated distance of 1001 gives 1001 - 1000 = 1 > 0, so it marks
					// and count becomes 2; exactly 1000 does not mark. A jump past several
					// multiples marks once, and the rest follow one per later scan.
					if ((holder.value > 0) && ((distance.intValue() - (holder.value * holder.count)) > 0)) {
						splitMarkValues = new MarkValues(Keyfigure.Type.DISTANCE, Relation.EQ, holder.value);
						fireSportEvent(SportEvent.Type.REPORT_AUTOMATIC_MARK, splitMarkValues);
						holder.count++;
					}
				}
				break;
			}
		}
	}

	private void fireSportEvent(final SportEvent.Type type, final Object extra) {
		// The event carries this producer as its source and the MarkValues as its extra.
		SportEvent event = new SportEvent(this, type, extra);
		controller.fireSportEvent(event);
	}

	private SharedPreferences getSharedPreferences() {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	private static class Holder {
		public int position = 0;
		public int value = 0;
		public int count = 1;

		public Holder(int pos, int val) {
			position = pos;
			value = val;
		}
	}

}
