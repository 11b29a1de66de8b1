/*
 * Writes a RatingLevelInfo into a Message under keys n and bv, both turned to strings by
 * BaseStickProtocol.toString, matching the keys CargoRatingLevelInfoDeserializer reads.
 */
package org.quavilia.taxi42.common.serialization.stick.impl.cargo.rating;

import org.quavilia.taxi42.common.Message;
import org.quavilia.taxi42.common.cargo.rating.RatingLevelInfo;
import org.quavilia.taxi42.common.serialization.stick.BaseSerializer;
import org.quavilia.taxi42.common.serialization.stick.BaseStickProtocol;

public class CargoRatingLevelInfoSerializer extends BaseSerializer<RatingLevelInfo> {

    @Override
    public void toMessage(RatingLevelInfo rating, Message message) {
        message.setProperty("n", BaseStickProtocol.toString(rating.getName()));
        message.setProperty("bv", BaseStickProtocol.toString(rating.getBorderValue()));
    }
    
}
