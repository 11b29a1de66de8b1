/*
 * Rebuilds a TimeShift from four long values under "a", "b", "x" and "y", the keys
 * TimeShiftSerializer writes.
 */
package org.quavilia.taxi42.common.serialization.stick.impl;

import org.quavilia.taxi42.common.Message;
import org.quavilia.taxi42.common.protocol.TimeShift;
import org.quavilia.taxi42.common.serialization.stick.BaseDeserializer;
import org.quavilia.taxi42.common.serialization.stick.BaseStickProtocol;

public class TimeShiftDeserializer extends BaseDeserializer<TimeShift> {

    @Override
    public TimeShift fromMessage(final Message message) {
        if (message == null) {
            return null;
        }
        // The argument order a, b, x, y must follow the serializer's getter order; all four are
        // longs, so a swap would still compile.
        return new TimeShift(
            BaseStickProtocol.asNumber(message.getProperty("a")).longValue(),
            BaseStickProtocol.asNumber(message.getProperty("b")).longValue(),
            BaseStickProtocol.asNumber(message.getProperty("x")).longValue(),
            BaseStickProtocol.asNumber(message.getProperty("y")).longValue());
    }
}
