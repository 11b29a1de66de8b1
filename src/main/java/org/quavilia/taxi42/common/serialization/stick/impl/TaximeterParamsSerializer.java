/*
 * Writes each TaximeterParams field as a string property under the keys
 * TaximeterParamsDeserializer reads. Numbers go through String.valueOf, so 12.5f becomes "12.5"
 * and 60 becomes "60", forms that parseFloat and parseInt accept.
 */
package org.quavilia.taxi42.common.serialization.stick.impl;

import org.quavilia.taxi42.common.Message;
import org.quavilia.taxi42.common.TaximeterParams;
import org.quavilia.taxi42.common.serialization.stick.BaseSerializer;
import org.quavilia.taxi42.util.StringUtils;

public class TaximeterParamsSerializer extends BaseSerializer<TaximeterParams> {

    @Override
    public void toMessage(final TaximeterParams obj, final Message message) {
        // This key is always written, and its presence is what makes the deserializer build an
        // object at all; a null obj throws NullPointerException here.
        message.setProperty("tax-start-value", String.valueOf(obj.getFeed()));
        message.setProperty("tax-free-distance", String.valueOf(obj.getPrepaidKilometers()));
        message.setProperty("tax-free-time", String.valueOf(obj.getPrepaidClientWaitingSeconds()));
        // The array is joined by StringUtils.floatsToString only when it has elements; a null or
        // empty array stores null.
        message.setProperty("per-km-prices", obj.getPerKilometerMovePrices() != null && obj.getPerKilometerMovePrices().length > 0 ? StringUtils.floatsToString(obj.getPerKilometerMovePrices()) : null);
        message.setProperty("tax-stand-max-speed", String.valueOf(obj.getStandBorderSpeed()));
        message.setProperty("tax-move-price-per-km", String.valueOf(obj.getMovePricePerKilometer()));
        message.setProperty("tax-free-stand-time", String.valueOf(obj.getPrepaidStandSeconds()));
        message.setProperty("tax-stand-price-per-min", String.valueOf(obj.getStandPricePerMinute()));
        message.setProperty("tax-free-order-time", String.valueOf(obj.getPrepaidSeconds()));
        message.setProperty("tax-order-price-per-min", String.valueOf(obj.getPricePerMinute()));
        message.setProperty("tax-stand-buffer-time", String.valueOf(obj.getStandBufferSeconds()));
        message.setProperty("via-addr-price", String.valueOf(obj.getViaAddressPrice()));
        message.setProperty("via-addr-priced-max-count", String.valueOf(obj.getViaAddressPricedMaxCount()));
    }
}
