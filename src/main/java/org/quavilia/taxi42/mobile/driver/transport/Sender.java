/*
 * Runs each request on a new single-thread executor, retrying on one shared Connection every two
 * seconds until it answers or the timeout in seconds runs out. State goes from WORKING to SUCCESS
 * when sendRequest ends without an abort, or to ABORTED when the wait fails or abort is called;
 * successCount counts finished requests. The connection is kept between requests until the sender
 * is aborted.
 */
package org.quavilia.taxi42.mobile.driver.transport;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.quavilia.taxi42.mobile.driver.Log42;

class Sender {
    private final ConnectionFactory connectionFactory;
    private Connection connection;
    private Exception exception;
    private STATE state;
    private int successCount;

    public Sender(ConnectionFactory connectionFactory) {
        this.connectionFactory = connectionFactory;
        state = STATE.WORKING;
        successCount = 0;
    }

    public String sendRequest(final String request, int timeout) {
        state = STATE.WORKING;
        try {
            String result = null;
            ExecutorService executor = Executors.newSingleThreadExecutor();
            try {
                Future<String> f = executor.submit(new Callable<String>() {
                    @Override
                    public String call() throws Exception {
                        String result = null;
                        // A failed attempt closes the connection, so the next pass gets a new one
                        // from the factory.
                        while (!Thread.interrupted()) {
                            try {
                                if (connection == null) {
                                    connection = connectionFactory.getConnection();
                                }
                                result = connection.send(request);
                                return result;
                            } catch (Exception e) {
                                tryCloseConnection();
                            }
                            if (Thread.interrupted())
                                break;

                            try {
                                Thread.sleep(2000);
                            } catch (InterruptedException e) {
                                break;
                            }
                        }
                        tryCloseConnection();
	                    Log42.e(String.format("Команда не выполнена за заданное время (%d с): %s", timeout, request));
                        // Reached after an interrupt, such as the one f.cancel(true) sends below
                        // once the wait has timed out.
                        throw new InterruptedException("Thread was interrupted by external");
                    }
                });
                try {
                    // A timeout, a failure inside the task or an interrupt of the caller is stored
                    // in exception and aborts the sender; e.g. timeout 30 with the server down
                    // allows at most about 15 attempts, since each retry sleeps 2 s.
                    result = f.get(timeout, TimeUnit.SECONDS);
                } catch (Exception e) {
                    exception = e;
                    abort();
                }
                // A task still running after the wait ends is interrupted so its retry loop stops;
                // abort has already marked the sender, so any result is discarded.
                if (!f.isCancelled() && !f.isDone()) {
                    abort();
                    f.cancel(true);
                }

            } finally {
                executor.shutdown();
            }
            if (!isWorking())
                tryCloseConnection();
            return isWorking() ? result : null;
        } finally {
            // success runs even after an exception but only promotes WORKING, so an abort during
            // the request leaves ABORTED in place.
            success();
        }
    }

    private void success() {
        if (state != STATE.WORKING)
            return;
        state = STATE.SUCCESS;
        successCount++;
    }

    public void abort() {
        // An idle sender's connection is closed here; during a request sendRequest closes it.
        if (state == STATE.SUCCESS) {
            tryCloseConnection();
        }
        if (state != STATE.ABORTED) {
            state = STATE.ABORTED;
        }
    }

    public boolean isSuccess() {
        return state == STATE.SUCCESS;
    }

    public boolean isValid() {
        // Valid means the last request succeeded, or a request is running and an earlier one
        // succeeded; a new sender on its first request is not valid.
        return isSuccess() || isWorking() && successCount > 0;
    }

    public boolean isWorking() {
        return state == STATE.WORKING;
    }

    public boolean isAborted() {
        return state == STATE.ABORTED;
    }

    private void tryCloseConnection() {
        if (connection == null)
            return;
        connection.close();
        connection = null;
    }

    public Exception getException() {
        return exception;
    }

    public STATE getState() {
        return state;
    }

    enum STATE {SUCCESS, WORKING, ABORTED}
}
