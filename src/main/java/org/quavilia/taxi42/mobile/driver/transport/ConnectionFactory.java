package org.quavilia.taxi42.mobile.driver.transport;

/**
 * Makes a new, not yet connected, Connection each time the Sender needs one.
 */
public interface ConnectionFactory {

    Connection getConnection() throws Exception;
}
