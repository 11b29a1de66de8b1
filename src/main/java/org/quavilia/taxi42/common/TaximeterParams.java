/*
 * Holds the tariff settings a taximeter prices a trip with: feed, prepaid allowances, stand, move
 * and per-minute prices, and via-address pricing. Besides plain getters it derives the price of a
 * given kilometer and two flags telling whether the tariff charges by distance or by time. equals
 * and hashCode cover every field, while toString leaves out the two via-address fields. The
 * per-kilometer array is stored and handed out without a copy.
 */
package org.quavilia.taxi42.common;

import java.util.Arrays;
import java.util.Objects;

public class TaximeterParams {

    private final float feed;
    private final int prepaidKilometers;
    private final int prepaidStandSeconds;
    private final float standBorderSpeed;
    private final float standPricePerMinute;
    private final float movePricePerKilometer;
    /**
     * Entry i is the price of the (i+1)-th kilometer past the prepaid ones; kilometers beyond the
     * array fall back to movePricePerKilometer.
     */
    private final float[] perKilometerMovePrices;
    private final int prepaidSeconds;
    private final float pricePerMinute;
    private final int prepaidClientWaitingSeconds;
    private final int standBufferSeconds;
    private final float viaAddressPrice;
    private final int viaAddressPricedMaxCount;


    public TaximeterParams(float feed,
                           int prepaidKilometers,
                           int prepaidStandSeconds,
                           float standBorderSpeed,
                           float standPricePerMinute,
                           float movePricePerKilometer,
                           float[] perKilometerMovePrices,
                           int prepaidSeconds,
                           float pricePerMinute,
                           int prepaidClientWaitingSeconds,
                           int standBufferSeconds,
                           float viaAddressPrice,
                           int viaAddressPricedMaxCount) {
        this.feed = feed;
        this.prepaidKilometers = prepaidKilometers;
        this.prepaidStandSeconds = prepaidStandSeconds;
        this.standBorderSpeed = standBorderSpeed;
        this.standPricePerMinute = standPricePerMinute;
        this.movePricePerKilometer = movePricePerKilometer;
        this.perKilometerMovePrices = perKilometerMovePrices;
        this.prepaidSeconds = prepaidSeconds;
        this.pricePerMinute = pricePerMinute;
        this.prepaidClientWaitingSeconds = prepaidClientWaitingSeconds;
        this.standBufferSeconds = standBufferSeconds;
        this.viaAddressPrice = viaAddressPrice;
        this.viaAddressPricedMaxCount = viaAddressPricedMaxCount;
    }

    public float getFeed() {
        return feed;
    }

    public int getPrepaidKilometers() {
        return prepaidKilometers;
    }

    public int getPrepaidStandSeconds() {
        return prepaidStandSeconds;
    }

    public float getStandBorderSpeed() {
        return standBorderSpeed;
    }

    public float getStandPricePerMinute() {
        return standPricePerMinute;
    }

    public float getMovePricePerKilometer() {
        return movePricePerKilometer;
    }

    public float[] getPerKilometerMovePrices() {
        return perKilometerMovePrices;
    }

    public int getPrepaidSeconds() {
        return prepaidSeconds;
    }

    public float getPricePerMinute() {
        return pricePerMinute;
    }

    /**
     * Price of one kilometer, given its 1-based position counting prepaid kilometers, scaled by
     * the coefficient. With 2 prepaid, array {10, 12}, move price 15 and coefficient 1: kilometer
     * 2 gives 0, 3 gives 10, 4 gives 12 and 5 gives 15.
     */
    @Deprecated
    public float getKilometerPrice(float kilometerCoefficient, int totalKilometers) {
        if (totalKilometers <= prepaidKilometers) {
            return 0;
        }
        final float kilometerPrice;
        // Shifts the position past the prepaid kilometers, so the first paid kilometer becomes 1
        // and reads array index 0.
        totalKilometers -= prepaidKilometers;
        if (perKilometerMovePrices != null && perKilometerMovePrices.length > 0) {
            if (totalKilometers > perKilometerMovePrices.length) {
                kilometerPrice = movePricePerKilometer;
            } else {
                kilometerPrice = perKilometerMovePrices[totalKilometers - 1];
            }
        } else {
            kilometerPrice = movePricePerKilometer;
        }
        return kilometerCoefficient * kilometerPrice;
    }

