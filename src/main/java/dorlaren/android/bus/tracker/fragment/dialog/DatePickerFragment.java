/*
 * The fragment itself is the dialog's date callback; onAttach keeps the host activity as listener,
 * so onDateSet only forwards the values.
 */
package dorlaren.android.bus.tracker.fragment.dialog;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;

/**
 * Date picker opened at the "year", "month" and "day" arguments. The picked date goes to the host
 * activity, which must implement DatePickerListener.
 */
public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {
    public interface DatePickerListener {
        void onDatePicked(int year, int month, int day);
    }

    private DatePickerListener mListener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host without the interface fails here, at attach time, with a message naming it,
            // rather than later when a date is set.
            mListener = (DatePickerListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement DatePickerListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A missing key reads as 0 from getInt; month is zero-based, January being 0, as
        // DatePickerDialog expects and reports back.
        Bundle bundle = getArguments();
        return new DatePickerDialog(getActivity(), this,
                bundle.getInt("year"), bundle.getInt("month"), bundle.getInt("day"));
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        mListener.onDatePicked(year, month, day);
    }
}
