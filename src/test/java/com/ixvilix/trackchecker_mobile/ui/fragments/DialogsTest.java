/*
 * Robolectric tests for the services list fragment and the app's dialog fragments, each shown from
 * HostActivity. The host implements the three result listeners and appends every callback to
 * results in arrival order, so tests assert by index and by size. dialog() idles the main looper
 * so the show() transaction commits, then fetches the dialog by fragment tag. find() digs picker
 * widgets out of a dialog's view tree because the tests look them up by type, not by id.
 */
package com.ixvilix.trackchecker_mobile.ui.fragments;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import com.ixvilix.trackchecker_mobile.Prefs;
import com.ixvilix.trackchecker_mobile.R;
import com.ixvilix.trackchecker_mobile.ui.views.CheckBoxTriStates;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.util.ArrayList;
import java.util.List;

/** The services fragment and the dialogs, shown from a host activity that plays their caller */
@RunWith(RobolectricTestRunner.class)
public class DialogsTest {
    /**
     * The dialogs hand their results back to this activity through these interfaces, so it stands
     * in for the screen that would show them.
     */
    public static class HostActivity extends AppCompatActivity implements
            TC_CustomCheckListDialogFragment.OnCheckListResultListener,
            TC_UpDownPickerDialogFragment.OnValueSetListener,
            TC_DateTimePickerFragment.OnDateTimeSetListener {
        /**
         * Grows by one entry per callback; a test that expects no callback checks that the size is
         * unchanged.
         */
        final List<Object> results = new ArrayList<>();

        @Override
        public void onCheckListResult(TC_CustomCheckListDialogFragment dlg, int dialogId, int[] values) {
            // The array is cloned so that later changes to it by the dialog cannot alter the
            // recorded result.
            results.add(values.clone());
        }

        @Override
        public void onValueSet(TC_UpDownPickerDialogFragment dlg, int dialogId, int value) {
            results.add(value);
        }

        @Override
        public void onDateTimeSet(TC_DateTimePickerFragment dlg, int dialogId, boolean cancelled, boolean checked, long value) {
            // Flattens the result into one string: "cancelled", or the checked flag and value
            // joined by a space, such as "true 1797379200000".
            results.add(cancelled ? "cancelled" : checked + " " + value);
        }
    }

    private HostActivity host;

