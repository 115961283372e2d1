/*
 * Shows either a date picker or a time picker in a dialog, optionally with a check box, and
 * reports the choice to the host activity in UTC epoch milliseconds. The static show methods pack
 * dialogId, title, the check box flag, the mode and an optional initial value into the fragment
 * arguments. onCreateDialog reads them back, inflates the matching layout and seeds the picker.
 * The host must implement OnDateTimeSetListener. OK reports cancelled=false with the check box
 * state and the value, while any cancel of the dialog reaches onCancel and reports cancelled=true
 * with value 0.
 */
package com.ixvilix.trackchecker_mobile.ui.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.TimePicker;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.ixvilix.trackchecker_mobile.R;

import java.util.Calendar;
import java.util.TimeZone;

public class TC_DateTimePickerFragment extends DialogFragment {
    public static final String TAG = TC_DateTimePickerFragment.class.getSimpleName();

    public interface OnDateTimeSetListener {
        void onDateTimeSet(TC_DateTimePickerFragment dlgFragment, int dialogId, boolean cancelled, boolean checked, long value);
    }

    // Use this instance of the interface to deliver action events
    private OnDateTimeSetListener listener;
    /**
     * Echoed back in every callback so one host can tell its pickers apart.
     */
    private int dialogId;
    private boolean dateMode; // Check if it's time picker dialog or date picker

    /**
     * Builds an instance in date mode without showing it. An initial value of 0 is not stored, and
     * onCreateDialog then starts from the current local time.
     */
    private static TC_DateTimePickerFragment newDateInstance(int dialogId, String title, String checkTitle, boolean useCheckbox, Long initDateTime) {
        Bundle data = new Bundle();
        data.putInt("dialogId", dialogId);
        data.putString("title", title);
        if (checkTitle != null)
            data.putString("checktitle", checkTitle);

        data.putBoolean("checkbox", useCheckbox);
        data.putBoolean("datedlg", true);
        if (initDateTime != 0)
            data.putLong("initval", initDateTime);

        // Create a new instance of TC_DateTimePickerFragment and return it
        TC_DateTimePickerFragment dialog = new TC_DateTimePickerFragment();
        dialog.setArguments(data);

        return dialog;
    }

    /**
     * A cancel carries no value: checked is false and value is 0.
     */
    private void notifyCancelled() {
        notifyResult(true, false, 0);
    }

    /**
     * Shared by the OK and cancel paths; nothing is sent when no listener is set.
     */
    private void notifyResult(boolean cancelled, boolean checked, long value) {
        if (listener != null)
            listener.onDateTimeSet(TC_DateTimePickerFragment.this, dialogId, cancelled, checked, value);
    }

    /**
     * Takes the same arguments as newDateInstance, but datedlg is false, which selects the time
     * layout and icon.
     */
    private static TC_DateTimePickerFragment newTimeInstance(int dialogId, String title, String checkTitle, boolean useCheckbox, Long initDateTime) {
        Bundle data = new Bundle();
        data.putInt("dialogId", dialogId);
        data.putString("title", title);
        if (checkTitle != null)
            data.putString("checktitle", checkTitle);

        data.putBoolean("checkbox", useCheckbox);
        data.putBoolean("datedlg", false);
        if (initDateTime != 0)
            data.putLong("initval", initDateTime);

        // Create a new instance of TC_DateTimePickerFragment and return it
        TC_DateTimePickerFragment dialog = new TC_DateTimePickerFragment();
        dialog.setArguments(data);

        return dialog;
    }

    /**
     * Looked up in onCreateDialog; the OK handler reads whichever one matches dateMode.
     */
    private DatePicker datePicker;
    private TimePicker timePicker;
    private CheckBox checkBox;

    public static void showDatePicker(FragmentActivity activity, int dialogId, long initValue, String title) {
        showDatePickerWithCheckbox(activity, dialogId, initValue, title, false);
    }

    /**
     * No check box title is stored here, so the check box keeps the text its layout gives it.
     */
    public static void showDatePickerWithCheckbox(FragmentActivity activity, int dialogId, long initValue, String title, boolean useCheckbox) {
        DialogFragment timePicker = newDateInstance(dialogId, title, null, useCheckbox, initValue);
        timePicker.show(activity.getSupportFragmentManager(), TAG);
    }

    /**
     * Time pickers opened from here never show the check box.
     */
    public static void showTimePicker(FragmentActivity activity, int dialogId, long initValue, String title) {
        DialogFragment timePicker = newTimeInstance(dialogId, title, null, false, initValue);
        timePicker.show(activity.getSupportFragmentManager(), TAG);
    }

