/*
 * Base for the background loaders. It holds the Android context and the last error, checks
 * connectivity and performs GET requests that can carry a key derived from server time. Subclasses
 * clear the error in run, call mobileAppGetExecute and record any exception with setError. Callers
 * then inspect it through the has… predicates. The server time, the derived key and the
 * CookieManager are static, so every instance shares them and reuses the key until a 403 forces a
 * rebuild.
 */
package dorlaren.android.bus.tracker.services.remote;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.GeneralSecurityException;

import dorlaren.android.backend.remote.AESEncryptor;
import dorlaren.android.backend.remote.FatalException;
import dorlaren.android.backend.remote.HTTPForbiddenAccessException;
import dorlaren.android.backend.remote.NetworkNotConnectedException;
import dorlaren.android.backend.remote.PasswordExpiredException;
import dorlaren.android.backend.remote.ServerConnectionException;

@SuppressLint("NewApi")
public abstract class ExceptionHandlingRemoteDataService implements Runnable {
		
	/**
	 * The base URL can be overridden with the "bustracker.server" system property. It is read once
	 * at class load, and every endpoint constant below is built from it.
	 */
	public static final String SERVER_BASE_URL = System.getProperty("bustracker.server", "https://services.bustracker.example") + "/forecasting-services";
	public static final String CLIENT_LOCATIONS_URI = SERVER_BASE_URL + "/companyclientlocations.ws";
	public static final String PUBLIC_SCHEDULE_URI = SERVER_BASE_URL + "/mobile/publicSchedule/json";
	public static final String CONFIGURED_TRIP_STATUS_URI = SERVER_BASE_URL + "/configuredTripStatus.ws";
	public static final String SERVER_TIME_URI = SERVER_BASE_URL + "/gettime.do";
	

	public final static int NO_NETWORK_EXCEPTION = 56;
	public final static int AUTHORIZATION_EXCEPTION = 55;
	public final static int SERVER_CONNECTION_EXCEPTION = 57;
	public final static int FATAL_EXCEPTION = 58;
	/**
	 * Both timeouts are in milliseconds and apply to the first request and to the 403 retry alike.
	 */
	protected static final int SERVER_CONNECT_TIMEOUT = 15000;
	protected static final int SERVER_READ_TIMEOUT = 10000;
	
	private static CookieManager cookieManager;
	private static String dateKey;
	private static String mobileKey;

	/**
	 * Installs one CookieManager as the JVM-wide default CookieHandler on the first call, so later
	 * HttpURLConnection requests share cookies; further calls do nothing.
	 */
	public static void maybeSetCookieManager()
	{
		if (cookieManager == null)
		{
			cookieManager = new CookieManager();
			CookieHandler.setDefault(cookieManager);
		}
	}
	protected Context context;
	private Throwable error = null;
	

	public ExceptionHandlingRemoteDataService(Context context)
	{
		this.context = context;
	}
	
	/**
	 * Only a ServerConnectionException or a subclass of it counts as non-fatal; any other recorded
	 * error makes this true.
	 */
	public boolean hasFatalException()
	{
		return this.error != null && !(this.error instanceof ServerConnectionException);
	}
	
	public boolean hasAuthorizationException()
	{
		return this.error != null && this.error instanceof HTTPForbiddenAccessException;
	}

	public boolean hasNetworkNotConnectedException()
	{
		return this.error != null && this.error instanceof NetworkNotConnectedException;
	}
	
	public boolean hasPasswordExpiredException()
	{
		return this.error != null && this.error instanceof PasswordExpiredException;
	}

