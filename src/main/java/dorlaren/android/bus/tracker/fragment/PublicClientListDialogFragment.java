/*
 * Shows public client names as a list in an alert dialog and reports the choice, or a cancel, to
 * the host activity, which must implement PublicClientListListListener. The names come from the
 * "publicClientNames" string array in the arguments, or from saved state when no arguments are
 * set. The same array maps a tapped row back to its name.
 */
package dorlaren.android.bus.tracker.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;

public class PublicClientListDialogFragment extends DialogFragment {
    private PublicClientListListListener mListener;
    private String[] publicClientNames;
    public interface PublicClientListListListener {
        void onPublicClientSelected(String publicClientName);

        void onPublicClientListCanceled();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (PublicClientListListListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement PublicClientListListListener");
        }

    }

    /**
     * Back press or touching outside the dialog arrives here, so these and the Cancel button all
     * report the same onPublicClientListCanceled callback.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        mListener.onPublicClientListCanceled();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Arguments take precedence; saved state is read only when no arguments bundle was
        // supplied.
        Bundle bundle = getArguments();
        if(bundle != null) {
            publicClientNames = bundle.getStringArray("publicClientNames");
        } else if(savedInstanceState != null) {
            publicClientNames = savedInstanceState.getStringArray("publicClientNames");
        }
        return new AlertDialog.Builder(getActivity())
                .setTitle("Select a Public Client")
                .setItems(publicClientNames, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mListener.onPublicClientSelected(publicClientNames[which]);

                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mListener.onPublicClientListCanceled();
                    }
                })
                .create();

    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // Keeps the names for recreation. They are read back only when the recreated dialog has no
        // arguments.
        outState.putStringArray("publicClientNames", publicClientNames);
    }
}
