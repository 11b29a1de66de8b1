/*
 * Static comparisons of two Address objects, from whole-address equality down to region only, plus
 * a helper that cuts an address down to its town. sameHouse builds on sameTown, which builds on
 * sameRegion. Fields are compared ignoring case through StringUtils.stringsIdentIgnoreCase on the
 * stored strings, so "*" is compared like any other value rather than treated as absent.
 */
package org.quavilia.taxi42.common.address;

import org.quavilia.taxi42.util.StringUtils;

public class AddressHelper {
    /**
     * Null for either argument gives false; otherwise every text field, including id, must match.
     * Coordinates are not compared.
     */
    public static boolean same(Address a1, Address a2) {
        if (a1 == null || a2 == null) {
            return false;
        }
        if (!StringUtils.stringsIdentIgnoreCase(a1.getId(), a2.getId())) {
            return false;
        }
        if (!StringUtils.stringsIdentIgnoreCase(a1.getRegion(), a2.getRegion())) {
            return false;
        }
        if (!StringUtils.stringsIdentIgnoreCase(a1.getArea(), a2.getArea())) {
            return false;
        }
        if (!StringUtils.stringsIdentIgnoreCase(a1.getTown(), a2.getTown())) {
            return false;
        }
        if (!StringUtils.stringsIdentIgnoreCase(a1.getStreet(), a2.getStreet())) {
            return false;
        }
        if (!StringUtils.stringsIdentIgnoreCase(a1.getHouse(), a2.getHouse())) {
            return false;
        }
        if (!StringUtils.stringsIdentIgnoreCase(a1.getEntry(), a2.getEntry())) {
            return false;
        }
        if (!StringUtils.stringsIdentIgnoreCase(a1.getFlat(), a2.getFlat())) {
            return false;
        }
        if (!StringUtils.stringsIdentIgnoreCase(a1.getPeoplePoint(), a2.getPeoplePoint())) {
            return false;
        }
        return true;
    }

    /**
     * Requires the same town and street, then either the same house or, when a1 has a people
     * point, the same people point. A null argument yields false through sameRegion before any
     * getter runs, because && stops at the first false.
     */
    public static boolean sameHouse(Address a1, Address a2) {
        return sameTown(a1, a2)
                && StringUtils.stringsIdentIgnoreCase(a1.getStreet(), a2.getStreet())
                && (StringUtils.stringsIdentIgnoreCase(a1.getHouse(), a2.getHouse()) || (a1.hasPeoplePoint() && StringUtils.stringsIdentIgnoreCase(a1.getPeoplePoint(), a2.getPeoplePoint())));
    }

    public static boolean sameTown(Address a1, Address a2) {
        return sameRegion(a1, a2)
                && StringUtils.stringsIdentIgnoreCase(a1.getArea(), a2.getArea())
                && StringUtils.stringsIdentIgnoreCase(a1.getTown(), a2.getTown());
    }

    public static boolean sameRegion(Address a1, Address a2) {
        if (a1 == null || a2 == null) {
            return false;
        }
        return StringUtils.stringsIdentIgnoreCase(a1.getRegion(), a2.getRegion());
    }

    /**
     * A null input is returned unchanged, and an address without a usable town gives null.
     * Otherwise the result is a new Address with the same region, area and town, with street,
     * house and people point null and coordinates -1, -1 from the text-only constructor.
     */
    public static Address roughenAddress(Address address) {
        if (address == null) {
            return address;
        }
        if (!address.hasTown()) {
            return null;
        }
        return new Address(address.getRegion(), address.getArea(), address.getTown(), null, null, null);
    }
}
