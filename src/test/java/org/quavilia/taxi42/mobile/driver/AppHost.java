package org.quavilia.taxi42.mobile.driver;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.Message;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.quavilia.taxi42.mobile.driver.ui.MainActivity;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/**
 * Does the part of Android that Robolectric leaves to the test: it starts the activities and the
 * service the app asks for, finishes and resumes them as a task would, answers permission requests
 * and activities started for a result outside the app as the user would (granting), and lets the
 * clock run so that the app's handlers, background commands and polling go their own way.
 */
public class AppHost {
	private static final Duration STEP = Duration.ofMillis(100);
	private static final String REQUEST_PERMISSIONS = "android.content.pm.action.REQUEST_PERMISSIONS";
	private static final String REQUEST_PERMISSIONS_NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
	private static final String REQUEST_PERMISSIONS_RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS";

	public final Driver42a app = (Driver42a) RuntimeEnvironment.getApplication();
	private final ShadowApplication shadowApp = shadowOf(app);
	private final List<ActivityController<? extends Activity>> task = new ArrayList<>();
	private final List<Intent> external = new ArrayList<>();
	private ServiceController<? extends Service> service;
	private Consumer<Activity> onScreen = activity -> {
	};

	public AppHost() {
		// Robolectric's MediaPlayer plays nothing unless told how long a clip is.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(300, 0));
	}

	/**
	 * Called with each screen the app reaches.
	 */
	public AppHost onScreen(Consumer<Activity> onScreen) {
		this.onScreen = onScreen;
		return this;
	}

	/**
	 * Starts the app from its launcher icon.
	 */
	public Activity launch() {
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		start(intent);
		return current();
	}

