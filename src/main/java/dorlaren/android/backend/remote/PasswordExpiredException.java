package dorlaren.android.backend.remote;

/**
 * The server reports that the user's password has expired.
 */
public class PasswordExpiredException extends Exception {
}
