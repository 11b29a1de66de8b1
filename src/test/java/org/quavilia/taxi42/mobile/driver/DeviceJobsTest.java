/*
 * Runs the driver app's device-facing work under Robolectric. It covers simulated GPS fixes,
 * installed packages, notification channels, sounds on shadow media players, and vibration. setUp
 * writes a fixed Settings record before each test. It also makes every media player report a 500
 * ms clip and collects each player's shadow in creation order, so tests can see which sounds
 * played and in what order. Time moves only when the main looper is idled through idle.
 * nextRequest sends a getState command to a TestServer and returns the parsed parameters of the
 * last request the server recorded. tearDown clears the server time shift that some tests set.
 */
package org.quavilia.taxi42.mobile.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.quavilia.taxi42.mobile.driver.ui.MainActivity;
import org.quavilia.taxi42.mobile.driver.ui.SplashActivity;
import org.quavilia.taxi42.mobile.driver.util.TimeUtils;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The device side of the app, with Robolectric's location, package, notification, media and
 * vibrator services standing in for the phone.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceJobsTest {
	/**
	 * The application Robolectric created for this test, cast to the app's class so its managers
	 * can be reached.
	 */
	private Driver42a app;
	/**
	 * Tests read the last entry to find the most recent sound, and the first entry to find the
	 * earliest.
	 */
	private final List<ShadowMediaPlayer> players = new ArrayList<>();

	@Before
	public void setUp() {
		app = (Driver42a) RuntimeEnvironment.getApplication();
		// The third argument, 0.3, is the volume the sound tests later find on the players.
		app.getSettingsManager().writeSettings(new Settings("A12", "secret", 0.3f, true, false, true, 1f, 0, true, "5.35", "token"));
		// Each data source reports a 500 ms duration and no preparation delay, so a sound finishes
		// once the looper is idled past 500 ms; that is why the tests idle 600 ms.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(500, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
	}

	@After
	public void tearDown() {
		// applyTimeShift is called statically, so a shift set by one test would outlive it unless
		// it is reset here.
		TimeUtils.applyTimeShift(0);
	}

	private static void idle(long millis) {
		// Moves Robolectric's clock forward and runs every main-looper task that falls due within
		// that span, so delayed posts and periodic checks fire at known points.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private Map<String, String> nextRequest(TestServer server) throws InterruptedException {
		// Each call sends a new state request and waits for its reply, so the last recorded
		// request is the one just sent. If no reply arrives, await returns null and the last
		// recorded request is used anyway.
		TestServer.await(l -> app.getCommander().getState(null, null, null, l));
		return TestServer.params(server.requests.get(server.requests.size() - 1));
	}

	/**
	 * Builds a GPS fix at one fixed spot with the given accuracy and mock flag, stamped with the
	 * current elapsed-realtime clock.
	 */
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
		idle(300);
	}

	/** The status block's GPS line, as the screen's 1 s check leaves it. */
	private static String gpsStatus(Activity screen) {
		// One second lets the screen's periodic check run at least once before the text is read.
		idle(1000);
		return ((TextView) screen.findViewById(R.id.gps_text)).getText().toString();
	}

	@Test
	public void gpsFixesGoWithEveryRequestStampedWithServerTime() throws Exception {
		// the splash screen asks for the permissions, then starts the location provider again
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		app.getLocationProvider().reinit(app);
		ShadowLocationManager gps = shadowOf(app.getSystemService(LocationManager.class));
		// Code 1 is the offline state in the deserializer's predicate table; it is applied before
		// MainActivity is built so the screen starts from it.
		DriverState offline = new DriverState();
		offline.setState(1);
		app.getStateManager().applyState(offline);
		Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// the server's clock is an hour ahead
		TimeUtils.applyTimeShift(-3600_000);
		// Every request is answered with state 1, which keeps the driver offline throughout.
		try (TestServer server = new TestServer(request -> "st=1")) {
			fix(gps, 60, false);
			assertEquals("a GPS fix worse than 50 m is dropped", "Ожидание координат...", gpsStatus(main));
			fix(gps, 8, false);
			assertEquals("Доступно", gpsStatus(main));
			Map<String, String> request = nextRequest(server);
			assertEquals("56.99", request.get("lat"));
			assertEquals("40.97", request.get("lon"));
			assertEquals("12.5", request.get("spd"));
			// Speed and accuracy are sent as float text, so accuracy 8 goes out as "8.0".
			assertEquals("8.0", request.get("acc"));
			assertEquals(System.currentTimeMillis() + 3600_000, Long.parseLong(request.get("ldt")), 5000);

			// on an order only GPS counts, and switching it off drops the fix
			app.getLocationProvider().setMode(true);
			// With GPS off, the status reports the source unavailable, and the next request
			// carries no lat at all, so the earlier good fix is not resent.
			gps.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
			assertEquals("Источник GPS недоступен!", gpsStatus(main));
			assertNull(nextRequest(server).get("lat"));
			gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);

			// one mock fix marks the source and stops all later fixes until the next start
			fix(gps, 8, true);
			// This clean fix, arriving right after the mock one, is still refused; only the reinit
			// below clears the mark.
			fix(gps, 8, false);
			assertEquals("Обнаружена подмена координат!", gpsStatus(main));
			assertNull(nextRequest(server).get("lat"));
			app.getLocationProvider().reinit(app);
			fix(gps, 8, false);
			assertEquals("Доступно (высокая точность)", gpsStatus(main));
		}
	}

	@Test
	public void installedForbiddenPackagesGoBackWithTheNextRequests() throws Exception {
		// Only the first package of the two named in the reply is installed, so only it can be
		// reported back.
		PackageInfo installed = new PackageInfo();
		installed.packageName = "com.example.autoclicker";
		shadowOf(app.getPackageManager()).installPackage(installed);
		// A one-element array lets the test change the reply the server's lambda reads for later
		// requests.
		String[] reply = {"st=2|fa=com.example.autoclicker,com.example.absent"};
		try (TestServer server = new TestServer(request -> reply[0])) {
			// The first request goes out before any reply has delivered a list, so it has no fa;
			// the second reports the installed package only.
			assertNull(nextRequest(server).get("fa"));
			assertEquals("com.example.autoclicker", nextRequest(server).get("fa"));
			// a reply without the list clears it
			reply[0] = "st=2";
			// The request made while the list-free reply is being fetched still carries the old
			// list, so the test checks the request after it.
			nextRequest(server);
			assertNull(nextRequest(server).get("fa"));
		}
	}

	@Test
	public void startUpGreetsAndChecksTheNotificationChannel() {
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
				Manifest.permission.ACCESS_BACKGROUND_LOCATION);
		// The permissions and the battery exemption are set up front so the splash screen already
		// has them.
		shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
		NotificationManager notificationManager = app.getSystemService(NotificationManager.class);

		Robolectric.buildActivity(SplashActivity.class).setup();
		// The first player created is the startup greeting, at the settings volume of 0.3.
		assertEquals(R.raw.startup, players.get(0).getSourceResId());
		assertEquals(0.3f, players.get(0).getLeftVolume(), 0);
		// the next steps wait for the greeting to end
		assertNull(notificationManager.getNotificationChannel(NotificationsManager.NOTIFICATION_CHANNEL_ID));
		// 600 ms covers the 500 ms greeting clip, after which the channel exists.
		idle(600);
		NotificationChannel channel = notificationManager.getNotificationChannel(NotificationsManager.NOTIFICATION_CHANNEL_ID);
		// The channel has no sound of its own; the push sound comes from a media player instead,
		// as the notification test shows.
		assertNull(channel.getSound());

		// a channel the user has blocked is asked for by its description
		channel.setImportance(NotificationManager.IMPORTANCE_NONE);
		// A second splash run checks the same channel, now blocked, and its dialog ends with the
		// channel's description.
		Robolectric.buildActivity(SplashActivity.class).setup();
		idle(600);
		TextView text = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_text);
		assertTrue(text.getText().toString().endsWith("включите канал \"Канал для push-уведомлений\""));
	}

	@Test
	public void notificationOpensTheAppWithThePushSound() {
		app.getNotificationsManager().showNotification(NotificationsManager.NOTIFICATION_CHANNEL_ID, app, "Служба", "Собрание в 10:00");

		List<Notification> posted = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
		assertEquals(1, posted.size());
		assertEquals(NotificationsManager.NOTIFICATION_CHANNEL_ID, posted.get(0).getChannelId());
		assertEquals("Собрание в 10:00", shadowOf(posted.get(0)).getContentText());
		assertEquals(SplashActivity.class.getName(),
				shadowOf(posted.get(0).contentIntent).getSavedIntent().getComponent().getClassName());
		// The push sound and a 1000 ms vibration accompany the posted notification.
		assertEquals(R.raw.push, players.get(0).getSourceResId());
		assertEquals(1000, shadowOf(app.getSystemService(Vibrator.class)).getMilliseconds());
	}

	@Test
	public void soundsPlayOneAfterAnotherAtTheSettingsVolume() {
		AtomicInteger queuePlayed = new AtomicInteger();
		SoundNotificator soundNotificator = app.getSoundNotificator();
		// Counts how often the completion listener fires, which tells whether it runs per sound or
		// once per queue.
		soundNotificator.setSoundCompleteListener(queuePlayed::incrementAndGet);
		DriverState free = new DriverState();
		free.setState(2);
		DriverState offer = new DriverState();
		offer.setState(3);
		// Going from state 2 (free) to state 3 (accepting an order) triggers the offer sounds.
		app.getStateChangeActionsExecutor().newDriverState(free);
		app.getStateChangeActionsExecutor().newDriverState(offer);

		// the offer plays the alert, then the order sound, each at the volume from settings
		assertEquals(1, players.size());
		assertEquals(R.raw.alert, players.get(0).getSourceResId());
		assertEquals(2000, shadowOf(app.getSystemService(Vibrator.class)).getMilliseconds());
		idle(600);
		assertEquals(R.raw.your_order, players.get(players.size() - 1).getSourceResId());
		assertEquals(0.3f, players.get(players.size() - 1).getRightVolume(), 0);
		// After the first sound the listener has not fired. After another 2000 ms it has fired
		// once in total, once for the whole queue.
		assertEquals(0, queuePlayed.get());
		idle(2000);
		assertEquals(1, queuePlayed.get());

		// leaving the app from the main screen while offline says goodbye, without vibration when it is off
		app.getSettingsManager().writeSettings(new Settings("A12", "secret", 1f, false, false, true, 1f, 0, true, "5.35", "token"));
		// Clears vibration left over from the offer, so isVibrating reflects only the exit.
		shadowOf(app.getSystemService(Vibrator.class)).reset();
		DriverState offline = new DriverState();
		offline.setState(1);
		app.getStateManager().applyState(offline);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.getOnBackPressedDispatcher().onBackPressed();
		// The back press opens a confirm dialog; pressing yes plays the shutdown sound and
		// finishes the screen.
		ShadowDialog.getLatestDialog().findViewById(R.id.yes_button).performClick();
		assertEquals(R.raw.shutdown, players.get(players.size() - 1).getSourceResId());
		assertTrue(main.isFinishing());
		assertFalse(shadowOf(app.getSystemService(Vibrator.class)).isVibrating());
		// and so it does before any state is loaded
		app.getStateManager().applyState(null);
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.getOnBackPressedDispatcher().onBackPressed();
		ShadowDialog.getLatestDialog().findViewById(R.id.yes_button).performClick();
		assertTrue(main.isFinishing());
	}
}
