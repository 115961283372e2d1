package com.ixvilix.trackchecker_mobile.countries;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import com.ixvilix.trackchecker_mobile.Adapters;
import com.ixvilix.trackchecker_mobile.TC_Application;
import com.ixvilix.trackchecker_mobile.ui.views.TC_ServicesListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Fills a spinner with countries and reports the chosen one, also as the filter of a services
 * list
 */
public class CountrySelector implements AdapterView.OnItemSelectedListener {
    public interface OnCountryChangedListener {
        void onCountryChanged(String country);
    }

    private final Spinner spinner;
    private final Adapters.CountryAdapter adapter;
    private final TC_ServicesListView servicesList;
    private OnCountryChangedListener listener;

    private CountrySelector(Spinner spinner, Adapters.CountryAdapter adapter, TC_ServicesListView servicesList) {
        this.spinner = spinner;
        this.adapter = adapter;
        this.servicesList = servicesList;
    }

    /**
     * @param countries    Country codes, null for those of the services data
     * @param topCountry   Country listed first, or null
     * @param listener     Listener of the chosen country, or null
     * @param withAll      Whether an "all countries" item comes first
     * @param initial      Country selected at start, or null
     * @param servicesList List filtered by the chosen country, or null
     */
    public static CountrySelector create(Activity activity, List<String> countries, String topCountry,
                                         OnCountryChangedListener listener, boolean withAll, Spinner spinner,
                                         String initial, TC_ServicesListView servicesList) {
        if (countries == null)
            countries = new ArrayList<>(TC_Application.getInstance().servicesData.getCountries());

        CountrySelector selector = new CountrySelector(spinner,
                new Adapters.CountryAdapter(activity, topCountry, countries, withAll), servicesList);
        selector.listener = listener;
        spinner.setAdapter(selector.adapter);
        spinner.setOnItemSelectedListener(selector);
        if (initial != null)
            selector.selectCountry(initial);

        return selector;
    }

    public void setOnCountryChangedListener(OnCountryChangedListener listener) {
        this.listener = listener;
    }

    /** Lists a country the services data may not have */
    public void addCountry(String country) {
        adapter.addCountry(country);
    }

    public void selectCountry(String country) {
        int position = adapter.getCountryPosition(country);
        if (position >= 0)
            spinner.setSelection(position);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        String country = adapter.getCountry(position);
        if (servicesList != null)
            servicesList.setCountryFilter(country);
        if (listener != null)
            listener.onCountryChanged(country);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
