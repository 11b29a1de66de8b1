package org.quavilia.taxi42.mobile.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.quavilia.taxi42.mobile.driver.util.TimeUtils;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The device side of the app, with Robolectric's location, package, notification, media and
 * vibrator services standing in for the phone.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceJobsTest {
	private Driver42a app;

	@Before
	public void setUp() {
		app = (Driver42a) RuntimeEnvironment.getApplication();
		app.getSettingsManager().writeSettings(new Settings("A12", "secret", 0.3f, true, false, true, 1f, 0, true, "5.35", null));
	}

	@After
	public void tearDown() {
		TimeUtils.applyTimeShift(0);
	}

	private Map<String, String> nextRequest(TestServer server) throws InterruptedException {
		TestServer.await(l -> app.getCommander().getState(null, null, null, l));
		return TestServer.params(server.requests.get(server.requests.size() - 1));
	}

	private static void fix(ShadowLocationManager gps, float accuracy, boolean mock) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(56.99);
		location.setLongitude(40.97);
		location.setSpeed(12.5f);
		location.setAccuracy(accuracy);
		location.setTime(1000);
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		location.setMock(mock);
		gps.simulateLocation(location);
		// GPS updates are asked for no more often than every 300 ms
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
	}

	@Test
	public void gpsFixesGoWithEveryRequestStampedWithServerTime() throws Exception {
		// the splash screen asks for the permissions, then starts the location provider again
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		app.getLocationProvider().reinit(app);
		ShadowLocationManager gps = shadowOf(app.getSystemService(LocationManager.class));
		LocationProvider locationProvider = app.getLocationProvider();
		// the server's clock is an hour ahead
		TimeUtils.applyTimeShift(-3600_000);
		try (TestServer server = new TestServer(request -> "st=2")) {
			fix(gps, 60, false);
			assertFalse("a GPS fix worse than 50 m is dropped", locationProvider.hasLocation());
			fix(gps, 8, false);
			Map<String, String> request = nextRequest(server);
			assertEquals("56.99", request.get("lat"));
			assertEquals("40.97", request.get("lon"));
			assertEquals("12.5", request.get("spd"));
			assertEquals("8.0", request.get("acc"));
			assertEquals(System.currentTimeMillis() + 3600_000, Long.parseLong(request.get("ldt")), 5000);

			// on an order only GPS counts, and the status block tells when it is switched off
			DriverState onOrder = new DriverState();
			onOrder.setState(15);
			app.getStateChangeActionsExecutor().newDriverState(onOrder);
			assertTrue(locationProvider.isOnlyGps());
			assertTrue(locationProvider.isSourceAvailable());
			gps.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
			shadowOf(Looper.getMainLooper()).idle();
			assertFalse(locationProvider.isSourceAvailable());
			assertFalse(locationProvider.hasLocation());
			gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);

			// one mock fix marks the source and stops all later fixes until the next start
			fix(gps, 8, true);
			fix(gps, 8, false);
			assertTrue(locationProvider.isMockLocationsDetected());
			assertNull(nextRequest(server).get("lat"));
			locationProvider.reinit(app);
			assertFalse(locationProvider.isMockLocationsDetected());
			fix(gps, 8, false);
			assertEquals("56.99", nextRequest(server).get("lat"));
		}
	}

	@Test
	public void installedForbiddenPackagesGoBackWithTheNextRequests() throws Exception {
		PackageInfo installed = new PackageInfo();
		installed.packageName = "com.example.autoclicker";
		shadowOf(app.getPackageManager()).installPackage(installed);
		String[] reply = {"st=2|fa=com.example.autoclicker,com.example.absent"};
		try (TestServer server = new TestServer(request -> reply[0])) {
			assertNull(nextRequest(server).get("fa"));
			assertEquals("com.example.autoclicker", nextRequest(server).get("fa"));
			// a reply without the list clears it
			reply[0] = "st=2";
			nextRequest(server);
			assertNull(nextRequest(server).get("fa"));
		}
	}

	@Test
	public void soundsPlayOneAfterAnotherAtTheSettingsVolume() {
		List<ShadowMediaPlayer> players = new ArrayList<>();
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(500, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		AtomicInteger greetingsPlayed = new AtomicInteger();
		SoundNotificator soundNotificator = app.getSoundNotificator();
		// the splash screen goes on when the greeting has played; an error sound comes meanwhile
		soundNotificator.setSoundCompleteListener(greetingsPlayed::incrementAndGet);
		soundNotificator.playStartupNotification();
		soundNotificator.playErrorNotification();

		assertEquals(1, players.size());
		assertEquals(R.raw.startup, players.get(0).getSourceResId());
		assertEquals(0.3f, players.get(0).getLeftVolume(), 0);
		assertEquals(1000, shadowOf(app.getSystemService(Vibrator.class)).getMilliseconds());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		assertEquals(2, players.size());
		assertEquals(R.raw.noconn, players.get(1).getSourceResId());
		assertEquals(0.3f, players.get(1).getRightVolume(), 0);
		assertEquals(0, greetingsPlayed.get());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		assertEquals(1, greetingsPlayed.get());

		// with vibration off in settings only the sound plays
		app.getSettingsManager().writeSettings(new Settings("A12", "secret", 1f, false, false, true, 1f, 0, true, "5.35", null));
		shadowOf(app.getSystemService(Vibrator.class)).reset();
		soundNotificator.playShutdownNotification();
		soundNotificator.playDcNotification();
		assertEquals(R.raw.shutdown, players.get(2).getSourceResId());
		assertFalse(shadowOf(app.getSystemService(Vibrator.class)).isVibrating());
	}
}
