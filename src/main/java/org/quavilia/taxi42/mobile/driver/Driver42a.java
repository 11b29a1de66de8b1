package org.quavilia.taxi42.mobile.driver;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.PowerManager;

import org.quavilia.taxi42.common.OrderPriceAddonsHelper;
import org.quavilia.taxi42.mobile.driver.commands.Commander;
import org.quavilia.taxi42.mobile.driver.commands.GetStateAndClassifiersResponse;
import org.quavilia.taxi42.mobile.driver.commands.stick.StickServerApiSerializerImpl;
import org.quavilia.taxi42.mobile.driver.commands.stick.StickServerResponseDeserializerImpl;
import org.quavilia.taxi42.mobile.driver.service.Driver42aService;
import org.quavilia.taxi42.mobile.driver.taximeter.TaximeterManager;
import org.quavilia.taxi42.mobile.driver.transport.Connector;
import org.quavilia.taxi42.mobile.driver.transport.DefaultServerAddressProviderImpl;
import org.quavilia.taxi42.mobile.driver.transport.ZeroFFConnectionFactoryImpl;
import org.quavilia.taxi42.mobile.driver.ui.PopupNotificator;
import org.quavilia.taxi42.mobile.driver.util.NavigationHelper;

/**
 * Application object holding app-wide managers. onCreate builds those that survive close(), and
 * init() builds the rest.
 */
public class Driver42a extends Application {

	public static final String TAG = "TaxiDriver";

	private PowerManager.WakeLock wakeLock;

	private LocationProvider locationProvider;

	private SettingsManager settingsManager;
	
	private DirectionsManager directionsManager;

	private Connector connector;

	private Commander commander;

	private ClassifierManager classifierManager;
	
	private Storage storage;
	
	private SoundNotificator soundNotificator;
	
	private StateChangeActionsExecutor stateChangeActionsExecutor;
	
	private StateManager stateManager;
	
	private Speedometer speedometer;
	
	private Handler handler;
	
	private TaximeterManager taximeterManager;

	private ForbiddenPackagesManager forbiddenPackagesManager;

	private NotificationsManager notificationsManager;

	private BackgroundStateRetriever backgroundStateRetriever;

	private PopupNotificator popupNotificator;

	private boolean foreground;

	private Runnable backgroundServiceStarter = new Runnable() {
		@Override
		public void run() {
			startForegroundService(new Intent(Driver42a.this, Driver42aService.class));
			foreground = false;
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		// Uncaught exceptions are only logged. The previous default handler is not chained.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> Log42.d("Необработанное исключение", e));
		storage = new Storage(this);
		speedometer = new Speedometer();
		settingsManager = new SettingsManager(storage);
		directionsManager = new DirectionsManager(storage);
		stateManager = new StateManager(storage);
		soundNotificator = new SoundNotificator(this, settingsManager);
		forbiddenPackagesManager = new ForbiddenPackagesManager(this);
		notificationsManager = new NotificationsManager(this);
		handler = new Handler();
		init();
	}

	public void init() {
		// Initialization is keyed on locationProvider, which close() nulls, so calling init after
		// close rebuilds everything.
		if (initialized()) {
			return;
		}

		// A partial wake lock keeps the CPU running with the screen off. It is acquired without a
		// timeout and held until close(). If acquiring fails, the error is logged and the app
		// carries on without it.
		if (wakeLock == null) {
			try {
				PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
				wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG + ":taxi42-wakelock");
				wakeLock.acquire();
			} catch (Exception e) {
				Log42.e("Не удалось получить wake lock", e);
			}
		}

		if (locationProvider != null) {
			locationProvider.close();
			locationProvider = null;
		}
		locationProvider = new LocationProvider(this, speedometer);

		Settings settings = settingsManager.getSettings();
		String version = getVersion();
		// Writes the installed version name into settings only when it has changed.
		if (version != null && !version.equals(settings.getVersion())) {
			settings.setVersion(version);
			settingsManager.writeSettings(settings);
		}
		// Dependency order matters here: connector, then commander (which uses connector and
		// locationProvider), then executor and retriever (which use commander). Each old instance
		// is closed before it is replaced.
		if (connector != null) {
			connector.close();
		}
		connector = new Connector(new ZeroFFConnectionFactoryImpl(new DefaultServerAddressProviderImpl()));
		if (commander != null) {
			commander.cancel();
		}
		commander = new Commander(settingsManager, locationProvider, connector, new StickServerApiSerializerImpl(settingsManager, locationProvider, forbiddenPackagesManager, stateManager), new StickServerResponseDeserializerImpl(forbiddenPackagesManager));
		taximeterManager = new TaximeterManager(locationProvider, speedometer, storage, handler);
		if (stateChangeActionsExecutor != null) {
			stateChangeActionsExecutor.close();
		}
		stateChangeActionsExecutor = new StateChangeActionsExecutor(soundNotificator, directionsManager, stateManager, locationProvider, commander, taximeterManager);
		if (backgroundStateRetriever != null) {
			backgroundStateRetriever.close();
			backgroundStateRetriever = null;
		}
		// The retriever is created idle. Polling starts only through
		// resumeBackgroundStateRetriever.
		backgroundStateRetriever = new BackgroundStateRetriever(commander, settingsManager, stateManager, handler, stateChangeActionsExecutor, taximeterManager);
	}

