package org.quavilia.taxi42.mobile.driver.transport;

public class Connector {
	private final ConnectionFactory connectionFactory;
	private final Object lock = new Object();
	
	private Sender sender = null;

	public Connector(ConnectionFactory connectionFactory) {
		this.connectionFactory = connectionFactory;
	}
	
	public boolean isConnected() {
		synchronized (lock) {
			return sender != null && sender.isValid();
		}
	}

	/**
	 * The current Sender is reused only if its last request succeeded; otherwise a fresh one
	 * replaces it. Requests run one at a time; the request itself runs outside the lock, so close()
	 * can swap the sender meanwhile.
	 */
	public synchronized String sendRequest(final String request, int timeout) throws Exception  {
        Sender localSender;
        synchronized (lock) {
            if (sender == null) {
                sender = new Sender(connectionFactory);
                localSender = sender;
            }
            else {
                if (sender.isSuccess()) {
                    localSender = sender;
                }
                else {
                    sender = new Sender(connectionFactory);
                    localSender = sender;
                }
            }
        }
        String strResponse = localSender.sendRequest(request, timeout);
        // The outcome counts only if this sender is still the current one. If it was replaced
        // during the request, null is returned instead of the response or its error.
        synchronized (lock) {
            if (localSender.isSuccess() && localSender == sender) {
                return strResponse;
            }
            else {
                if (localSender == sender && localSender.getException() != null) {
                    throw localSender.getException();
                }
                return null;
            }
        }
	}

	public void close() {
		synchronized (lock) {
			if (sender != null) {
				sender.abort();
				sender = null;
			}
		}
	}
}
