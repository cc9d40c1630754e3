/*
 * Turns GPS fixes into telemetry key figures and pushes one list per fix through the service
 * delegate. requestLocationUpdates registers this listener for GPS updates on the main looper and
 * mirrors GPS availability in state flag 8, which the provider callbacks also set and clear. start
 * resets the distance state and sets isRunning. Only while that flag is set does onLocationChanged
 * pass fixes to handleLocation. stop clears the flag but leaves updates registered, and only
 * destroy removes them. handleLocation keeps a copy of each fix so the next one can derive speed
 * and distance.
 */
package net.drarinix.app.android.service.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.inject.Inject;

import java.util.LinkedList;
import java.util.List;

import net.drarinix.app.android.log.LoggerFactory;
import net.drarinix.app.android.model.Keyfigure;
import net.drarinix.app.android.service.TelemetryProducer;
import net.drarinix.app.android.service.TelemetryService;

import org.slf4j.Logger;

public class LocationProducer extends TelemetryProducer implements LocationListener {

	private static final Logger LOG = LoggerFactory.logger();

	/**
	 * Minimum interval in milliseconds and minimum distance in meters handed to the
	 * LocationManager for GPS updates.
	 */
	private static final long MIN_UPDATE_TIME_HINT = 1000;
	private static final float MIN_UPDATE_DISTANCE = 1.0f;
	/**
	 * Divisor that turns millisecond differences into seconds.
	 */
	private static final double SECOND_IN_MILLIS = 1000;

	@Inject
	private Context context;

	/**
	 * Previous handled fix. It is null right after start, so the first fix gets neither a derived
	 * speed nor a DISTANCE figure.
	 */
	private Location lastLocation = null;

	private final TelemetryService.TelemetryServiceDelegate delegate;

	/**
	 * Meters summed from distanceTo between consecutive fixes since the last start.
	 */
	private float distance = 0.0f;
	/**
	 * Gate for onLocationChanged: fixes that arrive while it is false are only logged.
	 */
	private boolean isRunning = false;

	public LocationProducer(final TelemetryService.TelemetryServiceDelegate serviceDelegate, final boolean tailoring) {
		super(serviceDelegate, tailoring);
		this.delegate = serviceDelegate;
	}

	@Override
	public void init() {
		LOG.debug("init() called");

		requestLocationUpdates();
	}

	@Override
	public void start() {
		LOG.debug("start() called");

		lastLocation = null;
		distance = 0;
		isRunning = true;

		requestLocationUpdates();
	}

	@Override
	public void pause() {
	}

	@Override
	public void resume() {
		requestLocationUpdates();
	}

	@Override
	public void stop() {
		LOG.debug("stop() called");

		// Updates remain registered until destroy. Fixes that arrive meanwhile are ignored, and a
		// later start resets the distance before handling resumes.
		isRunning = false;
	}

	@Override
	public void destroy() {
		LOG.debug("destroy() called");

		stopLocationUpdates();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.location.LocationListener#onLocationChanged(android.location
	 * .Location)
	 */
	@Override
	public void onLocationChanged(final Location location) {
		LOG.debug("onLocationChanged() called. running:{}, location: {}", isRunning, location);

		if (isRunning) {
			final String provider = location.getProvider();
			// Fixes from providers other than GPS are dropped.
			if (LocationManager.GPS_PROVIDER.equals(provider)) {
				handleLocation(location);
			}
		}
	}

