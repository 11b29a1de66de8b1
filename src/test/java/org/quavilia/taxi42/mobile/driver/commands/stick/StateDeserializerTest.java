/*
 * Parses state replies directly with the app's deserializer, with no server involved, and checks
 * the resulting DriverState. parseState takes a "|"-separated key=value reply; a reply without st
 * gives null. A predicate table fixes, for each state code, which of ten DriverState predicates
 * hold. The last test checks equals and hashCode for states and for distributed calls.
 */
package org.quavilia.taxi42.mobile.driver.commands.stick;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;
import org.quavilia.taxi42.mobile.driver.Direction;
import org.quavilia.taxi42.mobile.driver.DriverState;
import org.quavilia.taxi42.mobile.driver.ForbiddenPackagesManager;

public class StateDeserializerTest {
	/**
	 * price-addons has stray spaces and a repeated 3, which the parser reduces to the two values 3
	 * and 5.
	 */
	private static final String ORDER = "st=15|oid=7|il=1|rp=300|op=20|sid=1|t=1700000000000|price-addons=3, 5 ,3"
			+ "|has99=1|clp=40|fwp=15|rsvo=1|dtwn=Иваново|dstr=Ленина|dh=1|tax-start-value=50|rngcoeffset=0-5:1";

	/**
	 * The manager is given a null context; none of these replies carries an fa key.
	 */
	private final StickServerResponseDeserializerImpl deserializer = new StickServerResponseDeserializerImpl(new ForbiddenPackagesManager(null));

	private DriverState parse(String reply) {
		return deserializer.parseState(reply);
	}

	@Test
	public void readsTheStateReply() {
		DriverState state = parse(ORDER);

		assertEquals(15, state.getState());
		assertEquals(7, state.getOrderId());
		// il=1 makes the state light, and rp sets a fixed price of 300.
		assertTrue(state.isLight());
		assertTrue(state.isFixedPrice());
		assertEquals(300, state.getPrice());
		assertEquals(1700000000000L, state.getTime());
		int[] addons = state.getPriceAddons();
		// Sorted so the check does not depend on the order the parser returns the addons.
		Arrays.sort(addons);
		assertArrayEquals(new int[] {3, 5}, addons);
		assertTrue(state.isHas99());
		assertEquals(40, state.getClientPenalty());
		assertEquals(15, state.getFarawayPrice());
		assertTrue(state.isReservedOrder());
		// The direction is built from dtwn, dstr and dh.
		assertEquals(new Direction("Иваново", "Ленина", "1"), state.getDirection());
		assertEquals(50f, state.getTaximeterParams().getFeed(), 0);
		// ORDER has no wop key, so working without priority is not allowed; wop=0 in the next test
		// allows it without switching it on.
		assertFalse(state.canWorkWithoutPriority());
		// No st key means the reply is not a state, and null comes back.
		assertNull(parse("0=id$1"));
	}

	@Test
	public void absentKeysResetTheirFields() {
		DriverState state = parse("st=2|m99=1|wop=0");
		// m99 is a different key from has99, so has99 falls back to false.
		assertFalse(state.isHas99());
		assertFalse(state.isReservedOrder());
		assertFalse(state.hasDirection());
		assertFalse(state.hasTaximeterParams());
		assertTrue(state.canWorkWithoutPriority());
		assertFalse(state.workingWithoutPriority());
		// a metered order has no fixed price, whatever price it shows
		assertFalse(parse("st=4|rp=300|tax=1").isFixedPrice());
	}

	@Test
	public void predicatesFollowTheStateCode() {
		// code, canWork, offline, available, paused, free, accepting, on order, arriving, client notified, seated
		Object[][] table = {
				{-1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
				{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
				{1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0},
				{2, 1, 0, 1, 0, 1, 0, 0, 0, 0, 0},
				{14, 1, 0, 1, 0, 1, 0, 0, 0, 0, 0},
				{7, 1, 0, 0, 1, 1, 0, 0, 0, 0, 0},
				{3, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0},
				{4, 1, 0, 0, 0, 0, 0, 1, 1, 0, 0},
				{5, 1, 0, 0, 0, 0, 0, 1, 0, 0, 0},
				{6, 1, 0, 0, 0, 0, 0, 1, 0, 1, 0},
				{10, 1, 0, 0, 0, 0, 0, 1, 0, 0, 0},
				{11, 1, 0, 0, 0, 0, 0, 1, 0, 1, 0},
				{12, 1, 0, 0, 0, 0, 0, 1, 0, 1, 0},
				{13, 1, 0, 0, 0, 0, 0, 1, 0, 1, 0},
				{15, 1, 0, 0, 0, 0, 0, 1, 0, 0, 1},
				{100, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
				{101, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
				{102, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
		};
		for (Object[] row : table) {
			DriverState s = parse("st=" + row[0]);
			boolean[] actual = {s.canWork(), s.isOffline(), s.isAvailable(), s.isPaused(), s.isFree(), s.isAcceptingOrder(),
					s.isOnOrder(), s.isArriving(), s.isClientNotified(), s.isSit()};
			for (int i = 0; i < actual.length; i++) {
				// The message names the state code and the predicate's index in the column list.
				assertEquals("state " + row[0] + ", predicate " + i, (Integer) row[i + 1] == 1, actual[i]);
			}
		}
	}

	@Test
	public void statesAreEqualByValue() {
		assertEquals(parse(ORDER), parse(ORDER));
		assertEquals(parse(ORDER).hashCode(), parse(ORDER).hashCode());
		// Changing only dh, the addons, or dc is enough to make two states unequal.
		assertNotEquals(parse(ORDER), parse(ORDER.replace("dh=1", "dh=2")));
		assertNotEquals(parse(ORDER), parse(ORDER.replace("price-addons=3, 5 ,3", "price-addons=3")));
		assertNotEquals(parse("st=2|dc=1"), parse("st=2|dc=2"));
		DistributedCallDeserializer calls = new DistributedCallDeserializer();
		String call = "id=5|addr=Ленина 1|r=у подъезда";
		// Two calls parsed from the same text collapse to one entry in a HashSet, which needs
		// matching hashCode as well as equals.
		assertEquals(1, new HashSet<>(Arrays.asList(calls.deserialize(call), calls.deserialize(call))).size());
	}
}
