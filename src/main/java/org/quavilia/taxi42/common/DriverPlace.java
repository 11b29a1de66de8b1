/*
 * An immutable named point: Location coordinates plus an id, a short name, a full name and a
 * service id. All are fixed at construction, and the class has no setters.
 */
package org.quavilia.taxi42.common;

import org.quavilia.taxi42.common.location.Location;

public class DriverPlace extends Location {

    private final int id;
    private final String name;
    private final String fullName;
    private final int serviceId;

    /**
     * The names are stored as given, with no null or blank check.
     */
    public DriverPlace(double lat, double lon, int id, String name, String fullName, int serviceId) {
        super(lat, lon);
        this.id = id;
        this.name = name;
        this.fullName = fullName;
        this.serviceId = serviceId;        
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getServiceId() {
        return serviceId;
    }

    public String getFullName() {
        return fullName;
    }
}
