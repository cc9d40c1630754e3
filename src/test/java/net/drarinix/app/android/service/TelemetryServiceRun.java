/*
 * Sets the weight and interval preferences only where the matching system property is given,
 * prints each scan and sport event, then starts the service with the sportlet property and replays
 * a track file line by line. Each line's seconds field becomes an offset from the start, and the
 * main looper is idled up to that moment, so the one-second scan ticks due before it fire before
 * the location is delivered. After the last line one more second is idled, then stop and destroy
 * end the run.
 */
package net.drarinix.app.android.service;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import net.drarinix.app.android.brand.mysportics.R;
import net.drarinix.app.android.mvc.Controller;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSystem;

/**
 * The start command (see README): Robolectric stands in for the phone and runs TelemetryService on
 * the settings and the track given as system properties, printing what the service produces.
 */
@RunWith(RobolectricTestRunner.class)
public class TelemetryServiceRun {

	@Test
	public void run() throws Exception {
		final Application app = RuntimeEnvironment.getApplication();
		final SharedPreferences.Editor preferences = PreferenceManager.getDefaultSharedPreferences(app).edit();
		if (System.getProperty("weight") != null) {
			preferences.putString(app.getString(R.string.pref_weight), System.getProperty("weight"));
		}
		// Integer.getInteger gives null when the property is missing or not an integer, so such a
		// value leaves the preference unset.
		if (Integer.getInteger("intervals") != null) {
			preferences.putInt(app.getString(R.string.pref_intervals), Integer.getInteger("intervals"));
		}
		if (Integer.getInteger("intervals_value") != null) {
			preferences.putInt(app.getString(R.string.pref_intervals_value), Integer.getInteger("intervals_value"));
		}
		preferences.commit();
		Controller.getInstance().registerScanListener(scan -> System.out.println("scan " + scan));
		Controller.getInstance().registerSportEventListener(event -> System.out.println("event " + event.getType() + " " + event.getExtra()));

		final ServiceController<TelemetryService> service = Robolectric.buildService(TelemetryService.class).create();
		service.get().onStartCommand(new Intent(TelemetryService.ACTION_START).putExtra(TelemetryService.EXTRA_SPORTLET, System.getProperty("sportlet")), 0, 0);
		// Shows which state flags the producers have set once the start command has run.
		System.out.println("state flags " + service.get().getStateFlags());
		final long started = SystemClock.uptimeMillis();
		final LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		for (final String line : Files.readAllLines(Paths.get(System.getProperty("track")))) {
			// seconds,provider,latitude,longitude,altitude,accuracy,speed
			final String[] field = line.split(",", -1);
			// Idles up to the line's moment: with 1200 ms already passed since the start, a line
			// at 2.5 s idles 2500 - 1200 = 1300 ms.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(started + (long) (Double.parseDouble(field[0]) * 1000) - SystemClock.uptimeMillis()));
			final Location location = new Location(field[1]);
			location.setLatitude(Double.parseDouble(field[2]));
			location.setLongitude(Double.parseDouble(field[3]));
			// Empty altitude, accuracy or speed fields leave that value unset on the location.
			if (!field[4].isEmpty()) {
				location.setAltitude(Double.parseDouble(field[4]));
			}
			if (!field[5].isEmpty()) {
				location.setAccuracy(Float.parseFloat(field[5]));
			}
			if (!field[6].isEmpty()) {
				location.setSpeed(Float.parseFloat(field[6]));
			}
			// Time comes from the shadowed clock, which the idling above has advanced to the
			// line's moment.
			location.setTime(ShadowSystem.currentTimeMillis());
			location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
			// Delivered to listeners of the provider named in the line's second field.
			shadowOf(locationManager).simulateLocation(location);
		}
		// One more second lets the tick after the last location produce a scan that includes it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		service.get().onStartCommand(new Intent(TelemetryService.ACTION_STOP), 0, 0);
		service.destroy();
	}
}
