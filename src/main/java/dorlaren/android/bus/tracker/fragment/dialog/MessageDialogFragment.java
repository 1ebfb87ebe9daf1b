/*
 * Shows a titled message dialog whose buttons report back to the host activity, in one of two
 * forms chosen by a showGoogleDirections flag. onAttach captures the host as the listener before
 * onCreateDialog builds the dialog, so every button handler can call it. onCreateDialog reads its
 * settings from the fragment arguments, or from saved state when there are no arguments. It then
 * builds either a cancelable directions prompt with navigation and cancel buttons, or a
 * non-cancelable notice with a single OK button.
 */
package dorlaren.android.bus.tracker.fragment.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import dorlaren.android.bus.tracker.R;

public class MessageDialogFragment extends DialogFragment {

    public interface MessageDialogOKSelectedListener {
        public void onMessageDialogOKSelected();
        public void onMessageDialogCanceled();
        public void onMessageDialogNavigationSelected(String stopType);
    }


    /**
     * Set in onAttach; each button handler calls it.
     */
    private MessageDialogOKSelectedListener mListener;
    private String message;
    private int titleResourceId;
    /**
     * Passed unchanged to onMessageDialogNavigationSelected so the host knows which stop the
     * directions are for.
     */
    private String stopType;
    /**
     * Bundle.getBoolean returns false when the key is absent, so a missing flag gives the plain OK
     * form.
     */
    private boolean showGoogleDirections;


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Verify that the host activity implements the callback interface
        try {
            // Keep the host activity as the listener so we can send events to it
            mListener = (MessageDialogOKSelectedListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString()
                    + " must implement MessageDialogOKSelectedListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        Bundle dialogBundle = this.getArguments();

        // Arguments win over saved state; when both bundles are null the fields keep their current
        // values.
        if(dialogBundle != null) {
            message = dialogBundle.getString("message");
            titleResourceId = dialogBundle.getInt("titleResourceId");
            stopType = dialogBundle.getString("stopType");
            showGoogleDirections = dialogBundle.getBoolean("showGoogleDirections");
        } else if(savedInstanceState != null) {
            message = savedInstanceState.getString("message");
            titleResourceId = savedInstanceState.getInt("titleResourceId");
            stopType = savedInstanceState.getString("stopType");
            showGoogleDirections = savedInstanceState.getBoolean("showGoogleDirections");
        }

        // In this form the dialog stays cancelable, and a back press dismisses it without any
        // listener call because onCancel is not overridden here.
        if(showGoogleDirections) {
            return new AlertDialog.Builder(getActivity()).setTitle(getString(titleResourceId)).setMessage(message)
                    .setPositiveButton("Directions to Stop",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    mListener.onMessageDialogNavigationSelected(stopType);
                                }
                            }
                    )

                    .setNegativeButton("Cancel",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    mListener.onMessageDialogCanceled();
                                }
                            }
                    )
            .create();
        } else {
            // DialogFragment applies its own flag to its dialog, so the builder's setCancelable
            // alone would not hold; with both set, only the OK button closes the notice.
            setCancelable(false); // Prevent dialog from being closed
            return new AlertDialog.Builder(getActivity())
                    .setTitle(getString(titleResourceId))
                    .setCancelable(false)
                    .setMessage(message)
                    .setPositiveButton(getString(R.string.ok),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    mListener.onMessageDialogOKSelected();
                                }
                            }
                    ).create();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saved under the same keys that onCreateDialog reads back when the fragment has no
        // arguments.
        outState.putString("message", message);
        outState.putInt("titleResourceId", titleResourceId);
    }
}
