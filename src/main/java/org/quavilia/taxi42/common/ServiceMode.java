/*
 * Maps the two service modes to numeric ids; byId accepts 0 and 1 and throws
 * IllegalArgumentException for any other id.
 */
package org.quavilia.taxi42.common;

public enum ServiceMode {
    LIGHT(0),
    CARGO(1);

    private final int id;

    ServiceMode(int id) {
        this.id = id;
    }

    public static ServiceMode byId(int id) {
        switch(id) {
            case 0:
                return LIGHT;
            case 1:
                return CARGO;
            default:
                throw new IllegalArgumentException(String.format("Invalid id: %d", id));
        }
    }

    public int getId() {
        return id;
    }
}
