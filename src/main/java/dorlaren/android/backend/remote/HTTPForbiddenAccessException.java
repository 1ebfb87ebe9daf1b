/*
 * Always carries the same fixed message and never a cause.
 */
package dorlaren.android.backend.remote;

/**
 * The server refused the request's key with HTTP 403.
 */
public class HTTPForbiddenAccessException extends Exception {

	public HTTPForbiddenAccessException() {
		super("HTTP 403 Forbidden");
	}
}
