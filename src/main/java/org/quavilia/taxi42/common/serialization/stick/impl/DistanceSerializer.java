/*
 * Writes a Distance as two string properties, "l" for the length and "t" for the type's enum name,
 * which DistanceDeserializer reads back.
 */
package org.quavilia.taxi42.common.serialization.stick.impl;

import org.quavilia.taxi42.common.Distance;
import org.quavilia.taxi42.common.Message;
import org.quavilia.taxi42.common.serialization.stick.BaseSerializer;

public class DistanceSerializer extends BaseSerializer<Distance> {


    @Override
    public void toMessage(final Distance distance, final Message message) {
        message.setProperty("l", toString(distance.getLength()));
        message.setProperty("t", toString(distance.getType().name()));
    }
}
