/*
 * Builds driver states by deserializing pipe-separated key=value strings and checks what
 * TripUtilsMobileApp derives from them: the fare, when the taximeter starts, the arrival deadline
 * and the trip seconds. The @Before method installs addon prices through OrderPriceAddonsHelper's
 * static init before each test. The fare helper fixes the seated order, the shared tariff and the
 * shared trip, so each fare assertion varies only the order keys.
 */
package org.quavilia.taxi42.mobile.driver.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.quavilia.taxi42.common.OrderPriceAddon;
import org.quavilia.taxi42.common.OrderPriceAddonsHelper;
import org.quavilia.taxi42.common.OrderPriceAddonsInfo;
import org.quavilia.taxi42.mobile.driver.DriverState;
import org.quavilia.taxi42.mobile.driver.commands.stick.StateDeserializer;
import org.quavilia.taxi42.mobile.driver.taximeter.TripInfo;

/**
 * The fare and the taximeter's times as the app works them out from the driver state the server
 * sent (the arithmetic itself: TripUtilsTest).
 */
public class TripUtilsMobileAppTest {
    // feed 50; 2 km prepaid, then 15 and 14, then 12 a km; stand 6 a minute after 60 s; 3 min free waiting
    private static final String TARIFF = "|tax-start-value=50|tax-free-distance=2|tax-free-time=180|per-km-prices=15,14"
            + "|tax-move-price-per-km=12|tax-stand-max-speed=5|tax-stand-buffer-time=60|tax-free-stand-time=60"
            + "|tax-stand-price-per-min=6|tax-free-order-time=0|tax-order-price-per-min=0";
    // 5 km driven (41), 160 s standing (10): 101 with the feed
    private static final TripInfo TRIP = new TripInfo(7, 1, 0, 0, 0, 0, 0, 5000, 160);

    /**
     * JUnit makes a new instance for each test method, so this is read once per test, and every
     * time key below is set relative to it.
     */
    private final long now = TimeUtils.serverTimeMillis();

    @Before
    public void addonPrices() {
        // The outer key is the service (sid) and the inner key is the addon id. With sid=1, addons
        // 1 and 2 cost 30 + 50 = 80; with sid=2 they cost 100 + 100 = 200.
        Map<Integer, Map<Integer, Integer>> prices = new HashMap<>();
        prices.put(1, Map.of(1, 30, 2, 50));
        prices.put(2, Map.of(1, 100, 2, 100));
        OrderPriceAddonsInfo info = new OrderPriceAddonsInfo(Arrays.asList(new OrderPriceAddon(1, "Багаж", true, true, false),
                new OrderPriceAddon(2, "Детское кресло", true, true, false)), prices);
        OrderPriceAddonsHelper.init(() -> info);
    }

    private static DriverState state(String keys) {
        return new StateDeserializer().deserialize(keys);
    }

    private static int fare(String keys) {
        // TARIFF begins with '|', so keys must not end in one; st=15 makes every fare a seated
        // trip.
        return TripUtilsMobileApp.getResultTripPrice(state("st=15|oid=7|il=1|" + keys + TARIFF), TRIP, 0);
    }

    @Test
    public void fixedPriceGetsOnlyTheDiscountedStand() {
        // 305 = rp 300 + the 10 for standing × cldscnt 0.5; the bonus of 20 and addon 1's 30 are
        // not applied.
        assertEquals(305, fare("sid=1|rp=300|cldscnt=0.5|bns=20|price-addons=1"));
        // the taximeter's price once the order is metered
        assertEquals(101, fare("sid=1|rp=300|tax=1"));
    }

    @Test
    public void taximeterFareTakesTheStatesAddonsDiscountSurchargesPenaltyAndBonuses() {
        String order = "tax=1|sid=1|price-addons=1,2|cldscnt=0.2|op=15|stax=30|fwp=10|bns=20|addr-dist=1000";
        // 6 km with the address distance: 113; (113 + addons 80 + faraway 10 + penalty 8) * 0.8 + 30 + 15 - 20
        assertEquals(193, fare(order + "|clp=8"));
        // Without clp: (113 + 80 + 10) × 0.8 + 25 = 187.4. The 193 above is 193.8, so the fare is
        // cut down to a whole number.
        assertEquals(187, fare(order));
        // the addons priced for the order's service
        assertEquals(289, fare(order.replace("sid=1", "sid=2") + "|clp=8"));
        // km 4 to 6 doubled: + 38 * 0.8
        assertEquals(224, fare(order + "|clp=8|rngcoeffset=0-4:1,4-10:2"));
        // A bonus larger than the fare gives 0, not a negative price.
        assertEquals(0, fare(order + "|clp=8|bns=1000"));
    }

