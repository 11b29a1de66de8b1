/*
 * Pairs a phone number with its OPSOSType and a region string in final fields that only the
 * constructor sets. Its String and enum fields all serialize, so the whole object can be
 * serialized.
 */
package org.quavilia.taxi42.common.opsos;

import java.io.Serializable;

public class OPSOSInfo implements Serializable {

    private final String phone;
    private final OPSOSType type;
    private final String region;

    public OPSOSInfo(String phone, OPSOSType type, String region) {
        this.phone = phone;
        this.type = type;
        this.region = region;
    }

    public String getPhone() {
        return phone;
    }

    public OPSOSType getType() {
        return type;
    }

    public String getRegion() {
        return region;
    }
}
