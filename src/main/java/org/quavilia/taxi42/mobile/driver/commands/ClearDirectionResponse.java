package org.quavilia.taxi42.mobile.driver.commands;

/**
 * The reply to clearing the direction. autoClose is the caller's flag, carried over for the
 * listener.
 */
public class ClearDirectionResponse extends Response {
	protected boolean autoClose;
}
