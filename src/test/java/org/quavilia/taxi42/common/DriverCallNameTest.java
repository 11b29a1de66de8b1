/*
 * Checks that a call name containing a non-digit is reported invalid and yields -1 as its service
 * id, instead of throwing.
 */
package org.quavilia.taxi42.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class DriverCallNameTest {

    @Test
    public void nonNumericCallNameIsInvalidNotAnError() {
        assertFalse(DriverCallName.isValid("12a"));
        assertEquals(-1, DriverCallName.getServiceId("12a"));
    }
}
