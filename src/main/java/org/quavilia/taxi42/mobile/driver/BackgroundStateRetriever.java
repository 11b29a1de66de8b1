package org.quavilia.taxi42.mobile.driver;

import android.os.Handler;

import org.quavilia.taxi42.mobile.driver.commands.CommandListener;
import org.quavilia.taxi42.mobile.driver.commands.Commander;
import org.quavilia.taxi42.mobile.driver.commands.Response;
import org.quavilia.taxi42.mobile.driver.taximeter.TaximeterManager;
import org.quavilia.taxi42.mobile.driver.taximeter.TripInfo;
import org.quavilia.taxi42.mobile.driver.util.TimeUtils;

/**
 * Polls the server for driver state every PERIOD ms on the handler's thread and passes each state
 * received to the executor.
 */
public class BackgroundStateRetriever {

    private Commander commander;

    private SettingsManager settingsManager;

    private boolean paused = false;

    private StateManager stateManager;

    private Handler handler;

    private StateChangeActionsExecutor stateChangeActionsExecutor;

    private TaximeterManager taximeterManager;

    /**
     * Server-clock millis of the last response that carried a driver state. It is 0 until the
     * first one arrives.
     */
    private long lastSuccessCommandTime = 0;

    public static final long PERIOD = 5000;

    private CommandListener commandListener = new CommandListener() {
        @Override
        public void commandStarted(String command) {

        }

        @Override
        public void commandCancelled() {

        }

        @Override
        public void commandFinished(Response response) {
            // Responses that arrive while paused are dropped without touching the timestamp.
            if (paused) {
                return;
            }
            if (response == null) {
                return;
            }
            DriverState driverState = response.getDriverState();
            if (driverState == null) {
                return;
            }
            // The time only advances when the response actually contains a state.
            lastSuccessCommandTime = TimeUtils.serverTimeMillis();
            stateChangeActionsExecutor.newDriverState(driverState);
        }
    };

    BackgroundStateRetriever(Commander commander, SettingsManager settingsManager, StateManager stateManager, Handler handler, StateChangeActionsExecutor stateChangeActionsExecutor, TaximeterManager taximeterManager) {
        this.commander = commander;
        this.settingsManager = settingsManager;
        this.stateManager = stateManager;
        this.handler = handler;
        this.stateChangeActionsExecutor = stateChangeActionsExecutor;
        this.taximeterManager = taximeterManager;
    }

    private Runnable task = new Runnable() {
        @Override
        public void run() {
            // The finally block reschedules the poll after an early return or an exception too, so
            // the loop keeps running until its callback is removed.
            try {
                // Skip this round while a command is in flight, so requests never overlap.
                if (commander.inProgress()) {
                    return;
                }
                DriverState driverState = stateManager.getDriverState();
                if (driverState == null) {
                    return;
                }
                Settings settings = settingsManager.getSettings();
                if (settings == null) {
                    return;
                }
                if(!settings.hasLogginPasswordAndVersion()) {
                    return;
                }
                TripInfo tripInfo = taximeterManager.getTripInfo();
                commander.getState(driverState, tripInfo, null, commandListener);
            } finally {
                handler.postDelayed(task, PERIOD);
            }
        }
    };


    void resume() {
        // Remove any pending post first so that resuming never leaves two polling chains. Then
        // poll at once instead of waiting PERIOD.
        handler.removeCallbacks(task);
        task.run();
    }

    void pause() {
        // Only the pending post is cancelled. A command already sent still completes through
        // commandListener.
        handler.removeCallbacks(task);
    }

    public void close() {
        handler.removeCallbacks(task);
    }

    public long getLastSuccessCommandTime() {
        return lastSuccessCommandTime;
    }
}
