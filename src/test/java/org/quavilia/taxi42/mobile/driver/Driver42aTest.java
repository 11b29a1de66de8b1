package org.quavilia.taxi42.mobile.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Driver42aTest {

	@Test
	public void startsWithItsManagersAndRebuildsThemAfterClose() {
		Driver42a app = (Driver42a) RuntimeEnvironment.getApplication();
		assertTrue(app.initialized());
		assertNotNull(app.getCommander());
		assertNotNull(app.getConnector());
		assertNotNull(app.getStateChangeActionsExecutor());
		assertNotNull(app.getBackgroundStateRetriever());
		assertNotNull(app.taximeterManager());
		assertNotNull(app.getDirectionsManager());
		assertNotNull(app.getNotificationsManager());
		// init stores the installed version, which every request carries
		assertEquals("5.35", app.getSettingsManager().getSettings().getVersion());

		Object commander = app.getCommander();
		app.close();
		assertFalse(app.initialized());
		assertNull(app.getCommander());
		app.init();
		assertTrue(app.initialized());
		assertNotSame(commander, app.getCommander());
	}

	@Test
	public void keepsSettingsDirectionsAndStateInStorage() {
		Driver42a app = (Driver42a) RuntimeEnvironment.getApplication();
		SettingsManager settingsManager = app.getSettingsManager();
		assertFalse(settingsManager.getSettings().hasLogginPasswordAndVersion());
		settingsManager.writeSettings(new Settings("A12", "secret", 0.5f, false, true, false, 1.2f, 35, false, "5.35", "token"));
		Direction direction = new Direction("Иваново", "Ленина", "1");
		app.getDirectionsManager().addDirection(direction);
		// the screen edits a stored direction in place and then asks for it to be kept
		app.getDirectionsManager().getDirections().get(0).setHouse("2");
		app.getDirectionsManager().updateDirections();
		DriverState state = new DriverState();
		state.setState(2);
		state.setDirection(new Direction("Иваново", "Ленина", "2"));
		app.getStateManager().applyState(state);

		// a restarted process reads them back through fresh managers
		Storage storage = new Storage(app);
		Settings settings = new SettingsManager(storage).getSettings();
		assertTrue(settings.hasLogginPasswordAndVersion());
		assertEquals("A12", settings.getCallName());
		assertEquals("secret", settings.getPassword());
		assertEquals(0.5f, settings.getSoundVolume(), 0);
		assertFalse(settings.isVibrationEnabled());
		assertTrue(settings.isScreenAlwaysOn());
		assertEquals(1.2f, settings.getAutoAcceptDistance(), 0);
		assertEquals(35, settings.getIntercityDistance());
		assertEquals("token", settings.getPushId());
		assertFalse(settings.toString().contains("secret"));
		assertEquals(1, new DirectionsManager(storage).getDirections().size());
		assertEquals(new Direction("Иваново", "Ленина", "2"), new DirectionsManager(storage).getDirections().get(0));
		assertEquals(state, new StateManager(storage).getDriverState());

		app.close();
		assertNull(new StateManager(storage).getDriverState());
	}
}
