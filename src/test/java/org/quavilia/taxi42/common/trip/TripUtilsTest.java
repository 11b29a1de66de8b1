/*
 * Checks fare arithmetic with one tariff, TP, and fixed inputs, so each expected number can be
 * traced by hand in the comments. The light utilities come from TripUtilsProvider.get(true), and
 * the cargo test uses get(false). An addon price table is installed before each test, so the
 * init(null) at the end of addonsPriceFallsBackToZero does not carry into the other tests.
 */
package org.quavilia.taxi42.common.trip;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.quavilia.taxi42.common.OrderPriceAddon;
import org.quavilia.taxi42.common.OrderPriceAddonsHelper;
import org.quavilia.taxi42.common.OrderPriceAddonsInfo;
import org.quavilia.taxi42.common.RangeCoefficient;
import org.quavilia.taxi42.common.RangeCoefficientSet;
import org.quavilia.taxi42.common.TaximeterParams;

public class TripUtilsTest {

    // Feed 50; 2 km prepaid, then 10 and 12 from the table and 20 a km after it; stand 30 a
    // minute after 120 s; order time 15 a minute after 60 s.
    private static final TaximeterParams TP = new TaximeterParams(50f, 2, 120, 0f, 30f, 20f,
            new float[]{10f, 12f}, 60, 15f, 0, 0, 0f, 0);
    private static final long NOW = 1_000_000L;
    private static final long SEATED = 400_000L;
    /**
     * Addon ids whose prices are set in service 1's table: 40 + 25 = 65.
     */
    private static final int[] ADDONS = {3, 9};

    private final BaseTripUtils light = TripUtilsProvider.get(true);

    @Before
    public void addonPrices() {
        // Service 1's table maps each addon id to its price.
        Map<Integer, Integer> service1 = new HashMap<>();
        service1.put(3, 40);
        service1.put(9, 25);
        OrderPriceAddonsInfo info = new OrderPriceAddonsInfo(
                Arrays.asList(new OrderPriceAddon(3, "Багаж", true, true, false), new OrderPriceAddon(9, "Приоритет", false, true, false)),
                Collections.singletonMap(1, service1));
        OrderPriceAddonsHelper.init(() -> info);
    }

    /** 1000 + 500 + 4000 m; 300 s standing; seated 600 s before NOW. */
    private int distanceAndStand(BaseTripUtils utils, long seated, float discount, TaximeterParams tp, RangeCoefficientSet coeff) {
        return utils.getDistanceAndStandPrice(NOW, 1000, 500, 4000, 300, seated, discount, tp, coeff);
    }

    @Test
    public void distanceStandTimeAndFeed() {
        // km 1-2 free, 3: 10, 4: 12, 5: 20, last half km: 10 -> 52; stand 180 s: 90;
        // time 540 s: 135; feed 50.
        assertEquals(327, distanceAndStand(light, SEATED, 0f, TP, null));
        // Not seated: no order time.
        assertEquals(192, distanceAndStand(light, 0, 0f, TP, null));
    }

    @Test
    public void discountIsAFractionAndThePriceIsFloored() {
        // A discount of 0.5 gives 327 * 0.5 = 163.5, floored to 163, and a discount of 1 gives 0.
        // A discount above 1 or below 0 is ignored, and the full 327 is charged.
        assertEquals(163, distanceAndStand(light, SEATED, 0.5f, TP, null));
        assertEquals(0, distanceAndStand(light, SEATED, 1f, TP, null));
        assertEquals(327, distanceAndStand(light, SEATED, 1.5f, TP, null));
        assertEquals(327, distanceAndStand(light, SEATED, -0.1f, TP, null));
    }

    @Test
    public void rangeCoefficientGoesByAbsoluteKilometerHalfOpen() {
        // The range from km 4 to km 6 covers km 4 and 5 but not km 6. Doubling those km turns 12 +
        // 20 into 24 + 40, so 327 + 32 = 359.
        RangeCoefficientSet coeff = new RangeCoefficientSet(Collections.singleton(new RangeCoefficient(4, 6, 2f)));
        // km 4 and 5 doubled: 10 + 24 + 40 + 10 = 84.
        assertEquals(359, distanceAndStand(light, SEATED, 0f, TP, coeff));
    }

    @Test
    public void cargoFeedIsAFloorOnlyWithTheMarkerPrepaidTime() {
        BaseTripUtils cargo = TripUtilsProvider.get(false);
        // The huge prepaid time marks this tariff, and under it the feed of 300 becomes a minimum
        // price rather than a charge added to the fare.
        TaximeterParams minimum = new TaximeterParams(300f, 0, 0, 0f, 0f, 20f, null, 1_000_000_000, 15f, 0, 0, 0f, 0);
        // 5.5 km at 20 = 110, below the 300 floor; no order time billed.
        assertEquals(300, distanceAndStand(cargo, SEATED, 0f, minimum, null));
        // 20 km at 20 = 400, above it.
        assertEquals(400, cargo.getDistanceAndStandPrice(NOW, 20_000, 0, 0, 0, SEATED, 0f, minimum, null));

        // With an ordinary 60 s of prepaid time, 540 s are billed at 15 a minute (135), and the
        // feed is added on top.
        TaximeterParams surcharge = new TaximeterParams(300f, 0, 0, 0f, 0f, 20f, null, 60, 15f, 0, 0, 0f, 0);
        assertEquals(110 + 135 + 300, distanceAndStand(cargo, SEATED, 0f, surcharge, null));
    }

    private int resultPrice(float exact, int bonus) {
        // The distances are passed in a different order than in distanceAndStand, but they add up
        // to the same 5500 m.
        return light.getResultTripPrice(exact, NOW, SEATED, 15, ADDONS, 1, 500, 4000, 1000, 300, 0.5f, 30f, bonus, 10, 8, TP, null, true);
    }

    private int resultBonuses(int bonus) {
        return light.getResultBonuses(NOW, SEATED, 15, ADDONS, 1, 500, 4000, 1000, 300, 0.5f, 30f, bonus, 10, 8, TP, null, true);
    }

    @Test
    public void resultPriceAddsAddonsAndSurchargesThenTakesBonuses() {
        // (327 + addons 65 + night 10 + 8) * 0.5 + base 30 + fixed 15 = 250.
        assertEquals(250, resultPrice(0f, 0));
        // 100 bonuses take 250 down to 150. Bonuses of 300 exceed the price, so the price becomes
        // 0, and resultBonuses reports that only 250 of them are used.
        assertEquals(150, resultPrice(0f, 100));
        assertEquals(0, resultPrice(0f, 300));
        assertEquals(100, resultBonuses(100));
        assertEquals(250, resultBonuses(300));
        // A precomputed price gets only the discounted stand price: 200.75 + 90 * 0.5, floored;
        // bonuses are not taken on this path.
        assertEquals(245, resultPrice(200.75f, 100));
    }

    @Test
    public void addonsPriceFallsBackToZero() {
        // 65 with a 0.2 discount is 52. Service 2 has no price table and the null addon array has
        // nothing to price, so both give 0. So does clearing the helper with init(null).
        assertEquals(65, light.getAddonsPrice(ADDONS, 1, true));
        assertEquals(52, light.getAddonsPriceDiscount(ADDONS, 1, 0.2f, true));
        assertEquals(0, light.getAddonsPrice(ADDONS, 2, true));
        assertEquals(0, light.getAddonsPrice(null, 1, true));
        OrderPriceAddonsHelper.init(null);
        assertEquals(0, light.getAddonsPrice(ADDONS, 1, true));
    }
}
