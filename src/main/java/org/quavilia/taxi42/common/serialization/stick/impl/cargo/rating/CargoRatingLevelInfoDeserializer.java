/*
 * Reads a RatingLevelInfo from a Message: the name from property n as text and the border value
 * from property bv as an int; a null message gives null.
 */
package org.quavilia.taxi42.common.serialization.stick.impl.cargo.rating;

import org.quavilia.taxi42.common.Message;
import org.quavilia.taxi42.common.cargo.rating.RatingLevelInfo;
import org.quavilia.taxi42.common.serialization.stick.BaseDeserializer;
import org.quavilia.taxi42.common.serialization.stick.BaseStickProtocol;

public class CargoRatingLevelInfoDeserializer extends BaseDeserializer<RatingLevelInfo> {

    @Override
    public RatingLevelInfo fromMessage(Message message) {
        if (message == null) {
            return null;
        }
        
        return new RatingLevelInfo(String.valueOf(message.getProperty("n")), BaseStickProtocol.asNumber(message.getProperty("bv")).intValue());
    }
}
