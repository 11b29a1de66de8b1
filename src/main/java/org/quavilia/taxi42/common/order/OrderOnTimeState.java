package org.quavilia.taxi42.common.order;

/**
 * Maps the three order timing states to fixed integer ids and back.
 */
public enum OrderOnTimeState {
    NONE(0), ON_TIME(1), STALED(2);

    private int id;

    OrderOnTimeState(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }


    public static OrderOnTimeState byId(int id) {
        for (OrderOnTimeState state : OrderOnTimeState.values()) {
            if (state.id == id) {
                return state;
            }
        }
        // The lookup is strict: an id that matches no constant, such as 3, throws
        // IllegalArgumentException.
        throw new IllegalArgumentException(String.format("Invalid id: %d", id));
    }
}
