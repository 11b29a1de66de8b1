package org.quavilia.taxi42.mobile.driver.ui;

import java.util.Objects;

public class SamePopupMessageChecker {

    private String message;
    
    public boolean isDifferentMessage(String s) {
        return !isSameMessage(s);
    }
    
    /*
     * Compares the message with the previous one and remembers it.
     */
    public boolean isSameMessage(String s) {
        // The first call with null counts as the same, because nothing has been stored yet.
        boolean equals = Objects.equals(message, s);
        message = s;
        return equals;
    }

}
