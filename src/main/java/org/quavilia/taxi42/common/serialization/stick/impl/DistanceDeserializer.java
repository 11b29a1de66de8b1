/*
 * Rebuilds a Distance from the length in "l" and the enum name in "t", as DistanceSerializer
 * writes them.
 */
package org.quavilia.taxi42.common.serialization.stick.impl;

import org.quavilia.taxi42.common.Distance;
import org.quavilia.taxi42.common.Message;
import org.quavilia.taxi42.common.serialization.stick.BaseDeserializer;

public class DistanceDeserializer extends BaseDeserializer<Distance> {

    @Override
    public Distance fromMessage(final Message message) {
        if (message == null) {
            return null;
        }
        // The length is narrowed with intValue, and Enum.valueOf throws IllegalArgumentException
        // when the stored type name matches no constant.
        return new Distance(
            asNumber(message.getProperty("l")).intValue(),
            Distance.TYPE.valueOf(
                message.getProperty("t")
            ));
    }
}
