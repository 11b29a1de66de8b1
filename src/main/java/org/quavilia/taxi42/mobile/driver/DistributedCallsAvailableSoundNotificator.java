package org.quavilia.taxi42.mobile.driver;

public class DistributedCallsAvailableSoundNotificator implements StateChangeProcessor {

	protected SoundNotificator soundNotificator;

	public DistributedCallsAvailableSoundNotificator(SoundNotificator soundNotificator) {
		this.soundNotificator = soundNotificator;
	}

	@Override
	public void processStateChange(DriverState lastExecutedState, DriverState currentState) {

		// No sound on the first state or when the state is cleared.
		if (lastExecutedState != null && currentState != null) {

			// Если не на заказе - звуковое уведомление о новых заказах
			if ((lastExecutedState.isFree() || !currentState.isFree()) && currentState.isFree() && hasNewDistributedCalls(lastExecutedState, currentState)) {
				playNotification();
			}
		}
	}

	/**
	 * Проверить, увеличилось ли число общих заказов.
	 * 
	 * @param lastExecutedState
	 *            последнее состояние
	 * @param currentState
	 *            новое, полученное состояние
	 * @return результат проверки
	 */
	protected boolean hasNewDistributedCalls(DriverState lastExecutedState, DriverState currentState) {
		// The count must be strictly larger. An equal or smaller count stays silent.
		return lastExecutedState.getDistributedCallsCount() < currentState.getDistributedCallsCount();
	}

	/**
	 * Воспользоваться звуковым оповещением для проигрывания звука
	 */
	protected void playNotification() {
		soundNotificator.playDcNotification();
	}
}
