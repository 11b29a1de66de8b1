package org.quavilia.taxi42.common;

/**
 * The regional base services that DriverCallName maps call-name ranges to.
 */
public enum BaseService {
    DEFAULT(1),
    FURMANOV(2),
    GUS(3),
    MUROM(4),
    KINESHMA(5),
    SHUYA(6),
    ATI(7);

    private final int id;

    BaseService(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
