/*
 * Encrypts the text user:dateKey with AES under a fixed key and returns the cipher bytes as
 * lowercase hex, two characters per byte.
 */
package dorlaren.android.backend.remote;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Makes the key that keyed server calls carry: the user and the server's time, AES encrypted and
 * written as lowercase hex, so it can be appended to a URL as it is.
 */
public class AESEncryptor {
	private static final byte[] KEY = "dorlarenBusTrack".getBytes();

	public static String getEncryptedKey(String user, String dateKey)
			throws UnsupportedEncodingException, GeneralSecurityException {
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"));
		// PKCS5 padding rounds up to whole 16-byte blocks: a 20-byte input gives 32 cipher bytes,
		// so 64 hex characters.
		byte[] encrypted = cipher.doFinal((user + ":" + dateKey).getBytes("UTF-8"));
		StringBuilder hex = new StringBuilder();
		for (byte b : encrypted) {
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}
}
