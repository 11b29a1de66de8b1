/*
 * Listens on the loopback address at the port of the first entry in BuildConfig.SERVERS. One
 * daemon thread accepts connections, and each connection is served on a daemon thread of its own.
 * Each request frame is stored as text in requests and answered with the replies function applied
 * to its parsed parameters, encoded by BufferHandler.stringToBytes. Tests open it in
 * try-with-resources, and close ends the accept loop. await lets a test run a command while
 * pumping the Robolectric main looper until the listener gets a response.
 */
package org.quavilia.taxi42.mobile.driver;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Function;

import org.quavilia.taxi42.common.protocol.BufferHandler;
import org.quavilia.taxi42.mobile.driver.commands.CommandListener;
import org.quavilia.taxi42.mobile.driver.commands.Response;
import org.robolectric.shadows.ShadowLooper;

/**
 * Plays the dispatch server in tests: listens on this machine at the port BuildConfig names (the
 * test hosts file points the server names here), reads framed requests and answers each with the
 * framed text that replies gives for it.
 */
public class TestServer implements Closeable {
	/**
	 * Synchronized because serving threads add requests while the test thread reads them.
	 */
	public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
	private final ServerSocket serverSocket = new ServerSocket();

	public TestServer(Function<Map<String, String>, String> replies) throws IOException {
		// Lets the next test bind the same port right after the previous server was closed.
		serverSocket.setReuseAddress(true);
		serverSocket.bind(new InetSocketAddress("127.0.0.1", BuildConfig.SERVERS[0].getPort()));
		// The accept loop ends only when accept throws, which happens once close closes the
		// socket.
		daemon(() -> {
			try {
				while (true) {
					Socket socket = serverSocket.accept();
					daemon(() -> serve(socket, replies));
				}
			} catch (IOException closed) {
			}
		});
	}

	private void serve(Socket socket, Function<Map<String, String>, String> replies) {
		// The connection stays open across frames, so one socket can carry several requests, each
		// answered in turn.
		try (Socket s = socket) {
			InputStream in = s.getInputStream();
			ByteArrayOutputStream frame = new ByteArrayOutputStream();
			int b;
			int previous = 0;
			while ((b = in.read()) >= 0) {
				frame.write(b);
				// A frame ends with two 0xFF bytes. The text starts after the first two bytes and
				// stops before the last two, so a 10-byte frame yields 6 bytes of text.
				if (b == 0xFF && previous == 0xFF) {
					byte[] bytes = frame.toByteArray();
					String request = new String(bytes, 2, bytes.length - 4, StandardCharsets.UTF_8);
					requests.add(request);
					s.getOutputStream().write(BufferHandler.stringToBytes(replies.apply(params(request))));
					frame.reset();
					// Resetting b keeps the second 0xFF of one frame from pairing with a leading
					// 0xFF of the next.
					b = 0;
				}
				previous = b;
			}
		} catch (IOException ignored) {
		}
	}

	/**
	 * The request's key=value pairs; "c" is the command.
	 */
	public static Map<String, String> params(String request) {
		// Keeps the key order of the request. A repeated key keeps its last value, a pair with no
		// "=" maps to an empty string, and the limit of 2 leaves any later "=" inside the value.
		Map<String, String> params = new LinkedHashMap<>();
		for (String pair : request.split("\\|")) {
			String[] kv = pair.split("=", 2);
			params.put(kv[0], kv.length > 1 ? kv[1] : "");
		}
		return params;
	}

	private static void daemon(Runnable runnable) {
		Thread thread = new Thread(runnable);
		thread.setDaemon(true);
		thread.start();
	}

	@Override
	public void close() throws IOException {
		serverSocket.close();
	}

	/**
	 * Starts a command with a listener and runs the main looper until the command finishes.
	 */
	@SuppressWarnings("unchecked")
	public static <T extends Response> T await(Consumer<CommandListener> command) throws InterruptedException {
		AtomicReference<Response> result = new AtomicReference<>();
		command.accept(new CommandListener() {
			@Override
			public void commandStarted(String commandName) {
			}

			@Override
			public void commandFinished(Response response) {
				result.set(response);
			}

			@Override
			public void commandCancelled() {
			}
		});
		// Up to 1000 rounds of idling plus 10 ms sleeps, about 10 s; each idle runs main-looper
		// tasks the command posted. If nothing arrives, null is returned.
		for (int i = 0; i < 1000 && result.get() == null; i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
		}
		// The cast is unchecked, so a wrong T shows up as a ClassCastException at the caller.
		return (T) result.get();
	}
}
