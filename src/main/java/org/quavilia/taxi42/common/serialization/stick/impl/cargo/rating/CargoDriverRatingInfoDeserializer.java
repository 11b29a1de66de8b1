/*
 * Rebuilds a DriverRatingInfo from a Message by reading nine numeric properties under the keys
 * from CargoDriverRatingInfoConstants, the same keys CargoDriverRatingInfoSerializer writes.
 */
package org.quavilia.taxi42.common.serialization.stick.impl.cargo.rating;

import org.quavilia.taxi42.common.Message;
import org.quavilia.taxi42.common.cargo.rating.DriverRatingInfo;
import org.quavilia.taxi42.common.serialization.stick.BaseDeserializer;
import org.quavilia.taxi42.common.serialization.stick.BaseStickProtocol;

public class CargoDriverRatingInfoDeserializer extends BaseDeserializer<DriverRatingInfo> {

    @Override
    public DriverRatingInfo fromMessage(Message message) {
        // A null message yields a null result rather than an exception.
        if (message == null) {
            return null;
        }
        
        // Arguments reach the constructor by position: priority, rating, best, average, previous
        // rating, money, previous money, average days, rejects rating; reordering them silently
        // swaps fields. Each value is parsed through BaseStickProtocol.asNumber and cut to an int.
        return new DriverRatingInfo(
            BaseStickProtocol.asNumber(message.getProperty(CargoDriverRatingInfoConstants.PRIORITY)).intValue(),
            BaseStickProtocol.asNumber(message.getProperty(CargoDriverRatingInfoConstants.RATING)).intValue(),
            BaseStickProtocol.asNumber(message.getProperty(CargoDriverRatingInfoConstants.BEST_RATING)).intValue(),
            BaseStickProtocol.asNumber(message.getProperty(CargoDriverRatingInfoConstants.AVERAGE_RATING)).intValue(),
            BaseStickProtocol.asNumber(message.getProperty(CargoDriverRatingInfoConstants.PREV_RATING)).intValue(),
            BaseStickProtocol.asNumber(message.getProperty(CargoDriverRatingInfoConstants.MONEY)).intValue(),
            BaseStickProtocol.asNumber(message.getProperty(CargoDriverRatingInfoConstants.PREV_MONEY)).intValue(),
            BaseStickProtocol.asNumber(message.getProperty(CargoDriverRatingInfoConstants.AVERAGE_DAYS)).intValue(),
            BaseStickProtocol.asNumber(message.getProperty(CargoDriverRatingInfoConstants.REJECTS_RATING)).intValue()
        );
    }

}
