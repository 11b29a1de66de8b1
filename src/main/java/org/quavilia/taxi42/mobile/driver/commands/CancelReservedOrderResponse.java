package org.quavilia.taxi42.mobile.driver.commands;

/**
 * The reply to cancelling a reserved order; the type alone marks it.
 */
public class CancelReservedOrderResponse extends Response {
}
