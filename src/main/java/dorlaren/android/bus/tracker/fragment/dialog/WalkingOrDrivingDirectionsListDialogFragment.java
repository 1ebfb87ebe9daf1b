/*
 * Asks whether directions to a stop should be for walking or driving and passes the choice back to
 * the host activity along with the stop type. Unlike the other dialogs, it extends the framework
 * android.app.DialogFragment rather than the support version, so it has to be shown through the
 * framework fragment manager. The stop type comes from the arguments or saved state and is saved
 * again in onSaveInstanceState. Dismissing the dialog without choosing calls the cancel callback.
 */
package dorlaren.android.bus.tracker.fragment.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;

public class WalkingOrDrivingDirectionsListDialogFragment extends DialogFragment {

    public interface WalkingOrDrivingDirectionsListener {
        public void onDirectionsListenerTypeSelected(String stopType, int directionIndex);
        public void onDirectionsListenerSelectionCanceled();
    }


    private String stopType;
    /**
     * Fixed order: index 0 is walking and index 1 is driving.
     */
    private final String[] directionTypes = new String[] {"Walking", "Driving"};
    private WalkingOrDrivingDirectionsListener mListener;


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // Keep the host activity as the listener so we can send events to it
            mListener = (WalkingOrDrivingDirectionsListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString()
                    + " must implement WalkingOrDrivingDirectionsListener");
        }

    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // The dialog has no buttons, so a back press or outside touch is the only way to close it
        // without a choice.
        mListener.onDirectionsListenerSelectionCanceled();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle stopBundle = getArguments();

        if(stopBundle != null) {
            stopType = stopBundle.getString("stopType");
        } else if(savedInstanceState != null) {
            stopType = savedInstanceState.getString("stopType");
        }

        return new AlertDialog.Builder(getActivity())
                .setTitle("Would you like walking or driving directions?")
                .setItems(directionTypes,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // which is the row index, so tapping "Driving" reports 1 along
                                // with the stored stopType.
                                mListener.onDirectionsListenerTypeSelected(stopType, which);
                            }
                        }
                ).create();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        outState.putString("stopType", stopType);
    }
}
