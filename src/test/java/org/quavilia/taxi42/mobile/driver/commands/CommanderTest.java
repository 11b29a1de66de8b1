package org.quavilia.taxi42.mobile.driver.commands;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.quavilia.taxi42.common.OrderPriceAddonsHelper;
import org.quavilia.taxi42.mobile.driver.Driver42a;
import org.quavilia.taxi42.mobile.driver.DriverState;
import org.quavilia.taxi42.mobile.driver.Settings;
import org.quavilia.taxi42.mobile.driver.TestServer;
import org.quavilia.taxi42.mobile.driver.util.NavigationHelper;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Commands go from Commander through Connector, Sender and a framed Connection to TestServer on
 * this machine, and the replies come back parsed.
 */
@RunWith(RobolectricTestRunner.class)
public class CommanderTest {
	private static final String TARIFF = "tax-start-value=50|tax-free-distance=1|tax-free-time=300|per-km-prices=10,12"
			+ "|tax-move-price-per-km=20|tax-stand-max-speed=5|tax-stand-buffer-time=60|tax-free-stand-time=0"
			+ "|tax-stand-price-per-min=5|tax-free-order-time=0|tax-order-price-per-min=0|rngcoeffset=0-5:1,5-30:1.5";

	private Driver42a app;
	private Commander commander;

	@Before
	public void setUp() {
		app = (Driver42a) RuntimeEnvironment.getApplication();
		app.getSettingsManager().writeSettings(new Settings("A12", "secret", 1f, true, false, true, 1.5f, 0, true, "5.35", null));
		commander = app.getCommander();
	}

	@Test
	public void loginLoadsStateTimeShiftAndClassifiers() throws Exception {
		try (TestServer server = new TestServer(request -> {
			switch (request.get("c")) {
			case "state":
				return "st=2|pl=3|il=1|sid=1";
			case "tsx":
				long now = System.currentTimeMillis();
				return "a=" + request.get("a") + "|b=" + request.get("b") + "|x=" + ("-1".equals(request.get("x")) ? now : request.get("x"))
						+ "|y=" + ("-1".equals(request.get("y")) ? now : request.get("y"));
			case "price-addons":
				return "0=id$1#name$Детское кресло#editable$1|1=id$2#name$Багаж#editable$0";
			case "price-addons-prices":
				return "1=1$50#2$30";
			case "places":
				return "3=Вокзал|4=Центр";
			case "navmthds":
				return "0=name$Карты#pkg-name$org.example.maps#uri-pattern$geo:[{To-Lat}],[{To-Lon}]#alt-uri$market://details";
			case "atxt":
				return "text=<p>Соглашение</p>";
			default: // reqs, cartypes, carclasses, cargotypes
				return "1=" + request.get("c");
			}
		})) {
			GetStateAndClassifiersResponse response = TestServer.await(l -> commander.getStateAndClassifiers("push-token", null, l));

			assertFalse(String.valueOf(response.getException()), response.hasException());
			assertTrue(server.requests.get(0).startsWith("d=A12|p=secret|v=5.35|app=taxi42|aad=1.5|icd=0"));
			assertTrue(server.requests.get(0).endsWith("|c=state|pushid=push-token"));
			assertTrue(response.getDriverState().isAvailable());
			assertEquals(2, response.getOrderPriceAddons().size());
			assertEquals("Вокзал", response.getPlaces().get(3));
			assertEquals("cargotypes", response.getCargoTypes().get(1));
			assertEquals(30, (int) response.getOrderPriceAddonsPrices().get(1).get(2));

			app.applyClassifiersResponse(response);
			assertEquals("Центр", app.getClassifierManager().getPlaces().get(4));
			assertEquals(80, OrderPriceAddonsHelper.getOrderPriceAddonsTotal(new int[] {1, 2}, 1, true));
			assertEquals("org.example.maps", NavigationHelper.listNavigationMethods().get(0).getPackageName());
		}
	}

	@Test
	public void stateReplyCarriesTariffAndRangeCoefficients() throws Exception {
		try (TestServer server = new TestServer(request -> "st=15|oid=7|il=1|tax=1|" + TARIFF)) {
			Response response = TestServer.await(l -> commander.getState(null, null, null, l));

			assertTrue(response.getDriverState().isSit());
			assertEquals(50f, response.taximeterParams.getFeed(), 0);
			assertArrayEquals(new float[] {10, 12}, response.taximeterParams.getPerKilometerMovePrices(), 0);
			assertEquals(1.5f, response.rangeCoefficientsSet.getCoefficient(7), 0);
			assertEquals(response.taximeterParams, response.getDriverState().getTaximeterParams());
		}
	}

	@Test
	public void orderListIsParsedOnlyWhenTheReplyIsNoState() throws Exception {
		String[] reply = {"0=id$501#addr$Ленина 1#pr$350|1=id$502#addr$Мира 5#pr$400"};
		try (TestServer server = new TestServer(request -> reply[0])) {
			DistributedOrdersListReponse orders = TestServer.await(l -> commander.getOrders(0, null, l));
			assertEquals(2, orders.getOrders().size());
			assertEquals("Мира 5", orders.getOrders().get(1).getAddress());
			assertTrue(server.requests.get(0).endsWith("|c=dc|plid=0"));

			reply[0] = "st=2|m=Заказов нет";
			orders = TestServer.await(l -> commander.getOrders(0, null, l));
			assertNull(orders.getOrders());
			assertEquals("Заказов нет", orders.getDriverState().getMessage());
		}
	}

	@Test
	public void retryStateBecomesAnError() throws Exception {
		try (TestServer server = new TestServer(request -> "st=999")) {
			Response response = TestServer.await(l -> commander.acceptOrder(10, null, l));
			assertNull(response.getDriverState());
			assertTrue(response.hasException());
		}
	}

	@Test
	public void offeredOrderIsAnnouncedAndReported() throws Exception {
		AtomicInteger sounds = new AtomicInteger();
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(100, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> sounds.incrementAndGet());
		try (TestServer server = new TestServer(request -> "st=3")) {
			DriverState free = new DriverState();
			free.setState(2);
			DriverState offer = new DriverState();
			offer.setState(3);
			app.getStateChangeActionsExecutor().newDriverState(free);
			app.getStateChangeActionsExecutor().newDriverState(offer);
			app.getStateChangeActionsExecutor().newDriverState(offer);

			Map<String, String> report = TestServer.params(awaitRequest(server, 1));
			assertEquals("mdao", report.get("c"));
			assertEquals("1", report.get("devstate"));
			assertTrue(sounds.get() > 0);
			Thread.sleep(200);
			assertEquals(1, server.requests.size());
		}
	}

	private static String awaitRequest(TestServer server, int count) throws InterruptedException {
		for (int i = 0; i < 1000 && server.requests.size() < count; i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
		}
		return server.requests.get(count - 1);
	}
}
