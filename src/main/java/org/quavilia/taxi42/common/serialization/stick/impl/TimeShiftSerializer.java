/*
 * Writes a TimeShift's timestamps as string properties: "a" is the local request time, "b" the
 * local response time, "x" the server receive time and "y" the server send time.
 */
package org.quavilia.taxi42.common.serialization.stick.impl;

import org.quavilia.taxi42.common.Message;
import org.quavilia.taxi42.common.protocol.TimeShift;
import org.quavilia.taxi42.common.serialization.stick.BaseSerializer;

public class TimeShiftSerializer extends BaseSerializer<TimeShift> {

    @Override
    public void toMessage(final TimeShift timeShift, final Message message) {
        message.setProperty("a", toString(timeShift.getLocalRequestTime()));
        message.setProperty("b", toString(timeShift.getLocalResponseTime()));
        message.setProperty("x", toString(timeShift.getServerReceiveTime()));
        message.setProperty("y", toString(timeShift.getServerSendTime()));
    }
}
