/*
 * Built either around an underlying exception, kept as its cause, or around a text message alone.
 */
package dorlaren.android.backend.remote;

/**
 * The server could not be reached or gave an answer that cannot be read.
 */
public class ServerConnectionException extends Exception {

	public ServerConnectionException(Throwable cause) {
		super(cause);
	}

	public ServerConnectionException(String message) {
		super(message);
	}
}
