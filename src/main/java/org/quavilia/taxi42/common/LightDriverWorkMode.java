/*
 * Enum of three modes whose ids add the offsets 1, 2 and 3 to BASE, giving 2000000001, 2000000002
 * and 2000000003. Each mode has a fixed Russian display name.
 */
package org.quavilia.taxi42.common;

public enum LightDriverWorkMode {
    STARTING(1, "Прикурить"), TOWING(2, "Буксировка"), STARTING_PLUS_TOWING(3, "Прикурить или отбуксировать");
    
    public final static int BASE = 2000000000;
 
    private final int id;
    private final String name;
    
    LightDriverWorkMode(int offset, String name) {
        // BASE plus an offset stays within int range only for offsets up to 147483647.
        this.id = offset + BASE;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