    public int getPrepaidClientWaitingSeconds() {
        return prepaidClientWaitingSeconds;
    }

    public int getStandBufferSeconds() {
        return standBufferSeconds;
    }

    public float getViaAddressPrice() {
        return viaAddressPrice;
    }

    public int getViaAddressPricedMaxCount() {
        return viaAddressPricedMaxCount;
    }

    /**
     * Distance matters if the flat kilometer price or any array entry is positive; an array of
     * zeros or negatives alone does not count.
     */
    public boolean isDistanceAware() {
        boolean hasZones = false;
        if (perKilometerMovePrices != null && perKilometerMovePrices.length > 0) {
            for (float next : perKilometerMovePrices) {
                if (next > 0) {
                    hasZones = true;
                    break;
                }
            }
        }
        return movePricePerKilometer > 0 || hasZones;
    }

    /**
     * Only the per-minute price decides this; stand price is not considered.
     */
    public boolean isOrderTimeAware() {
        return pricePerMinute > 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TaximeterParams that = (TaximeterParams) o;

        // Float.compare makes NaN equal to NaN and 0.0 differ from -0.0.
        if (Float.compare(that.getFeed(), getFeed()) != 0) return false;
        if (getPrepaidKilometers() != that.getPrepaidKilometers()) return false;
        if (getPrepaidStandSeconds() != that.getPrepaidStandSeconds()) return false;
        if (Float.compare(that.getStandBorderSpeed(), getStandBorderSpeed()) != 0) return false;
        if (Float.compare(that.getStandPricePerMinute(), getStandPricePerMinute()) != 0) return false;
        if (Float.compare(that.getMovePricePerKilometer(), getMovePricePerKilometer()) != 0) return false;
        if (getPrepaidSeconds() != that.getPrepaidSeconds()) return false;
        if (Float.compare(that.getPricePerMinute(), getPricePerMinute()) != 0) return false;
        if (getPrepaidClientWaitingSeconds() != that.getPrepaidClientWaitingSeconds()) return false;
        if (getStandBufferSeconds() != that.getStandBufferSeconds()) return false;
        if (getViaAddressPrice() != that.getViaAddressPrice()) return false;
        if (getViaAddressPricedMaxCount() != that.getViaAddressPricedMaxCount()) return false;
        // Element-wise comparison, under which two null arrays are equal.
        return Arrays.equals(getPerKilometerMovePrices(), that.getPerKilometerMovePrices());
    }

    /**
     * Objects.hash boxes each float and int value, and the array adds its element-wise hash, which
     * is 0 for a null array.
     */
    @Override
    public int hashCode() {
        // viaAddressPrice is left out: equals compares it with ==, under which 0.0 and -0.0 are
        // equal but hash differently.
        return 31 * Objects.hash(getFeed(), getPrepaidKilometers(), getPrepaidStandSeconds(),
                getStandBorderSpeed(), getStandPricePerMinute(), getMovePricePerKilometer(),
                getPrepaidSeconds(), getPricePerMinute(), getPrepaidClientWaitingSeconds(),
                getStandBufferSeconds(), getViaAddressPricedMaxCount())
                + Arrays.hashCode(getPerKilometerMovePrices());
    }

    @Override
    public String toString() {
        return "TaximeterParams{" +
               "feed=" + feed +
               ", prepaidKilometers=" + prepaidKilometers +
               ", prepaidStandSeconds=" + prepaidStandSeconds +
               ", standBorderSpeed=" + standBorderSpeed +
               ", standPricePerMinute=" + standPricePerMinute +
               ", movePricePerKilometer=" + movePricePerKilometer +
               ", perKilometerMovePrices=" + Arrays.toString(perKilometerMovePrices) +
               ", prepaidSeconds=" + prepaidSeconds +
               ", pricePerMinute=" + pricePerMinute +
               ", prepaidClientWaitingSeconds=" + prepaidClientWaitingSeconds +
               ", standBufferSeconds=" + standBufferSeconds +
               '}';
    }
}
