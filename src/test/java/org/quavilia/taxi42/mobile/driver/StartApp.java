package org.quavilia.taxi42.mobile.driver;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.quavilia.taxi42.mobile.driver.ui.LoginActivity;
import org.quavilia.taxi42.mobile.driver.ui.MainActivity;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app in its host, Robolectric, against the dispatch server on this machine (start the
 * stand-in first): Driver42a and the launcher screen come up and the app goes its own way. On the
 * login screen the call name and password given as -Dcall and -Dpassword are typed in. Each screen
 * the app reaches is printed with its status line. Not part of the test suite (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void run() {
		AppHost host = new AppHost().onScreen(screen -> print("screen: " + AppHost.describe(screen)));
		host.launch();
		// The user reads each message box of the start-up (location, notifications) and presses OK.
		for (int boxes = 0; boxes < 5; boxes++) {
			host.runUntil("the login or the main screen, or a message box", () -> host.current() instanceof LoginActivity
					|| host.current() instanceof MainActivity || host.dialog() != null, Duration.ofSeconds(60));
			Dialog box = host.dialog();
			if (box == null || box.findViewById(R.id.ok_button) == null) {
				break;
			}
			print("message box: " + ((TextView) box.findViewById(R.id.dialog_text)).getText() + " [OK]");
			box.findViewById(R.id.ok_button).performClick();
		}
		if (host.current() instanceof LoginActivity) {
			Activity login = host.current();
			((TextView) login.findViewById(R.id.login_edit)).setText(System.getProperty("call", ""));
			((TextView) login.findViewById(R.id.password_edit)).setText(System.getProperty("password", ""));
			print("typed call name and password, pressing the login button");
			login.findViewById(R.id.login_button).performClick();
			host.run(Duration.ofSeconds(10));
		}
		if (ShadowToast.getTextOfLatestToast() != null) {
			print("toast: " + ShadowToast.getTextOfLatestToast());
		}
		host.run(Duration.ofSeconds(6));
		print("now: " + AppHost.describe(host.current()));
		if (AppHost.snackbar(host.current()) != null) {
			print("message: " + AppHost.snackbar(host.current()));
		}
	}

	private static void print(String line) {
		System.out.println("[app] " + line);
	}
}
