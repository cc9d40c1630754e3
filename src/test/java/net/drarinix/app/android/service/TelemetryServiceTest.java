/*
 * Drives TelemetryService under Robolectric: each test builds the service, sends commands by
 * calling onStartCommand directly, advances the shadowed clock with seconds() so the one-second
 * scan tick fires, and feeds locations through the shadow LocationManager. Scans and sport events
 * are collected through listeners on the shared Controller, registered before and removed after
 * each test, because the singleton outlives a single test. Assertions read the newest scan's
 * keyfigures and the events' extras.
 */
package net.drarinix.app.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import net.drarinix.app.android.model.Keyfigure;
import net.drarinix.app.android.model.Scan;
import net.drarinix.app.android.mvc.Controller;
import net.drarinix.app.android.mvc.ScanListener;
import net.drarinix.app.android.mvc.SportEvent;
import net.drarinix.app.android.mvc.SportEventListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSystem;

@RunWith(RobolectricTestRunner.class)
public class TelemetryServiceTest {

	private final List<Scan> scans = new ArrayList<Scan>();
	private final List<SportEvent> events = new ArrayList<SportEvent>();
	/**
	 * Kept in fields so the very same instances can be removed again in end().
	 */
	private final ScanListener scanListener = scans::add;
	private final SportEventListener eventListener = events::add;
	private ServiceController<TelemetryService> service;

	@Before
	public void listen() {
		Controller.getInstance().registerScanListener(scanListener);
		Controller.getInstance().registerSportEventListener(eventListener);
	}

	@After
	public void end() {
		Controller.getInstance().removeScanListener(scanListener);
		Controller.getInstance().removeSportEventListener(eventListener);
	}

	@Test
	public void scansOnceASecondWhileRunning() {
		start("SPORTLET_RUNNING");
		seconds(2);
		// Ticks come at one and two seconds after start, so two scans, the last with a duration of
		// 2.
		assertEquals(2, scans.size());
		assertEquals(2.0, last(Keyfigure.Type.DURATION), 0);
		assertEquals(ShadowSystem.currentTimeMillis(), last(Keyfigure.Type.TIMESTAMP), 0);
		send(TelemetryService.ACTION_PAUSE);
		// Five paused seconds bring no scan and stay out of the duration: after resuming, one more
		// second gives the third scan with 3, not 8.
		seconds(5);
		send(TelemetryService.ACTION_RESUME);
		seconds(1);
		assertEquals(3, scans.size());
		assertEquals(3.0, last(Keyfigure.Type.DURATION), 0);
		send(TelemetryService.ACTION_STOP);
		// After stop no tick is pending, so three more seconds add no scan.
		seconds(3);
		assertEquals(3, scans.size());
		service.destroy();
	}

	@Test
	public void gpsFixesBecomeKeyfigures() {
		start("SPORTLET_RUNNING");
		// The producers have set the flag value 8 by the end of start; disabling GPS below brings
		// the flags back to 0.
		assertEquals(8, service.get().getStateFlags());
		fix(LocationManager.GPS_PROVIDER, 0.0001, null);
		seconds(1);
		fix(LocationManager.GPS_PROVIDER, 0.0002, null);
		seconds(1);
		// This location is still delivered to the GPS listeners, yet latitude stays at the second
		// location's 0.0002, so it is not taken up as keyfigures.
		fix(LocationManager.NETWORK_PROVIDER, 1, null);
		seconds(1);
		assertEquals(0.0002, last(Keyfigure.Type.LATITUDE), 0);
		assertEquals(0.0, last(Keyfigure.Type.LONGITUDE), 0);
		assertEquals(100.0, last(Keyfigure.Type.ALTITUDE), 0);
		assertEquals(5.0, last(Keyfigure.Type.HORIZONTAL_ACCURACY), 0);
		// 0.0001 degrees of latitude is about 11.06 m, covered in one second, so distance and
		// speed both come to about 11.06, and pace is its inverse.
		assertEquals(11.06, last(Keyfigure.Type.DISTANCE), 0.01);
		assertEquals(11.06, last(Keyfigure.Type.SPEED), 0.01);
		assertEquals(1 / last(Keyfigure.Type.SPEED), last(Keyfigure.Type.PACE), 1e-9);
		shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		// Zero seconds runs only the tasks already due on the main looper, letting the provider
		// change reach the producers.
		seconds(0);
		assertEquals(0, service.get().getStateFlags());
		service.destroy();
	}

	@Test
	public void marksByTime() {
		// With pref_intervals 1 and value 2, five seconds yield two marks, both with the extra
		// DURATION EQ 2, so the extra carries the interval size rather than the elapsed time.
		preferences().putInt("pref_intervals", 1).putInt("pref_intervals_value", 2).commit();
		start("SPORTLET_RUNNING");
		seconds(5);
		assertEquals("[DURATION EQ 2, DURATION EQ 2]", extras());
		service.destroy();
	}

