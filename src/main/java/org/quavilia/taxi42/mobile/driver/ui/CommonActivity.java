/*
 * Base activity that ties each screen to the application-wide state manager, commander,
 * state-change executor and popup notificator. On start it registers a state processor. It then
 * either routes to the screen matching the current driver state, finishes on mismatch, or updates
 * views, and it schedules onActivityStartedAsync after a short delay. Commands report through
 * ACTIVITY_COMMAND_LISTENER, which shows a progress dialog and mutes state-change sounds while a
 * command runs. When it finishes, the listener forwards the new state and then the success or
 * error handling. Application exit is deferred: doExitApplication sets a flag and finishes, and
 * onStop performs the close.
 */
package org.quavilia.taxi42.mobile.driver.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import java.util.concurrent.TimeoutException;

import org.quavilia.taxi42.mobile.driver.Driver42a;
import org.quavilia.taxi42.mobile.driver.DriverState;
import org.quavilia.taxi42.mobile.driver.R;
import org.quavilia.taxi42.mobile.driver.Settings;
import org.quavilia.taxi42.mobile.driver.SoundNotificator;
import org.quavilia.taxi42.mobile.driver.StateChangeActionsExecutor;
import org.quavilia.taxi42.mobile.driver.StateChangeProcessor;
import org.quavilia.taxi42.mobile.driver.commands.CommandListener;
import org.quavilia.taxi42.mobile.driver.commands.Commander;
import org.quavilia.taxi42.mobile.driver.commands.Response;

public class CommonActivity extends AppCompatActivity {

    /**
     * Delay before asyncAfterStartRunner fires. onStop removes the pending runnable so it never
     * runs on a stopped screen.
     */
    protected static final long ASYNC_AFTER_START_DELAY = 500; // msecs

    public static final String PLEASE_WAIT = "Пожалуйста, подождите...";
    public static final String INTENT_DATA_MESSAGE = "org.quavilia.taxi42.driver.message";

    /**
     * True only between onStart and onStop; command results arriving outside that window are
     * dropped.
     */
    protected boolean activityStarted;
    /**
     * Once set, onActivityPaused skips backgrounding the application and onActivityStopped closes
     * it.
     */
    protected boolean applicationWillBeFinished = false;

    private ActivityRouter activityRouter;
    private ProgressDialog progressDialog;
    /**
     * Kept as one instance so removeCallbacks in onStop can cancel the exact runnable posted in
     * onStart.
     */
    private final Runnable asyncAfterStartRunner = this::onActivityStartedAsync;

    /**
     * Subclasses may assign this; it is added to the dispatcher on every start and removed on
     * every stop.
     */
    protected OnBackPressedCallback onBackPressedCallback;

    private final StateChangeProcessor ACTIVITY_STATE_CHANGE_PROCESSOR = (previousDriverState, newDriverState) -> {
        // Skips a repeated equal state, but a null new state is always passed on to processState.
        if (newDriverState != null && newDriverState.equals(previousDriverState)) {
            return;
        }
        processState(newDriverState);
    };

