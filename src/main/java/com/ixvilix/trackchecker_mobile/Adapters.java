/*
 * Builds a spinner adapter that keeps a list of country codes beside the titles it shows, so a
 * selected position maps back to a code. The constructor orders the codes this way: null for all
 * countries when asked, then the top country if it is among the given codes, then the remaining
 * codes in their given order without repeats. addCountry appends later codes the same way.
 */
package com.ixvilix.trackchecker_mobile;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * List adapters
 */
public final class Adapters {
    private Adapters() {
    }

    /**
     * Country codes shown by name in a spinner; with the "all countries" item first (its country
     * is null) when asked, and a top country right after it
     */
    public static class CountryAdapter extends ArrayAdapter<String> {
        /**
         * Codes in display order; index i matches the i-th title added to the adapter, which
         * getCountry and getCountryPosition rely on.
         */
        private final List<String> countries = new ArrayList<>();

        public CountryAdapter(Context context, String topCountry, List<String> countryCodes, boolean withAll) {
            super(context, android.R.layout.simple_spinner_item);
            setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            if (withAll)
                countries.add(null);
            // The top country is placed only when countryCodes holds it, e.g. top "RU" with codes
            // [DE, RU] and withAll gives [null, RU, DE].
            if (topCountry != null && countryCodes.contains(topCountry))
                countries.add(topCountry);
            for (String country : countryCodes) {
                // Skips the top country already placed and any code repeated in countryCodes.
                if (!countries.contains(country))
                    countries.add(country);
            }
            for (String country : countries) {
                add(getTitle(country));
            }
        }

        public String getCountry(int position) {
            return countries.get(position);
        }

        public int getCountryPosition(String country) {
            // Returns -1 for a code not in the list; null finds the all-countries item when it was
            // added.
            return countries.indexOf(country);
        }

        public void addCountry(String country) {
            if (!countries.contains(country)) {
                countries.add(country);
                add(getTitle(country));
            }
        }

        /**
         * Titles are the all-countries string for null, the international string for "000",
         * otherwise the region's display name in the default locale, falling back to the raw code
         * when the platform has no name for it.
         */
        private String getTitle(String country) {
            if (country == null)
                return getContext().getString(R.string.str_all_countries);
            if ("000".equals(country))
                return getContext().getString(R.string.str_international);
            String name = new Locale("", country).getDisplayCountry();
            return name.isEmpty() ? country : name;
        }
    }
}
