/*
 * Lists the user's saved trips in a dialog and tells the host activity which one was tapped, or
 * that the list was dismissed. The trips arrive as a Parcelable array in the arguments or saved
 * state. They are copied into a typed array and handed to a SavedTripAdapter on an inflated list
 * view. A tapped row sends its position to the listener and dismisses the dialog, while the Cancel
 * button and a back press each send onTripListCanceled. onSaveInstanceState writes the array back
 * under the same key.
 */
package dorlaren.android.bus.tracker.fragment.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.Arrays;

import dorlaren.android.bus.tracker.R;
import dorlaren.android.bus.tracker.SavedTripAdapter;
import dorlaren.android.bus.tracker.domain.remote.UserDefinedTrip;

public class SavedTripListDialogFragment extends DialogFragment {

    public interface SavedTripListListener {
        void onTripSelected(int position);
        void onTripListCanceled();
    }


    /**
     * Stays null on a fresh instance until onCreateDialog copies trips from a bundle.
     */
    private UserDefinedTrip[] userDefinedTrips;
    private SavedTripListListener mListener;


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Verify that the host activity implements the callback interface
        try {
            // Keep the host activity as the listener so we can send events to it
            mListener = (SavedTripListListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString()
                    + " must implement SavedTripListListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        Bundle dialogBundle = this.getArguments();

        // Arguments take precedence. Saved state is read only when the fragment has no arguments.
        // A bundle read back from a parcel holds a plain Parcelable[], so the trips are copied.
        Parcelable[] trips = null;
        if(dialogBundle != null) {
            trips = dialogBundle.getParcelableArray("userDefinedTrips");
        } else if(savedInstanceState != null) {
            trips = savedInstanceState.getParcelableArray("userDefinedTrips");
        }
        if(trips != null) {
            // copyOf with a target array class throws ArrayStoreException if any element is not a
            // UserDefinedTrip.
            userDefinedTrips = Arrays.copyOf(trips, trips.length, UserDefinedTrip[].class);
        }

        LayoutInflater savedListInflater = getActivity().getLayoutInflater();
        // Inflated with no parent because AlertDialog.Builder.setView attaches the view itself.
        View listLayout = savedListInflater.inflate(R.layout.saved_trips, null);
        ListView tripListView = (ListView) listLayout.findViewById(R.id.trip_list);

        tripListView.setAdapter(
                new SavedTripAdapter(getActivity(),
                        android.R.layout.simple_list_item_1,
                        userDefinedTrips
                )
        );

        tripListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,int position,long id) {
                // position is the row index in the list view, for example 2 for the third row.
                mListener.onTripSelected(position);
                // dismiss does not go through onCancel, so a tap never also reports a cancel.
                dismiss();
            }

        });


        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle("SavedTrips")
                .setView(listLayout)
                .setNegativeButton("Cancel",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                mListener.onTripListCanceled();
                            }
                        }
                );

        return builder.create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Reached on a back press or a touch outside the dialog. A click on the Cancel button
        // dismisses rather than cancels, so either way the listener hears a single cancel.
        mListener.onTripListCanceled();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putParcelableArray("userDefinedTrips", userDefinedTrips);
    }
}
