/*
 * Adds a trip to the client's saved-trips file unless an equal trip is already stored. It reports
 * the resulting list and the position of that trip. run loads the stored array, searches it with
 * equals, and either keeps it or copies it into an array one longer with the new trip at the end.
 * It writes the result back and picks tripSaved or tripSaveFailed by whether any Throwable was
 * recorded.
 */
package dorlaren.android.bus.tracker.services.remote;

import android.content.Context;
import android.os.Bundle;

import dorlaren.android.bus.tracker.domain.remote.UserDefinedTrip;

public class SaveTripService extends SavedTripsService{

	

	public interface SaveTripListener
	{
		public void tripSaved(UserDefinedTrip[]  trips, int insertIndex);

		public void tripSaveFailed(SaveTripService saveTripService);
	}
	
	private SaveTripListener listener = null;

	protected Bundle args;

	public SaveTripService(Context context, SaveTripListener listener,
			Bundle args) {
		super(context, args.getLong("clientId"));
		this.args = args;
		this.listener = listener;
	}

	@Override
	public void run()
	{
		UserDefinedTrip[] trips = null;
		int insertIndex = -1;
		setError(null);
		
		try 
		{
			UserDefinedTrip[] allTrips = loadExistingSavedTrips();
			// A null array means no file exists yet, so the new trip becomes the only entry, at
			// index 0.
			if (allTrips == null)
			{
				trips = new UserDefinedTrip[1];
				trips[0] = (UserDefinedTrip) args.getParcelable("userDefinedTrip");
				insertIndex = 0;
			}
			else
			{
				UserDefinedTrip newTripToSave = (UserDefinedTrip) args.getParcelable("userDefinedTrip");
				trips = allTrips;
				// The loop stops at the first stored trip equal to the new one. insertIndex then
				// points at that entry, and the existing array is written back unchanged.
				for(int index = 0; index < allTrips.length && insertIndex == -1; index++)
				{
					if (newTripToSave.equals(allTrips[index]))
					{
						insertIndex = index;
					}
				}
				if (insertIndex == -1)
				{
					// Example: with two stored trips and no match, the new array has length 3 and
					// the trip lands at index 2, which is also what the listener receives.
					trips = new UserDefinedTrip[allTrips.length + 1];
					System.arraycopy(allTrips, 0, trips, 0, allTrips.length);
					insertIndex = allTrips.length;
					
					trips[insertIndex] = (UserDefinedTrip) args.getParcelable("userDefinedTrip");
				}
			}
			saveTrips(trips);
		} catch (Throwable e) {
			this.setError(e);
		}
		
		if (getError() == null) 
		{			
			this.listener.tripSaved(trips, insertIndex);
		}
		else
		{
			this.listener.tripSaveFailed(this);
		}
	}

}
