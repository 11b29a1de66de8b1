package org.quavilia.taxi42.common.opsos;

import java.util.Arrays;

/**
 * Gives each constant a fixed integer id, and byId maps an id back to its constant.
 */
public enum OPSOSType {

    UNKNOWN(0), BEELINE(1), MEGAFON(2), MTS(3),TELE2(4), YOTA(5);

    private final int id;

    OPSOSType(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public static OPSOSType byId(int id) {
        // An id with no matching constant, such as 9, falls back to UNKNOWN instead of failing.
        return Arrays.stream(OPSOSType.values()).filter(t -> t.id == id).findFirst().orElse(UNKNOWN);
    }
}
