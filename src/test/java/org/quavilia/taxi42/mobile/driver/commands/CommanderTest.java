/*
 * Checks that replies from TestServer come back through the app's Commander as parsed responses.
 * The cases are a state reply with tariff and range coefficients, an order list versus a state
 * reply, and a retry code that turns into an error. setUp writes Settings and takes the Commander
 * from the application. Each test opens its own TestServer and waits for the reply with
 * TestServer.await.
 */
package org.quavilia.taxi42.mobile.driver.commands;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.quavilia.taxi42.mobile.driver.Driver42a;
import org.quavilia.taxi42.mobile.driver.Settings;
import org.quavilia.taxi42.mobile.driver.TestServer;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Commands go from Commander through Connector, Sender and a framed Connection to TestServer on
 * this machine, and the replies come back parsed.
 */
@RunWith(RobolectricTestRunner.class)
public class CommanderTest {
	/**
	 * per-km-prices gives two prices. rngcoeffset maps the range 0 to 5 to 1 and the range 5 to 30
	 * to 1.5.
	 */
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
	public void stateReplyCarriesTariffAndRangeCoefficients() throws Exception {
		// Code 15 is the seated state; the tariff keys follow it in the same reply.
		try (TestServer server = new TestServer(request -> "st=15|oid=7|il=1|tax=1|" + TARIFF)) {
			Response response = TestServer.await(l -> commander.getState(null, null, null, l));

			assertTrue(response.getDriverState().isSit());
			assertEquals(50f, response.taximeterParams.getFeed(), 0);
			assertArrayEquals(new float[] {10, 12}, response.taximeterParams.getPerKilometerMovePrices(), 0);
			// Oid 7 is irrelevant here; the value 7 falls in the 5 to 30 range, so its coefficient
			// is 1.5.
			assertEquals(1.5f, response.rangeCoefficientsSet.getCoefficient(7), 0);
			// The same tariff object is attached to the parsed driver state.
			assertEquals(response.taximeterParams, response.getDriverState().getTaximeterParams());
		}
	}

	@Test
	public void orderListIsParsedOnlyWhenTheReplyIsNoState() throws Exception {
		// This reply has no st key. Entries are separated by "|", and within an entry fields are
		// separated by "#", each name and value joined by "$".
		String[] reply = {"0=id$501#addr$Ленина 1#pr$350|1=id$502#addr$Мира 5#pr$400"};
		try (TestServer server = new TestServer(request -> reply[0])) {
			DistributedOrdersListReponse orders = TestServer.await(l -> commander.getOrders(0, null, l));
			assertEquals(2, orders.getOrders().size());
			assertEquals("Мира 5", orders.getOrders().get(1).getAddress());
			// getOrders with 0 puts command dc and plid 0 at the end of the request.
			assertTrue(server.requests.get(0).endsWith("|c=dc|plid=0"));

			// A reply with st is read as a state: the order list stays null, and m becomes the
			// state's message.
			reply[0] = "st=2|m=Заказов нет";
			orders = TestServer.await(l -> commander.getOrders(0, null, l));
			assertNull(orders.getOrders());
			assertEquals("Заказов нет", orders.getDriverState().getMessage());
		}
	}

	@Test
	public void retryStateBecomesAnError() throws Exception {
		try (TestServer server = new TestServer(request -> "st=999")) {
			// Code 999 leaves the response with no state and marks it with an exception.
			Response response = TestServer.await(l -> commander.acceptOrder(10, null, l));
			assertNull(response.getDriverState());
			assertTrue(response.hasException());
		}
	}
}
