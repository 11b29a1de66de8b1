/*
 * Describes a service as a location with an id, name, group, channel type and an optional base
 * service; getBaseServiceId resolves the base, and TYPE maps numeric ids to channel kinds.
 */
package org.quavilia.taxi42.common;

import org.quavilia.taxi42.common.location.Location;

public class Service extends Location {

    private int id;
    private String name;
    private String group;
    private TYPE type;
    private int baseServiceId;

    public Service(double lat, double lon, int id, String name, String group, TYPE type, int baseServiceId) {
        super(lat, lon);
        this.id = id;
        this.name = name;
        this.group = group;
        this.type = type;
        this.baseServiceId = baseServiceId;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getGroup() {
        return group;
    }

    public TYPE getType() {
        return type;
    }

    /**
     * -1 marks no base service, so the service is its own base: id 12 with baseServiceId -1
     * returns 12.
     */
    public int getBaseServiceId() {
        return baseServiceId == -1 ? id : baseServiceId;
    }

    public enum TYPE {
        ORDINARY(0),
        WEB(1),
        MOBILE(2);

        int id;

        private TYPE(int id) {
            this.id = id;
        }

        /**
         * Linear scan over the constants; an unknown id returns null rather than throwing.
         */
        public static TYPE byId(int id) {
            for (TYPE next : values()) {
                if (next.id == id) {
                    return next;
                }
            }
            return null;
        }

    }
}
