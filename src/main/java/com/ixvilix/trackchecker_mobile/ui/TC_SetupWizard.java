/*
 * A four-page setup dialog walks through welcome, country choice, service selection and a final
 * apply page, and saves the chosen country and services to Prefs. showPage swaps the visible page
 * and prepares it: it loads the stored country, filters and pre-ticks the service list, or sets
 * the DB-update checkbox. updateButtons recomputes button labels and enabled state after every
 * page or selection change. On finish, the union of previously saved and newly ticked service IDs
 * is stored, and an update of the services DB may run behind a progress dialog before the wizard
 * closes.
 */
package com.ixvilix.trackchecker_mobile.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;

import com.ixvilix.trackchecker_mobile.DeliveryService;
import com.ixvilix.trackchecker_mobile.Prefs;
import com.ixvilix.trackchecker_mobile.R;
import com.ixvilix.trackchecker_mobile.ServiceRegistry;
import com.ixvilix.trackchecker_mobile.TC_Application;
import com.ixvilix.trackchecker_mobile.countries.CountrySelector;
import com.ixvilix.trackchecker_mobile.ui.views.TC_ServicesListView;
import com.ixvilix.trackchecker_mobile.util.Utils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class TC_SetupWizard extends AppCompatActivity implements View.OnClickListener {
    private final TC_Application application = TC_Application.getInstance();
    private final ServiceRegistry serviceRegistry = application.serviceRegistry;
    /**
     * Indices into this array are the page numbers used throughout: 1 is the country page, 2 the
     * services page and 3 the apply page, matching the cases in showPage.
     */
    private int[] pageViewIds = new int[]{R.id.wizard_page_start, R.id.wizard_page_country, R.id.wizard_page_services, R.id.wizard_page_apply};
    private int currentPage = 0;
    /**
     * Taken from the SKIP_WELCOME extra; when true the wizard opens on page 1, and Prev on page 1
     * acts as Cancel.
     */
    private boolean skipWelcome = false;

    private Button prevButton, nextButton;
    private Spinner countrySpinner;
    private TC_ServicesListView servicesList;
    private CheckBox applyCheckBox;

    private String country;
    /**
     * Pipe-separated service IDs read from Prefs at creation, "" when none; used to pre-tick
     * services, to allow cancelling on page 0, and merged into the stored list on finish.
     */
    private String savedServices;
    /**
     * When true the services page becomes the last page and the apply checkbox starts unticked.
     */
    private boolean dbReady;

    private CountrySelector countryHelper;

    /**
     * Keeps only IDs whose registry service has a "cntry" param equal to the country, ignoring
     * case; IDs the registry does not know are dropped. Returns null rather than "" when nothing
     * matches, e.g. "a|b" where only a matches gives "a", and a null country matches nothing.
     */
    private String filterServicesByCountry(String serviceIdsString, String country) {
        String[] serviceIdsArr = ServiceRegistry.splitServiceIds(serviceIdsString);
        List<String> filteredServiceIds = new ArrayList<>();
        for (String serviceId : serviceIdsArr) {
            DeliveryService service = serviceRegistry.getService(serviceId);

            if (service != null && service.getParam("cntry", "").equalsIgnoreCase(country)) {
                filteredServiceIds.add(serviceId);
            }
        }

        return filteredServiceIds.size() == 0 ? null : Utils.join(filteredServiceIds, "|");
    }

    /**
     * Indexes are clamped, so showPage(5) shows page 3 and showPage(-1) page 0.
     */
    private void showPage(int pageIdx) {
        //Check page index bounds
        if (pageIdx < 0) pageIdx = 0;
        if (pageIdx > pageViewIds.length - 1) pageIdx = pageViewIds.length - 1;

        //Switch visibility to new index
        findViewById(pageViewIds[currentPage]).setVisibility(View.GONE);
        findViewById(pageViewIds[pageIdx]).setVisibility(View.VISIBLE);

        switch (pageIdx) {
            case 1: //Country page
                // A country already picked in the spinner or restored from state is kept; Prefs is
                // read only while it is still null.
                country = (country == null)
                        ? Prefs.getString(Prefs.KEY_COUNTRY, "")
                        : country;

                //The country can still be empty here
                if (!TextUtils.isEmpty(country)) {
                    countryHelper.addCountry(country);
                    countryHelper.selectCountry(country);
                }
                break;
            case 2: //Service selection page;
                // countryContext holds the chosen country only while the list is filtered and
                // checked below, and is reset to null afterwards.
                DeliveryService.countryContext.set(country);

                //Check that this country is present in services DB
                boolean hasDbServicesForCountry = serviceRegistry.getCountries().containsKey(country);
                // When the registry has no entry for the country, "000" is passed as the filter
                // instead of the country.
                servicesList.setCountryFilter((hasDbServicesForCountry ? country : "000"));

                //Mark previously selected services of this country
                String filteredServices = filterServicesByCountry(savedServices, country);
                // Defaults are used only when no saved service matched and the registry knows the
                // country; otherwise filteredServices may stay null and is passed on as is.
                if (TextUtils.isEmpty(filteredServices) && hasDbServicesForCountry) {
                    //Use the country's default services, if nothing was marked
                    filteredServices = serviceRegistry.getDefaultServices(country);
                }

                servicesList.setCheckedList(filteredServices);

                //Reset context
                DeliveryService.countryContext.set(null);
                break;
            case 3: //Final page
                // With an empty DB the box is ticked and locked, so the update is forced; with a
                // ready DB it starts unticked and can be ticked.
                applyCheckBox.setChecked(!dbReady);
                applyCheckBox.setEnabled(dbReady);
                break;
        }

        //Update cur page
        currentPage = pageIdx;

        //Update buttons state
        updateButtons();
    }

    /**
     * With checkIfNeeded the wizard is skipped, returning false, only when it was completed and at
     * least one stored service is still known. SKIP_WELCOME is the inverse of checkIfNeeded, so a
     * forced launch opens on the country page.
     */
    public static boolean launch(Context context, boolean checkIfNeeded) {
        //Check settings
        if (checkIfNeeded && (Prefs.getBoolean(Prefs.KEY_WIZARD_COMPLETED, false) && hasKnownServices()))
            return false;

        //Launch
        Intent intent = new Intent(context, TC_SetupWizard.class);
        intent.putExtra("SKIP_WELCOME", !checkIfNeeded);
        context.startActivity(intent);

        return true;
    }

    /**
     * Returns null when both lists are empty and the other list unchanged when one is empty.
     * Otherwise it builds a HashSet union, so duplicates go and order is not kept: "a|b" and "b|c"
     * give a, b and c in hash order, joined by "|".
     */
    private String mergeServiceLists(String servicesA, String servicesB) {
        //Combine two service lists
        if (TextUtils.isEmpty(servicesA) && TextUtils.isEmpty(servicesB))
            return null;

        if (TextUtils.isEmpty(servicesA))
            return servicesB;

        if (TextUtils.isEmpty(servicesB))
            return servicesA;

        String[] idsA = ServiceRegistry.splitServiceIds(servicesA);
        String[] idsB = ServiceRegistry.splitServiceIds(servicesB);

        //Build unique set of services IDs
        HashSet<String> allServiceIds = new HashSet<>();
        for (String id : idsA) {
            allServiceIds.add(id);
        }

        for (String id : idsB) {
            allServiceIds.add(id);
        }

        //Join the merged list
        return Utils.join(allServiceIds, "|");
    }

    /**
     * False when no list is stored; true as soon as one stored ID resolves in the registry.
     */
    private static boolean hasKnownServices() {
        String serviceList = Prefs.getString(Prefs.KEY_SERVICES, null);
        if (serviceList == null)
            return false;

        //Any known services?
        ServiceRegistry serviceRegistry = TC_Application.getInstance().serviceRegistry;
        String[] idsA = ServiceRegistry.splitServiceIds(serviceList);
        for (String id : idsA) {
            if (serviceRegistry.getService(id) != null)
                return true;
        }

        return false;
    }

    /**
     * The country and the merged service list are saved before any DB update starts.
     */
    private void finishSetup() {
        //Collect new selected work services list and save them
        String lastSelectedServices = servicesList.getChecked();

        //Save settings
        Prefs.putString(Prefs.KEY_COUNTRY, country);
        Prefs.putString(Prefs.KEY_SERVICES, mergeServiceLists(savedServices, lastSelectedServices));

        //Should update the DB?
        String countryDbServices = filterServicesByCountry(lastSelectedServices, country);
        if (applyCheckBox.isChecked() && !TextUtils.isEmpty(countryDbServices) && !dbReady) {
            //Launch DB update with progress
            final String progressMessage = getString(R.string.title_db_update_progress);
            final ProgressDialog dlgProgress = ProgressDialog.show(this, getString(R.string.title_db_update), progressMessage);
            // The completion flag is written as soon as the update finishes, while closing the
            // wizard and notifying completion wait 1000 ms on the root view's message queue.
            application.updateServicesDb(countryDbServices, new Utils.ProgressCallback<Integer, Integer>() {
                @Override
                public void onFinished(Integer updatedCnt) {
                    //Update UI and close wizard
                    dlgProgress.dismiss();
                    Utils.showToast(application, getString(R.string.msg_db_update_done, updatedCnt));

                    //Close wizard
                    servicesList.getRootView().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            //Close wizard
                            finish();
                            TC_Application.notifySetupCompleted(false);
                        }
                    }, 1000);

                    //Mark setup as completed
                    Prefs.putBoolean(Prefs.KEY_WIZARD_COMPLETED, true);
                }

                @Override
                public void onProgress(Integer progress) {
                    // The percentage is appended to the base message; progress 40 shows
                    // progressMessage followed by "40%".
                    dlgProgress.setMessage(progressMessage + progress + "%");
                }
            });
        } else {
            //Either DB is already updated or We have no services to update mb - close wizard
            //Mark setup as completed
            Prefs.putBoolean(Prefs.KEY_WIZARD_COMPLETED, true);
            // Without an update, completion is flagged and announced at once, with no delay.
            TC_Application.notifySetupCompleted(false);
            finish();
        }
    }

    /**
     * Page 2 counts as the last page when dbReady, the same test updateButtons uses for the Finish
     * label.
     */
    private void goNext() {
        //Last page - do the final actions
        if (currentPage == pageViewIds.length - 1 || (dbReady && currentPage == 2)) {
            finishSetup();
        } else {
            //Go forward
            showPage(currentPage + 1);
        }
    }

    /**
     * The first visible page is 0, or 1 when the welcome page was skipped. Cancelling there saves
     * no country or services but still sets the completed flag, so a checking launch stays skipped
     * while a stored service is known.
     */
    private void goPrevious() {
        //First page - just cancel wizard
        if (currentPage == 0 || (skipWelcome && currentPage == 1)) {
            //Close wizard
            Prefs.putBoolean(Prefs.KEY_WIZARD_COMPLETED, true);
            finish();
        } else {
            //Go backward
            showPage(currentPage - 1);
        }
    }

    /**
     * The labels mirror the conditions in goNext and goPrevious.
     */
    private void updateButtons() {
        boolean isLastPage = (currentPage == pageViewIds.length - 1) || (dbReady && currentPage == 2);
        nextButton.setText(isLastPage ? R.string.title_finish : R.string.title_next);
        prevButton.setText((currentPage == 0 || (skipWelcome && currentPage == 1)) ? R.string.title_cancel : R.string.title_prev);

        //Cancel on the first page only when services were set up before
        prevButton.setEnabled(currentPage != 0 || !TextUtils.isEmpty(savedServices));

        //Make sure that at least one service is selected on the services page
        nextButton.setEnabled((currentPage != 2) || (servicesList.getCheckedCount() > 0));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_prev:
                goPrevious();
                break;

            case R.id.btn_next:
                goNext();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        TC_Application.applyDialogTheme(this);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.wizard_activity);
        // The dialog-themed window spans the full width and wraps its height to the content.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        Intent intent = getIntent();
        if (intent != null)
            skipWelcome = intent.getBooleanExtra("SKIP_WELCOME", false);

        //Find controls
        prevButton = findViewById(R.id.btn_prev);
        nextButton = findViewById(R.id.btn_next);
        prevButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);

        applyCheckBox = findViewById(R.id.chk_apply);

        countrySpinner = findViewById(R.id.countries);

        // The "" default keeps savedServices non-null for filtering, merging and the emptiness
        // check in updateButtons.
        savedServices = Prefs.getString(Prefs.KEY_SERVICES, "");

        servicesList = findViewById(R.id.services_list);

        //Init controls
        countryHelper = CountrySelector.create(this, null, null, null, false, countrySpinner, null, servicesList);
        // The field follows every spinner change, which is why showPage(1) reads Prefs only while
        // country is still null.
        countryHelper.setOnCountryChangedListener(new CountrySelector.OnCountryChangedListener() {
            @Override
            public void onCountryChanged(String country) {
                TC_SetupWizard.this.country = country;
            }
        });

        servicesList.setCheckedFirst(true);
        servicesList.setLimitedSelection(true);
        // Rechecking the buttons on every tick enables Next on the services page once one service
        // is checked.
        servicesList.setOnSelectionChangedListener(new TC_ServicesListView.OnSelectionChangedListener() {
            @Override
            public void onSelectionChanged() {
                updateButtons();
            }
        });

        //Check DB availability
        dbReady = application.dbHelper.hasData();

        //Check page to switch to
        if (savedInstanceState != null) {
            // The restored country is selected before showPage, so page 1 reuses it and page 2
            // filters by it.
            country = savedInstanceState.getString("country");
            countryHelper.selectCountry(country);

            showPage(savedInstanceState.getInt("page"));

            // The user's ticks are restored after showPage, which checks the saved or default ones
            servicesList.setCheckedList(savedInstanceState.getString("services"));
        } else if (skipWelcome) {
            showPage(1);
        }

        //Update buttons
        updateButtons();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // These three values are what onCreate restores after the activity is recreated.
        outState.putString("country", country);
        outState.putString("services", servicesList.getChecked());
        outState.putInt("page", currentPage);

        super.onSaveInstanceState(outState);
    }
}
