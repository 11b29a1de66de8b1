/*
 * Lists three trip kinds with ids 0 to 2; byId throws IllegalArgumentException for any other id,
 * and byId(t.getId()) returns t for each constant.
 */
package org.quavilia.taxi42.common;

public enum TripType {
    LOCAL(0), INTERCITY(1), INTERCITY_WITH_RETURN(2);

    int id;

    private TripType(int id) {
        this.id = id;
    }

    public static TripType byId(int id) {
        switch(id) {
            case 0:
                return LOCAL;
            case 1:
                return INTERCITY;
            case 2:
                return INTERCITY_WITH_RETURN;
            default:
                throw new IllegalArgumentException(String.format("Invalid id: %d", id));
        }
    }

    public int getId() {
        return id;
    }

}
