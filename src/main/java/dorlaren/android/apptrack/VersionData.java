/*
 * Fetches an app's version requirement from a server by HTTP GET and turns the JSON reply into a
 * RequiredVersion. When a user is given, internalExecute adds a key that AESEncryptor makes from
 * that user and the server's time. The server time, that key and the moment the time was fetched
 * are held in static fields shared by all calls. The key is reused until a 403 on an old key
 * forces one refresh and retry.
 */
package dorlaren.android.apptrack;

import android.net.Uri;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import dorlaren.android.backend.remote.AESEncryptor;
import dorlaren.android.backend.remote.FatalException;
import dorlaren.android.backend.remote.HTTPForbiddenAccessException;
import dorlaren.android.backend.remote.ServerConnectionException;

public class VersionData {

	/**
	 * Read once at class load, so setting the property later does not change any of the three
	 * URLs.
	 */
	public static final String BASE_URL = System.getProperty("apptrack.server", "https://portal.vendor.example") + "/";
	public static final String SERVER_TIME_URI = BASE_URL + "forecasting/gettime.do";
	public static final String REQUIRED_VERSION_URL = BASE_URL + "app-track-webapp/appdata/requiredVersion.mws?";
	/**
	 * A null value makes getDateKey fetch the server time again and build a new mobileKey.
	 */
	private static String dateKey;
	private static Date dateKeyDate;
	private static String mobileKey;
	
	protected static final int SERVER_CONNECT_TIMEOUT = 40000;
	protected static final int SERVER_READ_TIMEOUT = 60000;
	
	/**
	 * Returns null for a null or empty body. A body that is not JSON becomes
	 * ServerConnectionException, and a reply missing any of the five fields throws JSONException
	 * from getString.
	 */
	public static RequiredVersion getRequiredVersion(String bundleIdentifier, String tdsUser) throws FatalException, ServerConnectionException, HTTPForbiddenAccessException, JSONException {
		
		RequiredVersion reqVersion = null;
		
		Uri.Builder uriBuilder = Uri.parse(REQUIRED_VERSION_URL).buildUpon();
		 
		uriBuilder.appendQueryParameter("bundleIdentifier", bundleIdentifier);
		
		// internalExecute adds "&key=..." directly, so it relies on this URL already having the
		// bundleIdentifier parameter.
		String execString = internalExecute(uriBuilder.toString(), tdsUser);
		
		if (execString != null && !execString.equals("")) {
			JSONObject json;
			try {
				json = new JSONObject(execString);
			} catch (JSONException e) {
				throw new ServerConnectionException(e);
			}

			reqVersion = new RequiredVersion();
			reqVersion.setBundleIdentifier(json.getString("bundleIdentifier"));
			reqVersion.setRequiredVersion(json.getString("requiredVersion"));
			reqVersion.setPlatform(json.getString("platform"));
			reqVersion.setRequiredMessage(json.getString("requiredMessage"));
			reqVersion.setCurrentVersion(json.getString("currentVersion"));
			
		}
		
		return reqVersion;
	}
	
	private static String getConnectionResponseBodyAsString(final HttpURLConnection httpUrlConnection) throws IllegalStateException, IOException 
    {
        BufferedReader in = null;
        StringBuilder sb = new StringBuilder();
        try {
            in = new BufferedReader(
            new InputStreamReader(httpUrlConnection.getInputStream()), 4096);

            String inputLine = null;
            // readLine drops line breaks, so a body of "a\nb" comes back as "ab".
            while ((inputLine = in.readLine()) != null) 
            {
                sb.append(inputLine);
            }
        } finally { 
            if (in != null)  
            { 
                in.close();
            }
        }
        return sb.toString();
    }
	
	/**
	 * Returns the body of a 200 reply. A 403 with a user and a key older than 2,000,000 ms gets
	 * one refresh and retry. Other codes, and a 403 with no user, become
	 * ServerConnectionException.
	 */
	private static String internalExecute(final String urlString, String tdsUser) throws HTTPForbiddenAccessException, FatalException, ServerConnectionException
	{
		HttpURLConnection conn = null;
		StringBuffer result = new StringBuffer();
		try 
		{
			URL url;
			
			String stringUrl = urlString;
			// With a null user the URL is sent unchanged, which lets getDateKey fetch the server
			// time without needing a key.
			if (tdsUser != null) {
				if (mobileKey == null ) { 
					//Need to get server time to calc the time sent to us.  
					getDateKey(tdsUser);
				}
				
				stringUrl = urlString + "&key=" + mobileKey;
			} 
			
			url = new URL(stringUrl); 

			conn = (HttpURLConnection)url.openConnection();
			conn.setReadTimeout(SERVER_READ_TIMEOUT);
			conn.setConnectTimeout(SERVER_CONNECT_TIMEOUT);
			conn.setRequestMethod("GET");
			conn.setDoInput(true);
			conn.connect();
			int respCode = conn.getResponseCode();
			if (respCode == HttpURLConnection.HTTP_OK) {
				result = new StringBuffer(getConnectionResponseBodyAsString(conn));
			} else if (respCode == HttpURLConnection.HTTP_FORBIDDEN) {
				//Date check
				Date nowDate = new Date();
				if (tdsUser != null) { 
					// For example, a key fetched 10 minutes ago gives 600,000 and the request
					// fails at once. A key fetched 40 minutes ago gives 2,400,000, so it is
					// refreshed.
					long dif = nowDate.getTime() - dateKeyDate.getTime();
					if (dif <= 2000000) {
						throw new HTTPForbiddenAccessException();
					} else {
						//Retries after resetting the dateKey
						dateKey = null;
						
						//Need to get server time to calc the time sent to us.  
						getDateKey(tdsUser);
						
						// Built from the original urlString, so the old key is not carried along.
						String newstringUrl = urlString + "&key=" + mobileKey;
						
						url = new URL(newstringUrl); 
	
						conn = (HttpURLConnection)url.openConnection();
						conn.setReadTimeout(SERVER_READ_TIMEOUT);
						conn.setConnectTimeout(SERVER_CONNECT_TIMEOUT);
						conn.setRequestMethod("GET");
						conn.setDoInput(true);
						conn.connect();
						int retryRespCode = conn.getResponseCode();
	
						if (retryRespCode == HttpURLConnection.HTTP_OK) {
							result = new StringBuffer(getConnectionResponseBodyAsString(conn));
						} else if (retryRespCode == HttpURLConnection.HTTP_FORBIDDEN) {
							throw new HTTPForbiddenAccessException();
						} else {
							throw new ServerConnectionException(new RuntimeException("Bad Status code returned from server, code = " + retryRespCode));
						}
					}
				} else  { 
					throw new ServerConnectionException(new RuntimeException("Bad Status code returned from server, code = " + respCode));
				}
			} else {
				throw new ServerConnectionException("Bad Status code returned from server, code = " + respCode);
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
			throw new FatalException(e);
		} catch (IOException e) {
			e.printStackTrace();
			throw new ServerConnectionException(e);
		}
		return result.toString();
	}
	
	/**
	 * Does its work only while dateKey is null. dateKeyDate is stamped before the request is made.
	 * A 403, an IOException or a GeneralSecurityException all become FatalException.
	 */
	private static String getDateKey(String tdsUser) throws FatalException, ServerConnectionException { 
		
		//fetch the key if it is not set yet
		
		if (dateKey == null) {
			dateKeyDate = new Date(); //Now
			
			try {
				dateKey = internalExecute(SERVER_TIME_URI, null);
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
		
}
