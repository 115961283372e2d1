/*
 * Lets the user pick either a calendar date or a time of day, and reports the choice as epoch
 * milliseconds. Static helpers put the settings into an argument bundle and attach a listener
 * directly. onCreateDialog then reads that bundle, inflates the date or time layout, presets the
 * picker and wires the OK and Cancel buttons. OK builds a UTC calendar starting from the epoch and
 * sets only the picked fields. Cancel, whether from the button or from dismissing the dialog, goes
 * through onCancel and reports a canceled result with zero.
 */
package com.ixvilix.trackchecker_mobile.util;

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

	/**
	 * When isCanceled is true, optionalFlag is false and date is 0; otherwise optionalFlag is the
	 * checkbox state and date is UTC epoch milliseconds.
	 */
	public interface ResultListener {

		void onResult(boolean isCanceled, boolean optionalFlag, long date);
	}

	/**
	 * Set only by the factory methods and not stored in the bundle, so after the fragment is
	 * recreated it is null and onAttach falls back to the host context.
	 */
	private ResultListener listener;

	private boolean isDateMode;
	private DatePicker datePicker;
	private TimePicker timePicker;
	private CheckBox checkBox;

	/**
	 * A null checkBoxTitle leaves the layout's own checkbox text in place, because onCreateDialog
	 * skips setText when the title is empty.
	 */
	private static TC_DateTimePickerFragment newDateInstance(String title, String checkBoxTitle, boolean withCheckBox, Long initDate, ResultListener listener) {

		Bundle args = new Bundle();
		args.putString("title", title);
		if (checkBoxTitle != null) {
			args.putString("checktitle", checkBoxTitle);
		}
		args.putBoolean("checkbox", withCheckBox);
		args.putBoolean("datedlg", true);
		// A zero initDate leaves out "initval", so the dialog opens at the current local date or
		// time. Zero therefore cannot preset the epoch itself.
		if (initDate != 0) {
			args.putLong("initval", initDate);
		}
		TC_DateTimePickerFragment fragment = new TC_DateTimePickerFragment();
		fragment.setArguments(args);
		fragment.listener = listener;

		return fragment;
	}

	/**
	 * Only a confirmed pick reaches the callback; a cancel is dropped without a call. No checkbox
	 * is shown.
	 */
	public static void showDatePicker(FragmentActivity act, long initValue, String title, FileUtils.Callback<Long> onDoneCallback) {
		showDatePickerWithCheck(act, initValue, title, false,
				(cancel, optionFlag, selValue) -> {
					if(!cancel) {
						onDoneCallback.call(selValue);
					}
				});
	}

	/**
	 * With a null listener nothing is shown at all. Both pickers use the same fragment tag.
	 */
	public static void showDatePickerWithCheck(FragmentActivity act, long initValue, String title, boolean withCheckBox, ResultListener listener) {

		if (listener == null) {
			return;
		}

		TC_DateTimePickerFragment newFragment = newDateInstance(title, null, withCheckBox, initValue, listener);
		newFragment.show(act.getSupportFragmentManager(), "datetimedialog");
	}

	private void notifyCancel() {
		notifyListener(true, false, 0);
	}

	private void notifyListener(boolean cancel, boolean checkBoxState, long selectedDate) {
		if(listener != null) {
			listener.onResult(cancel, checkBoxState, selectedDate);
		}
	}

	/**
	 * Mirrors newDateInstance but stores false for "datedlg", so the time layout is used; a zero
	 * initDate again means the current local time.
	 */
	private static TC_DateTimePickerFragment newTimeInstance(String title, String checkBoxTitle, boolean withCheckBox, Long initDate, ResultListener callback) {

		Bundle args = new Bundle();
		args.putString("title", title);
		if (checkBoxTitle != null) {
			args.putString("checktitle", checkBoxTitle);
		}
		args.putBoolean("checkbox", withCheckBox);
		args.putBoolean("datedlg", false);
		if (initDate != 0) {
			args.putLong("initval", initDate);
		}
		TC_DateTimePickerFragment fragment = new TC_DateTimePickerFragment();
		fragment.setArguments(args);
		fragment.listener = callback;

		return fragment;
	}

	/**
	 * Like showDatePicker, this forwards only non-canceled results, and a null callback shows no
	 * dialog.
	 */
	public static void showTimePicker(FragmentActivity act, long initValue, String title, FileUtils.Callback<Long> onDoneCallback) {

		if (onDoneCallback == null) {
			return;
		}

		TC_DateTimePickerFragment newFragment = newTimeInstance(title, null, false, initValue,
            (cancel, optionFlag, selValue) -> {
                if(!cancel) {
                    onDoneCallback.call(selValue);
                }
            });
		newFragment.show(act.getSupportFragmentManager(), "datetimedialog");
	}

	/**
	 * Only when no listener was set directly must the context implement ResultListener; otherwise
	 * attaching throws ClassCastException.
	 */
	@Override
	public void onAttach(@NonNull Context context) {
		super.onAttach(context);

		if (listener == null) {

			if(context instanceof ResultListener) {
				listener = (ResultListener) context;
			}
			else { //throw an exception
				throw new ClassCastException(context.toString() + " must implement " + ResultListener.class.getName());
			}
		}
	}

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        notifyCancel();
    }

    @NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle bundle = getArguments();
		Activity context = getActivity();
		String title, checkBoxTitle;
		long initialDate;
		boolean isCheckBoxActive;

		// Without arguments or an activity, the base empty dialog is returned and no pickers are
		// set up.
		if (bundle == null  || context == null) {
			return super.onCreateDialog(savedInstanceState);
		}

		title = bundle.getString("title");
		checkBoxTitle = bundle.getString("checktitle", null);
		isCheckBoxActive = bundle.getBoolean("checkbox");
		// A missing flag defaults to date mode.
		isDateMode = bundle.getBoolean("datedlg", true);
		initialDate = bundle.getLong("initval", 0);

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setIcon(isDateMode ? R.drawable.ic_date : R.drawable.ic_time);

		// Get the layout inflater
		LayoutInflater inflater = context.getLayoutInflater();
		View contentView = inflater.inflate(isDateMode ? R.layout.dialog_dateinput : R.layout.dialog_timeinput, null);

		// Only the picker matching the mode is used below.
		datePicker = contentView.findViewById(R.id.datepicker);
		timePicker = contentView.findViewById(R.id.timepicker);
		checkBox = contentView.findViewById(R.id.checkbox);

		// A given value fills the picker from UTC fields so that it matches how the result is built
		// on OK; without one it shows the local current time.
		Calendar cal = Calendar.getInstance(initialDate != 0 ? TimeZone.getTimeZone("UTC") : TimeZone.getDefault());

		if (initialDate != 0) {
			cal.setTimeInMillis(initialDate);
		}

		if (isDateMode) {
			datePicker.init(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), null);
		}
		else {
            // Whether the picker shows 24 hours follows the device's time format setting.
            timePicker.setIs24HourView(DateFormat.is24HourFormat(this.getContext()));

			// setHour and setMinute exist from API 23 on; older devices use the deprecated setters
			// with the same meaning.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				timePicker.setHour(cal.get(Calendar.HOUR_OF_DAY));
				timePicker.setMinute(cal.get(Calendar.MINUTE));
			}
			else {
				//noinspection deprecation
				timePicker.setCurrentHour(cal.get(Calendar.HOUR_OF_DAY));
				//noinspection deprecation
				timePicker.setCurrentMinute(cal.get(Calendar.MINUTE));
			}
		}

		// checkbox
		if (!TextUtils.isEmpty(checkBoxTitle)) {
			checkBox.setText(checkBoxTitle);
		}

		// GONE hides the checkbox without reserving space, but its checked state is still read on
		// OK.
		checkBox.setVisibility(isCheckBoxActive ? View.VISIBLE : View.GONE);

		// Setting Dialog Buttons
		builder.setView(contentView)
			.setTitle(title)

			.setPositiveButton(R.string.title_ok, (dialog, id) -> {

				// For example, picking 14:30 yields 14*3600000 + 30*60000 = 52,200,000 ms, a time
				// on the epoch day. A picked date yields midnight UTC of that day.
				Calendar dateTime = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
				dateTime.setTimeInMillis(0); //start from epoch, only the picked fields are set

				if (isDateMode) {

					dateTime.set(Calendar.YEAR, datePicker.getYear());
					dateTime.set(Calendar.MONTH, datePicker.getMonth());
					dateTime.set(Calendar.DAY_OF_MONTH, datePicker.getDayOfMonth());
				}
				else {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						dateTime.set(Calendar.HOUR_OF_DAY, timePicker.getHour());
						dateTime.set(Calendar.MINUTE, timePicker.getMinute());
					}
					else {
						//noinspection deprecation
						dateTime.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentHour());
						//noinspection deprecation
						dateTime.set(Calendar.MINUTE, timePicker.getCurrentMinute());
					}
				}

                // OK does not pass through onCancel, so each dialog reports exactly one result.
                notifyListener(false, checkBox.isChecked(), dateTime.getTimeInMillis());
			})

			.setNegativeButton(R.string.title_cancel, (dialog, id) -> getDialog().cancel());

		return builder.create();
	}
}
