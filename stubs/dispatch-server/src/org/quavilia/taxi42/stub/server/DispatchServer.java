// Stand-in for the taxi dispatch server, which can't be had here (see DispatchServer and the README).
package org.quavilia.taxi42.stub.server;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.quavilia.taxi42.common.protocol.BufferHandler;

/**
 * A stand-in for the taxi dispatch server, which can't be had here: a small TCP server that lets
 * the driver app run on this machine. It speaks the app's protocol (each message is two 0 bytes,
 * UTF-8 "stick" text and two 0xFF bytes; one reply per request on a kept-open socket; several
 * clients at once) and answers every command from an in-memory state (Dispatch) seeded from a
 * data file, stubs/dispatch-server/seed-data.txt by default. Nothing is written back to the file.
 *
 * Started from the command line it listens on port 55560 (or the first argument) in the
 * foreground. Tests start it in-process: new DispatchServer(0, dataFile).start(), getPort(), close();
 * offerOrder and passTime act for the dispatcher and the clock, deviceState and finishedOrderPrice tell what the app sent.
 */
public class DispatchServer implements Closeable {
    public static final int DEFAULT_PORT = 55560;
    public static final String DEFAULT_DATA_FILE = "stubs/dispatch-server/seed-data.txt";

    private final int requestedPort;
    private final Dispatch dispatch;
    private final Set<Socket> clients = ConcurrentHashMap.newKeySet();
    private ServerSocket serverSocket;
    private Thread acceptor;

    /** A server for the given port (0: any free port) with the drivers, orders and classifiers of dataFile. */
    public DispatchServer(int port, Path dataFile) throws IOException {
        requestedPort = port;
        dispatch = new Dispatch(Files.readAllLines(dataFile, StandardCharsets.UTF_8));
    }

    /** Listens on all this machine's addresses and serves each client on a thread of its own. */
    public void start() throws IOException {
        serverSocket = new ServerSocket();
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress(requestedPort));
        acceptor = new Thread(this::accept, "dispatch-stand-in");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    /** Offers a free order to a driver who is on shift and free; the driver's next state is 3 (accepting). */
    public void offerOrder(String callName, int orderId) {
        dispatch.offer(callName, orderId);
    }

    /** The price the app sent when it completed the order (eo stid=2), or null while the order is not completed. */
    public Integer finishedOrderPrice(int orderId) {
        return dispatch.finishedPrice(orderId);
    }

    /** Lets the given time pass on the server's clock (a late driver is hurried, a client not reached). */
    public void passTime(Duration duration) {
        dispatch.passTime(duration.toMillis());
    }

    /** How the driver's app said it told the driver of the last offer (mdao devstate), or -1 before any. */
    public int deviceState(String callName) {
        return dispatch.deviceState(callName);
    }

    @Override
    public void close() throws IOException {
        serverSocket.close();
        for (Socket client : clients) {
            client.close();
        }
    }

    private void accept() {
        while (!serverSocket.isClosed()) {
            try {
                Socket client = serverSocket.accept();
                clients.add(client);
                Thread t = new Thread(() -> serve(client), "dispatch-client");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                // closed
            }
        }
    }

    private void serve(Socket client) {
        try (Socket s = client; InputStream in = s.getInputStream(); OutputStream out = s.getOutputStream()) {
            byte[] buffer = new byte[64 * 1024];
            int length = 0;
            while (true) {
                byte[] request;
                while ((request = BufferHandler.extractParamsFromBuffer(buffer, length)) != null) {
                    length -= request.length + BufferHandler.BEGIN_PACKET.length + BufferHandler.END_PACKET.length;
                    out.write(BufferHandler.stringToBytes(dispatch.handle(new String(request, StandardCharsets.UTF_8))));
                    out.flush();
                }
                if (length == buffer.length) {
                    buffer = Arrays.copyOf(buffer, buffer.length * 2);
                }
                int read = in.read(buffer, length, buffer.length - length);
                if (read < 0) {
                    return;
                }
                length += read;
            }
        } catch (IOException e) {
            // the client went away
        } finally {
            clients.remove(client);
        }
    }

    /** Arguments: [port] [data file]. Runs in the foreground until stopped. */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        Path data = Paths.get(args.length > 1 ? args[1] : DEFAULT_DATA_FILE);
        DispatchServer server = new DispatchServer(port, data);
        server.start();
        System.out.println("Stand-in dispatch server listening on port " + server.getPort() + " (data: " + data + ")");
        server.acceptor.join();
    }
}