    @Test
    public void cargoFeedIsTheMinimumPrice() {
        String tariff = "|tax=1|tax-start-value=500|tax-move-price-per-km=20|tax-free-order-time=1000000000";
        // With il=0, 5 km × 20 = 100 stays under the feed, so 500 is charged. With il=1 the feed
        // is added: 500 + 100 = 600.
        assertEquals(500, TripUtilsMobileApp.getResultTripPrice(state("st=15|oid=7|il=0" + tariff), TRIP, 0));
        assertEquals(600, TripUtilsMobileApp.getResultTripPrice(state("st=15|oid=7|il=1" + tariff), TRIP, 0));
    }

    @Test
    public void taximeterStartsAfterTheFreeWaitingAndNotBeforeThePreOrderTime() {
        long scwt = now - 200_000;
        // Free waiting (tax-free-time) is 180 s and waiting began 200 s ago, so the taximeter is
        // due and starts at scwt + 180 000.
        assertTrue(TripUtilsMobileApp.driverStateNeedsTaximeter(state("st=6|il=1|scwt=" + scwt + TARIFF)));
        assertEquals(scwt + 180_000, TripUtilsMobileApp.getTaximeterStartTime(state("st=6|il=1|scwt=" + scwt + TARIFF)));
        // Only 100 s have been waited, which is under the 180 s free.
        assertFalse(TripUtilsMobileApp.driverStateNeedsTaximeter(state("st=6|il=1|scwt=" + (now - 100_000) + TARIFF)));
        // The pre-order time wt, 10 minutes ahead, wins over the end of free waiting: there is no
        // taximeter yet, and it will start at wt.
        DriverState preOrder = state("st=6|il=1|scwt=" + scwt + "|wt=" + (now + 600_000) + TARIFF);
        assertFalse(TripUtilsMobileApp.driverStateNeedsTaximeter(preOrder));
        assertEquals(now + 600_000, TripUtilsMobileApp.getTaximeterStartTime(preOrder));
        assertTrue(TripUtilsMobileApp.driverStateNeedsTaximeter(state("st=15|il=1" + TARIFF)));
        // Without the tariff keys no taximeter is needed, even past the free waiting; state 2 gets
        // none either.
        assertFalse(TripUtilsMobileApp.driverStateNeedsTaximeter(state("st=6|il=1|scwt=" + scwt)));
        assertFalse(TripUtilsMobileApp.driverStateNeedsTaximeter(state("st=2|il=1|scwt=" + scwt + TARIFF)));
    }

    @Test
    public void arrivalDeadlineAndTripTime() {
        // The deadline is cot plus 10 minutes for il=1 and plus 20 minutes for il=0. With wt it is
        // wt less 10 minutes: 3 600 000 − 600 000.
        assertEquals(now + 600_000, TripUtilsMobileApp.getArriveToClientTime(state("st=4|il=1|cot=" + now)));
        assertEquals(now + 1_200_000, TripUtilsMobileApp.getArriveToClientTime(state("st=4|il=0|cot=" + now)));
        assertEquals(now + 3_000_000, TripUtilsMobileApp.getArriveToClientTime(state("st=4|il=1|cot=" + now + "|wt=" + (now + 3_600_000))));
        // Trip seconds count from t only when seated (st=15); in state 6 they are 0, and the
        // seated case allows 1 s of clock drift.
        assertEquals(0, TripUtilsMobileApp.getOrderSeconds(state("st=6|il=1|t=" + (now - 90_000))));
        assertEquals(90, TripUtilsMobileApp.getOrderSeconds(state("st=15|il=1|t=" + (now - 90_000))), 1);
        // the taximeter's part counts no trip time before the client is seated
        String perMinute = "st=6|il=1|tax=1" + TARIFF.replace("tax-order-price-per-min=0", "tax-order-price-per-min=6");
        DriverState waited = state(perMinute + "|t=" + (now - 600_000));
        assertEquals(TripUtilsMobileApp.getDistanceAndStandPrice(state(perMinute + "|t=" + now), TRIP, 0, waited.getTaximeterParams(), null),
                TripUtilsMobileApp.getDistanceAndStandPrice(waited, TRIP, 0, waited.getTaximeterParams(), null));
    }
}
