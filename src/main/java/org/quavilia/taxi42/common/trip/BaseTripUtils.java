/*
 * Computes trip prices from distance, standing time, elapsed trip time, add-ons, surcharges,
 * discount and bonuses. calculatePriceFromDistanceStandAndOrderTime prices distance kilometre by
 * kilometre, adds stand and time charges, then applies ensureFeed; getTaximeterPriceWithoutBonuses
 * layers add-ons, night surcharges, discount and fixed amounts on top, and the public methods
 * subtract or cap bonuses and round down. The only state is the arrive time set at construction,
 * so one instance serves many calls, and subclasses change pricing by overriding ensureFeed or the
 * protected steps.
 */
package org.quavilia.taxi42.common.trip;

import org.quavilia.taxi42.common.OrderPriceAddonsHelper;
import org.quavilia.taxi42.common.RangeCoefficientSet;
import org.quavilia.taxi42.common.TaximeterParams;

public class BaseTripUtils {
    private final long arriveTime;

    public BaseTripUtils(long arriveTime) {
        this.arriveTime = arriveTime;
    }
    
    public int getResultBonuses(long currentTime, long tripStartDate, int fixedPrice, int[] addonsIds, int cityId, 
            int tripDistance, int eDistance, int realCompositionDistance, int standSec, float discount, float baseAdditionalPrice, int bonusDue, 
            int nightSurchargeDistance, int nightSurchargeTime,
            TaximeterParams tp, RangeCoefficientSet coefficientSet, boolean isLightOrder) 
    {
        float taximeterPrice = getTaximeterPriceWithoutBonuses(currentTime, fixedPrice, addonsIds, cityId, 
            tripDistance, eDistance, standSec, tripStartDate, discount, realCompositionDistance, baseAdditionalPrice, nightSurchargeDistance, 
            nightSurchargeTime, tp, coefficientSet, isLightOrder);
        
        // A zero price leaves nothing to spend bonuses on. Otherwise the bonus is capped at the
        // price: price 150.4 with bonusDue 200 gives 150, while bonusDue 80 gives 80.
        if (taximeterPrice == 0) {
            return 0;
        }
               
        return (bonusDue > taximeterPrice) ? Math.round(taximeterPrice) : bonusDue;
    }
        
    public float getTaximeterPrice(long currentTime, long tripStartDate, int fixedPrice, int[] addonsIds, int cityId, 
            int tripDistance, int eDistance, int realCompositionDistance, int standSec, float discount, float baseAdditionalPrice, int bonusDue, 
            int nightSurchargeDistance, int nightSurchargeTime,
            TaximeterParams tp, RangeCoefficientSet coefficientSet, boolean isLightOrder) 
    {
        float ret = getTaximeterPriceWithoutBonuses(currentTime, fixedPrice, addonsIds, cityId, 
            tripDistance, eDistance, standSec, tripStartDate, discount, realCompositionDistance, baseAdditionalPrice, nightSurchargeDistance, 
            nightSurchargeTime, tp, coefficientSet, isLightOrder) - bonusDue;
        
        // A bonus larger than the price yields 0, never a negative fare.
        return Math.max(0, ret);
    }
    
    public int getDistanceAndStandPrice(long currentTime, int realCompositionDistance, int tripDistance, 
            int eDistance, int standSec, long tripStartDate, float discount, TaximeterParams tp, RangeCoefficientSet coeff) 
    {
        int distance = getOverallDistance(realCompositionDistance, tripDistance, eDistance);
        int orderSec = getOrderSeconds(currentTime, tripStartDate);
        float price = calculatePriceFromDistanceStandAndOrderTime(distance, standSec, orderSec, tp, coeff); 
        float res = price * getDiscountNormalized(discount);
        
        // Subtracting 0.5 before Math.round rounds down to a whole unit: 123.7 becomes 123, and
        // anything under 1 becomes 0.
        return Math.round(Math.max(0, res - 0.5f));
    }
    
