package dorlaren.android.bus.tracker.fragment;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import dorlaren.android.bus.tracker.R;
import dorlaren.android.bus.tracker.SwappableFragmentListener;
import dorlaren.android.publicschedule.domain.ConfiguredTripStatus;
import dorlaren.android.publicschedule.domain.Itinerary;
import dorlaren.android.publicschedule.domain.Leg;

/**
 * Fragment that displays the trip info for a specific itinerary
 */
public class BusInfoFragment extends Fragment 
{
	
	/**
	 * Set in onAttach; every button and menu handler calls through it.
	 */
	private BusInfoListener mListener;
	private LinearLayout tripLegHolderLinearLayout;
	private Button backButton;
	private Button saveTripButton;
	private String saveButtonText = "Save Trip";
	private Itinerary itinerary;

	@Override
	public void onAttach(Activity activity) 
	{
	    super.onAttach(activity);
	    try 
	    {
	    	// Casting here makes a host without BusInfoListener fail at attach time instead of on
	    	// the first click.
	    	mListener = (BusInfoListener) activity;
	    } 
	    catch (ClassCastException e) 
	    {
	    	throw new ClassCastException(activity.toString() + " must implement BusInfoListener");
	    }
	}
	
	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) 
	{	
		
		// Inflate the layout for this fragment
		View busInfoOverlayContainerView = inflater.inflate(R.layout.bus_info, container, false);
		
		// Saved state takes priority, and the fragment arguments are used only when there is none.
		Bundle infoBundle = savedInstanceState;
		
		if(infoBundle == null)
		{
			infoBundle = this.getArguments();
			
			if(infoBundle == null)
			{
				infoBundle = null;
			}
		}
		
		// Must be looked up before setItinerary is called below, since that method clears and
		// fills this layout.
		tripLegHolderLinearLayout = (LinearLayout)busInfoOverlayContainerView.findViewById(R.id.busInfoTripLegHolderFl);
		
		// Set the itinerary
		if(infoBundle != null)
		{
			// A missing itinerary entry gives null, which setItinerary ignores.
			setItinerary((Itinerary)infoBundle.getParcelable("itinerary"));
		}
		
		// Wire up the hide button
		ImageView hideButton = (ImageView) busInfoOverlayContainerView.findViewById(R.id.hideWindow);
		hideButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) 
			{
				
				// Tell the listener to show the swapped out fragment
				mListener.showSwappedOutFragment();
				
			}
		});

		backButton = (Button)busInfoOverlayContainerView.findViewById(R.id.busInfoBack);
		backButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) 
			{
				
				// Tell the listener the back button was clicked
				mListener.busInfoBackClicked();
				
			}
		});
		
		// Must be assigned before setSaveButtonText runs below, because that method writes
		// straight to this button.
		saveTripButton = (Button)busInfoOverlayContainerView.findViewById(R.id.busInfoSaveTrip);
		saveTripButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) 
			{
				
				// Tell the listener the save button was clicked
				mListener.saveTripClicked();
				
			}
		});
		
		if(infoBundle != null)
		{
			setSaveButtonText(infoBundle.getString("saveButtonText"));
		}
		
		// Without this, onCreateOptionsMenu and onOptionsItemSelected are never called for this
		// fragment.
		setHasOptionsMenu(true);
		
		return busInfoOverlayContainerView;
		
	}
	
	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onCreateOptionsMenu(android.view.Menu, android.view.MenuInflater)
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) 
	{
	    super.onCreateOptionsMenu(menu, menuInflater);
	    
	    // Inflate the menu
	    menuInflater.inflate(R.menu.bus_info_menu, menu);
	    
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
	    // Handled items return true so the event stops here, and anything else goes to the
	    // superclass.
	    if (item.getItemId() == R.id.busInfoMenuRefresh) 
	    {
	    	// Let the parent know the refresh button was clicked
	    	mListener.busInfoRefreshClicked();
	        return true;
	    }
	    else if (item.getItemId() == R.id.busInfoMenuTrips) 
	    {
	    	// Let the listener know the trips menu buttons was clicked
	    	mListener.tripsClicked();
	        return true;
	    }
	    else if(item.getItemId() == android.R.id.home)
	    {
	    	
	    	// Treat home the same as the back button
	    	mListener.busInfoBackClicked();
	    	return true;
	    	
	    }
	    else 
	    {
	    	return super.onOptionsItemSelected(item);
	    }
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		// The itinerary and the save label are stored, and onCreateView reads this bundle ahead of
		// the arguments.
		savedInstanceState.putParcelable("itinerary", itinerary);
		savedInstanceState.putString("saveButtonText", saveButtonText);
	}
	
	/**
	 * A null or empty name hides the whole row and clears the text so no earlier name remains.
	 */
	public void setBusNameText(RelativeLayout busNameRelativeLayout, 
			TextView busNameTextView, String busName)
	{
		
		if((busName != null) && (!busName.equals("")))
		{
			busNameRelativeLayout.setVisibility(View.VISIBLE);
			busNameTextView.setText(busName);
		}
		else
		{
			busNameRelativeLayout.setVisibility(View.GONE);
			busNameTextView.setText("");
		}
		
	}
	
	/**
	 * Color strings go to Color.parseColor, which throws on text it cannot parse, and a null color
	 * falls back to the default text color. Hiding also resets the color so no earlier color
	 * carries over.
	 */
	public void setDepartureStatusText(LinearLayout departureStatusLinearLayout,
			TextView departureStatusTextView, String departureStatus, String departureTextColor)
	{
		
		if((departureStatus != null) && (!departureStatus.equals("")))
		{
			departureStatusLinearLayout.setVisibility(View.VISIBLE);
			departureStatusTextView.setText(departureStatus);
			
			if(departureTextColor != null)
			{
				departureStatusTextView.setTextColor(Color.parseColor(departureTextColor));
			}
			else
			{
				departureStatusTextView.setTextColor(getResources().getColor(R.color.text_color));
			}
		}
		else
		{
			departureStatusLinearLayout.setVisibility(View.GONE);
			departureStatusTextView.setText("");
			departureStatusTextView.setTextColor(getResources().getColor(R.color.text_color));
		}
		
	}
	
	/**
	 * Follows the same rules as the departure status.
	 */
	public void setDestinationStatusText(LinearLayout destinationStatusLinearLayout,
			TextView destinationStatusTextView, String destinationStatus, String destinationTextColor)
	{
		
		if((destinationStatus != null) && (!destinationStatus.equals("")))
		{
			destinationStatusLinearLayout.setVisibility(View.VISIBLE);
			destinationStatusTextView.setText(destinationStatus);
			
			if(destinationTextColor != null)
			{
				destinationStatusTextView.setTextColor(Color.parseColor(destinationTextColor));
			}
			else
			{
				destinationStatusTextView.setTextColor(getResources().getColor(R.color.text_color));
			}
			
		}
		else
		{
			destinationStatusLinearLayout.setVisibility(View.GONE);
			destinationStatusTextView.setText("");
			destinationStatusTextView.setTextColor(getResources().getColor(R.color.text_color));
		}
		
	}
	
	/**
	 * A non-empty alert wins: the alert row is shown and the status row is hidden even when status
	 * text is present. The status row shows only when there is no alert, and an empty status color
	 * falls back to the default text color as a null one does.
	 */
	public void setServiceAlertAndStatusText(LinearLayout statusLayout, TextView statusTextView,
			String statusText, String statusTextColor, LinearLayout alertLayout, 
			TextView alertTextView, String alertText, String alertTextColor)
	{
		
		if((alertText != null) && (!alertText.equals("")))
		{
			
			alertLayout.setVisibility(View.VISIBLE);
			alertTextView.setText(alertText);
			
			if(alertTextColor != null)
			{
				alertTextView.setTextColor(Color.parseColor(alertTextColor));
			}
			else
			{
				alertTextView.setTextColor(getResources().getColor(R.color.text_color));
			}
			
			statusLayout.setVisibility(View.GONE);
			statusTextView.setText("");
			
		}
		else
		{
			
			alertLayout.setVisibility(View.GONE);
			alertTextView.setText("");
			
			if((statusText != null) && (!statusText.equals("")))
			{
				statusLayout.setVisibility(View.VISIBLE);
				statusTextView.setText(statusText);
				
				if((statusTextColor != null) && (!statusTextColor.equals("")))
				{
					statusTextView.setTextColor(Color.parseColor(statusTextColor));
				}
				else
				{
					statusTextView.setTextColor(getResources().getColor(R.color.text_color));
				}

			}
			else
			{
				statusLayout.setVisibility(View.GONE);
				statusTextView.setText("");
			}
			
		}
		
	}

	
	/**
	 * Interface used when handling calls back to the parent
	 */
	public interface BusInfoListener extends SwappableFragmentListener 
	{
		
		/**
		 * Invoked when the back button is clicked on the bus info window
		 */
		public void busInfoBackClicked();
		
		/**
		 * Invoked when the refresh button is clicked on the bus info window
		 */
		public void busInfoRefreshClicked();
		
		/**
		 * Invoked when the save button is clicked on the bus info window
		 */
		public void saveTripClicked();
		
		/**
		 * Invoked when the trips button is clicked on the bus info window
		 */
		public void tripsClicked();
		
	}

	/**
	 * Gets the itinerary relating to this view.
	 *
	 * @return the itinerary
	 */
	public Itinerary getItinerary() {
		return itinerary;
	}

	/**
	 * Sets the itinerary used in this fragment.
	 *
	 * @param itinerary the new itinerary to set
	 */
	public void setItinerary(Itinerary itinerary) 
	{
		
		this.itinerary = itinerary;
		
		// A null itinerary changes nothing on screen, and the previous legs stay. When it is
		// non-null, onCreateView must already have run so the holder layout exists.
		if(this.itinerary != null)
		{
			// Clear out any existing legs
			tripLegHolderLinearLayout.removeAllViews();
			
			// Active content descriptor
			String contentDescriptor = "";
			
			// Each leg gets its own inflated row and adds its part to one shared accessibility
			// description.
			for(Leg curLeg: itinerary.getLegs()) 
			{
				
				// Needs the fragment to be attached, since getActivity supplies the context.
				View legView = View.inflate(getActivity().getApplicationContext(), 
						R.layout.bus_info_leg,
						null);
				
				// Create the bus number 
				TextView scheduleNumberTextView = (TextView)legView.findViewById(R.id.busInfoScheduleNumberTv);
				scheduleNumberTextView.setText(curLeg.getRouteName());
				
				// Content descriptor
				contentDescriptor += this.getString(R.string.bus_info_schedule_number_label) + 
						" " + curLeg.getRouteName() + ". ";
				
				// Bus name
				TextView busNameTextView = (TextView)legView.findViewById(R.id.busInfoBusNameTv);
				
				// Departure status
				TextView departureStatusTextView = (TextView)legView.findViewById(R.id.busInfoDepartureStatusTv);
				
				// Destination status
				TextView destinationStatusTextView = (TextView)legView.findViewById(R.id.busInfoArrivalStatusTv);
				
				// Global status
				TextView globalTripStatusTextView = (TextView)legView.findViewById(R.id.busInfoTripStatusTv);
				
				// Service alert
				TextView serviceAlertTextView = (TextView)legView.findViewById(R.id.busInfoServiceAlertTv);
				
				// Parent status layout
				LinearLayout globalTripStatusLinearLayout = (LinearLayout)legView.findViewById(R.id.busInfoTripStatusLL);
				
				// Parent service alert layout
				LinearLayout serviceAlertLinearLayout = (LinearLayout)legView.findViewById(R.id.busInfoServiceAlertLL);
				
				// Parent bus name layout
				RelativeLayout busNameRelativeLayout = (RelativeLayout)legView.findViewById(R.id.busInfoBusNameLL);
				
				// Parent departure layout
				LinearLayout departureStatusLinearLayout = (LinearLayout)legView.findViewById(R.id.busInfoDepartureStatusLL);
				
				// Parent destination layout
				LinearLayout destinationStatusLinearLayout = (LinearLayout)legView.findViewById(R.id.busInfoDestinationStatusLL);
				
				// Init the departure status and destination status text values
				String departureDisplayStatus = "";
				// These stay empty strings when the leg has no configured status, so the
				// description still gains a bare ". " for each one.
				String destinationDisplayStatus = "";
				
				// Init the global status text
				String globalStatusText = null;
				
				// Without a configured status no setter runs, and the rows keep the state the leg
				// layout was inflated with.
				if(curLeg.getConfiguredTripStatus() != null)
				{
					ConfiguredTripStatus configuredTripStatus = curLeg.getConfiguredTripStatus();
					
					if(configuredTripStatus.getCoachPosition() != null)
					{
						setBusNameText(busNameRelativeLayout, busNameTextView,
								configuredTripStatus.getCoachPosition().getName());
						contentDescriptor += this.getString(R.string.bus_info_bus_name_label) + 
								" " + configuredTripStatus.getCoachPosition().getName() + ". ";
					}
					else
					{
						setBusNameText(busNameRelativeLayout, busNameTextView, "");
					}
					
					// Set the service alert and global status
					setServiceAlertAndStatusText(globalTripStatusLinearLayout, 
							globalTripStatusTextView, 
							configuredTripStatus.getGlobalStatusText(), 
							configuredTripStatus.getGlobalStatusTextColor(), 
							serviceAlertLinearLayout, 
							serviceAlertTextView, 
							configuredTripStatus.getGlobalServiceAlertText(),
							configuredTripStatus.getGlobalServiceAlertTextColor());
					
					// Set the global status
					globalStatusText = configuredTripStatus.getGlobalStatusText();
					
					// Set the departure status
					setDepartureStatusText(departureStatusLinearLayout, 
							departureStatusTextView, 
							configuredTripStatus.getDepartureDisplayStatus(),
							configuredTripStatus.getDepartureDisplayStatusColor());
					
					// Set the destination status
					setDestinationStatusText(destinationStatusLinearLayout, 
							destinationStatusTextView, 
							configuredTripStatus.getDestinationDisplayStatus(),
							configuredTripStatus.getDestinationDisplayStatusColor());
					
					// Set the departure and destination status strings
					departureDisplayStatus = configuredTripStatus.getDepartureDisplayStatus();
					// If either of these comes back null, it is left out of the description.
					destinationDisplayStatus = configuredTripStatus.getDestinationDisplayStatus();
					
				}
				
				// Create the service date
				TextView departureDateTextView = (TextView)legView.findViewById(R.id.busInfoDepartureDateTv);
				// Every leg shows the itinerary's service date rather than a date of its own.
				departureDateTextView.setText(itinerary.getServiceDate());
				
				// Content descriptor
				contentDescriptor += this.getString(R.string.bus_info_service_date_label) + 
						" " + itinerary.getServiceDate() + ". ";
				
				// If the global status is active then add it to the content descriptor
				if(globalStatusText != null)
				{
					// The global status is spoken even when a service alert hides it on screen.
					contentDescriptor += globalStatusText + ". ";
				}
				
				// Create the departure stop
				TextView departureStopTextView = (TextView)legView.findViewById(R.id.busInfoDepartureStopTv);
				departureStopTextView.setText(curLeg.getDepartureStopName());
				
				// Content descriptor								
				contentDescriptor += this.getString(R.string.bus_info_departure_stop_label) + 
						" " + curLeg.getDepartureStopName() + ". ";
				
				// Create the scheduled departure
				TextView departureTimeTextView = (TextView)legView.findViewById(R.id.busInfoScheduledDepartureTv);
				String formattedDepartureTime = itinerary.formatSecondsAsTimeString(curLeg.getDepartureStopTimezone(), 
						curLeg.getDepartureStopDepartureSeconds(), true);
				departureTimeTextView.setText(formattedDepartureTime);
				
				// Content descriptor
				contentDescriptor += formattedDepartureTime + ". ";
				
				// If the departure status is active then add it to the content descriptor
				if(departureDisplayStatus != null)
				{
					contentDescriptor += departureDisplayStatus + ". ";
				}
				
				// Create the destination stop
				TextView destinationStopTextView = (TextView)legView.findViewById(R.id.busInfoDestinationStopTv);
				destinationStopTextView.setText(curLeg.getDestinationStopName());
				
				// Content descriptor
				contentDescriptor += this.getString(R.string.bus_info_destination_stop_label) + 
						" " + curLeg.getDestinationStopName() + ". ";
				
				// Create the scheduled arrival
				TextView destinationTimeTextView = (TextView)legView.findViewById(R.id.busInfoScheduledArrivalTv);
				String formattedDestinationTime = itinerary.formatSecondsAsTimeString(curLeg.getDestinationStopTimezone(), 
						curLeg.getDestinationStopArrivalSeconds(), true);
				destinationTimeTextView.setText(formattedDestinationTime);
				
				// Content descriptor
				contentDescriptor += formattedDestinationTime + ". ";
				
				// If the destination status is active then add it to the content descriptor
				if(destinationDisplayStatus != null)
				{
					contentDescriptor += destinationDisplayStatus + ". ";
				}
				
				// Legs are stacked in the order getLegs returns them.
				tripLegHolderLinearLayout.addView(legView);
				
			}
			
			// One description covers all legs, in this order for each leg: route, bus name,
			// service date, global status, departure stop, time and status, then destination stop,
			// time and status. An empty leg list sets an empty description.
			tripLegHolderLinearLayout.setContentDescription(contentDescriptor);
			
		}
		
	}
	
	/**
	 * Sets the save button text of the button displayed in the info
	 *
	 * @param saveButtonText the new save button text used when displaying this
	 * fragment
	 */
	public void setSaveButtonText(String saveButtonText) 
	{
		
		// Fails if called before onCreateView has found the button.
		this.saveButtonText = saveButtonText;
		
		// Change the save button's text
		this.saveTripButton.setText(this.saveButtonText);
		
	}
	
}
