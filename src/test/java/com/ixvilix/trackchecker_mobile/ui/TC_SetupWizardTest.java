/*
 * Robolectric tests that drive the setup wizard page by page through its previous and next
 * buttons, idling the main looper after each click. After the final click they check the stored
 * preferences, the service ids in the database, the toast and whether the wizard finishes. open
 * keeps the activity controller so a test can recreate the activity mid-flow. The last test fills
 * the database with SQL and reads the totals back from the statistics screen's table.
 */
package com.ixvilix.trackchecker_mobile.ui;

import static com.ixvilix.trackchecker_mobile.TestSupport.app;
import static com.ixvilix.trackchecker_mobile.TestSupport.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.ixvilix.trackchecker_mobile.Prefs;
import com.ixvilix.trackchecker_mobile.R;
import com.ixvilix.trackchecker_mobile.TestSupport;
import com.ixvilix.trackchecker_mobile.ui.views.TC_ServicesListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

/** The setup wizard and the statistics screen */
@RunWith(RobolectricTestRunner.class)
public class TC_SetupWizardTest {
    /**
     * Set by open and kept so a test can call recreate() and then fetch the new activity instance
     * from it.
     */
    private ActivityController<TC_SetupWizard> controller;

    /**
     * setup() runs the activity through create, start and resume; idling afterwards runs any work
     * it posted, so the first page is settled before a test clicks.
     */
    private TC_SetupWizard open(Intent intent) {
        controller = Robolectric.buildActivity(TC_SetupWizard.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /**
     * Idles after the click so handlers posted by the button have run before the next assertion
     * reads the page.
     */
    private static void click(TC_SetupWizard wizard, int buttonId) {
        wizard.findViewById(buttonId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Only VISIBLE counts, so a page that is INVISIBLE or GONE both read as hidden.
     */
    private static boolean visible(TC_SetupWizard wizard, int pageId) {
        return wizard.findViewById(pageId).getVisibility() == View.VISIBLE;
    }

    private static String text(TC_SetupWizard wizard, int buttonId) {
        return ((Button) wizard.findViewById(buttonId)).getText().toString();
    }

    /**
     * Returns the spinner's display text, such as "Russia", while the preference stores the
     * country code, such as "RU".
     */
    private static String selectedCountry(TC_SetupWizard wizard) {
        return ((Spinner) wizard.findViewById(R.id.countries)).getSelectedItem().toString();
    }

    @Test
    public void firstSetupStoresTheCountrysDefaultServicesAndStartsTrackUpdates() throws Exception {
        TC_SetupWizard wizard = open(new Intent(app(), TC_SetupWizard.class));
        click(wizard, R.id.btn_next);
        assertTrue(visible(wizard, R.id.wizard_page_country));
        assertEquals("Russia", selectedCountry(wizard));

        // With no stored country, the services page comes up with the four services for Russia,
        // and only rupost is checked.
        click(wizard, R.id.btn_next);
        TC_ServicesListView list = wizard.findViewById(R.id.services_list);
        assertEquals("rupost", list.getChecked());
        assertEquals(4, list.getCount());
        assertEquals("RU Post", list.getItemAtPosition(0));

        // On a first setup the apply box is ticked and disabled, and the next button now reads
        // Finish.
        click(wizard, R.id.btn_next);
        assertTrue(((CheckBox) wizard.findViewById(R.id.chk_apply)).isChecked());
        assertFalse(wizard.findViewById(R.id.chk_apply).isEnabled());
        assertEquals("Finish", text(wizard, R.id.btn_next));

        click(wizard, R.id.btn_next);
        // Waits for the completed flag, so the stored services, toast and preferences are only
        // read once finishing has done its work.
        runUntil(() -> Prefs.getBoolean(Prefs.KEY_WIZARD_COMPLETED, false));
        assertEquals(Set.of("rupost"), app().dbHelper.getStoredServiceIds());
        assertEquals("Services stored: 1", ShadowToast.getTextOfLatestToast());
        assertEquals("RU", Prefs.getString(Prefs.KEY_COUNTRY, null));
        assertEquals("rupost", Prefs.getString(Prefs.KEY_SERVICES, null));

        // Moves the looper clock two seconds ahead so delayed work runs; only after that is the
        // wizard finishing and a next update time stored.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(wizard.isFinishing());
        assertTrue(Prefs.getLong(Prefs.KEY_NEXT_SCHEDULED, 0) > 0);
    }

    @Test
    public void nothingCheckedDisablesNextAndRotationKeepsTheChoice() throws Exception {
        // A stored country code makes the country page preselect Germany instead of the default.
        Prefs.putString(Prefs.KEY_COUNTRY, "DE");
        TC_SetupWizard wizard = open(new Intent(app(), TC_SetupWizard.class));
        click(wizard, R.id.btn_next);
        assertEquals("Germany", selectedCountry(wizard));
        click(wizard, R.id.btn_next);

        TC_ServicesListView list = wizard.findViewById(R.id.services_list);
        assertEquals(2, list.getCheckedCount());
        // Each click toggles a row; the two preselected rows are 0 and 1, so unticking both leaves
        // nothing checked and disables next.
        list.performItemClick(null, 0, 0);
        list.performItemClick(null, 1, 1);
        assertFalse(wizard.findViewById(R.id.btn_next).isEnabled());
        // Ticking rows 1 and 2 again gives the ids joined with '|' in list order.
        list.performItemClick(null, 1, 1);
        list.performItemClick(null, 2, 2);
        assertEquals("deparcel|global", list.getChecked());

        // Recreating the activity stands in for a rotation; the page, the country and the ticked
        // rows must all survive it.
        controller.recreate();
        wizard = controller.get();
        assertTrue(visible(wizard, R.id.wizard_page_services));
        assertEquals("Germany", selectedCountry(wizard));
        list = wizard.findViewById(R.id.services_list);
        assertEquals("deparcel|global", list.getChecked());
        Set<String> ticked = new HashSet<>();
        for (int i = 0; i < list.getCount(); i++)
            if (list.isItemChecked(i))
                ticked.add((String) list.getItemAtPosition(i));
        assertEquals(Set.of("DE Parcel", "Global Tracking"), ticked);
        click(wizard, R.id.btn_next);
        assertTrue(visible(wizard, R.id.wizard_page_apply));
        click(wizard, R.id.btn_next);
        runUntil(() -> Prefs.getBoolean(Prefs.KEY_WIZARD_COMPLETED, false));
        assertEquals("DE", Prefs.getString(Prefs.KEY_COUNTRY, null));
        assertEquals("deparcel|global", Prefs.getString(Prefs.KEY_SERVICES, null));
        // The preference keeps both chosen ids, but the database set holds only deparcel, so each
        // is asserted on its own.
        assertEquals(Set.of("deparcel"), app().dbHelper.getStoredServiceIds());
    }

    @Test
    public void launchSkipsTheWelcomeAndCancelCloses() {
        Prefs.putString(Prefs.KEY_SERVICES, "rupost");
        // With a services preference present, launch returns true and starts the wizard; the
        // started intent opens straight on the country page.
        assertTrue(TC_SetupWizard.launch(app(), false));
        TC_SetupWizard wizard = open(shadowOf(app()).getNextStartedActivity());
        assertTrue(visible(wizard, R.id.wizard_page_country));
        assertEquals("Cancel", text(wizard, R.id.btn_prev));

        // On this first page the previous button acts as Cancel. It finishes the wizard and still
        // sets the completed flag, so the later launch call returns false and starts nothing.
        click(wizard, R.id.btn_prev);
        assertTrue(wizard.isFinishing());
        assertTrue(Prefs.getBoolean(Prefs.KEY_WIZARD_COMPLETED, false));
        assertFalse(TC_SetupWizard.launch(app(), true));
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void withStoredServicesTheServicesPageFinishes() {
        // A service already stored in the database changes the services page's button to Finish,
        // so two clicks past the welcome end the wizard.
        app().dbHelper.storeService("depost", "DE");
        TC_SetupWizard wizard = open(new Intent(app(), TC_SetupWizard.class));
        click(wizard, R.id.btn_next);
        click(wizard, R.id.btn_next);
        assertEquals("Finish", text(wizard, R.id.btn_next));
        click(wizard, R.id.btn_next);

        assertTrue(Prefs.getBoolean(Prefs.KEY_WIZARD_COMPLETED, false));
        assertEquals(Set.of("depost"), app().dbHelper.getStoredServiceIds());
        // The preference receives rupost, the service checked for the preselected country, while
        // the database keeps only the service stored beforehand.
        assertEquals("rupost", Prefs.getString(Prefs.KEY_SERVICES, null));
        assertTrue(wizard.isFinishing());
    }

    @Test
    public void statisticsShowTheDatabaseTotals() {
        // Two tracks are added; SQL then marks the first delivered and gives it one event, so the
        // expected totals are 2, 1 and 1.
        long id = TestSupport.addTrack("RA123456789RU", "rupost");
        TestSupport.addTrack("RA000000001RU", "rupost");
        app().dbHelper.getWritableDatabase().execSQL("UPDATE tracks SET delivered = 1 WHERE _id = ?", new Object[]{id});
        app().dbHelper.getWritableDatabase().execSQL(
                "INSERT INTO events (track_id, sid, status) VALUES (?, 'rupost', 'Delivered')", new Object[]{id});

        TC_StatisticsActivity activity = Robolectric.buildActivity(TC_StatisticsActivity.class).setup().get();
        TableLayout table = activity.findViewById(R.id.stat_table_database);
        StringBuilder shown = new StringBuilder();
        // Each table row is read as its label cell followed by its value cell, one line per row.
        for (int i = 0; i < table.getChildCount(); i++) {
            TableRow row = (TableRow) table.getChildAt(i);
            shown.append(((TextView) row.getChildAt(0)).getText()).append(((TextView) row.getChildAt(1)).getText()).append('\n');
        }
        assertEquals("Tracks: 2\nDelivered tracks: 1\nEvents: 1\n", shown.toString());
    }
}