    public int getResultTripPrice(float exactCalculatedPrice, long currentTime, long tripStartDate, int fixedPrice, int[] addonsIds, int cityId, 
            int tripDistance, int eDistance, int realCompositionDistance, int standSec, float discount, float baseAdditionalPrice, int bonusDue, 
            int nightSurchargeDistance, int nightSurchargeTime,
            TaximeterParams tp, RangeCoefficientSet coefficientSet, boolean isLightOrder) 
    {
        float taximeterPrice;
                
        // A positive exactCalculatedPrice replaces the taximeter calculation; only the discounted
        // stand charge is added to it, and bonuses are not subtracted on this path.
        if (exactCalculatedPrice > 0) {
            taximeterPrice = getTotalCalculatedPrice(exactCalculatedPrice, standSec, discount, tp);
        } else {
            taximeterPrice = getTaximeterPrice(currentTime, tripStartDate, fixedPrice, addonsIds, cityId, 
                tripDistance, eDistance, realCompositionDistance, standSec, discount, baseAdditionalPrice, bonusDue, nightSurchargeDistance, nightSurchargeTime, tp, coefficientSet, isLightOrder);
        }
        
        // Same round-down as elsewhere: 99.9 gives 99.
        float res = Math.max(0, taximeterPrice - 0.5f);
        
        return Math.round(res);
    } 
    
    public int getClientOverprice(int originalPrice, float discount) {
        return Math.round(originalPrice * getDiscountNormalized(discount));
    }
    
    public int getAddonsPrice(int[] addonsIds, int cityId, boolean isForLightOrder) {
        if (addonsIds == null || addonsIds.length == 0) {
            return 0;
        }
        // Any failure while looking up add-on prices counts as no add-ons instead of failing the
        // whole price.
        try {
            return OrderPriceAddonsHelper.getOrderPriceAddonsTotal(addonsIds, cityId, isForLightOrder);
        } catch (Exception ex) {
            return 0;
        }
    }
    
    public int getAddonsPriceDiscount(int[] addonsIds, int cityId, float discount, boolean isForLightOrder) {
        return Math.round(getAddonsPrice(addonsIds, cityId, isForLightOrder) * getDiscountNormalized(discount));
    }
    
    public int getOrderSeconds(long currentTime, long tripStartDate) {
        // A zero start date means the trip has not started, so no time is charged; otherwise the
        // millisecond difference is truncated to whole seconds.
        if (tripStartDate == 0) {
            return 0;
        }
        return (int)((currentTime - tripStartDate) / 1000L);
    }
    public long getArriveTime() {
        return arriveTime;
    }

    public int kilometersToMeters(float valueInKilometers) {
        return Math.round(valueInKilometers * 1000f);
    }
    
    public int wholeKilometers(float kilometers) {
        // Adding 0.5 before rounding gives one more than the whole part: 2.3 gives 3, and an exact
        // 2.0 also gives 3, whose extra kilometre is then priced at a zero fraction.
        float x = kilometers + 0.5f;
        return Math.round(x);
    }
    
    protected float getTotalCalculatedPrice(float exactPrice, int standSec, float discount, TaximeterParams tp) {
        // Only the stand charge gets the discount factor; exactPrice is added as it is.
        float res = exactPrice + getStandPrice(standSec, tp) * getDiscountNormalized(discount);
        
        return res;
    }
    
    protected float getTaximeterPriceWithoutBonuses(long currentTime, int fixedPrice, int[] addonsIds, int cityId, 
            int tripDistance, int eDistance, int standSec, long tripStartDate, float discount, int realCompositionDistance, float baseAdditionalPrice, int nightSurchargeDistance, 
            int nightSurchargeTime,
            TaximeterParams tp, RangeCoefficientSet coefficientSet, boolean isLightOrder) 
    {
        int orderSec = getOrderSeconds(currentTime, tripStartDate);
        
        int addonsPrice = getAddonsPrice(addonsIds, cityId, isLightOrder);
        int overallDistance = getOverallDistance(realCompositionDistance, tripDistance, eDistance);
        float priceFromDistance = calculatePriceFromDistanceStandAndOrderTime(overallDistance, standSec, orderSec, tp, coefficientSet);

        // The metered part, add-ons and night surcharges are discounted together;
        // baseAdditionalPrice and fixedPrice are added undiscounted. The trailing -0.5 with
        // Math.round rounds the total down, so 210.8 becomes 210, and negatives clamp to 0.
        float all = (priceFromDistance 
                + addonsPrice
                + nightSurchargeDistance
                + nightSurchargeTime)
                * getDiscountNormalized(discount)
                + baseAdditionalPrice + fixedPrice
                - 0.5f;
        
        return Math.round(Math.max(0, all));
    }
    
