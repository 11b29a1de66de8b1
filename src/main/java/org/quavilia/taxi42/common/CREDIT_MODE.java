/*
 * Two credit modes keyed by integer ids 0 and 1, with byId mapping an id back to its constant.
 */
package org.quavilia.taxi42.common;

public enum CREDIT_MODE {
    WITHOUT_TRIP_CONTROL(0),
    WITH_TRIP_CONTROL(1);


    int id;
    CREDIT_MODE(int Id){ id = Id; }

    public static CREDIT_MODE byId(int id){
        for(CREDIT_MODE s : values()){
            if (s.id == id) return s;
        }
        // Reached for any id other than 0 or 1.
        throw new IllegalArgumentException(String.format("Invalid id: %d", id));
    }

    public int getId(){ return id; }
}
