/*
 * Shows a placeholder layout for content that has been swapped out. When the showWindow image is
 * tapped, it tells the host activity, which must implement SwappedFragmentListener, to bring that
 * content back. The fragment holds no state beyond the listener, so newInstance needs no
 * arguments.
 */
package dorlaren.android.bus.tracker.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import dorlaren.android.bus.tracker.R;

public class SwappedFragment extends Fragment {
    private SwappedFragmentListener mListener;
    public static SwappedFragment newInstance() {
        return new SwappedFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (SwappedFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement SwappedFragmentListener");
        }

    }


    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.swapped_out,container, false);
        ((ImageView) v.findViewById(R.id.showWindow)).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The click only reports to the host; the actual swap back is up to the
                        // listener.
                        mListener.fragmentSwappedBackIn();
                    }
                }
        );
        return v;
    }
}