    @Before
    public void setUp() {
        // A fresh host before each test keeps results and the fragment manager empty at the start.
        host = Robolectric.buildActivity(HostActivity.class).setup().get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Idles first because show() commits its transaction asynchronously, and the fragment is not
     * found by tag until it runs; the cast assumes an AlertDialog.
     */
    private AlertDialog dialog(String tag) {
        idle();
        return (AlertDialog) ((DialogFragment) host.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    /**
     * Idles after the click so the dialog's listener has reported and the dismissal has run before
     * the test reads results.
     */
    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
    }

    /**
     * Depth-first search that checks the view itself before its children and returns the first
     * match, or null when no view of that type exists.
     */
    @SuppressWarnings("unchecked")
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view))
            return (T) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null)
                return found;
        }
        return null;
    }

    /**
     * Reads the count label that the services fragment updates after each filter change.
     */
    private String counter() {
        return ((TextView) host.findViewById(R.id.counter)).getText().toString();
    }

    @Test
    public void servicesFragmentFiltersByCountryAndText() {
        TC_ServicesFragment fragment = new TC_ServicesFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        idle();
        // With no country or text filter, all six services are counted.
        assertEquals("Services: 6", counter());

        ((Spinner) host.findViewById(R.id.countries)).setSelection(2);
        // The spinner reports a new selection through a posted callback, so the looper must idle
        // before the count reflects the country at position 2.
        idle();
        assertEquals("Services: 2", counter());
        // The text filter narrows the two services for that country to the one matching "parcel";
        // onClose drops the text filter and keeps the country filter.
        fragment.onQueryTextChange("parcel");
        assertEquals("Services: 1", counter());
        fragment.onClose();
        assertEquals("Services: 2", counter());
    }

    @Test
    public void servicesFragmentShowsAllWhenSelectedOnlyHidSome() {
        // With selected-only on and a single selected service, the list starts with just that one.
        Prefs.putBoolean(Prefs.SERVICES_SELECTED_ONLY, true);
        Prefs.putString(Prefs.KEY_SERVICES, "rupost");
        TC_ServicesFragment fragment = new TC_ServicesFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        idle();
        assertEquals("Services: 1", counter());

        // The host hands the menu choice on to the fragment that registered its options menu
        assertTrue(host.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(R.id.menu_show_all_services)));
        assertEquals("Services: 6", counter());
    }

    @Test
    public void checkListCyclesRowStatesAndReportsThemOnOkOnly() {
        // Row states are passed as ints, and tristate lets a row take a third state.
        TC_CustomCheckListDialogFragment fragment = new TC_CustomCheckListDialogFragment();
        android.os.Bundle args = new android.os.Bundle();
        args.putString("title", "Services");
        args.putStringArray("values", new String[]{"RU Post", "DE Post"});
        args.putIntArray("initvalues", new int[]{0, 2});
        args.putBoolean("tristate", true);
        fragment.setArguments(args);
        fragment.show(host.getSupportFragmentManager(), "checklist");
        AlertDialog dialog = dialog("checklist");

        ViewGroup list = dialog.getListView();
        // One click moves each row to its next state: row 0 goes from 0 to 1, which is CHECKED,
        // and row 1 wraps from 2 to 0, so OK reports {1, 0}.
        list.getChildAt(0).performClick();
        list.getChildAt(1).performClick();
        assertEquals(CheckBoxTriStates.CHECKED, ((CheckBoxTriStates) list.getChildAt(0).findViewById(android.R.id.checkbox)).getState());
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertArrayEquals(new int[]{1, 0}, (int[]) host.results.get(0));

        // The same arguments under a new tag; pressing Cancel must add nothing to results.
        fragment = new TC_CustomCheckListDialogFragment();
        fragment.setArguments(args);
        fragment.show(host.getSupportFragmentManager(), "checklist2");
        press(dialog("checklist2"), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(1, host.results.size());
    }

    @Test
    public void upDownPickerStartsWithinItsBoundsAndReportsOnOk() {
        // When labels are given and the bounds are -1, the range is the label indices 0 to 2 and
        // the start value 1 is an index.
        TC_UpDownPickerDialogFragment.show(host, 1, "Interval", null, new String[]{"1 h", "3 h", "6 h"}, 1, -1, -1);
        AlertDialog dialog = dialog(TC_UpDownPickerDialogFragment.TAG);
        NumberPicker picker = find(dialog.getWindow().getDecorView(), NumberPicker.class);
        assertEquals(0, picker.getMinValue());
        assertEquals(2, picker.getMaxValue());
        assertEquals(1, picker.getValue());
        picker.setValue(2);
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        // OK reports the picker's index, not the label text.
        assertEquals(2, host.results.get(0));

        // Without labels, the given bounds 10 and 20 define the range and 15 is the start value;
        // the tag can be reused because OK dismissed the first dialog.
        TC_UpDownPickerDialogFragment.show(host, 2, "Days", "Keep", null, 15, 10, 20);
        picker = find(dialog(TC_UpDownPickerDialogFragment.TAG).getWindow().getDecorView(), NumberPicker.class);
        assertEquals(10, picker.getMinValue());
        assertEquals(20, picker.getMaxValue());
    }

    @Test
    public void dateAndTimePickersReportUtcValuesOrCancelled() {
        // The start value is 5000 ms past the expected result, and the report leaves those
        // milliseconds out.
        TC_DateTimePickerFragment.showDatePickerWithCheckbox(host, 1, 1797379200000L + 5000, "Date", true);
        AlertDialog dialog = dialog(TC_DateTimePickerFragment.TAG);
        assertNotNull(((ImageView) dialog.findViewById(android.R.id.icon)).getDrawable());
        assertEquals(16, find(dialog.getWindow().getDecorView(), DatePicker.class).getDayOfMonth());
        ((CheckBox) dialog.findViewById(R.id.checkbox)).setChecked(true);
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals("true 1797379200000", host.results.get(0));

        TC_DateTimePickerFragment.showTimePicker(host, 2, 0, "Time");
        dialog = dialog(TC_DateTimePickerFragment.TAG);
        TimePicker time = find(dialog.getWindow().getDecorView(), TimePicker.class);
        // The time is reported in milliseconds from midnight: 14 × 3,600,000 + 30 × 60,000 =
        // 52,200,000.
        time.setHour(14);
        time.setMinute(30);
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals("false 52200000", host.results.get(1));

        TC_DateTimePickerFragment.showDatePicker(host, 3, 0, "Date");
        // Cancel reports through the same callback with the cancelled flag set, which the host
        // records as "cancelled".
        press(dialog(TC_DateTimePickerFragment.TAG), DialogInterface.BUTTON_NEGATIVE);
        assertEquals("cancelled", host.results.get(2));
    }

    @Test
    public void utilPickersCallBackOnOkOnly() {
        List<Long> values = new ArrayList<>();
        // The util variant takes a callback instead of a listening host; pressing OK without
        // changes returns the start value of 9 hours unchanged.
        com.ixvilix.trackchecker_mobile.util.TC_DateTimePickerFragment.showTimePicker(host, 3600000L * 9, "Time", values::add);
        AlertDialog dialog = dialog("datetimedialog");
        assertNotNull(((ImageView) dialog.findViewById(android.R.id.icon)).getDrawable());
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(List.of(3600000L * 9), values);

        com.ixvilix.trackchecker_mobile.util.TC_DateTimePickerFragment.showDatePicker(host, 1797379200000L, "Date", values::add);
        // Cancel calls nothing, so values keeps its single entry.
        press(dialog("datetimedialog"), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(1, values.size());
        // Cancelling removes the fragment, so its tag no longer finds it.
        assertNull(host.getSupportFragmentManager().findFragmentByTag("datetimedialog"));
    }
}
