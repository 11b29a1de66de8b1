/*
 * Holds a postal address as text parts on top of the latitude and longitude it inherits from
 * Location. Each part has a has... check that treats null, empty or the UNKNOWN marker as absent.
 * isCorrect, isExact and notEmpty build on those checks to grade how complete the address is, and
 * sameTown compares two addresses by region, area and town. Constructors without coordinates pass
 * -1, -1 and a null id.
 */
package org.quavilia.taxi42.common.address;

import org.quavilia.taxi42.common.location.Location;

public class Address extends Location {
    /**
     * Marker that the has... checks treat as an absent part, the same as null or an empty string.
     */
    public static final String UNKNOWN = "*";

    private final String id;
    private final String region;
    private final String area;
    private final String town;
    private final String street;
    private final String house;
    private final String flat;
    private final String entry;
    private final String peoplePoint;

    public Address(double lat, double lon, String id, String region, String area, String town, String street, String house, String flat, String entry, String peoplePoint) {
        super(lat, lon);
        this.id = id;
        this.region = region;
        this.area = area;
        this.town = town;
        this.street = street;
        this.house = house;
        this.flat = flat;
        this.entry = entry;
        this.peoplePoint = peoplePoint;
    }

    public Address(String region, String area, String town, String street, String house, String flat, String entry, String peoplePoint) {
        // Coordinates -1, -1 and a null id mark an address built from text only; flat and entry
        // are kept as given.
        this(-1, -1, null, region, area, town, street, house, flat, entry, peoplePoint);
    }

    public Address(String region, String area, String town, String street, String house, String peoplePoint) {
        // Same as the text-only constructor above, but with flat and entry left null.
        this(-1, -1, null, region, area, town, street, house, null, null, peoplePoint);
    }

    public Address(double lat, double lon, String region, String area, String town, String street, String house, String peoplePoint) {
        this(lat, lon, null, region, area, town, street, house, null, null, peoplePoint);
    }

    public String getId() {
        return id;
    }

    public String getRegion() {
        return region;
    }

    public String getTown() {
        return town;
    }

    public String getStreet() {
        return street;
    }

    public String getHouse() {
        return house;
    }

    /**
     * Usable when a town is known, or when there is no town but there is an area together with a
     * house or a people point. For example, area "North" with house "12" and town "*" passes,
     * while an area alone does not.
     */
    public boolean isCorrect() {
        return hasTown() || (hasArea() && hasHouse()) || (hasArea() && hasPeoplePoint());
    }

    /**
     * True if any text part other than id is present; coordinates play no part.
     */
    public boolean notEmpty() {
        return hasRegion() || hasArea() || hasTown() || hasStreet() || hasHouse() || hasFlat() || hasEntry() || hasPeoplePoint();
    }

    /**
     * A town alone is correct but not exact; exactness also needs a house or a people point.
     */
    public boolean isExact() {
        return isCorrect() && (hasHouse() || hasPeoplePoint());
    }

    public String getArea() {
        return area;
    }

    public boolean hasRegion() {
        return region != null && !region.isEmpty() && !UNKNOWN.equalsIgnoreCase(region);
    }

    public boolean hasId() {
        return id != null && !id.isEmpty();
    }

    public boolean hasArea() {
        return area != null && !area.isEmpty() && !UNKNOWN.equalsIgnoreCase(area);
    }

    public boolean hasTown() {
        return town != null && !town.isEmpty() && !UNKNOWN.equalsIgnoreCase(town);
    }

    public boolean hasStreet() {
        return street != null && !street.isEmpty() && !UNKNOWN.equalsIgnoreCase(street);
    }

    public boolean hasHouse() {
        return house != null && !house.isEmpty() && !UNKNOWN.equalsIgnoreCase(house);
    }

    public String getFlat() {
        return flat;
    }

    public String getEntry() {
        return entry;
    }

    public String getPeoplePoint() {
        return peoplePoint;
    }

    public boolean hasFlat() {
        return flat != null && !flat.isEmpty() && !UNKNOWN.equals(flat);
    }

    public boolean hasEntry() {
        return entry != null && !entry.isEmpty() && !UNKNOWN.equals(entry);
    }

    public boolean hasPeoplePoint() {
        return peoplePoint != null && !peoplePoint.isEmpty() && !UNKNOWN.equals(peoplePoint);
    }

    /**
     * Builds a key from region and area, each only when present, followed by the town, and
     * compares it case-sensitively with the other address's key built the same way. For example,
     * region "R" and town "T" give "RT", which also matches another address with region "R", area
     * "*" and town "T". Without a town, the people point takes the town's place. With neither, the
     * result is false.
     */
    public boolean sameTown(Address other) {
        if (hasTown()) {
            return ((hasRegion() ? getRegion() : "") + (hasArea() ? getArea() : "") + getTown()).equals(((other.hasRegion() ? other.getRegion() : "") + (other.hasArea() ? other.getArea() : "") + (other.hasTown() ? other.getTown() : "")));
        } else if (hasPeoplePoint()) {
            return ((hasRegion() ? getRegion() : "") + (hasArea() ? getArea() : "") + getPeoplePoint()).equals(((other.hasRegion() ? other.getRegion() : "") + (other.hasArea() ? other.getArea() : "") + (other.hasPeoplePoint() ? other.getPeoplePoint() : "")));
        } else {
            return false;
        }
    }

    @Override
    public String toString() {
        // Prints the raw field values, so "*" and null appear as stored rather than as absent.
        return "Address{" +
                "id='" + id + '\'' +
                ", region='" + region + '\'' +
                ", area='" + area + '\'' +
                ", town='" + town + '\'' +
                ", street='" + street + '\'' +
                ", house='" + house + '\'' +
                ", entry='" + entry + '\'' +
                ", flat='" + flat + '\'' +
                ", peoplePoint='" + peoplePoint + '\'' +
                ", lat='" + getLat() + '\'' +
                ", lon='" + getLon() + '\'' +
                '}';
    }
}