    protected float getStandPrice(int standSec, TaximeterParams tp) {
        float standPrice = tp.getStandPricePerMinute() / 60f;
        // Only seconds beyond the prepaid allowance are charged, at the per-minute rate divided by
        // 60: rate 6, 30 prepaid and 90 seconds standing give 60 × 0.1 = 6.
        float ret = Math.max(0, standSec - tp.getPrepaidStandSeconds()) * standPrice;
        return ret;
    }
    
    protected float getOrderTimePrice(int orderSec, TaximeterParams tp) {
        float pricePerSecond = tp.getPricePerMinute() / 60f;
        float ret = Math.max(0, orderSec - tp.getPrepaidSeconds()) * pricePerSecond;
        return ret;
    }

    protected float calculatePriceFromDistanceStandAndOrderTime(int meters, int standSec, int orderSec, TaximeterParams tp, RangeCoefficientSet coefficientSet) {
        float distance = metersToKilometers(meters);
        int n = wholeKilometers(distance);
        float priceFromDistance = 0;
        // Kilometre indices start at 1; each kilometre within the distance is charged whole and
        // the last one only its fraction. For 2.3 km, indices 1 and 2 count 1 and index 3 counts
        // 0.3.
        for (int i = 1; i <= n; i++) {
            float partOfKilometer = (i <= distance) ? 1 : 1 + distance - i;
            priceFromDistance += getKilometerPrice(partOfKilometer, i, tp, coefficientSet);
        }
        priceFromDistance += getStandPrice(standSec, tp);
        priceFromDistance += getOrderTimePrice(orderSec, tp);
        // The feed is applied last, after stand and time charges, through the overridable
        // ensureFeed; CargoTripUtils makes it a minimum price when prepaid seconds reach
        // 1,000,000,000.
        return ensureFeed(priceFromDistance, tp);
    }

    /**
     * The base rule adds the feed to the price as a surcharge.
     */
    public float ensureFeed(float price, TaximeterParams tp) {
        price += tp.getFeed();
        return price;
    }

    protected float getKilometerPrice(float partOfKilometer, int kilo, TaximeterParams tp, RangeCoefficientSet coefficientSet) {
        if (kilo <= tp.getPrepaidKilometers()) {
            return 0;
        }
        // The range coefficient is looked up by the absolute kilometre index, before the prepaid
        // kilometres are subtracted; a null set means 1.
        float coeff = coefficientSet == null ? 1f : coefficientSet.getCoefficient(kilo);
        kilo -= tp.getPrepaidKilometers();
        float price;
        // Per-kilometre prices are indexed from the first paid kilometre: with 2 prepaid
        // kilometres, kilometre 4 uses entry 1. Past the end of the table, or with no table, the
        // flat per-kilometre price applies.
        if (tp.getPerKilometerMovePrices() != null && 
            tp.getPerKilometerMovePrices().length > 0 && 
            kilo <= tp.getPerKilometerMovePrices().length) 
        {
            price = tp.getPerKilometerMovePrices()[kilo-1];
        } else {
            price = tp.getMovePricePerKilometer();
        }
        return partOfKilometer * price * coeff;
        
    }
    
    protected float getDiscountNormalized(float discount) {
        // Discount is a fraction: 0.1 gives a factor of 0.9. Values outside 0 to 1 are ignored and
        // leave the price unchanged.
        if (discount < 0 || discount > 1) {
            return 1;
        }
        return 1 - discount;
    }

    public int getOverallDistance(int realCompositionDistance, int cancelledTripDistance, int eDistance) {
        return cancelledTripDistance + eDistance + realCompositionDistance;
    }

    public float metersToKilometers(float metersArrived) {
        return metersArrived/1_000f;
    }

}
