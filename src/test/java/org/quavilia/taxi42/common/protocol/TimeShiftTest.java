package org.quavilia.taxi42.common.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TimeShiftTest {

    @Test
    public void shiftIsLocalMinusServerTimeWhenTheReplyArrived() {
        // Round trip 735 ms, the server held the request 635 ms: 50 ms each way, so the server
        // clock read Y + 50 at B.
        TimeShift shift = new TimeShift(1420070517876L, 1420070518611L, 1588041249668L, 1588041250303L);
        assertEquals(1420070518611L - (1588041250303L + 50), shift.getShift());
    }

    @Test
    public void onlyNegativeValuesAreUnset() {
        assertTrue(new TimeShift(0, 0, 0, 0).inited());
        assertFalse(new TimeShift(10, 20, 30, -1).inited());
        TimeShift firstRequest = new TimeShift();
        firstRequest.setLocalRequestTime(1000);
        assertFalse(firstRequest.inited());
        assertThrows(IllegalStateException.class, firstRequest::getShift);
    }
}
