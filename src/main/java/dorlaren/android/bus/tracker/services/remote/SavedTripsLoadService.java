/*
 * Reads the client's saved trips from local storage on a background run and reports them to a
 * listener, with no network request. The clientId from the Bundle is passed to SavedTripsService,
 * where it selects the file.
 */
package dorlaren.android.bus.tracker.services.remote;

import android.content.Context;
import android.os.Bundle;

import dorlaren.android.bus.tracker.domain.remote.UserDefinedTrip;

public class SavedTripsLoadService extends SavedTripsService {
	public interface SavedTripsLoaderListener
	{
		public void savedTripsLoaded(UserDefinedTrip[]  data);
		public void savedTripsLoadFailed(SavedTripsLoadService savedTripsLoadService);
	}
	
	private SavedTripsLoaderListener listener = null;

	public SavedTripsLoadService(Context context, SavedTripsLoaderListener listener, Bundle data) {
		super(context, data.getLong("clientId"));
		this.listener = listener;
	}
	
	@Override
	public void run() 
	{
		setError(null);
		UserDefinedTrip[] data = loadData();
		
		if (getError() == null) 
		{			
			this.listener.savedTripsLoaded(data);
		}
		else
		{
			this.listener.savedTripsLoadFailed(this);
		}
	}

	protected UserDefinedTrip[] loadData()
	{
		UserDefinedTrip[] data = null;
		
		try 
		{
			// A missing file returns null without an error, so a client with nothing saved gets
			// savedTripsLoaded(null) rather than the failure callback.
			data = loadExistingSavedTrips();
		} catch(Exception e) {
			this.setError(e);
		}
		return data;
	}
}
