/*
 * Holds the single message key under which an agreement's text travels.
 */
package org.quavilia.taxi42.common.serialization.stick.impl;

public interface AgreementConstants {

    String TEXT = "text";

}
