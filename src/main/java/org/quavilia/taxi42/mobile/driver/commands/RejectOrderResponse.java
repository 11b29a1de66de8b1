package org.quavilia.taxi42.mobile.driver.commands;

/**
 * The reply to rejecting an offered order; the type alone marks it.
 */
public class RejectOrderResponse extends Response {
}
