/*
 * Reports a failed server request to the host activity and lets the user either give up or retry.
 * The name of the remote service comes from the arguments, or from saved state when there are
 * none. It is handed back on either button, so the host can tell which request failed. Both the
 * dialog and the fragment are made non-cancelable, so only a button click closes it.
 */
package dorlaren.android.bus.tracker.fragment.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import dorlaren.android.bus.tracker.R;

public class ServerConnectionFailureDialogFragment extends DialogFragment {

    public interface ServerConnectionFailureButtonListener {
        void onServerConnectionFailureCancelSelected(String remoteService);
        void onServerConnectionFailureTryAgainSelected(Bundle additionalArguments);
    }


    private ServerConnectionFailureButtonListener mListener;
    /**
     * Stays null when neither bundle supplies a value, and null is then passed to both callbacks.
     */
    private String remoteService = null;


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Verify that the host activity implements the callback interface
        try {
            // Keep the host activity as the listener so we can send events to it
            mListener = (ServerConnectionFailureButtonListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString()
                    + " must implement ServerConnectionFailureButtonListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        Bundle dialogBundle = this.getArguments();

        if(dialogBundle != null) {
            remoteService = dialogBundle.getString("remoteService");
        } else if(savedInstanceState != null) {
            remoteService = savedInstanceState.getString("remoteService");
        }

        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.server_connection_error_title))
                .setCancelable(false)
                .setMessage(getString(R.string.server_connection_error_message))
                .setPositiveButton(getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface di, int id) {
                                mListener.onServerConnectionFailureCancelSelected(remoteService);
                            }
                        }
                ).setNegativeButton(getString(R.string.try_again),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface di, int id) {
                                // A fresh bundle is built on each click, holding the service name
                                // under the same "remoteService" key that onCreateDialog reads.
                                Bundle additionalDialogArguments = new Bundle();
                                additionalDialogArguments.putString("remoteService", remoteService);
                                mListener.onServerConnectionFailureTryAgainSelected(additionalDialogArguments);
                            }
                        }
                ).create();

        // DialogFragment applies its own flag to the dialog when it is shown, so this call, and
        // not only the builder's, keeps back presses from closing it.
        setCancelable(false);
        return dialog;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Lets a recreated fragment that has no arguments recover the service name.
        outState.putString("remoteService", remoteService);
    }
}
