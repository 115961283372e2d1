/*
 * Shows a dialog with a number picker, either numeric or over a list of display strings, and
 * passes the selected value to the host activity when OK is pressed. show packs the options into
 * the fragment arguments and shows the fragment. onCreateDialog reads them back, sets the picker's
 * range and starting value, and places the picker below the title and optional message. The host
 * must implement OnValueSetListener, which onAttach checks; Cancel closes the dialog without a
 * callback.
 */
package com.ixvilix.trackchecker_mobile.ui.fragments;

import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.widget.NumberPicker;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.ixvilix.trackchecker_mobile.R;
import com.ixvilix.trackchecker_mobile.util.UiUtils;

public class TC_UpDownPickerDialogFragment extends DialogFragment {
    public final static String TAG = TC_UpDownPickerDialogFragment.class.getSimpleName();

    public interface OnValueSetListener {
        void onValueSet(TC_UpDownPickerDialogFragment dlgFragment, int dialogId, int value);
    }

    // Use this instance of the interface to deliver action events
    private OnValueSetListener listener;
    private int dialogId;

    /**
     * A min or max of -1 means derive it: min falls back to 0, and max falls back to the last
     * index of values, or 0 without values. An empty values array is not stored, so it counts as
     * no values. With a null activity, the fragment is built and returned but not shown.
     */
    public static TC_UpDownPickerDialogFragment show(FragmentActivity activity, int dialogId, String title, String message, String[] values, int currentValue, int min, int max) {
        final Bundle data = new Bundle();

        data.putInt("dialogId", dialogId);
        data.putString("title", title);

        if (message != null)
            data.putString("message", message);

        if (values != null && values.length > 0)
            data.putStringArray("values", values);

        data.putInt("currentvalue", currentValue);
        data.putInt("minvalue", min);
        data.putInt("maxvalue", max);

        // Create a new instance of TC_UpDownPickerDialogFragment and return it
        TC_UpDownPickerDialogFragment dialog = new TC_UpDownPickerDialogFragment();
        dialog.setArguments(data);
        if (activity != null)
            dialog.show(activity.getSupportFragmentManager(), TAG);

        return dialog;
    }

    // Override the Fragment.onAttach() method to instantiate the listener
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Verify that the host activity implements the callback interface
        if (context instanceof OnValueSetListener) {
            listener = (OnValueSetListener) context;
        } else {
            // Throw an exception if the host activity does not implement the interface
            throw new ClassCastException(context.toString() + " must implement " + OnValueSetListener.class.getName());
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        FragmentActivity activity = getActivity();
        if (args != null && activity != null) {
            NumberPicker picker = new NumberPicker(getActivity());

            dialogId = args.getInt("dialogId");
            String title = args.getString("title");
            String message = args.getString("message", null);
            String[] values = args.getStringArray("values");
            int currentValue = args.getInt("currentvalue");
            int minValue = args.getInt("minvalue");
            int maxValue = args.getInt("maxvalue");

            // The display strings replace the numbers, so value v shows values[v - min]. With
            // three strings and min and max both -1, the range becomes 0 to 2.
            if (values != null)
                picker.setDisplayedValues(values);

            picker.setMinValue(minValue != -1 ? minValue : 0);
            picker.setMaxValue(maxValue != -1 ? maxValue : values != null ? values.length - 1 : 0);
            picker.setValue(currentValue);
            // With wrapping off, scrolling stops at the ends instead of cycling from max back to
            // min.
            picker.setWrapSelectorWheel(false);

            // API 29+ can modify the picker's text size
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                picker.setTextSize(UiUtils.toPixels(getActivity(), 18));

            // show dialog
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(title);
            if (message != null)
                builder.setMessage(message);

            // Reports the picker's raw int value, which with display strings is a position in
            // values and not the string itself.
            builder.setPositiveButton(R.string.title_ok, (dialog, info) -> listener.onValueSet(TC_UpDownPickerDialogFragment.this, dialogId, picker.getValue()))
                    .setNegativeButton(R.string.title_cancel, (dialog, id) -> dialog.cancel());

            builder.setView(picker);

            return builder.create();
        }

        return super.onCreateDialog(savedInstanceState);
    }
}
