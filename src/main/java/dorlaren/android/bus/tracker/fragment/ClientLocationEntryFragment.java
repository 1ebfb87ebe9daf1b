/*
 * Collects a client name from a text field and passes it to the host activity, which must
 * implement ClientLocationEntryListener. The hasPublicClients flag comes from saved state or, on
 * first creation, from the fragment arguments, and it decides the layout. When the flag is true, a
 * public-clients button is wired to the listener. Otherwise the button's holder is removed, and
 * the soft keyboard is shown on start and hidden after the Done action. The OK button and the
 * keyboard Done action both send the current text, and the flag is written back on save so a
 * recreated fragment builds the same layout.
 */
package dorlaren.android.bus.tracker.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import dorlaren.android.bus.tracker.R;

public class ClientLocationEntryFragment extends Fragment  implements TextView.OnEditorActionListener {

    private ClientLocationEntryListener mListener;
    private EditText mEditText;
    private TextView mMessage;
    private Button mOk;
    private Button mPublicClients;
    public interface ClientLocationEntryListener {
        void onClientNameEntered(String clientName);
        void onPublicClientButtonPressed();
    }
    private Boolean hasPublicClients;
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity itself is the listener. The cast runs on attach, so a host that
            // lacks the interface fails right away with a readable message instead of at the first
            // callback.
            mListener = (ClientLocationEntryListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement ClientLocationEntryListener");
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only saved state is read here; onCreateView reads the flag again and also falls back to
        // the arguments.
        if(savedInstanceState != null) {
            this.hasPublicClients = savedInstanceState.getBoolean("hasPublicClients");
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.client_location_entry,container, false);
        // Saved state takes precedence over the arguments. On first creation savedInstanceState is
        // null, so the bundle the creator passed as arguments supplies the flag. After recreation,
        // the value written by onSaveInstanceState is used instead.
        if(savedInstanceState == null) {
            savedInstanceState = getArguments();
            if(savedInstanceState == null) {
                savedInstanceState = null;
            }
        }
        if(savedInstanceState != null) {
            this.hasPublicClients = savedInstanceState.getBoolean("hasPublicClients");
        }
        mEditText = (EditText) v.findViewById(R.id.client_name);
        mMessage = (TextView) v.findViewById(R.id.message);
        mOk = (Button) v.findViewById(R.id.ok);
        mMessage.setText(R.string.client_name_entry_prompt);
        mEditText.setContentDescription(getString(R.string.client_name_entry_prompt));
        // Focus goes to the name field so typing can start there without a tap.
        mEditText.requestFocus();
        mEditText.setOnEditorActionListener(this);
        mOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                  mListener.onClientNameEntered(mEditText.getText().toString());
            }
        });
        // With public clients, the button asks the host to offer its public client choice. Without
        // them, the whole holder is detached from its parent so it takes no space in the layout.
        if(hasPublicClients) {
            mPublicClients = (Button) v.findViewById(R.id.public_clients);
            mPublicClients.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mListener.onPublicClientButtonPressed();
                }
            });
        } else {
            ViewGroup publicClientsHolder = (ViewGroup) v.findViewById(R.id.public_client_holder);
            ((ViewGroup)publicClientsHolder.getParent()).removeView(publicClientsHolder);
        }


        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The keyboard is raised only in the layout without public clients; SHOW_IMPLICIT marks
        // the request as one the user did not explicitly ask for.
        if(!hasPublicClients) {
            InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.showSoftInput(mEditText, InputMethodManager.SHOW_IMPLICIT);
        }

    }
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only the Done action submits the name. Returning true consumes it, while other actions
        // return false and are left to the editor's default handling.
        if (EditorInfo.IME_ACTION_DONE == actionId){
            mListener.onClientNameEntered(mEditText.getText().toString());
            if(!hasPublicClients) {
                InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
            }
            return true;
        }
        return false;
    }

    /**
     * Replaces the prompt set in onCreateView; mMessage exists only after onCreateView has run.
     */
    public void setMessage(CharSequence message) {
        mMessage.setText(message);
    }
    @Override
    public void onSaveInstanceState (Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("hasPublicClients", hasPublicClients);
    }
}
