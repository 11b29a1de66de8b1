/*
 * Checks Connector against a Connection whose send sleeps for the request's number of milliseconds
 * and answers "r=" plus the request, so the test controls how long each request holds a
 * connection. close sets the test's closed field, which the test reads at the end.
 */
package org.quavilia.taxi42.mobile.driver.transport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Test;

/**
 * Connector and Sender over a connection that answers each request "r=" + request after the
 * request's own delay in milliseconds.
 */
public class ConnectorTest {
	private boolean closed;

	/**
	 * The supplier returns a new connection each time it is called.
	 */
	private final Connector connector = new Connector(() -> new Connection(null, 0) {
		@Override
		String send(String request) throws java.io.IOException {
			try {
				Thread.sleep(Long.parseLong(request));
			} catch (InterruptedException e) {
				// Turns an interrupt into an IOException, the only checked exception send
				// declares.
				throw new java.io.IOException(e);
			}
			return "r=" + request;
		}

		@Override
		public void close() {
			closed = true;
		}

		@Override
		protected byte[] prepareRequestBytes(String request) {
			return null;
		}

		@Override
		protected byte[] extractResponseBytes(InputStream stream) {
			return null;
		}
	});

	@Test
	public void concurrentRequestsEachGetTheirOwnReplyAndCloseReleasesTheIdleConnection() throws Exception {
		assertEquals("r=0", connector.sendRequest("0", 5));
		ExecutorService callers = Executors.newFixedThreadPool(2);
		Future<String> first = callers.submit(() -> connector.sendRequest("300", 5));
		Thread.sleep(100);
		// The second request starts 100 ms after the first, while the first still holds its
		// connection for 300 ms, so each must get its own reply.
		Future<String> second = callers.submit(() -> connector.sendRequest("400", 5));
		assertEquals("r=300", first.get());
		assertEquals("r=400", second.get());
		callers.shutdown();

		// Both requests are done by now, so close finds the connection idle and closes it.
		connector.close();
		assertTrue(closed);
	}
}
