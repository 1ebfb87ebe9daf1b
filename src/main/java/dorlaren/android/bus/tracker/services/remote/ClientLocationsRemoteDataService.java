/*
 * Fetches a company's client locations from the server and reports the result to a listener. run
 * clears the inherited error, calls loadData, then chooses the success or failure callback by
 * whether an error was recorded. loadData builds the query from the Bundle and performs a keyed
 * GET through the base class. It then maps the JSON body onto an array. Every failure, including
 * having no network, is stored with setError instead of being thrown.
 */
package dorlaren.android.bus.tracker.services.remote;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import java.io.IOException;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;

import dorlaren.android.backend.remote.NetworkNotConnectedException;
import dorlaren.android.backend.remote.ServerConnectionException;
import dorlaren.android.bus.tracker.domain.remote.ClientLocation;

public class ClientLocationsRemoteDataService extends ExceptionHandlingRemoteDataService {
	public interface ClientLocationsDataLoaderListener
	{
		public void clientLocationsLoaded(ClientLocation[]  data);
		public void clientLocationsLoadFailed(ClientLocationsRemoteDataService service);
	}
	
	private ClientLocationsDataLoaderListener listener = null;
	private Bundle args;

	public ClientLocationsRemoteDataService(Context context, ClientLocationsDataLoaderListener listener, Bundle args) {
		super(context);
		this.args = args;
		this.listener = listener;
	}
	
	@Override
	public void run() 
	{
		// Resetting first keeps an error left by an earlier run on this instance from sending a
		// later success to the failure callback.
		setError(null);
		ClientLocation[] data = loadData();
		
		if (getError() == null) 
		{			
			this.listener.clientLocationsLoaded(data);
		}
		else
		{
			this.listener.clientLocationsLoadFailed(this);
		}
	}

	protected ClientLocation[] loadData()
	{
		ClientLocation[] data = null;
		
		if (networkIsConnected()) {
			try 
			{
				String response = null;
				maybeSetCookieManager();
				Uri.Builder builder = Uri.parse(ExceptionHandlingRemoteDataService.CLIENT_LOCATIONS_URI).buildUpon();
				// Bundle.getLong yields 0 for a missing "companyId", so an absent id is sent as
				// "0" rather than omitted.
				builder.appendQueryParameter("companyID", Long.toString(args.getLong("companyId")));
				builder.appendQueryParameter("applicationID", args.getString("applicationID"));
				response = mobileAppGetExecute(builder.toString(), args.getString("tdsUser"));
	
				// A null or empty body leaves data null with no error set, so the listener gets
				// null through clientLocationsLoaded.
				if (response != null && !"".equals(response))
				{
					ObjectMapper mapper = new ObjectMapper();
					try {
						data = mapper.readValue(response, ClientLocation[].class);
					} catch (JsonMappingException jme) {
						// Jackson failures are rewrapped as ServerConnectionException and caught
						// by the outer handler, which records them as the error.
						throw new ServerConnectionException(jme);
					} catch (JsonParseException jpe) {
						throw new ServerConnectionException(jpe);
					} catch (IOException e) {
						throw new ServerConnectionException(e);
					}
				}	
			} catch(Exception e) {
				this.setError(e);
			}
		} else {
			this.setError(new NetworkNotConnectedException("No network connection available."));
		}
		return data;
	}
}
