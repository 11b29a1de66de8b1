package org.quavilia.taxi42.mobile.driver.transport;

/**
 * A dispatch server: its display name for the log, host name and TCP port.
 */
public class ServerAddress {
    private final String alias;
    private final String host;
    private final int port;

    public ServerAddress(String alias, String host, int port) {
        this.alias = alias;
        this.host = host;
        this.port = port;
    }

    public String getAlias() {
        return alias;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }
}