    protected CommandListener ACTIVITY_COMMAND_LISTENER = new CommandListener() {
        @Override
        public void commandStarted(String progressMessage) {
            // State-change sounds stay off for the whole command and are turned back on in
            // commandFinished's finally block or in commandCancelled.
            stateChangeActionsExecutor().disableStateChangeSoundNotification();
            showProgess(progressMessage);
        }

        @Override
        public void commandFinished(Response response) {
            try {
                hideProgress();
                // Progress is hidden even when the response is dropped because it is null or the
                // activity has stopped.
                if (response != null && activityStarted) {
                    if (response.hasException()) {
                        commandError(response);
                    } else {
                        DriverState driverState = response.getDriverState();
                        if (driverState != null) {
                            // The executor receives the new state before commandSuccess runs, so
                            // state processors react first.
                            stateChangeActionsExecutor().newDriverState(driverState);
                        }
                        commandSuccess(response);
                    }
                }
            } finally {
                // Runs even if commandError or commandSuccess throws, so the sound is never left
                // disabled.
                stateChangeActionsExecutor().enableStateChangeSoundNotification();
            }
        }

        @Override
        public void commandCancelled() {
            hideProgress();
            stateChangeActionsExecutor().enableStateChangeSoundNotification();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activityRouter = new ActivityRouter();
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // A message routed here with the state (ActivityRouter) shows once this screen resumes.
        if (getIntent().hasExtra(INTENT_DATA_MESSAGE)) {
            PopupNotificator.instance().pushMessage(getIntent().getStringExtra(INTENT_DATA_MESSAGE));
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        ensureInsets();
        if (onBackPressedCallback != null) {
            this.getOnBackPressedDispatcher().addCallback(onBackPressedCallback);
        }
        // Set before onActivityStarted so results delivered during or after it are accepted.
        activityStarted = true;
        onActivityStarted();
        handler().postDelayed(asyncAfterStartRunner, ASYNC_AFTER_START_DELAY);
    }

    protected void onActivityStarted() {
        View v = findViewById(R.id.container);
        if (v != null) {
            v.setKeepScreenOn(settings().isScreenAlwaysOn());
        }

        stateChangeActionsExecutor().registerProcessor(ACTIVITY_STATE_CHANGE_PROCESSOR);

        // If this screen's own listener has a command in flight with a message, the screen keeps
        // its place: it refreshes views and re-shows the progress dialog rather than routing.
        // Otherwise it processes the current state.
        if (!commander().isCurrentCommandListener(ACTIVITY_COMMAND_LISTENER) || !commander().hasMessage()) {
            processState(state());
        } else {
            onViewStateUpdate(state());
            showProgess(commander().getMessage());
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (this.onBackPressedCallback != null) {
            onBackPressedCallback.remove();
        }
        activityStarted = false;
        handler().removeCallbacks(asyncAfterStartRunner);
        onActivityStopped();
    }

    protected void onActivityStopped() {
        View v = findViewById(R.id.container);
        if (v != null) {
            v.setKeepScreenOn(false);
        }

        // After unregistering, state changes no longer route or finish this stopped screen.
        stateChangeActionsExecutor().unregisterProcessor(ACTIVITY_STATE_CHANGE_PROCESSOR);
        hideProgress();
        if (applicationWillBeFinished) {
            doFinishApplication();
        }
    }

    protected void onActivityStartedAsync() {
    }

    @Override
    protected void onResume() {
        super.onResume();
        onActivityResumed();
    }

    protected void onActivityResumed() {
        application().goToForeground();
        // A pending popup message is offered only when this screen fits the current state, so it
        // is not shown on a screen about to be replaced.
        if (activityRouter.isActivityCompatibleWithState(this, state())) {
            PopupNotificator.instance().tryPopMessage(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        onActivityPaused();
    }

    protected void onActivityPaused() {
        if (!applicationWillBeFinished) {
            application().maybeBackground();
        }
    }

    /**
     * Called from processState, and from onActivityStarted while a command is in flight, whenever
     * this screen is kept for the state.
     */
    protected void onViewStateUpdate(DriverState driverState) {
        if (driverState != null && driverState.getMessage() != null && !driverState.getMessage().trim().isEmpty()) {
        }
    }

    protected void onRoute(DriverState driverState, Intent intent) {
        // Unregisters before starting the next screen so later state changes cannot trigger a
        // second route from here. A null intent only unregisters.
        stateChangeActionsExecutor().unregisterProcessor(ACTIVITY_STATE_CHANGE_PROCESSOR);
        if (intent == null) {
            return;
        }
        startActivity(intent);
    }

    protected void onFinishByIncompatibility() {
        finish();
    }

    void showProgess(String progressMessage) {
        // A null or empty message shows no dialog. Each call builds a new non-cancelable dialog
        // and overwrites the field.
        if (progressMessage == null || progressMessage.isEmpty()) {
            return;
        }
        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(progressMessage);
        progressDialog.show();
    }

    void hideProgress() {
        // The field is cleared only when the dialog was showing.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    void doFinishApplication() {
        application().close();
        Log.i("TaxiDriver", "Приложение остановлено");
    }

    protected void processState(DriverState driverState) {
        // A routing intent takes priority. Without one, an incompatible screen finishes, and only
        // a compatible one updates its views.
        Intent intent = activityRouter.ensureNewActivityIntent(this, driverState);
        boolean compatibleWithState = activityRouter.isActivityCompatibleWithState(this, driverState);
        if (intent != null) {
            onRoute(driverState, intent);
        } else if (!compatibleWithState) {
            onFinishByIncompatibility();
        } else {
            onViewStateUpdate(driverState);
        }
    }

    protected void processResponseMessage(Response response) {
        DriverState driverState = response.getDriverState();
        if (driverState == null || driverState.getMessage() == null || driverState.getMessage().trim().isEmpty()) {
            return;
        }
        String message = driverState.getMessage();
        if (message != null) {
            // A message is shown right away on a screen that fits the state. Otherwise it is
            // queued, to be popped by the compatible screen in onActivityResumed.
            if (activityRouter.isActivityCompatibleWithState(this, driverState)) {
                PopupNotificator.instance().message(this, message);
            } else {
                PopupNotificator.instance().pushMessage(message);
            }
        }
    }

    protected void commandError(Response response) {
        if (response == null || !response.hasException()) {
            return;
        }
        Throwable t = response.getException();
        // The error sound plays before the popup. A timeout gets a fixed text, and any other error
        // shows its message, or its simple class name when the message is null or empty.
        soundNotificator().playErrorNotification();
        if (t instanceof TimeoutException) {
            PopupNotificator.instance().message(this, "Нет ответа от сервера. Попробуйте еще раз или перезагрузите устройство.");
        } else {
            PopupNotificator.instance().message(this, String.format("%s",  t.getMessage() != null && !t.getMessage().isEmpty() ? t.getMessage() : t.getClass().getSimpleName()));
        }
    }

    protected void commandSuccess(Response response) {
        processResponseMessage(response);
    }

    protected Settings settings() {
        return application().getSettingsManager().getSettings();
    }

    protected DriverState state() {
        return application().getStateManager().getDriverState();
    }

    protected Commander commander() {
        return application().getCommander();
    }

    /**
     * Every accessor below reaches shared services through this cast of the application object.
     */
    protected Driver42a application() {
        return (Driver42a) getApplication();
    }

    protected SoundNotificator soundNotificator() {
        return application().getSoundNotificator();
    }

    protected StateChangeActionsExecutor stateChangeActionsExecutor() {
        return application().getStateChangeActionsExecutor();
    }

    protected Handler handler() {
        return application().getHandler();
    }

    protected void applicationWillBeFinished() {
        applicationWillBeFinished = true;
    }

    /**
     * The shutdown sound plays only when greetings are enabled and the exit is not faking. The
     * actual close happens later, in onActivityStopped.
     */
    protected void doExitApplication(boolean faking) {
        if (settings().isGreetingEnabled() && !faking) {
            soundNotificator().playShutdownNotification();
        }
        applicationWillBeFinished();
        finish();
    }

    protected void ensureInsets() {
        ViewCompat.setOnApplyWindowInsetsListener(getWindow().getDecorView(), new OnApplyWindowInsetsListener() {
            @Override
            public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
                // Pads the decor view by the combined system bar and display cutout insets. It
                // returns CONSUMED, so child views receive no further insets.
                Insets systemInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
                v.setPadding(systemInsets.left, systemInsets.top, systemInsets.right, systemInsets.bottom);
                return WindowInsetsCompat.CONSUMED;
            }
        });
    }
}
