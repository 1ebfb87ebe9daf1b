/*
 * Downloads the public schedule for one company location and hands it to a listener along with the
 * original request Bundle. run resets the error, calls loadData and picks the callback by whether
 * an error was recorded. loadData adds the location id, adds the client id only when one was
 * supplied, then performs the keyed GET through the base class. It maps the JSON body onto a
 * PublicSchedule. No connectivity and every request or parsing failure are stored as the error
 * rather than thrown.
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
import dorlaren.android.publicschedule.domain.gtfs.PublicSchedule;

public class PublicScheduleRemoteDataService extends ExceptionHandlingRemoteDataService {
	public interface PublicScheduleDataLoaderListener
	{
		public void publicScheduleLoaded(PublicSchedule  schedule, Bundle data);
		public void publicScheduleLoadFailed(PublicScheduleRemoteDataService service);
	}
	
	private PublicScheduleDataLoaderListener listener = null;
	private Bundle args;

	public PublicScheduleRemoteDataService(Context context, PublicScheduleDataLoaderListener listener, Bundle args) {
		super(context);
		this.args = args;
		this.listener = listener;
	}
	
	@Override
	public void run() 
	{
		setError(null);
		PublicSchedule data = loadData();
		
		if (getError() == null) 
		{			
			// The request Bundle is passed back so the listener receives the same arguments the
			// load was started with.
			this.listener.publicScheduleLoaded(data, this.args);
		}
		else
		{
			this.listener.publicScheduleLoadFailed(this);
		}
	}

	protected PublicSchedule loadData()
	{
		PublicSchedule data = null;
		
		if (networkIsConnected()) {
			try 
			{
				maybeSetCookieManager();
				Uri.Builder builder = Uri.parse(ExceptionHandlingRemoteDataService.PUBLIC_SCHEDULE_URI).buildUpon();
				// A missing "companyLocationId" reads as 0 and is sent as "0".
				builder.appendQueryParameter("companyLocationID", Long.toString(args.getLong("companyLocationId")));
				// -1 marks an absent clientId. A Bundle that holds -1 explicitly is treated the
				// same way, and clientID is left out of the query.
				if (args.getLong("clientId", -1) != -1) {
				    builder.appendQueryParameter("clientID", Long.toString(args.getLong("clientId")));
				}
				
				String response = mobileAppGetExecute(builder.toString(), args.getString("tdsUser"));
	
				// A null or empty body gives a null schedule that is still reported as loaded.
				if (response != null && !"".equals(response))
				{
					ObjectMapper mapper = new ObjectMapper();
					try {
						data = mapper.readValue(response, PublicSchedule.class);
					} catch (JsonMappingException jme) {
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
