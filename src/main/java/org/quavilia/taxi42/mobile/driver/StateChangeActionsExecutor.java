/*
 * Passes each incoming driver state to an ordered set of state-change processors, each called with
 * the state held by the state manager just before the change and the new state. The constructor
 * registers the built-in processors. The first of them writes the new state into the state
 * manager, and the rest react to the same transition with location mode, sounds and taximeter
 * updates. Each processor has an enabled flag, and the public enable and disable methods flip it
 * for the sound notifiers. A processor that throws is logged, and the remaining processors still
 * run.
 */
package org.quavilia.taxi42.mobile.driver;

import java.util.LinkedHashMap;
import java.util.Map;

import org.quavilia.taxi42.mobile.driver.commands.Commander;
import org.quavilia.taxi42.mobile.driver.taximeter.TaximeterManager;

public class StateChangeActionsExecutor {

	/**
	 * The LinkedHashMap keeps insertion order, so processors run in the order they were
	 * registered. The value is the enabled flag. Putting an existing key again keeps its original
	 * position.
	 */
	private Map<StateChangeProcessor, Boolean> processors = new LinkedHashMap<StateChangeProcessor, Boolean>();
	private StateManager stateManager;
	private StateChangeSoundNotificator stateChangeSoundNotificator;
	private DistributedCallsAvailableSoundNotificator distributedCallsAvailableSoundNotificator;
	private DistributedCallsAvailableSoundNotificator distributedCallsForeignAvailableSoundNotificator;
	private NewOrderNotificator newOrderNotificator;

	StateChangeActionsExecutor(SoundNotificator notificator,
			DirectionsManager directionsManager, StateManager stateManager,
			LocationProvider locationProvider, final Commander commander,
			final TaximeterManager taximeterManager) {
		this.stateManager = stateManager;
		// Registered first, so the state manager holds the new state before any other processor
		// runs. The old state passed to every processor was read in newDriverState before this
		// call, so later processors still see the real transition.
		registerProcessor((o,n)-> stateManager.applyState(n));
		registerProcessor((o,n)-> {
			// A null new state leaves the location mode unchanged.
			if (n == null)
				return;
			locationProvider.setMode(n.isOnOrder());
		});
		stateChangeSoundNotificator = new StateChangeSoundNotificator(notificator);
		registerProcessor(stateChangeSoundNotificator);
		distributedCallsAvailableSoundNotificator = new DistributedCallsAvailableSoundNotificator(notificator);
		registerProcessor(distributedCallsAvailableSoundNotificator);
		// Notifies about new distributed calls from foreign services
		distributedCallsForeignAvailableSoundNotificator = new DistributedCallsAvailableSoundNotificator(notificator){
			@Override
			protected boolean hasNewDistributedCalls(DriverState oldState,
					DriverState newState) {
				// Fires only when the foreign count grows, for example from 2 to 3, but not from 3
				// to 3 or from 3 to 2.
				return oldState.getDistributedForeignCallsCount() < newState.getDistributedForeignCallsCount();
			}

			@Override
			protected void playNotification() {
				this.soundNotificator.playDcForNotification();
			}
		};
		registerProcessor(distributedCallsForeignAvailableSoundNotificator);
		registerProcessor(new SosSoundNotificator(notificator));
		newOrderNotificator = new NewOrderNotificator(notificator, commander);
		registerProcessor(newOrderNotificator);
		// Runs last, after all sound notifiers. A null manager is silently skipped by
		// registerProcessor.
		registerProcessor(taximeterManager);
	}

	/**
	 * Disabled processors are skipped. Because the try is inside the loop, an exception from one
	 * processor is logged and the loop moves on to the next.
	 */
	private void execute(DriverState prevState, DriverState state) {
		for (StateChangeProcessor processor : processors.keySet()) {
			try {
				if (!isProcessorEnabled(processor)) {
					continue;
				}
				processor.processStateChange(prevState, state);
			} catch (Exception e) {
				Log42.e(e.getMessage(), e);
			}
		}
	}

	private boolean isProcessorEnabled(StateChangeProcessor processor) {
		Boolean enabled = processors.get(processor);
		// A processor missing from the map, for example after unregisterProcessor or close, counts
		// as disabled.
		return enabled != null && enabled;
	}

	private void enableDisableProcessor(StateChangeProcessor processor, boolean enable) {
		// Only toggles processors that are already registered. Enabling one after it was
		// unregistered or after close does not add it back.
		if (processor != null && processors.containsKey(processor)) {
			processors.put(processor, enable);
		}
	}

	void close() {
		// After this, newDriverState does nothing and the enable methods have no effect until
		// processors are registered again.
		processors.clear();
	}

	public void newDriverState(DriverState state) {
		// The previous state is taken from the state manager here, before the first processor
		// replaces it with the new one.
		execute(stateManager.getDriverState(), state);
	}

	public void registerProcessor(StateChangeProcessor processor) {
		if (processor == null) return;
		// A new processor starts enabled. Registering an existing one re-enables it.
		processors.put(processor, true);
	}

	public void unregisterProcessor(StateChangeProcessor processor) {
		if (processor == null) return;
		processors.remove(processor);
	}

	public void enableNewDistributedCallsNotification() {
		enableDisableProcessor(distributedCallsAvailableSoundNotificator, true);
	}

	public void disableNewDistributedCallsNotification() {
		enableDisableProcessor(distributedCallsAvailableSoundNotificator, false);
	}

	public void enableNewDistributedCallsForeignNotification() {
		enableDisableProcessor(distributedCallsForeignAvailableSoundNotificator, true);
	}

	public void disableNewDistributedCallsForeignNotification() {
		enableDisableProcessor(distributedCallsForeignAvailableSoundNotificator, false);
	}

	public void disableStateChangeSoundNotification() {
		// The general state-change sounds and the new-order notification are muted and unmuted
		// together.
		enableDisableProcessor(stateChangeSoundNotificator, false);
		enableDisableProcessor(newOrderNotificator, false);
	}

	public void enableStateChangeSoundNotification() {
		enableDisableProcessor(stateChangeSoundNotificator, true);
		enableDisableProcessor(newOrderNotificator, true);
	}


}