    // Override the Fragment.onAttach() method to instantiate the listener
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Verify that the host activity implements the callback interface
        if (context instanceof OnDateTimeSetListener) {
            listener = (OnDateTimeSetListener) context;
        } else {
            // Throw an exception if the host activity does not implement the interface
            throw new ClassCastException(context.toString() + " must implement " + OnDateTimeSetListener.class.getName());
        }
    }

    /**
     * Covers every way the dialog is cancelled, including the negative button's dialog.cancel(),
     * so the host always learns of a cancel.
     */
    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        notifyCancelled();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        Activity activity = getActivity();
        if (args != null && activity != null) {
            dialogId = args.getInt("dialogId");
            String title = args.getString("title");
            String check = args.getString("checktitle", null);
            boolean checkVisible = args.getBoolean("checkbox");
            // Date mode is the default when the flag is absent.
            dateMode = args.getBoolean("datedlg", true);
            long initTime = args.getLong("initval", 0);

            // Build the dialog and set up the button click handlers
            final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setIcon(dateMode ? R.drawable.ic_date : R.drawable.ic_time);
            builder.setTitle(title);

            final LayoutInflater inflater = activity.getLayoutInflater();
            View dialogView = inflater.inflate(dateMode ? R.layout.dialog_dateinput : R.layout.dialog_timeinput, null);

            datePicker = dialogView.findViewById(R.id.datepicker);
            timePicker = dialogView.findViewById(R.id.timepicker);
            checkBox = dialogView.findViewById(R.id.checkbox);

            // Create default calendar object (the local current time) and set a value if given
            final Calendar calendar = Calendar.getInstance(initTime != 0 ? TimeZone.getTimeZone("UTC") : TimeZone.getDefault());
            if (initTime != 0)
                calendar.setTimeInMillis(initTime);

            if (dateMode) {
                datePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), null);
            } else {
                // Set 24 hour view
                timePicker.setIs24HourView(DateFormat.is24HourFormat(getContext()));

                // setHour and setMinute exist from API 23; older releases need the deprecated
                // setters.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    timePicker.setHour(calendar.get(Calendar.HOUR_OF_DAY));
                    timePicker.setMinute(calendar.get(Calendar.MINUTE));
                } else {
                    //noinspection deprecation
                    timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
                    //noinspection deprecation
                    timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
                }
            }

            // Set check title if provided
            if (!TextUtils.isEmpty(check))
                checkBox.setText(check);
            // GONE rather than INVISIBLE, so a hidden check box takes no space in the layout.
            checkBox.setVisibility(checkVisible ? View.VISIBLE : View.GONE);

            builder.setView(dialogView)
                    .setPositiveButton(R.string.title_ok, (dialog, id) -> {
                        // Create new calendar object and set its date and time based on UTC
                        final Calendar dateTime = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                        // Starting from epoch 0 leaves every field the picker doesn't set at zero.
                        // Date mode therefore yields midnight UTC of the chosen day, and time mode
                        // yields only the offset into the epoch's first day: 14:30 gives
                        // 14*3,600,000 + 30*60,000 = 52,200,000.
                        dateTime.setTimeInMillis(0);

                        if (dateMode) {
                            // Set date
                            dateTime.set(Calendar.YEAR, datePicker.getYear());
                            dateTime.set(Calendar.MONTH, datePicker.getMonth());
                            dateTime.set(Calendar.DAY_OF_MONTH, datePicker.getDayOfMonth());
                        } else {
                            // Set time
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                dateTime.set(Calendar.HOUR_OF_DAY, timePicker.getHour());
                                dateTime.set(Calendar.MINUTE, timePicker.getMinute());
                            } else {
                                //noinspection deprecation
                                dateTime.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentHour());
                                //noinspection deprecation
                                dateTime.set(Calendar.MINUTE, timePicker.getCurrentMinute());
                            }
                        }

                        // Notify listener
                        notifyResult(false, checkBox.isChecked(), dateTime.getTimeInMillis());
                    })
                    .setNegativeButton(R.string.title_cancel, (dialog, id) -> {
                        // cancel() rather than dismiss(), so that onCancel runs and the listener
                        // gets the cancelled result.
                        dialog.cancel();
                    });

            return builder.create();
        }

        return super.onCreateDialog(savedInstanceState);
    }
}
