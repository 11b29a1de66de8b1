package org.quavilia.taxi42.mobile.driver;

import org.quavilia.taxi42.common.MobileDeviceState;
import org.quavilia.taxi42.mobile.driver.commands.Commander;

/**
 * When an order is offered (the state turns to accepting an order), plays the new-order sound and
 * tells the server that the driver was notified with it.
 */
public class NewOrderNotificator implements StateChangeProcessor {
	private final SoundNotificator soundNotificator;
	private final Commander commander;

	public NewOrderNotificator(SoundNotificator soundNotificator, Commander commander) {
		this.soundNotificator = soundNotificator;
		this.commander = commander;
	}

	@Override
	public void processStateChange(DriverState previousState, DriverState currentState) {
		if (currentState == null || !currentState.isAcceptingOrder()
				|| previousState != null && previousState.isAcceptingOrder()) {
			return;
		}
		commander.notifyOrderAccepted(null, MobileDeviceState.NOTIFIED_WITH_SOUND, null);
		soundNotificator.playNewOrderNotification(currentState.isReservedOrder());
	}
}