	/**
	 * The state a driver leaves the app in after a first login: the credentials stored and the
	 * location permissions granted. The next launch logs in by itself and reaches the main screen.
	 */
	public MainActivity startLoggedIn(String callName, String password) {
		shadowApp.grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
				Manifest.permission.ACCESS_BACKGROUND_LOCATION);
		Settings s = app.getSettingsManager().getSettings();
		app.getSettingsManager().writeSettings(new Settings(callName, password, s.getSoundVolume(), s.isVibrationEnabled(),
				s.isScreenAlwaysOn(), s.isAutoDetectPlace(), s.getAutoAcceptDistance(), s.getIntercityDistance(),
				s.isGreetingEnabled(), BuildConfig.VERSION_NAME, s.getPushId()));
		launch();
		return runUntil(MainActivity.class);
	}

	/**
	 * The activity on top of the task, or null when the task is empty.
	 */
	public Activity current() {
		return task.isEmpty() ? null : task.get(task.size() - 1).get();
	}

	@SuppressWarnings("unchecked")
	public <A extends Activity> A current(Class<A> type) {
		Activity activity = current();
		return type.isInstance(activity) ? (A) activity : null;
	}

	/**
	 * Intents the app sent to other apps (settings screens, mail, navigation, market), in order.
	 */
	public List<Intent> external() {
		return external;
	}

	public Service service() {
		return service == null ? null : service.get();
	}

	/**
	 * Lets the app run for the given time of its clock.
	 */
	public void run(Duration duration) {
		for (long left = duration.toMillis(); left > 0; left -= STEP.toMillis()) {
			step();
		}
	}

	/**
	 * Lets the app run until the condition holds; fails after the given time of its clock.
	 */
	public void runUntil(String what, BooleanSupplier condition, Duration timeout) {
		for (long left = timeout.toMillis(); !condition.getAsBoolean(); left -= STEP.toMillis()) {
			if (left <= 0) {
				throw new AssertionError("Not reached: " + what + " (screen " + describe(current()) + ")");
			}
			step();
		}
	}

	public <A extends Activity> A runUntil(Class<A> screen) {
		runUntil(screen.getSimpleName(), () -> screen.isInstance(current()), Duration.ofSeconds(60));
		return current(screen);
	}

	/**
	 * The app's Back: the activity's own back handling, which may finish it.
	 */
	public void back() {
		((androidx.activity.ComponentActivity) current()).getOnBackPressedDispatcher().onBackPressed();
		step();
	}

	/**
	 * The user leaves the app (home button) and, with back, comes back to it.
	 */
	public void home() {
		top().pause().stop();
	}

	/**
	 * How many posts of the callback wait in the main looper's queue.
	 */
	public int waiting(Object callback) {
		int posts = 0;
		for (Message m = ReflectionHelpers.getField(Looper.getMainLooper().getQueue(), "mMessages"); m != null;
				m = ReflectionHelpers.getField(m, "next")) {
			posts += m.getCallback() == callback ? 1 : 0;
		}
		return posts;
	}

	public void returnToApp() {
		// restart() starts the activity too (performRestart), so no start() here
		top().restart().resume();
	}

	/**
	 * The dialog on screen, or null.
	 */
	public Dialog dialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog != null && dialog.isShowing() ? dialog : null;
	}

	private ActivityController<? extends Activity> top() {
		return task.get(task.size() - 1);
	}

	private void step() {
		ShadowLooper.idleMainLooper();
		shadowOf(Looper.getMainLooper()).idleFor(STEP);
		try {
			// Commands run on background threads over a real socket.
			Thread.sleep(15);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		ShadowLooper.idleMainLooper();
		follow();
	}

	private void follow() {
		Intent intent;
		while ((intent = shadowApp.getNextStartedActivity()) != null) {
			start(intent);
		}
		while ((intent = shadowApp.getNextStartedService()) != null) {
			if (service == null && app.getPackageName().equals(packageOf(intent))) {
				service = Robolectric.buildService(serviceClass(intent), intent).create().startCommand(0, 1);
			}
		}
		while ((intent = shadowApp.getNextStoppedService()) != null) {
			if (service != null) {
				service.destroy();
				service = null;
			}
		}
		// Finished activities leave the task and uncover the one below.
		for (int i = task.size() - 1; i >= 0; i--) {
			ActivityController<? extends Activity> controller = task.get(i);
			if (controller.get().isFinishing()) {
				task.remove(i);
				if (i < task.size()) {
					controller.destroy();
				} else {
					controller.pause().stop().destroy();
					if (!task.isEmpty()) {
						top().restart().resume();
						onScreen.accept(current());
					}
				}
			}
		}
	}

	private void start(Intent intent) {
		Activity caller = current();
		ComponentName component = intent.getComponent();
		if (REQUEST_PERMISSIONS.equals(intent.getAction())) {
			// The system's permission screen: the user grants what is asked.
			String[] names = intent.getStringArrayExtra(REQUEST_PERMISSIONS_NAMES);
			shadowApp.grantPermissions(names);
			int[] granted = new int[names.length];
			Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
			shadowOf(caller).receiveResult(intent, Activity.RESULT_OK, new Intent()
					.putExtra(REQUEST_PERMISSIONS_NAMES, names).putExtra(REQUEST_PERMISSIONS_RESULTS, granted));
			return;
		}
		if (component == null || !app.getPackageName().equals(component.getPackageName())) {
			external.add(intent);
			// The other app (a settings screen) returns at once: the user agreed.
			if (caller != null) {
				try {
					shadowOf(caller).receiveResult(intent, Activity.RESULT_OK, null);
				} catch (RuntimeException notForResult) {
				}
			}
			return;
		}
		if (!task.isEmpty()) {
			top().pause();
		}
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(activityClass(intent), intent).setup();
		if (!task.isEmpty()) {
			top().stop();
		}
		if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
			for (ActivityController<? extends Activity> old : task) {
				old.get().finish();
			}
		}
		task.add(controller);
		onScreen.accept(controller.get());
		follow();
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Activity> activityClass(Intent intent) {
		try {
			return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Service> serviceClass(Intent intent) {
		try {
			return (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String packageOf(Intent intent) {
		return intent.getComponent() == null ? null : intent.getComponent().getPackageName();
	}

	/**
	 * The screen's name and, on a screen with the status block, its status line.
	 */
	public static String describe(Activity activity) {
		if (activity == null) {
			return "(none)";
		}
		StringBuilder sb = new StringBuilder(activity.getClass().getSimpleName());
		for (int id : new int[]{R.id.call_name_text, R.id.balance_text, R.id.state_text, R.id.place_name_text,
				R.id.gps_text, R.id.connection_text, R.id.splash_status_text}) {
			TextView view = activity.findViewById(id);
			if (view != null && view.isShown() && view.getText().length() > 0) {
				sb.append(" | ").append(view.getText());
			}
		}
		return sb.toString();
	}

	/**
	 * The text of the snackbar the screen shows (the app's messages), or null.
	 */
	public static String snackbar(Activity activity) {
		TextView text = activity == null ? null
				: activity.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_text);
		return text == null ? null : text.getText().toString();
	}
}
