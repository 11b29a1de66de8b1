package org.quavilia.taxi42.mobile.driver.transport;

import org.quavilia.taxi42.mobile.driver.BuildConfig;

/**
 * Serves the servers of BuildConfig.SERVERS in turn, starting with the first, so that each new
 * connection after a failed one goes to the next server.
 */
public class DefaultServerAddressProviderImpl {
    private int next = 0;

    public synchronized ServerAddress getServerAddress() {
        ServerAddress serverAddress = BuildConfig.SERVERS[next];
        next = (next + 1) % BuildConfig.SERVERS.length;
        return serverAddress;
    }
}
