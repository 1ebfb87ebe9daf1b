/*
 * Keeps the wrapped exception as its cause, readable through getCause.
 */
package dorlaren.android.backend.remote;

/**
 * A failure that retrying cannot mend, such as a bad URL or a key that cannot be made.
 */
public class FatalException extends Exception {

	public FatalException(Throwable cause) {
		super(cause);
	}
}
