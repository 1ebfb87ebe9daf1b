/*
 * Adapts an array of UserDefinedTrip objects to list rows, each showing departure stop, departure
 * time and destination stop. getView reuses recycled rows: a new row is inflated once and its
 * three TextViews are cached in a ViewHolder tag, so later binds only read the tag and set text
 * from the item at the given position.
 */
package dorlaren.android.bus.tracker;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import dorlaren.android.bus.tracker.domain.remote.UserDefinedTrip;

/**
 * Holds a link to saved trip items in the array
 *
 */
public class SavedTripAdapter 
	extends ArrayAdapter<UserDefinedTrip> 
{

    private final Activity context;
    /**
     * Same array handed to the superclass; getView indexes it directly, so position must lie
     * within its bounds.
     */
    private UserDefinedTrip[] items;
    
    static class ViewHolder 
    {
        public TextView departureStopNameTv;
        public TextView departureTimeTv;
        public TextView destinationStopTv;
    }
    
    /**
     * Instantiates a new saved trip adapter.
     *
     * @param context the context
     * @param textViewResourceId the text view resource id
     * @param items the items
     */
    public SavedTripAdapter(Activity context, int textViewResourceId, UserDefinedTrip[] items) 
    {
    	super(context, textViewResourceId, items);
    	
    	this.items = items;
    	this.context = context;
    }

    /* (non-Javadoc)
     * @see android.widget.ArrayAdapter#getView(int, android.view.View, android.view.ViewGroup)
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
    	ViewHolder viewHolder;
    	if (convertView == null) 
    	{
	    	LayoutInflater inflater = context.getLayoutInflater();
	    	// Inflated with a null parent, so the root layout params from the row XML are not
	    	// generated against the list.
	    	convertView = inflater.inflate(R.layout.saved_trip_row, null, true);
	    	
	    	viewHolder = new ViewHolder();
	    	viewHolder.departureStopNameTv = (TextView) convertView.findViewById(R.id.savedTripDepartureStopName);
	    	viewHolder.departureTimeTv = (TextView) convertView.findViewById(R.id.savedTripDepartureTime);
	    	viewHolder.destinationStopTv = (TextView) convertView.findViewById(R.id.savedTripDestinationStopName);
	    	convertView.setTag(viewHolder);
    	}
    	else 
    	{
    		// A recycled row carries the ViewHolder tag set when it was first inflated.
    		viewHolder = (ViewHolder) convertView.getTag();
    	}
    	
    	UserDefinedTrip item = items[position];    	
    	viewHolder.departureStopNameTv.setText(item.getDepartureStopName());
    	viewHolder.departureTimeTv.setText(item.getDepartureTimeName());
    	viewHolder.destinationStopTv.setText(item.getDestinationStopName());
  
    	return convertView;
    }

}
