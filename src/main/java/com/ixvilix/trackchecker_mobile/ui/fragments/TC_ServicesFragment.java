/*
 * Lists services for selection with a country spinner, a search text filter and a "show all" menu
 * item, keeping a count text in step with the list. `onCreateView` inflates the layout, reads the
 * show-all preference and builds the country filter from the application's services data.
 * `onCreateOptionsMenu` wires the SearchView and stores the show-all item. Search, close and
 * collapse callbacks all go through `applyFilter`, which needs that item to exist, and every
 * change ends by re-reading the list count.
 */
package com.ixvilix.trackchecker_mobile.ui.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;

import com.ixvilix.trackchecker_mobile.Adapters;
import com.ixvilix.trackchecker_mobile.R;
import com.ixvilix.trackchecker_mobile.Prefs;
import com.ixvilix.trackchecker_mobile.TC_Application;
import com.ixvilix.trackchecker_mobile.ui.views.TC_ServicesListView;

import java.util.ArrayList;

public class TC_ServicesFragment extends Fragment
	implements SearchView.OnQueryTextListener, SearchView.OnCloseListener, MenuItem.OnActionExpandListener {

	private TC_ServicesListView servicesList;
	private Adapters.CountryAdapter countryAdapter;
	private Spinner countrySpinner;
	private TextView counterView;
	private MenuItem showAllItem;
    
  	/**
  	 * Starts as the inverse of the "selected only" preference and becomes true once the user picks
  	 * show all; the menu item is hidden whenever this is true when the menu is built.
  	 */
  	private boolean showAllServices;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);		
		// Without this the fragment's options menu callbacks are never called.
		setHasOptionsMenu(true);
	}
	
	private void setupCountryFilter() {
		TC_Application app = TC_Application.getInstance();
		// The countries are copied into a new list that the adapter gets.
		ArrayList<String> list = new ArrayList<>(app.servicesData.getCountries());

		countryAdapter = new Adapters.CountryAdapter(getActivity(), null, list, true);

		countrySpinner.setAdapter(countryAdapter);
		countrySpinner.setSelection(0);
		// The counter reflects the list before any country filter is applied.
		updateCounter();
		
		countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

		    @Override
		    public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
		        // Each selection replaces the list's country filter with the country at that
		        // adapter position and refreshes the count.
		        servicesList.setCountryFilter(countryAdapter.getCountry(position));
		        updateCounter();
		    }

		    @Override
		    public void onNothingSelected(AdapterView<?> parentView) {
		    }

		});
	}
	
	private void applyFilter(String filter) {
		// Show all is enabled only while the search text is non-empty; null or "" from close or
		// collapse disables it.
		showAllItem.setEnabled(!TextUtils.isEmpty(filter));
		servicesList.setFilter(filter);
		updateCounter();		
	}
	
	private void updateCounter() {
		counterView.setText(getString(R.string.str_counter_fmt,servicesList.getCount()));		
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.edit_track_services_menu, menu);
		
		final MenuItem searchMenu = menu.findItem(R.id.ps_action_search);
		searchMenu.setOnActionExpandListener(this);
		
		final SearchView searchView = (SearchView) searchMenu.getActionView();
		if (searchView != null) {
		    searchView.setQueryHint(getString(R.string.action_filter));
		    searchView.setOnQueryTextListener(this);
		}		
		
		showAllItem = menu.findItem(R.id.menu_show_all_services);
		showAllItem.setVisible(!showAllServices);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated with a null parent, so the root view has no container layout parameters while
		// inflating.
		View v = inflater.inflate(R.layout.edit_track_services_frag, null);
		
		servicesList = v.findViewById(R.id.services_list);
        servicesList.setCheckedFirst(true);

		// Must be set before the menu is created, because `onCreateOptionsMenu` reads it to decide
		// whether the show-all item is visible.
		showAllServices = !Prefs.getBoolean(Prefs.SERVICES_SELECTED_ONLY, false);
		
		countrySpinner = v.findViewById(R.id.countries);
		counterView = v.findViewById(R.id.counter);		
		
		setupCountryFilter();
						
		return v;
	}

	@Override
	public boolean onClose() {
		// Closing the search clears the text filter, just as collapsing the menu item does.
		applyFilter(null);
		return true;
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		applyFilter(newText);					
		return true;
	}

	@Override
	public boolean onMenuItemActionCollapse(MenuItem item) {
		applyFilter(null);
		return true;
	}

	@Override
	public boolean onMenuItemActionExpand(MenuItem item) {
		// Returning true lets the search item expand.
		return true;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		applyFilter(query);					
		return true;
	}
	

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_show_all_services:
			servicesList.showAll();
			// Sets the same text as `updateCounter`, after the list has switched to showing all
			// services.
			counterView.setText(getString(R.string.str_counter_fmt,servicesList.getCount()));
			// Keeps the show-all item hidden if the menu is created again.
			showAllServices = true;
			return true;			
		}
		
		return super.onOptionsItemSelected(item);
	}	
}
