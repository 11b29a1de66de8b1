package org.quavilia.taxi42.mobile.driver.commands;

/**
 * The reply to asking for the last order's receipt; the type alone marks it.
 */
public class RequestLastSuccessfulOrderReceiptResponse extends Response {
}
