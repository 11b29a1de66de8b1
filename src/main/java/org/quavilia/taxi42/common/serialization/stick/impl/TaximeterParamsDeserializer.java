/*
 * Rebuilds TaximeterParams from the flat string properties that TaximeterParamsSerializer writes,
 * one key per tariff setting. Each value is parsed on its own with its own default, zero, or null
 * for the per-kilometre price array, and every parse failure is swallowed so one bad value does
 * not block the rest. An object is produced only when the start value key exists in the property
 * map; otherwise the result is null.
 */
package org.quavilia.taxi42.common.serialization.stick.impl;

import java.util.Map;

import org.quavilia.taxi42.common.Message;
import org.quavilia.taxi42.common.TaximeterParams;
import org.quavilia.taxi42.common.serialization.stick.BaseDeserializer;
import org.quavilia.taxi42.util.StringUtils;

public class TaximeterParamsDeserializer extends BaseDeserializer<TaximeterParams> {

    @Override
    public TaximeterParams fromMessage(final Message message) {
        if (message == null) {
            return null;
        }

        Map<String, String> properties = message.getProperties();
        // A message with no properties cannot hold the start value key, so it returns null early,
        // the same result as an absent key.
        if (properties == null || properties.isEmpty()) {
            return null;
        }

        // Parameters are only read when the start value key is present; unparsable values fall back to zero
        for (String key : properties.keySet()) {
            // The key is matched in the map, not through getProperty, so a key present with an
            // empty value still produces a result with a feed of 0.
            if ("tax-start-value".equals(key)) {
                String startValue = message.getProperty("tax-start-value");
                // "12.5" parses to 12.5f, while "abc" or "1,5" throws NumberFormatException, which
                // the empty catch discards, leaving 0.
                float feed = 0;
                if (startValue != null && !startValue.isEmpty()) {
                    try {
                        feed = Float.parseFloat(startValue);
                    } catch (Exception e) {
                    }
                }

                String freeKm = message.getProperty("tax-free-distance");
                // Integer.parseInt rejects "2.5" and values past Integer.MAX_VALUE, so such input
                // also yields 0 here.
                int prepaidKilometers = 0;
                if (freeKm != null && !freeKm.isEmpty()) {
                    try {
                        prepaidKilometers = Integer.parseInt(freeKm);
                    } catch (Exception e) {
                    }
                }

                String freeTime = message.getProperty("tax-free-time");
                // The "tax-free-time" key carries the client waiting seconds, the same pairing the
                // serializer uses; free order time comes from "tax-free-order-time".
                int prepaidClientWaitingSeconds = 0;
                if (freeTime != null && !freeTime.isEmpty()) {
                    try {
                        prepaidClientWaitingSeconds = Integer.parseInt(freeTime);
                    } catch (Exception e) {
                    }
                }

                String otherKmPrice = message.getProperty("per-km-prices");
                // Stays null, not an empty array, when the key is missing or empty or
                // stringToFloats throws; the serializer passes null for a null or empty array.
                float[] perKilometerMovePrices = null;
                if (otherKmPrice != null && !otherKmPrice.isEmpty()) {
                    try {
                        perKilometerMovePrices = StringUtils.stringToFloats(otherKmPrice);
                    } catch (Exception e) {
                    }
                }

                String stompStartTaxed = message.getProperty("tax-stand-max-speed");
                float standBorderSpeed = 0;
                if (stompStartTaxed != null && !stompStartTaxed.isEmpty()) {
                    try {
                        standBorderSpeed = Float.parseFloat(stompStartTaxed);
                    } catch (Exception e) {
                    }
                }

                String movePricePerKm = message.getProperty("tax-move-price-per-km");
                float movePricePerKilometer = 0;
                if (movePricePerKm != null && !movePricePerKm.isEmpty()) {
                    try {
                        movePricePerKilometer = Float.parseFloat(movePricePerKm);
                    } catch (Exception e) {
                    }
                }

                String freeStompTime = message.getProperty("tax-free-stand-time");
                // Every seconds field and the via-address count is an int and gets the same
                // parseInt fallback to 0.
                int prepaidStandSeconds = 0;
                if (freeStompTime != null && !freeStompTime.isEmpty()) {
                    try {
                        prepaidStandSeconds = Integer.parseInt(freeStompTime);
                    } catch (Exception e) {
                    }
                }

                String stompMinPrice = message.getProperty("tax-stand-price-per-min");
                float standPricePerMinute = 0;
                if (stompMinPrice != null && !stompMinPrice.isEmpty()) {
                    try {
                        standPricePerMinute = Float.parseFloat(stompMinPrice);
                    } catch (Exception e) {
                    }
                }

                String freeWorkingTime = message.getProperty("tax-free-order-time");
                int prepaidSeconds = 0;
                if (freeWorkingTime != null && !freeWorkingTime.isEmpty()) {
                    try {
                        prepaidSeconds = Integer.parseInt(freeWorkingTime);
                    } catch (Exception e) {
                    }
                }

                String workingPricePerMin = message.getProperty("tax-order-price-per-min");
                float pricePerMinute = 0;
                if (workingPricePerMin != null && !workingPricePerMin.isEmpty()) {
                    try {
                        pricePerMinute = Float.parseFloat(workingPricePerMin);
                    } catch (Exception e) {
                    }
                }

                String standBufferTime = message.getProperty("tax-stand-buffer-time");
                int standBufferSeconds = 0;
                if (standBufferTime != null && !standBufferTime.isEmpty()) {
                    try {
                        standBufferSeconds = Integer.parseInt(standBufferTime);
                    } catch (Exception e) {
                    }
                }

                String viaAddrPrice = message.getProperty("via-addr-price");
                float viaAddressPrice = 0;
                if (viaAddrPrice != null && !viaAddrPrice.isEmpty()) {
                    try {
                        viaAddressPrice = Float.parseFloat(viaAddrPrice);
                    } catch (Exception e) {
                    }
                }

                String viaAddrMaxCount = message.getProperty("via-addr-priced-max-count");
                int viaAddrPricedMaxCount = 0;
                if (viaAddrMaxCount != null && !viaAddrMaxCount.isEmpty()) {
                    try {
                        viaAddrPricedMaxCount = Integer.parseInt(viaAddrMaxCount);
                    } catch (Exception e) {
                    }
                }

                // The argument order differs from the parsing order, and several arguments share a
                // type, so swapping two ints or floats here would still compile and silently mix
                // up tariff fields.
                return new TaximeterParams(
                    feed, prepaidKilometers, prepaidStandSeconds,
                    standBorderSpeed, standPricePerMinute, movePricePerKilometer, perKilometerMovePrices,
                    prepaidSeconds, pricePerMinute, prepaidClientWaitingSeconds, standBufferSeconds, viaAddressPrice, viaAddrPricedMaxCount);
            }
        }

        // Reached when the map is non-empty but lacks "tax-start-value", for example a message
        // holding only "per-km-prices".
        return null;
    }
}
