/*
 * Plays the SOS alert when a driver state update turns the has99 flag from false to true; updates
 * with a missing old or new state are ignored.
 */
package org.quavilia.taxi42.mobile.driver;

public class SosSoundNotificator implements StateChangeProcessor{
    private SoundNotificator soundNotificator;

    public SosSoundNotificator(SoundNotificator soundNotificator) {
        this.soundNotificator = soundNotificator;
    }

    @Override
    public void processStateChange(DriverState oldState, DriverState state) {
        if (oldState == null || state == null)
            return;
        if (!oldState.isHas99() && state.isHas99())
            soundNotificator.playSosNotification();
    }
}
