/*
 * Builds a new connection on each call, asking the address provider for the next server each time,
 * so successive connections rotate through the server list. Requests go out as the bytes
 * BufferHandler makes from the string. Responses are read from the stream until BufferHandler
 * finds a complete framed packet, and that packet's payload is returned.
 */
package org.quavilia.taxi42.mobile.driver.transport;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import org.quavilia.taxi42.common.protocol.BufferHandler;

/**
 * Makes connections that frame each message between two 0 bytes and two 0xFF bytes, to the server
 * the address provider gives next.
 */
public class ZeroFFConnectionFactoryImpl implements ConnectionFactory {
    private static final int CONNECT_TIMEOUT = 10000;//ms

    private final DefaultServerAddressProviderImpl serverAddressProvider;

    public ZeroFFConnectionFactoryImpl(DefaultServerAddressProviderImpl serverAddressProvider) {
        this.serverAddressProvider = serverAddressProvider;
    }

    @Override
    public Connection getConnection() {
        return new ZeroFFConnection(serverAddressProvider.getServerAddress(), CONNECT_TIMEOUT);
    }

    private static class ZeroFFConnection extends Connection {

        ZeroFFConnection(ServerAddress serverAddress, int connectTimeout) {
            super(serverAddress, connectTimeout);
        }

        @Override
        protected byte[] prepareRequestBytes(String request) {
            return BufferHandler.stringToBytes(request);
        }

        /**
         * Reads until the first complete packet has arrived and returns its payload.
         */
        @Override
        protected byte[] extractResponseBytes(InputStream stream) throws IOException {
            byte[] buffer = new byte[8192];
            int length = 0;
            while (true) {
                // When the buffer is full it is doubled before the next read, so a packet longer
                // than 8192 bytes still fits; 8192 becomes 16384, then 32768.
                if (length == buffer.length) {
                    buffer = Arrays.copyOf(buffer, buffer.length * 2);
                }
                // Appends after the bytes already held, asking for no more than the free space
                // left.
                int read = stream.read(buffer, length, buffer.length - length);
                // A negative count means the stream has ended, and arriving here means no complete
                // packet was received before that.
                if (read < 0) {
                    throw new EOFException("Сервер закрыл соединение");
                }
                length += read;
                // The whole buffer is checked again after every read, because a packet can arrive
                // in several pieces; null means the packet is not complete yet.
                byte[] payload = BufferHandler.extractParamsFromBuffer(buffer, length);
                if (payload != null) {
                    return payload;
                }
            }
        }
    }
}
