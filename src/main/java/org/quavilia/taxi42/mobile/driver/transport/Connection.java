/*
 * Holds one TCP socket to a configured server and sends text requests over it, leaving the byte
 * format to subclasses. send connects on demand, writes the bytes from prepareRequestBytes, reads
 * the reply through extractResponseBytes and decodes it as UTF-8. The socket is created once per
 * object, and a closed java.net.Socket cannot be reused, so a connect after close fails.
 */
package org.quavilia.taxi42.mobile.driver.transport;

import java.io.IOException;
import java.io.InputStream;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;

import org.quavilia.taxi42.mobile.driver.Log42;
import org.quavilia.taxi42.mobile.driver.util.TimeUtils;

public abstract class Connection {
    private final int connectTimeout;
    private final ServerAddress serverAddress;
    private final Socket socket;

    Connection(ServerAddress serverAddress, int connectTimeout) {
        this.serverAddress = serverAddress;
        this.connectTimeout = connectTimeout;
        socket = new Socket();
    }

    void connect() throws IOException {
        // Returns at once while the socket is open and connected, so repeated sends share one
        // link.
        if (!socket.isClosed() && socket.isConnected())
            return;
        long timeStarted = TimeUtils.serverTimeMillis();
        try {
            socket.setKeepAlive(true);
            socket.setTcpNoDelay(true);

            InetAddress[] allAddrs = InetAddress.getAllByName(serverAddress.getHost());
            if (allAddrs == null || allAddrs.length == 0)
                throw new IllegalStateException("No inet address for server: " + serverAddress.getAlias());
            // Prefers the first IPv6 address the host resolves to and falls back to the first
            // address of any kind; e.g. a host resolving to [IPv4 a, IPv6 b] is reached at b.
            InetAddress address = Arrays.stream(allAddrs)
                    .filter(a -> a instanceof Inet6Address)
                    .findFirst()
                    .orElse(allAddrs[0]);

            InetSocketAddress endpoint = new InetSocketAddress(address, serverAddress.getPort());
            // connectTimeout is in milliseconds, and java.net.Socket treats zero as no limit.
            socket.connect(endpoint, connectTimeout);

            Log42.d("Connection address: " + socket.getInetAddress());
        } catch (Exception e) {
            Log42.e(String.format("Ошибка подключения к серверу '%s': %s",
                    serverAddress.getAlias(), e.getMessage()));
            // The failure is logged with the server alias and rethrown unchanged, so callers still
            // see the original exception type.
            throw e;
        }
        Log42.d(String.format("Успешное подключение к серверу '%s' (таймаут: %dms) за %dms",
                serverAddress.getAlias(), connectTimeout, TimeUtils.serverTimeMillis() - timeStarted));
    }

    public void close() {
        if (!socket.isClosed())
            try {
                socket.close();
            } catch (IOException ignore) {
            }
    }

    String send(String request) throws IOException {
        // A null or empty request returns null without connecting or writing anything.
        if (request == null || request.isEmpty()) return null;
        connect();
        try {
            socket.getOutputStream().write(prepareRequestBytes(request));
            InputStream in = socket.getInputStream();
            byte[] respBytes = extractResponseBytes(in);
            // An empty reply is treated as a failure and raised as an IOException, not returned as
            // an empty string.
            if (respBytes == null || respBytes.length == 0)
                throw new IOException("Zero response received");
            return new String(respBytes, "UTF-8");
        } catch (Exception e) {
            Log42.e(String.format("[Connection] Ошибка отправки запроса на сервер '%s': %s",
                    serverAddress.getAlias(), e.getMessage()));
            throw e;
        } 
    }

    protected abstract byte[] prepareRequestBytes(String request) throws IOException;
    protected abstract byte[] extractResponseBytes(InputStream stream) throws IOException;
}