	private void handleLocation(final Location location) {
		LOG.debug("handleLocation() called. location: {}", location);

		final List<Keyfigure> data = new LinkedList<Keyfigure>();

		if (location.hasAltitude()) {
			final double altitude = location.getAltitude();
			Keyfigure kf_altitude = new Keyfigure(Keyfigure.Type.ALTITUDE, altitude);
			data.add(kf_altitude);
		}

		if (location.hasAccuracy()) {
			final double accuracy = location.getAccuracy();
			Keyfigure kf_accuracy = new Keyfigure(Keyfigure.Type.HORIZONTAL_ACCURACY, accuracy);
			data.add(kf_accuracy);
		}

		if (location.hasSpeed()) {
			final double speed = location.getSpeed();
			Keyfigure kf_speed = new Keyfigure(Keyfigure.Type.SPEED, speed);
			data.add(kf_speed);
			// Pace is the reciprocal of speed, so 2.5 m/s gives 0.4 seconds per meter.
			double pace = calculatePace(speed);
			Keyfigure kf_pace = new Keyfigure(Keyfigure.Type.PACE, pace);
			data.add(kf_pace);
		} else if (lastLocation != null) {
			// derive the speed from the last known location
			final float pointDistance = location.distanceTo(lastLocation);
			final long lastTime = lastLocation.getTime();
			final long timeDiff = location.getTime() - lastTime;
			// For example, 5 m between fixes 2000 ms apart gives 2.0 s and 2.5 m/s. Two fixes with
			// equal times give a zero divisor, so the speed comes out infinite, or NaN when the
			// distance is also 0, and the pace then becomes 0 or positive infinity.
			final double diffSeconds = timeDiff / SECOND_IN_MILLIS;
			final double speed = pointDistance / diffSeconds;
			Keyfigure kf_speed = new Keyfigure(Keyfigure.Type.SPEED, speed);
			data.add(kf_speed);
			double pace = calculatePace(speed);
			Keyfigure kf_pace = new Keyfigure(Keyfigure.Type.PACE, pace);
			data.add(kf_pace);
		}

		// Timestamp, longitude and latitude are added for every fix, whichever optional values the
		// fix reports.
		final long timestamp = location.getTime();
		Keyfigure kf_timestamp = new Keyfigure(Keyfigure.Type.TIMESTAMP, timestamp);
		data.add(kf_timestamp);

		final double lng = location.getLongitude();
		Keyfigure kf_lng = new Keyfigure(Keyfigure.Type.LONGITUDE, lng);
		data.add(kf_lng);

		final double lat = location.getLatitude();
		Keyfigure kf_lat = new Keyfigure(Keyfigure.Type.LATITUDE, lat);
		data.add(kf_lat);

		if (lastLocation != null) {
			final float pointDistance = location.distanceTo(lastLocation);
			// Adds the straight-line gap to the previous fix, so gaps of 5 m and then 7 m report a
			// DISTANCE of 12.
			distance += pointDistance;
			Keyfigure kf_distance = new Keyfigure(Keyfigure.Type.DISTANCE, distance);
			data.add(kf_distance);
		}

		// A copy is stored so later changes to the passed Location do not move the reference
		// point.
		lastLocation = new Location(location);

		LOG.debug("handleLocation() - pushing telemetry data - {}", data);

		delegate.pushTelemetry(data);
	}

	private void requestLocationUpdates() {
		LOG.debug("requestLocationUpdates() called");

		LocationManager locationManager = (LocationManager) (delegate.getSystemService(Context.LOCATION_SERVICE));
		LOG.debug("LocationManager: {}", locationManager);

		// When GPS is off, no listener is registered; the next init, start or resume call tries
		// again.
		if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			delegate.setStateFlag(8);
			LOG.debug("requestLocationUpdates(): {} is enabled", LocationManager.GPS_PROVIDER);
			// Location callbacks are delivered on the main looper's thread.
			final Looper looper = context.getMainLooper();
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_UPDATE_TIME_HINT, MIN_UPDATE_DISTANCE, this, looper);

		} else {
			delegate.clearStateFlag(8);
			LOG.warn("requestLocationUpdates(): GPS LocationManager is NOT enabled");
		}
	}

	private void stopLocationUpdates() {
		LOG.debug("stopLocationUpdates() called");

		LocationManager locationManager = (LocationManager) (delegate.getSystemService(Context.LOCATION_SERVICE));
		// removeUpdates drops the GPS request registered for this listener.
		locationManager.removeUpdates(this);
	}

	private final double calculatePace(final double speed) {
		// A speed of zero or less, and also NaN, fails this test and yields positive infinity.
		if (speed > 0) {
			return 1.0 / speed;
		}
		return Double.POSITIVE_INFINITY;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.location.LocationListener#onProviderDisabled(java.lang.String)
	 */
	@Override
	public void onProviderDisabled(final String provider) {
		LOG.debug("onProviderDisabled() called: {}", provider);

		if (LocationManager.GPS_PROVIDER.equals(provider)) {
			// Flag 8 is cleared only for the GPS provider and set again in onProviderEnabled.
			delegate.clearStateFlag(8);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.location.LocationListener#onProviderEnabled(java.lang.String)
	 */
	@Override
	public void onProviderEnabled(final String provider) {
		LOG.debug("onProviderEnabled() called: {}", provider);

		if (LocationManager.GPS_PROVIDER.equals(provider)) {
			delegate.setStateFlag(8);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.location.LocationListener#onStatusChanged(java.lang.String,
	 * int, android.os.Bundle)
	 */
	@Override
	public void onStatusChanged(final String provider, final int status, final Bundle extras) {
		LOG.debug("onStatusChanged() called. provider: '{}', status: '{}', extras: '{}'", new Object[] { provider, status, extras });

		if (LocationManager.GPS_PROVIDER.equals(provider)) {
			// Any GPS status change re-registers the listener and refreshes flag 8.
			requestLocationUpdates();
		}
	}
}
