/*
 * Shows a tappable list of strings and reports the chosen index, a cancel, or an optional reset to
 * the host activity, each time together with a type string. The type lets one host tell apart
 * several lists shown through this same fragment, since every callback arrives at the same
 * listener. Each setting comes from the arguments, or from saved state when there are none.
 * onSaveInstanceState writes all five back under the same keys, so a recreated dialog shows the
 * same list and buttons.
 */
package dorlaren.android.bus.tracker.fragment.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class TypedListDialogFragment extends DialogFragment {

    public interface TypedListListener {
        void onListReset(String type);
        void onListSelected(String type, int itemIndex);
        void onListCanceled(String type);
    }


    private int titleResourceId;
    private int negativeButtonResourceId;
    private String type;
    /**
     * Labels shown in order; the index passed to onListSelected refers to this array.
     */
    private String[] items;
    private TypedListListener mListener;
    private boolean withResetButton;


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Verify that the host activity implements the callback interface
        try {
            // Keep the host activity as the listener so we can send events to it
            mListener = (TypedListListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString()
                    + " must implement TypedListListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        Bundle dialogBundle = this.getArguments();

        if(dialogBundle != null) {
            items = dialogBundle.getStringArray("items");
            type = dialogBundle.getString("type");
            titleResourceId = dialogBundle.getInt("titleResourceId");
            negativeButtonResourceId = dialogBundle.getInt("negativeButtonResourceId");
            withResetButton = dialogBundle.getBoolean("withResetButton");
        } else if(savedInstanceState != null) {
            items = savedInstanceState.getStringArray("items");
            type = savedInstanceState.getString("type");
            titleResourceId = savedInstanceState.getInt("titleResourceId");
            negativeButtonResourceId = savedInstanceState.getInt("negativeButtonResourceId");
            withResetButton = savedInstanceState.getBoolean("withResetButton");
        }

        // setTitle and setNegativeButton take resource ids here, so both ints must name string
        // resources.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(titleResourceId).setItems(items,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // id is the tapped row; with items {"Any", "Route 4"}, a tap on
                                // "Route 4" gives index 1, and the tap also dismisses the dialog.
                                mListener.onListSelected(type, id);
                            }
                        }
                ).setNegativeButton(negativeButtonResourceId,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                mListener.onListCanceled(type);
                            }
                        }
                );

        // When the key is absent from both bundles, getBoolean yields false and no reset button
        // appears.
        if(withResetButton) {
            builder.setNeutralButton("RESET",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            mListener.onListReset(type);
                        }
                    }
            );
        }

        return builder.create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Covers back presses and outside touches. The negative button dismisses without coming
        // through here, so each close yields a single onListCanceled.
        mListener.onListCanceled(type);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putStringArray("items", items);
        outState.putString("type", type);
        outState.putInt("titleResourceId", titleResourceId);
        outState.putInt("negativeButtonResourceId", negativeButtonResourceId);
        outState.putBoolean("withResetButton", withResetButton);
    }
}
