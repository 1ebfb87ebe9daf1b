/*
 * Shows the trip planning form and forwards each button tap, the Clear and Trips menu items and
 * the hide-window image to the host activity, which must implement TripPickerListener. The host
 * drives the display through setters that store each value in a field and update the matching
 * view. onSaveInstanceState writes those fields under string keys that onCreateView reads back
 * from saved state, or from the arguments on first creation. The four show and allow-date flags
 * must be in place when the view is built, because they decide which buttons are wired and which
 * containers are hidden. The text and enabled setters touch views, so they work only after
 * onCreateView.
 */
package dorlaren.android.bus.tracker.fragment;

import android.app.Activity;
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
import android.widget.TextView;

import dorlaren.android.bus.tracker.R;
import dorlaren.android.bus.tracker.SwappableFragmentListener;

public class TripPickerFragment extends Fragment {
    /**
     * One callback per button or menu item. showSwappedOutFragment, invoked from the hide-window
     * image, is not declared here and comes through SwappableFragmentListener.
     */
    public interface TripPickerListener extends SwappableFragmentListener{
        void departureDateClicked();
        void departureStopClicked();
        void departureStopInfoClicked();
        void destinationStopClicked();
        void destinationStopInfoClicked();
        void departureTimeClicked();
        void goClicked();
        void saveTripClicked();
        void scheduleClicked();
        void clearClicked();
        void tripsClicked();
        void websiteClicked();
        void phoneNumberClicked();
    }

    private TripPickerListener mListener;
    private Button departureDateButton;
    private Button departureStopButton;
    private Button departureStopInfoButton;
    private Button destinationStopButton;
    private Button destinationStopInfoButton;
    private Button departureTimeButton;
    private Button scheduleButton;
    private Button goButton;
    private Button saveTripButton;
    private Button websiteButton;
    private Button phoneNumberButton;
    private TextView messageTextView;
    /**
     * Mirrors of what the views show, kept so onSaveInstanceState can write them out.
     */
    private String departureDateButtonText;
    private String departureStopButtonText;
    private String departureTimeButtonText;
    private String destinationStopButtonText;
    private String scheduleButtonText;
    private String messageText;
    private String saveButtonText;
    private boolean destinationStopButtonEnabled;
    private boolean departureTimeButtonEnabled;
    private boolean scheduleButtonEnabled;
    private boolean goButtonEnabled;
    /**
     * Layout flags that take effect only when onCreateView runs. Changing them afterwards neither
     * rewires nor reveals views that are already built.
     */
    private boolean showScheduleButton;
    private boolean showWebsiteButton;
    private boolean showPhoneNumberButton;
    private boolean allowDateChange;