	public Throwable getError() {
		return error;
	}
	public void setError(Throwable error) {
		this.error = error;
	}
	/**
	 * Returns false when the system reports no active network, before any request is attempted.
	 */
	protected boolean networkIsConnected()
	{
		ConnectivityManager cm =
		        (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		boolean isConnected = activeNetwork != null &&
		                      activeNetwork.isConnected();
		return isConnected;
	}
	
	/**
	 * readLine strips line breaks, so the body's lines are joined with nothing between them. This
	 * is harmless for JSON but changes text that depends on newlines. The reader uses the platform
	 * default charset.
	 */
	private String getConnectionResponseBodyAsString(HttpURLConnection urlConnection)
			throws IllegalStateException, IOException {
		BufferedReader reader = null;

		StringBuilder builder = new StringBuilder();

		try {
			InputStream inputStream = urlConnection.getInputStream();
			InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
			reader = new BufferedReader(inputStreamReader, 4096);
			String line = null;
			while ((line = reader.readLine()) != null) {
			    builder.append(line);
			}
		} finally {
			if (reader != null) {
				reader.close();
			}
		}
		return builder.toString();
	}
	
	/**
	 * Runs only while dateKey is null. It fetches server time with a null user, so that request
	 * carries no key and cannot recurse, then derives mobileKey from the time with AESEncryptor.
	 * Any failure, including a 403 on the time request, becomes a FatalException.
	 */
	private String getDateKey(String tdsUser) throws FatalException, ServerConnectionException
	{
		if (dateKey == null)
		{
			try {
				dateKey = mobileAppGetExecute(SERVER_TIME_URI, null);
				mobileKey = AESEncryptor.getEncryptedKey(tdsUser, dateKey);
			} catch (IOException e) {
				e.printStackTrace();
				throw new FatalException(e);
			} catch (GeneralSecurityException e) {
				e.printStackTrace();
				throw new FatalException(e);
			} catch (HTTPForbiddenAccessException e) {
				e.printStackTrace();
				throw new FatalException(e);
			} 
		}
		return dateKey;
	}
	
	protected String  mobileAppGetExecute(String url, String tdsUser)
			throws HTTPForbiddenAccessException, FatalException, ServerConnectionException {
		HttpURLConnection urlConnection;
		String content = null;
		try {
			String fullURL = url;
			// Only keyed requests, those with a non-null tdsUser, get the key. It is appended as
			// "&key=" with no check, so url must already hold a query string. Example:
			// "…/companyclientlocations.ws?companyID=5&applicationID=a" becomes
			// "…&applicationID=a&key=" followed by mobileKey.
			if (tdsUser != null)
			{
				if (mobileKey == null)
				{
					getDateKey(tdsUser);
				}
				fullURL += "&key=" + mobileKey;
			}
			urlConnection = (HttpURLConnection) new URL(fullURL).openConnection();
			urlConnection.setReadTimeout(SERVER_READ_TIMEOUT /* milliseconds */);
			urlConnection.setConnectTimeout(SERVER_CONNECT_TIMEOUT /* milliseconds */);
			urlConnection.setRequestMethod("GET");
			urlConnection.setDoInput(true);
			urlConnection.connect();
			int responseCode = urlConnection.getResponseCode();
			if (responseCode == HttpURLConnection.HTTP_OK) {
				content = getConnectionResponseBodyAsString(urlConnection);
			} else if (responseCode == HttpURLConnection.HTTP_FORBIDDEN) {
				// A 403 on an unkeyed request fails at once. A keyed one clears dateKey so
				// getDateKey fetches server time again and rebuilds mobileKey, and the request is
				// retried exactly once.
				if (tdsUser == null)
				{
					throw new HTTPForbiddenAccessException();
				}
				else
				{
					// Key may have expired: fetch a fresh one and retry once.
					dateKey = null;
					getDateKey(tdsUser);
					fullURL = url + "&key=" + mobileKey;
					urlConnection = (HttpURLConnection) new URL(fullURL).openConnection();
					urlConnection.setReadTimeout(SERVER_READ_TIMEOUT /* milliseconds */);
					urlConnection.setConnectTimeout(SERVER_CONNECT_TIMEOUT /* milliseconds */);
					urlConnection.setRequestMethod("GET");
					urlConnection.setDoInput(true);
					urlConnection.connect();
					int retryResponseCode = urlConnection.getResponseCode();
					if (retryResponseCode == HttpURLConnection.HTTP_OK) {
						content = getConnectionResponseBodyAsString(urlConnection);
					} else if (retryResponseCode == HttpURLConnection.HTTP_FORBIDDEN) {
						throw new HTTPForbiddenAccessException();
					} else {
						// A retry that returns neither 200 nor 403 is reported the same way as a
						// bad status on the first attempt.
						throw new ServerConnectionException(new RuntimeException(
								"Bad Status code returned from server, code = "
										+ retryResponseCode));
					}
				}
			} else {
				throw new ServerConnectionException(
						"Bad Status code returned from server, code = "
								+ responseCode);
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
			throw new FatalException(e);
		} catch (IOException e) {
			e.printStackTrace();
			throw new ServerConnectionException(e);
		}
		return content;
	}
}
