/*
 * Chooses which sound to play for a driver-state transition by comparing the old and new states
 * field by field. Entering state 12 or 13 plays its own sound and returns early. Otherwise a
 * text-changed sound and a common alert can both play for the same transition.
 */
package org.quavilia.taxi42.mobile.driver;

import org.quavilia.taxi42.util.StringUtils;

public class StateChangeSoundNotificator implements
		StateChangeProcessor {

	private SoundNotificator soundNotificator;

	public StateChangeSoundNotificator(SoundNotificator soundNotificator) {
		this.soundNotificator = soundNotificator;
	}

	@Override
	public void processStateChange(DriverState oldState, DriverState newState) {
		// No sound plays without both states or when nothing changed.
		if (oldState == null || newState == null || newState.equals(oldState)) {
			return;
		}
		// state 12: client hurried
		if (oldState.getState() != newState.getState() && newState.getState() == 12) {
			soundNotificator.playClientHurriedNotification();
			return;
		}
		// state 13: client not available
		if (oldState.getState() != newState.getState() && newState.getState() == 13) {
			soundNotificator.playClientNotAvailableNotification();
			return;
		}
		// Plays only while on an order, and only if place, destination or remark differ between
		// the two states.
		if (newState.isOnOrder() && (!StringUtils.stringsIdent(oldState.getPlace(), newState.getPlace()) || !StringUtils.stringsIdent(oldState.getPlaceTo(), newState.getPlaceTo())
				|| !StringUtils.stringsIdent(oldState.getRemark(), newState.getRemark()))) {
			soundNotificator.playTextChangedNotification();
		}
		// Plays on any change of the state number once the new state is not accepting orders. This
		// can follow the text-changed sound in the same call.
		if (!newState.isAcceptingOrder() && oldState.getState()!= newState.getState()) {
			soundNotificator.playCommonAlertNotification();
		}
	}

}
