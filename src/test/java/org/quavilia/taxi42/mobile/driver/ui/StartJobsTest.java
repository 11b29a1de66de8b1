/*
 * Runs whole jobs of the driver app inside an AppHost against a DispatchServer on local port
 * 55560, seeded from a text file and restarted for each test. Helpers click views in the current
 * screen or dialog and then let the host run 300 ms, type text into fields, and wait on conditions
 * bounded by WAIT. request() talks to the server over a separate socket, so a test can change the
 * driver's state as another client would and check that the app picks up the change. Tests cover
 * start-up, login, settings, the log, shift changes, background polling and exit, asserting
 * screens, stored settings, system intents and the server's own state.
 */
package org.quavilia.taxi42.mobile.driver.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.zip.ZipInputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.quavilia.taxi42.common.protocol.BufferHandler;
import org.quavilia.taxi42.mobile.driver.AppHost;
import org.quavilia.taxi42.mobile.driver.Log42;
import org.quavilia.taxi42.mobile.driver.R;
import org.quavilia.taxi42.mobile.driver.Settings;
import org.quavilia.taxi42.mobile.driver.SettingsManager;
import org.quavilia.taxi42.mobile.driver.Storage;
import org.quavilia.taxi42.mobile.driver.service.Driver42aService;
import org.quavilia.taxi42.stub.server.DispatchServer;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