    /**
     * The field starts as "Save Trip", but the button shows this label only after
     * setSaveButtonText is called.
     */
    public TripPickerFragment(){
        saveButtonText = "Save Trip";
    }
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (TripPickerListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement TripPickerListener");
        }

    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.trip_picker,container, false);
        // With no saved state, the arguments bundle stands in. Both use the same keys, so a
        // creator can preset flags and texts through the arguments.
        if(savedInstanceState == null) {
            savedInstanceState = getArguments();
            if(savedInstanceState == null) {
                savedInstanceState = null;
            }
        }
        // Flags are restored before any view lookup because the branches below depend on them. A
        // missing key reads as false, which hides the optional buttons and disables date change.
        if(savedInstanceState != null) {
            setShowScheduleButton(savedInstanceState.getBoolean("showScheduleButton"));
            setShowWebsiteButton(savedInstanceState.getBoolean("showWebsiteButton"));
            setShowPhoneNumberButton(savedInstanceState.getBoolean("showPhoneNumberButton"));
            setAllowDateChange(savedInstanceState.getBoolean("allowDateChange"));
        }

        departureDateButton = (Button) v.findViewById(R.id.departureDate);
        departureDateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.departureDateClicked();
            }
        });

        // The date button stays clickable only when allowDateChange is true.
        if(!isAllowDateChange()) {
            departureDateButton.setEnabled(false);
        }

        departureStopButton = (Button) v.findViewById(R.id.departureStop);
        departureStopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.departureStopClicked();
            }
        });


        departureStopInfoButton = (Button) v.findViewById(R.id.infoDepartureStop);
        departureStopInfoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.departureStopInfoClicked();
            }
        });

        destinationStopButton = (Button) v.findViewById(R.id.destinationStop);
        destinationStopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.destinationStopClicked();
            }
        });
        destinationStopInfoButton = (Button) v.findViewById(R.id.infoDestinationStop);
        destinationStopInfoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.destinationStopInfoClicked();
            }
        });
        departureTimeButton = (Button) v.findViewById(R.id.departureTime);
        departureTimeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.departureTimeClicked();
            }
        });
        // Hidden containers are made INVISIBLE, so they keep their space in the layout. Their
        // buttons are never looked up, which leaves scheduleButton, websiteButton or
        // phoneNumberButton null.
        if(isShowScheduleButton()) {
            scheduleButton = (Button) v.findViewById(R.id.schedule);
            scheduleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                      mListener.scheduleClicked();
                }
            });
        } else {
            v.findViewById(R.id.schedule_container).setVisibility(View.INVISIBLE);
        }
        goButton = (Button) v.findViewById(R.id.tripPickerGo);
        goButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                  mListener.goClicked();
            }
        });
        saveTripButton = (Button) v.findViewById(R.id.tripPickerSaveTrip);
        saveTripButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.saveTripClicked();
            }
        });
        if(isShowWebsiteButton()) {
            websiteButton = (Button) v.findViewById(R.id.tripPickerWebsite);
            websiteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mListener.websiteClicked();
                }
            });
        } else {
            v.findViewById(R.id.tripPickerWebsiteLayout).setVisibility(View.INVISIBLE);
        }
        if(isShowPhoneNumberButton()) {
            phoneNumberButton = (Button) v.findViewById(R.id.tripPickerPhoneNumber);
            phoneNumberButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mListener.phoneNumberClicked();
                }
            });
        } else {
            v.findViewById(R.id.tripPickerPhoneNumberLayout).setVisibility(View.INVISIBLE);
        }
        // The save label is restored separately, regardless of the departure date check below.
        if(savedInstanceState != null) {
            setSaveButtonText(savedInstanceState.getString("saveButtonText"));
        }
        messageTextView = (TextView) v.findViewById(R.id.message);
        // The remaining state is restored only when a non-empty departure date text was saved. For
        // example, a bundle whose departureDateButtonText is "" or missing leaves every other
        // button with its layout text and enabled state. When the check passes, the stop, time and
        // schedule texts must be non-null, because their setters compare them with prompt strings.
        if(savedInstanceState != null && savedInstanceState.getString("departureDateButtonText") != null && !savedInstanceState.getString("departureDateButtonText").equals("")) {
            setDepartureDateButtonText(savedInstanceState.getString("departureDateButtonText"));
            setDepartureStopButtonText(savedInstanceState.getString("departureStopButtonText"));
            setDestinationStopButtonText(savedInstanceState.getString("destinationStopButtonText"));
            setDestinationStopButtonEnabled(savedInstanceState.getBoolean("destinationStopButtonEnabled"));
            setDepartureTimeButtonText(savedInstanceState.getString("departureTimeButtonText"));
            setDepartureTimeButtonEnabled(savedInstanceState.getBoolean("departureTimeButtonEnabled"));
            setScheduleButtonText(savedInstanceState.getString("scheduleButtonText"));
            // getBoolean returns a primitive boolean, so this call resolves to the
            // setScheduleButtonEnabled(boolean) overload. That overload updates only the field and
            // leaves the schedule button's enabled state unchanged.
            setScheduleButtonEnabled(savedInstanceState.getBoolean("scheduleButtonEnabled"));
            setGoButtonEnabled(savedInstanceState.getBoolean("goButtonEnabled"));
            setMessageText(savedInstanceState.getString("messageText"));
            setSaveButtonText(savedInstanceState.getString("saveButtonText"));
        }
        // Opts the fragment into the options menu, so onCreateOptionsMenu and
        // onOptionsItemSelected are called.
        setHasOptionsMenu(true);
        ((ImageView) v.findViewById(R.id.hideWindow)).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mListener.showSwappedOutFragment();
                    }
                }
        );
        return v;
    }

    /**
     * Needs messageTextView, so it can be called only after onCreateView.
     */
    public void setMessageText(String message) {
        this.messageText = message;
        messageTextView.setText(message);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Clear and Trips are consumed here; any other item is passed on to the superclass.
        if(item.getItemId() == R.id.tripPickerMenuClear) {
            mListener.clearClicked();
            return true;
        } else if (item.getItemId() == R.id.tripPickerMenuTrips) {
            mListener.tripsClicked();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu,inflater);
        inflater.inflate(R.menu.trip_picker_menu,menu);
    }

    @Override
    public void onSaveInstanceState (Bundle outState) {
        // Keys match those read in onCreateView, so the same bundle layout also works as creation
        // arguments.
        outState.putString("departureDateButtonText", departureDateButtonText);
        outState.putString("departureStopButtonText", departureStopButtonText);
        outState.putString("destinationStopButtonText", destinationStopButtonText);
        outState.putString("departureTimeButtonText", departureTimeButtonText);
        outState.putString("departureDateButtonText", departureDateButtonText);
        outState.putString("scheduleButtonText", scheduleButtonText);
        outState.putString("messageText", messageText);
        outState.putBoolean("destinationStopButtonEnabled", destinationStopButtonEnabled);
        outState.putBoolean("departureTimeButtonEnabled", departureTimeButtonEnabled);
        outState.putBoolean("scheduleButtonEnabled", scheduleButtonEnabled);
        outState.putBoolean("goButtonEnabled", goButtonEnabled);
        outState.putBoolean("showScheduleButton", showScheduleButton);
        outState.putBoolean("showWebsiteButton", showWebsiteButton);
        outState.putBoolean("showPhoneNumberButton", showPhoneNumberButton);
        outState.putString("saveButtonText", saveButtonText);
        outState.putBoolean("allowDateChange", allowDateChange);
    }

    /**
     * Content descriptions are what accessibility services announce, so each setter phrases the
     * chosen value. For example, "Wed" gives "Departure date Wed selected".
     */
    public void setDepartureDateButtonText(String departureDateButtonText) {
        this.departureDateButtonText = departureDateButtonText;
        departureDateButton.setText(this.departureDateButtonText);
        departureDateButton.setContentDescription("Departure date " + this.departureDateButtonText + " selected");
    }

    public void setDepartureStopButtonText(String departureStopButtonText) {
        // A text equal to the prompt string means no stop has been chosen. In that case the info
        // button is disabled and the description leaves out the value. Passing the prompt gives
        // "Departure stop" and a disabled info button, while any other text enables the button.
        // The argument must not be null, since equals is called on it.
        boolean isSet = !departureStopButtonText.equals(getResources().getString(R.string.trip_picker_departure_prompt));
        departureStopInfoButton.setEnabled(isSet);
        this.departureStopButtonText = departureStopButtonText;
        departureStopButton.setText(this.departureStopButtonText);
        if(isSet) {
            departureStopButton.setContentDescription("Departure stop " + this.departureStopButtonText + " selected");
        } else {
            departureStopButton.setContentDescription("Departure stop");
        }
    }

    public void setDestinationStopButtonText(String destinationStopButtonText) {
        // Same rule as the departure stop: the prompt text disables the destination info button,
        // and any other text enables it and names the stop.
        boolean isSet = !destinationStopButtonText.equals(getResources().getString(R.string.trip_picker_destination_prompt));
        destinationStopInfoButton.setEnabled(isSet);
        this.destinationStopButtonText = destinationStopButtonText;
        destinationStopButton.setText(this.destinationStopButtonText);
        if(isSet) {
            destinationStopButton.setContentDescription("Destination stop " + this.destinationStopButtonText + " selected");
        } else {
            destinationStopButton.setContentDescription("Destination stop");
        }
    }

    public void setDepartureTimeButtonText(String departureTimeButtonText) {
        // No info button depends on the time, so the prompt check here only chooses the
        // description.
        boolean isSet = !departureTimeButtonText.equals(getResources().getString(R.string.trip_picker_departure_time_prompt));
        this.departureTimeButtonText = departureTimeButtonText;
        departureTimeButton.setText(this.departureTimeButtonText);
        if(isSet) {
            departureTimeButton.setContentDescription("Departure time " + this.departureTimeButtonText + " selected");
        } else {
            departureTimeButton.setContentDescription("Departure time");
        }
    }

    public void setScheduleButtonText(String scheduleButtonText) {
        // The text is stored even while the button is hidden, so it is still saved. The view is
        // touched only when shown, because scheduleButton is assigned only in that case.
        boolean isSet = !scheduleButtonText.equals(getResources().getString(R.string.trip_picker_schedule_prompt));
        this.scheduleButtonText = scheduleButtonText;
        if(showScheduleButton) {
            scheduleButton.setText(this.scheduleButtonText);
            if(isSet) {
                scheduleButton.setContentDescription("Schedule " + this.scheduleButtonText + " selected");
            } else {
                scheduleButton.setContentDescription("Schedule");
            }
        }

    }

    public void setSaveButtonText(String saveButtonText) {
        this.saveButtonText = saveButtonText;
        saveTripButton.setText(this.saveButtonText);
        saveTripButton.setContentDescription(this.saveButtonText);
    }

    /**
     * There is no primitive overload, so a primitive boolean argument is boxed into this method,
     * which updates both the field and the button.
     */
    public void setDestinationStopButtonEnabled(Boolean destinationStopButtonEnabled) {
        this.destinationStopButtonEnabled = destinationStopButtonEnabled;
        this.destinationStopButton.setEnabled(this.destinationStopButtonEnabled);
    }

    public void setDepartureTimeButtonEnabled(Boolean departureTimeButtonEnabled) {
        this.departureTimeButtonEnabled = departureTimeButtonEnabled;
        departureTimeButton.setEnabled(this.departureTimeButtonEnabled);
    }

    /**
     * Unlike the primitive overload below, this one also updates the button. scheduleButton is
     * assigned only when the schedule button is shown.
     */
    public void setScheduleButtonEnabled(Boolean scheduleButtonEnabled) {
        this.scheduleButtonEnabled = scheduleButtonEnabled;
        scheduleButton.setEnabled(this.scheduleButtonEnabled);
    }

    /**
     * One flag governs both the go and save buttons, and saved state keeps only this single flag
     * for both.
     */
    public void setGoButtonEnabled(Boolean goButtonEnabled) {
        this.goButtonEnabled = goButtonEnabled;
        goButton.setEnabled(this.goButtonEnabled);
        saveTripButton.setEnabled(this.goButtonEnabled);
    }

    public boolean isScheduleButtonEnabled() {
        return scheduleButtonEnabled;
    }

    /**
     * Stores the flag without touching the button. Callers that pass a primitive boolean reach
     * this overload rather than the Boolean one.
     */
    public void setScheduleButtonEnabled(boolean scheduleButtonEnabled) {
        this.scheduleButtonEnabled = scheduleButtonEnabled;
    }

    public boolean isShowScheduleButton() {
        return showScheduleButton;
    }

    /**
     * This and the other three flag setters must be called before onCreateView. If arguments or
     * saved state exist, onCreateView overwrites all four from that bundle, and a missing key
     * gives false.
     */
    public void setShowScheduleButton(boolean showScheduleButton) {
        this.showScheduleButton = showScheduleButton;
    }

    public boolean isShowWebsiteButton() {
        return showWebsiteButton;
    }

    public void setShowWebsiteButton(boolean showWebsiteButton) {
        this.showWebsiteButton = showWebsiteButton;
    }

    public boolean isShowPhoneNumberButton() {
        return showPhoneNumberButton;
    }

    public void setShowPhoneNumberButton(boolean showPhoneNumberButton) {
        this.showPhoneNumberButton = showPhoneNumberButton;
    }

    public boolean isAllowDateChange() {
        return allowDateChange;
    }

    public void setAllowDateChange(boolean allowDateChange) {
        this.allowDateChange = allowDateChange;
    }
}