	public void close() {
		// Tears down users before what they depend on: polling and the taximeter stop before
		// commander is cancelled, and the connector and location close after it.
		stopService(new Intent(this, Driver42aService.class));
		if (stateManager != null) {
			stateManager.applyState(null);
		}
		if (taximeterManager != null) {
			taximeterManager.close();
			taximeterManager = null;
		}
		if (backgroundStateRetriever != null) {
			backgroundStateRetriever.close();
			backgroundStateRetriever = null;
		}
		if (commander != null) {
			commander.cancel();
			commander = null;
		}
		if (stateChangeActionsExecutor != null) {
			stateChangeActionsExecutor.close();
			stateChangeActionsExecutor = null;
		}
		if (connector != null) {
			connector.close();
			connector = null;
		}
		if (locationProvider != null) {
			locationProvider.close();
			locationProvider = null;
		}
		if (wakeLock != null) {
			// release() on a lock that is not held throws, hence the check.
			if (wakeLock.isHeld()) {
				wakeLock.release();
			}
			wakeLock = null;
		}
		Log42.clear();
	}

	public LocationProvider getLocationProvider() {
		return locationProvider;
	}

	public SettingsManager getSettingsManager() {
		return settingsManager;
	}

	public DirectionsManager getDirectionsManager() {
		return directionsManager;
	}

	public String getVersion() {
		PackageInfo pInfo = null;
		try {
			pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			if (pInfo == null) {
				return null;
			}
			return pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Log42.e("Странно! Не удалось получить данные о версии приложения", e);
			return null;
		}
	}

	public Connector getConnector() {
		return connector;
	}
	
	public Commander getCommander() {
		return commander;
	}
	
	public ClassifierManager getClassifierManager() {
		return classifierManager;
	}

	/**
	 * True from init until close.
	 */
	public boolean initialized() {
		return locationProvider != null;
	}
	
	public StateManager getStateManager() {
		return stateManager;
	}

	public SoundNotificator getSoundNotificator() {
		return soundNotificator;
	}
	
	public StateChangeActionsExecutor getStateChangeActionsExecutor() {
		return stateChangeActionsExecutor;
	}

	public Handler getHandler() {
		return handler;
	}

	/**
	 * Debounced by 500 ms. A goToForeground call inside that window cancels it, so brief switches
	 * between screens do not start the service. foreground turns false only when the service
	 * actually starts.
	 */
	public void maybeBackground() {
		handler.removeCallbacks(backgroundServiceStarter);
		handler.postDelayed(backgroundServiceStarter, 500);
	}

	public void goToForeground() {
		handler.removeCallbacks(backgroundServiceStarter);
		stopService(new Intent(this, Driver42aService.class));
		foreground = true;
	}

	public boolean inForeground() {
		return foreground;
	}

	public TaximeterManager taximeterManager() {
		return taximeterManager;
	}

	public boolean hasActiveTaximeter() {
		return taximeterManager.hasTaximeter();
	}

	/**
	 * Replaces the classifier manager wholesale. getClassifierManager returns null until the first
	 * response arrives.
	 */
	public void applyClassifiersResponse(GetStateAndClassifiersResponse getStateAndClassifiersResponse) {
		if (classifierManager != null) {
			classifierManager.close();
			classifierManager = null;
		}
		classifierManager = new ClassifierManager(getStateAndClassifiersResponse.getOrderPriceAddons(), getStateAndClassifiersResponse.getNavigationMethods(), getStateAndClassifiersResponse.getOrderPriceAddonsPrices(), getStateAndClassifiersResponse.getPlaces(), getStateAndClassifiersResponse.getCarClasses(), getStateAndClassifiersResponse.getCarTypes(), getStateAndClassifiersResponse.getCargoTypes(), getStateAndClassifiersResponse.getRequests());
		OrderPriceAddonsHelper.init(classifierManager);
		NavigationHelper.init(getStateAndClassifiersResponse.getNavigationMethods());
	}

	public void pauseBackgroundStateRetriever() {
		// This is a no-op before init or after close.
		if (backgroundStateRetriever == null) {
			return;
		}
		backgroundStateRetriever.pause();
	}

	public void resumeBackgroundStateRetriever() {
		if (backgroundStateRetriever == null) {
			return;
		}
		backgroundStateRetriever.resume();
	}

	public BackgroundStateRetriever getBackgroundStateRetriever() {
		return backgroundStateRetriever;
	}

	public NotificationsManager getNotificationsManager() {
		return notificationsManager;
	}
}
