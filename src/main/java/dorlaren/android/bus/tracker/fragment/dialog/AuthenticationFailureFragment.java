package dorlaren.android.bus.tracker.fragment.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import dorlaren.android.bus.tracker.R;

/**
 * Blocking alert for a failed authentication. OK is the only way out, and it is forwarded to the
 * host activity.
 */
public class AuthenticationFailureFragment extends DialogFragment {

    public interface AuthenticationFailureOKSelectedListener {
        public void onAuthenticationFailureOKSelected();
    }


    private AuthenticationFailureOKSelectedListener mListener;


    /**
     * Throws at attach time, not at the first click, when the host lacks the callback. mListener
     * is set only here.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Verify that the host activity implements the callback interface
        try {
            // Keep the host activity as the listener so we can send events to it
            mListener = (AuthenticationFailureOKSelectedListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString()
                    + " must implement AuthenticationFailureOKSelectedListener");
        }
    }

    /**
     * The cancel flag is set on the fragment because DialogFragment applies its own flag to the
     * dialog, so the Builder flag alone would not block back press or outside touches.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        setCancelable(false);
        return new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.application_auth_error_title))
                .setCancelable(false)
                .setMessage(getString(R.string.application_auth_error_message))
                .setPositiveButton(getString(R.string.ok),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Runs after onAttach, so mListener is already set.
                            mListener.onAuthenticationFailureOKSelected();
                        }
                    }
                ).create();
    }
}
