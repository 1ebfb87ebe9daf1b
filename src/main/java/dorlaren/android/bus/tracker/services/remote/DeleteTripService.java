/*
 * Removes one saved trip, chosen by its position, from the client's trips file and reports the
 * trips that remain. run loads the stored array through SavedTripsService and copies every element
 * except the one at "offset" into an array one shorter. It writes that array back, then calls
 * tripDeleted or tripDeleteFailed by whether any Throwable was recorded.
 */
package dorlaren.android.bus.tracker.services.remote;

import android.content.Context;
import android.os.Bundle;

import dorlaren.android.bus.tracker.domain.remote.UserDefinedTrip;

public class DeleteTripService extends SavedTripsService{

	

	public interface DeleteTripListener
	{
		public void tripDeleted(UserDefinedTrip[]  trips);

		public void tripDeleteFailed(DeleteTripService deleteTripService);
	}
	
	private DeleteTripListener listener = null;

	protected Bundle args;

	

	public DeleteTripService(Context context, DeleteTripListener listener,
			Bundle args) {
		super(context, args.getLong("clientId"));
		this.args = args;
		this.listener = listener;
	}

	@Override
	public void run()
	{
		UserDefinedTrip[] trips = null;
		setError(null);
		
		try 
		{
			int offset = args.getInt("offset");
			UserDefinedTrip[] allTrips = loadExistingSavedTrips();
			int indexToSkip = offset;
			int newIndex = 0;
			// Example: with three stored trips and offset 1, the new array has length 2 and
			// receives elements 0 and 2 in order.
			trips = new UserDefinedTrip[allTrips.length - 1];
			for(int index = 0; index < allTrips.length; index++)
			{
				if (index != indexToSkip)
				{
					trips[newIndex] = allTrips[index];
					newIndex ++;
				}
			}
			saveTrips(trips);
		} catch (Throwable e) {
			this.setError(e);
		}
		
		if (getError() == null) 
		{			
			this.listener.tripDeleted(trips);
		}
		else
		{
			this.listener.tripDeleteFailed(this);
		}
	}

}
