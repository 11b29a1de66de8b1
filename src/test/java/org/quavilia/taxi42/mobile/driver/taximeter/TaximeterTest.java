package org.quavilia.taxi42.mobile.driver.taximeter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.quavilia.taxi42.mobile.driver.Driver42a;
import org.quavilia.taxi42.mobile.driver.DriverState;
import org.quavilia.taxi42.mobile.driver.ForbiddenPackagesManager;
import org.quavilia.taxi42.mobile.driver.commands.stick.StickServerResponseDeserializerImpl;
import org.quavilia.taxi42.mobile.driver.util.TimeUtils;
import org.quavilia.taxi42.mobile.driver.util.TripUtilsMobileApp;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * GPS fixes reach the taximeter through the app's LocationProvider and Speedometer; the fare is
 * worked out from what it counted.
 */
@RunWith(RobolectricTestRunner.class)
public class TaximeterTest {
	// feed 50, 20 per km from the first km, stand billed after 60 s at 6 per minute
	private static final String TARIFF = "|tax-start-value=50|tax-free-distance=0|tax-move-price-per-km=20"
			+ "|tax-stand-max-speed=5|tax-stand-buffer-time=60|tax-free-stand-time=0|tax-stand-price-per-min=6";

	private static final long START_SECONDS = System.currentTimeMillis() / 1000;

	private Driver42a app;
	private TaximeterManager taximeter;
	private double lat = 55.0;

	@Before
	public void setUp() {
		app = (Driver42a) RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		app.getLocationProvider().reinit(app);
		taximeter = app.taximeterManager();
		drive(0, 20);
	}

	@After
	public void tearDown() {
		TimeUtils.applyTimeShift(0);
	}

	private DriverState seated() {
		DriverState seated = state("st=15|oid=7|il=1|tax=1|t=" + TimeUtils.serverTimeMillis() + TARIFF);
		taximeter.processStateChange(null, seated);
		return seated;
	}

	private DriverState state(String reply) {
		return new StickServerResponseDeserializerImpl(new ForbiddenPackagesManager(app)).parseState(reply);
	}

	/**
	 * A GPS fix a step north of the last one, then one second of the taximeter's clock.
	 */
	private void drive(double step, float speed) {
		lat += step;
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(40.0);
		location.setSpeed(speed);
		location.setAccuracy(5);
		location.setTime(System.currentTimeMillis());
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(location);
		// server time runs with Robolectric's clock, from the real time the test started
		TimeUtils.applyTimeShift(1000 * (System.currentTimeMillis() / 1000 - START_SECONDS - SystemClock.uptimeMillis() / 1000));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	@Test
	public void standingPastTheBufferIsBilledWhole() {
		DriverState seated = seated();
		drive(0.0005, 20);
		for (int i = 0; i < 30; i++) {
			drive(0, 0);
		}
		// within the 60 s buffer nothing is billed
		assertEquals(0, taximeter.getTripInfo().getWait());
		int price = TripUtilsMobileApp.getResultTripPrice(seated, taximeter.getTripInfo(), 0);
		for (int i = 0; i < 90; i++) {
			drive(0, 0);
		}
		// past it the whole stand counts: 120 s at 6 per minute
		assertEquals(120, taximeter.getTripInfo().getWait(), 1);
		assertEquals(price + 12, TripUtilsMobileApp.getResultTripPrice(seated, taximeter.getTripInfo(), 0), 1);
	}

	@Test
	public void distanceCountsSouthOfTheEquator() {
		lat = -34.0;
		drive(0, 20);
		seated();
		for (int i = 0; i < 5; i++) {
			drive(0.001, 20);
		}
		// five steps of 0.001 degree, about 111 m each
		assertEquals(556, taximeter.getTripInfo().getDistance(), 111);
	}
}
