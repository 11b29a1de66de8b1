/*
 * Holds an agreement text that may be absent; hasText treats null and empty text alike.
 */
package org.quavilia.taxi42.common.mobile.driver;

public class Agreement {

    private final String text;

    public Agreement(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public boolean hasText() {
        return this.text != null &&  !this.text.isEmpty();
    }
}
