/*
 * Carries only the message the caller passes in, with no cause.
 */
package dorlaren.android.backend.remote;

/**
 * The device has no active network connection.
 */
public class NetworkNotConnectedException extends Exception {

	public NetworkNotConnectedException(String message) {
		super(message);
	}
}