/**
 * Jobs of the start, login, settings, log, shift and status, background polling and exit, each run
 * from its start in the app's host against the stand-in dispatch server.
 */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {
	/**
	 * Upper bound handed to host.runUntil for each awaited condition; one start-up test passes its
	 * own longer bound instead.
	 */
	private static final Duration WAIT = Duration.ofSeconds(20);
	/**
	 * Built anew in the setup method, so each test starts from the seed file's data.
	 */
	private DispatchServer server;
	/**
	 * JUnit makes a new test instance per test method, so each test gets its own host.
	 */
	private final AppHost host = new AppHost();

	@Before
	public void startServer() throws Exception {
		// The port must match the one request() connects to.
		server = new DispatchServer(55560, Paths.get("stubs/dispatch-server/seed-data.txt"));
		server.start();
	}

	@After
	public void stopServer() throws Exception {
		// Closing after each test frees the port for the next test's server.
		server.close();
	}

	/** What another device of the driver (or the dispatcher on the driver's behalf) asks of the server. */
	private static String request(String text) throws Exception {
		// Each call opens its own connection, sends one request and reads one reply.
		try (Socket socket = new Socket("127.0.0.1", 55560)) {
			OutputStream out = socket.getOutputStream();
			out.write(BufferHandler.stringToBytes(text));
			InputStream in = socket.getInputStream();
			// 64 KB buffer; read() below appends at offset length into the space still free.
			byte[] buffer = new byte[64 * 1024];
			int length = 0;
			byte[] reply;
			// extractParamsFromBuffer returns null until the buffer holds a whole reply, so
			// reading repeats across partial packets.
			while ((reply = BufferHandler.extractParamsFromBuffer(buffer, length)) == null) {
				length += in.read(buffer, length, buffer.length - length);
			}
			// Only the extracted reply bytes are decoded as UTF-8, not the rest of the buffer.
			return new String(reply, StandardCharsets.UTF_8);
		}
	}

	/**
	 * Reads a view's text from an activity; the overload below does the same inside a dialog's
	 * decor view.
	 */
	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/**
	 * Runs the host for 300 ms after the click so click handlers and the work they post finish
	 * before the next step.
	 */
	private void click(int id) {
		host.current().findViewById(id).performClick();
		host.run(Duration.ofMillis(300));
	}

	/**
	 * Same as click(), but the view is looked up in host.dialog(), which must be showing.
	 */
	private void clickInDialog(int id) {
		host.dialog().findViewById(id).performClick();
		host.run(Duration.ofMillis(300));
	}

	/**
	 * Polls until the view's text contains the given string, using that string as the wait's
	 * label.
	 */
	private void waitFor(Activity screen, int id, String shown) {
		host.runUntil(shown, () -> text(screen, id).contains(shown), WAIT);
	}

	/**
	 * Walks the start-up to the login screen; the first dialog to appear is expected to be the
	 * background location box, and its OK leads on to login.
	 */
	private LoginActivity launchToLogin() {
		host.launch();
		host.runUntil("the background location box", () -> host.dialog() != null, WAIT);
		clickInDialog(R.id.ok_button);
		return host.runUntil(LoginActivity.class);
	}

	/** The credentials a driver typed in before (the app keeps them in its settings). */
	private void storeCredentials(String callName, String password) {
		// Copies every other value from the current settings, so only the call name and password
		// change; the version comes from host.app.getVersion().
		Settings s = host.app.getSettingsManager().getSettings();
		host.app.getSettingsManager().writeSettings(new Settings(callName, password, s.getSoundVolume(), s.isVibrationEnabled(),
				s.isScreenAlwaysOn(), s.isAutoDetectPlace(), s.getAutoAcceptDistance(), s.getIntercityDistance(),
				s.isGreetingEnabled(), host.app.getVersion(), s.getPushId()));
	}

	/**
	 * Sets the text directly, with no key events, which is enough for the screens that read the
	 * field on click.
	 */
	private void type(int id, String text) {
		((TextView) host.current().findViewById(id)).setText(text);
	}

	@Test
	public void startUpWithoutCredentialsGoesThroughEachStepToLogin() {
		host.launch();
		host.runUntil("the background location box", () -> host.dialog() != null, WAIT);
		// Start-up without Google Play services is expected to warn with this toast.
		assertTrue(ShadowToast.showedToast("Без google play services не будет возможности получать PUSH-уведомления и работа с координатами может быть медленной."));
		// The first external intent the app starts asks to ignore battery optimizations.
		assertEquals(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, host.external().get(0).getAction());
		assertEquals(PackageManager.PERMISSION_GRANTED, host.app.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION));
		assertTrue(text(host.dialog().getWindow().getDecorView(), R.id.dialog_text).contains("в любом режиме работы"));
		// The driver looks into the log meanwhile (the version text) and comes back.
		click(R.id.version_text);
		// The newest log line must be the last row shown in the list.
		RecyclerView list = host.runUntil(LogActivity.class).findViewById(R.id.log_list_view);
		assertEquals(Log42.getLogItems().get(Log42.getLogItems().size() - 1),
				((TextView) list.getChildAt(list.getChildCount() - 1)).getText().toString());
		// Back returns to the screen with the location dialog still open, so its OK can be clicked
		// next.
		host.back();

		clickInDialog(R.id.ok_button);
		host.runUntil(LoginActivity.class);

		// Only after OK is the background location permission granted and the push channel
		// created.
		assertEquals(PackageManager.PERMISSION_GRANTED, host.app.checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION));
		assertNotNull(host.app.getSystemService(NotificationManager.class).getNotificationChannel("T42-channel-push"));
		// No driver state is held without a login.
		assertNull(host.app.getStateManager().getDriverState());
	}

	@Test
	public void startUpWithStoredCredentialsLoadsStateAndClassifiersAndOpensMain() {
		// host.startLoggedIn returns the main screen once start-up has finished.
		MainActivity main = host.startLoggedIn("101", "1111");

		assertEquals("101", text(main, R.id.call_name_text));
		assertEquals("Не на смене", text(main, R.id.state_text));
		// Entry 1 of the places loaded at start-up must match the seed data.
		assertEquals("Вокзал", host.app.getClassifierManager().getPlaces().get(1));
	}

	@Test
	public void loginShowsTheAgreementRefusesAWrongPasswordAndOpensMain() {
		LoginActivity login = launchToLogin();
		assertTrue(text(login, R.id.agree_text).contains("Пользовательское соглашение"));

		type(R.id.login_edit, "101");
		// A wrong password first: the app must keep the login screen and show the refusal.
		type(R.id.password_edit, "1112");
		click(R.id.login_button);
		// The snackbar is polled, since the server's reply arrives asynchronously.
		host.runUntil("the refusal", () -> "Неверный позывной или пароль".equals(AppHost.snackbar(login)), WAIT);
		assertTrue(host.current() instanceof LoginActivity);

		type(R.id.password_edit, "1111");
		click(R.id.login_button);
		MainActivity main = host.runUntil(MainActivity.class);
		// Waiting for the connection text makes sure the state from the server has arrived before
		// the balances are read.
		waitFor(main, R.id.connection_text, "Подключен");
		assertEquals("101", text(main, R.id.call_name_text));
		assertEquals("1500", text(main, R.id.balance_text));
		assertEquals("120", text(main, R.id.bonus_balance));
		assertEquals("Не на смене", text(main, R.id.state_text));
		assertEquals("Ожидание координат...", text(main, R.id.gps_text));
		// The accepted password is written to settings.
		assertEquals("1111", host.app.getSettingsManager().getSettings().getPassword());
	}

	@Test
	public void passwordRestoreShowsTheServersMessage() {
		LoginActivity login = launchToLogin();
		type(R.id.login_edit, "102");
		click(R.id.restore_password_text);
		// Restoring the password asks for confirmation in a dialog first.
		clickInDialog(R.id.yes_button);

		// The message text comes from the server and is shown as the server sent it.
		host.runUntil("the server's message", () -> "Пароль отправлен в SMS на номер +7 900 ***-**-02".equals(AppHost.snackbar(login)), WAIT);
	}

	@Test
	public void settingsAreSavedAndReadBackOnReopen() {
		host.startLoggedIn("101", "1111");
		click(R.id.settings_button);
		SettingsActivity settings = host.runUntil(SettingsActivity.class);
		((SeekBar) settings.findViewById(R.id.volume_bar)).setProgress(4);
		((CheckBox) settings.findViewById(R.id.vibrate_checkBox)).setChecked(false);
		((CheckBox) settings.findViewById(R.id.screen_checkBox)).setChecked(true);
		((CheckBox) settings.findViewById(R.id.greeting_checkbox)).setChecked(false);
		((SeekBar) settings.findViewById(R.id.autoacceptdistance)).setProgress(29);
		// Progress 29 shows as 3 on the label, while the bar's progress stays at 29 when reopened.
		assertEquals("3", text(settings, R.id.autoacceptdistance_text));
		click(R.id.apply_button);
		// Screen-always-on must take effect on the main screen as soon as settings are applied.
		assertTrue(host.runUntil(MainActivity.class).findViewById(R.id.container).getKeepScreenOn());

		click(R.id.settings_button);
		settings = host.runUntil(SettingsActivity.class);
		// Volume progress 4 is also saved as sound volume 0.4f, which the final check reads
		// through a new SettingsManager.
		assertEquals(4, ((SeekBar) settings.findViewById(R.id.volume_bar)).getProgress());
		assertFalse(((CheckBox) settings.findViewById(R.id.vibrate_checkBox)).isChecked());
		assertTrue(((CheckBox) settings.findViewById(R.id.screen_checkBox)).isChecked());
		assertFalse(((CheckBox) settings.findViewById(R.id.greeting_checkbox)).isChecked());
		assertEquals(29, ((SeekBar) settings.findViewById(R.id.autoacceptdistance)).getProgress());
		// The call name field shows the stored call name.
		assertEquals("101", text(settings, R.id.callname_text));
		// What the app reads at its next start.
		assertEquals(0.4f, new SettingsManager(new Storage(host.app)).getSettings().getSoundVolume(), 0);
	}

	@Test
	public void changedCredentialsInSettingsLogInAgain() {
		host.startLoggedIn("101", "1111");
		click(R.id.settings_button);
		host.runUntil(SettingsActivity.class);
		// Changing call name and password in settings must make the app log in again as the new
		// driver.
		type(R.id.callname_text, "201");
		type(R.id.password_text, "3333");
		click(R.id.apply_button);

		host.runUntil("the main screen of 201", () -> host.current() instanceof MainActivity
				&& "201".equals(text(host.current(), R.id.call_name_text)), WAIT);
		// Balance 5000 belongs to driver 201 in the seed data and comes only from a new login.
		waitFor(host.current(), R.id.balance_text, "5000");
	}

	@Test
	public void logScreenShowsTheLogSendsItAsAZipAndClearsIt() throws Exception {
		ResolveInfo mailApp = new ResolveInfo();
		mailApp.activityInfo = new ActivityInfo();
		mailApp.activityInfo.packageName = "mail.example";
		mailApp.activityInfo.name = "mail.example.Compose";
		// Registers an app that accepts ACTION_SEND, so the send intent can resolve.
		shadowOf(host.app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND), mailApp);
		host.startLoggedIn("101", "1111");
		// Clicking the GPS text opens the log screen.
		click(R.id.gps_text);
		LogActivity log = host.runUntil(LogActivity.class);
		RecyclerView list = log.findViewById(R.id.log_list_view);
		assertTrue(list.getChildCount() > 0);
		// Checks the item before the newest one.
		String last = Log42.getLogItems().get(Log42.getLogItems().size() - 2);
		assertTrue(last, last.contains("Последний успешный фоновый запрос состояния был"));

		click(R.id.send_log_button);
		clickInDialog(R.id.yes_button);
		// The mail intent is the last external intent the app started.
		Intent mail = host.external().get(host.external().size() - 1);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		Uri uri = mail.getParcelableExtra(Intent.EXTRA_STREAM);
		// The attachment is read back through the content resolver from the stream URI.
		ZipInputStream zip = new ZipInputStream(host.app.getContentResolver().openInputStream(uri));
		assertEquals("log42.txt", zip.getNextEntry().getName());
		String sent = new String(zip.readAllBytes(), StandardCharsets.UTF_8);
		// Errors while closing the stream are swallowed, since its content has already been read.
		try {
			zip.close();
		} catch (RuntimeException closedBeforeRobolectricFailsOnJava17) {
		}
		// The sent log starts with the settings printout, with driver 101's call name.
		assertTrue(sent.startsWith("Settings{callName=101"));
		assertTrue(sent.contains("Успешное подключение к серверу"));

		click(R.id.clear_log_button);
		clickInDialog(R.id.yes_button);
		// After clearing, both the adapter and the shown rows must be empty.
		assertEquals(0, list.getAdapter().getItemCount());
		assertEquals(0, list.getChildCount());
	}

	@Test
	public void shiftDialogStartsPausesReadiesAndEndsTheShift() {
		MainActivity main = host.startLoggedIn("102", "2222");
		assertEquals("300", text(main, R.id.balance_text));
		// Driver 102 has no bonus balance row.
		assertEquals(View.GONE, main.findViewById(R.id.bonus_balance).getVisibility());

		click(R.id.state_column);
		((SeekBar) host.dialog().findViewById(R.id.dstate_radius)).setProgress(24);
		clickInDialog(R.id.state_on_row);
		waitFor(main, R.id.state_text, "Готов к заказам");
		// Progress 24 becomes 2.5 km, which the place text shows as well.
		assertEquals(2.5f, host.app.getSettingsManager().getSettings().getAutoAcceptDistance(), 0.001f);
		assertEquals("Центр, 2,5км.", text(main, R.id.place_name_text));

		// Pausing, readying and ending are each chosen from the same dialog, and each change must
		// reach the state text.
		click(R.id.state_column);
		clickInDialog(R.id.state_paused_row);
		waitFor(main, R.id.state_text, "Не назначать");
		click(R.id.state_column);
		clickInDialog(R.id.state_on_row);
		waitFor(main, R.id.state_text, "Готов к заказам");
		click(R.id.state_column);
		clickInDialog(R.id.state_off_row);
		waitFor(main, R.id.state_text, "Не на смене");
		// Off shift the place row is hidden, while the connection stays up.
		assertEquals(View.GONE, main.findViewById(R.id.place_name_text).getVisibility());
		assertEquals("Подключен", text(main, R.id.connection_text));
	}

	@Test
	public void cargoDriverOnShiftSeesHisPlaceAndQueuePosition() throws Exception {
		MainActivity main = host.startLoggedIn("202", "4444");
		// The shift is started through the server by a separate request, not through the app.
		request("c=on|stid=0|d=202|p=4444");
		// The main screen must pick up the server's change and show the place with the driver's
		// queue position.
		waitFor(main, R.id.place_name_text, "Вокзал, 1-й");
	}

	@Test
	public void backgroundPollingAppliesTheServersStateAndRoutesTheScreen() throws Exception {
		MainActivity main = host.startLoggedIn("102", "2222");
		request("c=on|stid=0|d=102|p=2222");
		waitFor(main, R.id.state_text, "Готов к заказам");

		// An order offered by the server must bring up the accept screen.
		server.offerOrder("102", 502);
		host.runUntil(AcceptOrderActivity.class);
		// The order accepted through the server must move the app on to the order screen.
		request("c=ao|atime=10|d=102|p=2222");
		host.runUntil(OrderActivity.class);

		// With a wrong stored password, the next background request is refused, and the app must
		// route to login with the refusal.
		storeCredentials("102", "0000");
		LoginActivity login = host.runUntil(LoginActivity.class);
		host.runUntil("the refusal", () -> "Неверный позывной или пароль".equals(AppHost.snackbar(login)), WAIT);
	}

	@Test
	public void inTheBackgroundTheServiceKeepsPollingWithItsNotification() {
		host.startLoggedIn("101", "1111");
		// Sending the app home must start the background service.
		host.home();
		host.runUntil("the service", () -> host.service() instanceof Driver42aService, WAIT);
		Notification notification = shadowOf(host.service()).getLastForegroundNotification();
		assertEquals("T42-channel-service", notification.getChannelId());
		// The service's foreground notification uses the service channel and can't be cleared by
		// the user.
		assertTrue((notification.flags & Notification.FLAG_NO_CLEAR) != 0);
		// The time of the last successful background request must grow while the app is in the
		// background, proving that polling continues.
		long polled = host.app.getBackgroundStateRetriever().getLastSuccessCommandTime();
		host.runUntil("a poll in the background", () -> host.app.getBackgroundStateRetriever().getLastSuccessCommandTime() > polled, WAIT);

		host.returnToApp();
		host.run(Duration.ofMillis(300));
		// Back in the app, the service must be gone.
		assertNull(host.service());
	}

	@Test
	public void exitFromMainEndsTheShiftAndClosesTheApp() throws Exception {
		MainActivity main = host.startLoggedIn("101", "1111");
		// A shift state is set through the server first, so that exit has a shift to end.
		request("c=on|stid=2|d=101|p=1111");
		waitFor(main, R.id.state_text, "Не назначать");

		host.back();
		clickInDialog(R.id.yes_button);
		// Answering yes must end the shift and shut the app down.
		host.runUntil("the app closed", () -> !host.app.initialized(), WAIT);
		assertTrue(main.isFinishing());
		// The server's state reply must now start with st=1|.
		assertTrue(request("c=state|d=101|p=1111").startsWith("st=1|"));
		assertNull(host.app.getStateManager().getDriverState());
		// The wake lock must be released on exit.
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void startUpErrorShowsTheDialogAndClosingItExits() throws Exception {
		// With the server closed before launch, start-up can't connect and must fail.
		server.close();
		host.launch();
		host.runUntil("the background location box", () -> host.dialog() != null, WAIT);
		clickInDialog(R.id.ok_button);
		// The app gives up after 20 s of trying (real time, while the host runs its clock).
		host.runUntil("the start-up error", () -> host.dialog() != null, Duration.ofSeconds(600));
		Dialog error = host.dialog();
		assertEquals("Ошибка запуска!", text(error.getWindow().getDecorView(), R.id.dialog_header));

		// OK in the error dialog must close the app.
		clickInDialog(R.id.ok_button);
		host.runUntil("the app closed", () -> !host.app.initialized(), WAIT);
	}

	@Test
	public void emptyFieldsAreRefusedByTheScreensOwnCheck() {
		launchToLogin();
		click(R.id.restore_password_text);
		// Each empty field is refused by the screen with its own toast, before anything reaches
		// the server.
		assertEquals("Укажите позывной", ShadowToast.getTextOfLatestToast());
		click(R.id.login_button);
		assertEquals("Укажите позывной!", ShadowToast.getTextOfLatestToast());
		type(R.id.login_edit, "101");
		click(R.id.login_button);
		assertEquals("Укажите пароль!", ShadowToast.getTextOfLatestToast());
		// Nothing is stored when the checks refuse.
		assertNull(host.app.getSettingsManager().getSettings().getCallName());
	}

	@Test
	public void storedCredentialsThatAreRefusedLeadToLoginWithTheMessage() {
		storeCredentials("101", "0000");
		LoginActivity login = launchToLogin();
		host.runUntil("the refusal", () -> "Неверный позывной или пароль".equals(AppHost.snackbar(login)), WAIT);
		// The stored call name stays in the login field after the refusal.
		assertEquals("101", text(login, R.id.login_edit));
		// Back leaves the app.
		host.back();
		host.runUntil("the app closed", () -> !host.app.initialized(), WAIT);
	}

	@Test
	public void startUpWithoutGreetingWaitsAndGoesOnFromTheNotificationSettings() {
		Settings s = host.app.getSettingsManager().getSettings();
		// Clears the credentials and version and turns the greeting off, so start-up takes the
		// path that asks about notifications.
		host.app.getSettingsManager().writeSettings(new Settings(null, null, s.getSoundVolume(), s.isVibrationEnabled(),
				s.isScreenAlwaysOn(), s.isAutoDetectPlace(), s.getAutoAcceptDistance(), s.getIntercityDistance(), false, null, null));
		// Notifications disabled for the app, so start-up asks to enable them.
		shadowOf(host.app.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
		host.launch();
		host.runUntil("the background location box", () -> host.dialog() != null, WAIT);
		clickInDialog(R.id.ok_button);
		host.runUntil("the notifications box", () -> host.dialog() != null
				&& text(host.dialog().getWindow().getDecorView(), R.id.dialog_header).equals("Уведомления"), WAIT);
		clickInDialog(R.id.ok_button);

		host.runUntil(LoginActivity.class);
		// OK in the notifications box must open the app's notification settings.
		assertEquals(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS, host.external().get(host.external().size() - 1).getAction());
	}

	@Test
	public void workWithoutPriorityIsChosenOnlyWhileOffline() throws Exception {
		MainActivity main = host.startLoggedIn("101", "1111");
		click(R.id.state_column);
		CheckBox withoutPriority = host.dialog().findViewById(R.id.work_without_priority_checkbox);
		// Off shift the checkbox is shown and can be changed.
		assertTrue(withoutPriority.isShown() && withoutPriority.isEnabled());
		withoutPriority.setChecked(true);
		clickInDialog(R.id.state_paused_row);
		waitFor(main, R.id.state_text, "Не назначать");
		// The server's state for driver 101 must now carry wop=1.
		assertTrue(request("c=state|d=101|p=1111").contains("|wop=1|"));

		click(R.id.state_column);
		withoutPriority = host.dialog().findViewById(R.id.work_without_priority_checkbox);
		assertTrue(withoutPriority.isChecked());
		// Once on a shift, the box keeps its value but can no longer be changed.
		assertFalse(withoutPriority.isEnabled());
	}
}