	@Test
	public void marksByDistanceOncePerThreshold() {
		preferences().putInt("pref_intervals", 2).putInt("pref_intervals_value", 10).commit();
		start("SPORTLET_RUNNING");
		for (int i = 0; i < 5; i++) {
			// about 6.6 m a fix
			fix(LocationManager.GPS_PROVIDER, i * 0.00006, null);
			seconds(1);
		}
		// Five locations reach about 26.5 m; passing 10 m and then 20 m gives one mark each, two
		// in all, not one for every location beyond 10 m.
		assertEquals("[DISTANCE EQ 10, DISTANCE EQ 10]", extras());
		assertEquals(SportEvent.Type.REPORT_AUTOMATIC_MARK, events.get(0).getType());
		service.destroy();
	}

	@Test
	public void caloriesAddUpAsEco() {
		preferences().putString("pref_weight", "70").commit();
		start("SPORTLET_RUNNING");
		fix(LocationManager.GPS_PROVIDER, 0, 3f);
		seconds(1);
		// The first scan after the location carries no ECO yet; the value builds from the ticks
		// that follow.
		assertNull(last(Keyfigure.Type.ECO));
		seconds(2);
		// 3 m/s is 10.8 km/h, MET 10.8, over two seconds at 70 kg
		assertEquals(10.8 / 60 * 2 / 60 * 70 * 0.85, last(Keyfigure.Type.ECO), 1e-9);
		// a minute's pause adds nothing
		send(TelemetryService.ACTION_PAUSE);
		seconds(60);
		send(TelemetryService.ACTION_RESUME);
		seconds(2);
		assertEquals(10.8 / 60 * 4 / 60 * 70 * 0.85, last(Keyfigure.Type.ECO), 1e-9);
		service.destroy();
	}

	@Test
	public void metValueBySportletAndSpeed() {
		preferences().putString("pref_weight", "70").commit();
		// Each case is sportlet, speed in m/s and expected MET; aquatics and skating give 7
		// whatever the speed, the others 0 at standstill.
		final Object[][] cases = { { "SPORTLET_RUNNING", 1f, 7.0 }, { "SPORTLET_RUNNING", 0f, 0.0 }, { "SPORTLET_CYCLING", 5f, 7.0 },
				{ "SPORTLET_CYCLING", 2f, 4.0 }, { "SPORTLET_CYCLING", 0f, 0.0 }, { "SPORTLET_SKIING", 4f, 14.0 },
				{ "SPORTLET_SKIING", 2f, 8.6 }, { "SPORTLET_SKIING", 0f, 0.0 }, { "SPORTLET_AQUATICS", 0f, 7.0 },
				{ "SPORTLET_SKATING", 0f, 7.0 } };
		for (final Object[] c : cases) {
			// Each case builds a new service, while the same listeners keep collecting, so the
			// newest scan belongs to the current case.
			start((String) c[0]);
			fix(LocationManager.GPS_PROVIDER, 0, (Float) c[1]);
			seconds(2);
			// Two seconds after the location the ECO holds one second's worth: running at 1 m/s,
			// MET 7, gives 7 / 3600 * 70 * 0.85, about 0.1157.
			assertEquals(c[0] + " " + c[1], (Double) c[2] / 3600 * 70 * 0.85, last(Keyfigure.Type.ECO), 1e-9);
			service.destroy();
		}
	}

	@Test
	public void weightThatDoesNotParseGivesNoCalories() {
		// A weight that is not a number yields no ECO keyfigure at all rather than one of zero.
		preferences().putString("pref_weight", "seventy").commit();
		start("SPORTLET_RUNNING");
		fix(LocationManager.GPS_PROVIDER, 0, 3f);
		seconds(3);
		assertNull(last(Keyfigure.Type.ECO));
		service.destroy();
	}

	private void start(final String sportlet) {
		service = Robolectric.buildService(TelemetryService.class).create();
		service.get().onStartCommand(new Intent(TelemetryService.ACTION_START).putExtra(TelemetryService.EXTRA_SPORTLET, sportlet), 0, 0);
	}

	private void send(final String action) {
		service.get().onStartCommand(new Intent(action), 0, 0);
	}

	/**
	 * Advances the shadowed clock and runs the main-looper tasks that fall due within that span.
	 */
	private static void seconds(final int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	/** A fix at the clock's time, delivered to the GPS listeners whatever its provider. */
	private void fix(final String provider, final double latitude, final Float speed) {
		final Location location = new Location(provider);
		location.setLatitude(latitude);
		location.setAltitude(100);
		location.setAccuracy(5);
		// Time comes from the shadowed clock, which seconds() advances, so each location carries
		// the simulated moment.
		location.setTime(ShadowSystem.currentTimeMillis());
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		if (speed != null) {
			location.setSpeed(speed);
		}
		shadowOf(locationManager()).simulateLocation(LocationManager.GPS_PROVIDER, location);
	}

	private Double last(final Keyfigure.Type type) {
		// Throws when no scan has come yet; null where the newest scan lacks the type.
		final Keyfigure keyfigure = scans.get(scans.size() - 1).getKeyfigure(type);
		return keyfigure == null ? null : keyfigure.getValue();
	}

	/**
	 * Compared as text, so each extra's toString decides whether an assertion matches.
	 */
	private String extras() {
		final List<Object> extras = new ArrayList<Object>();
		for (final SportEvent event : events) {
			extras.add(event.getExtra());
		}
		return extras.toString();
	}

	private static LocationManager locationManager() {
		return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
	}

	private static android.content.SharedPreferences.Editor preferences() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
	}
}
