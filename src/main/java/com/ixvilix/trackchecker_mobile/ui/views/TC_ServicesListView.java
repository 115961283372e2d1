package com.ixvilix.trackchecker_mobile.ui.views;

import android.content.Context;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.ixvilix.trackchecker_mobile.DeliveryService;
import com.ixvilix.trackchecker_mobile.Prefs;
import com.ixvilix.trackchecker_mobile.ServiceRegistry;
import com.ixvilix.trackchecker_mobile.TC_Application;
import com.ixvilix.trackchecker_mobile.util.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * List of checkable services of the services data, filtered by country and by text. Built for a
 * country context (DeliveryService.countryContext) it lists the international ("000") services
 * too. With the selected-only setting it lists the user's services until showAll.
 */
public class TC_ServicesListView extends ListView {
    public interface OnSelectionChangedListener {
        void onSelectionChanged();
    }

    private final List<DeliveryService> rows = new ArrayList<>();
    private final Set<String> checked = new LinkedHashSet<>();
    private final ArrayAdapter<String> adapter;
    private String countryFilter;
    private boolean withInternational;
    private String textFilter;
    private boolean checkedFirst;
    private boolean limitedSelection;
    private boolean selectedOnly = Prefs.getBoolean(Prefs.SERVICES_SELECTED_ONLY, false);
    private OnSelectionChangedListener selectionListener;

    public TC_ServicesListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setChoiceMode(CHOICE_MODE_MULTIPLE);

        adapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_multiple_choice) {
            // With limited selection, services that can not be checked on can not be chosen
            @Override
            public boolean isEnabled(int position) {
                return !limitedSelection || !rows.get(position).isUnsupported();
            }
        };
        setAdapter(adapter);

        setOnItemClickListener((parent, view, position, id) -> {
            String sid = rows.get(position).getSid();
            if (isItemChecked(position))
                checked.add(sid);
            else
                checked.remove(sid);

            if (selectionListener != null)
                selectionListener.onSelectionChanged();
        });

        rebuild();
    }

    /** Lists the services of a country (null for all) */
    public void setCountryFilter(String country) {
        countryFilter = country;
        withInternational = DeliveryService.countryContext.get() != null;
        rebuild();
    }

    /** Lists the services whose name or id contains the text (null for all) */
    public void setFilter(String filter) {
        textFilter = filter;
        rebuild();
    }

    /** Checks the services "a|b" instead of the checked ones */
    public void setCheckedList(String serviceIds) {
        checked.clear();
        ServiceRegistry registry = TC_Application.getInstance().serviceRegistry;
        for (String sid : ServiceRegistry.splitServiceIds(serviceIds)) {
            DeliveryService service = registry.getService(sid);
            if (service != null && !(limitedSelection && service.isUnsupported()))
                checked.add(sid);
        }
        rebuild();

        if (selectionListener != null)
            selectionListener.onSelectionChanged();
    }

    /** The checked services as "a|b", or null when none is checked */
    public String getChecked() {
        return checked.isEmpty() ? null : Utils.join(checked, "|");
    }

    public int getCheckedCount() {
        return checked.size();
    }

    public void setCheckedFirst(boolean checkedFirst) {
        this.checkedFirst = checkedFirst;
        rebuild();
    }

    /** Only services that can be checked on may be chosen */
    public void setLimitedSelection(boolean limitedSelection) {
        this.limitedSelection = limitedSelection;
    }

    public void setOnSelectionChangedListener(OnSelectionChangedListener listener) {
        selectionListener = listener;
    }

    /** Lists the services the selected-only setting hid */
    public void showAll() {
        selectedOnly = false;
        rebuild();
    }

    // The checked services, not the positions saved before a rebuild, decide the ticks
    @Override
    public void onRestoreInstanceState(Parcelable state) {
        super.onRestoreInstanceState(state);
        for (int i = 0; i < rows.size(); i++)
            setItemChecked(i, checked.contains(rows.get(i).getSid()));
    }

    private void rebuild() {
        rows.clear();
        clearChoices();
        adapter.clear();

        TC_Application app = TC_Application.getInstance();
        if (app.servicesData == null)
            return;

        List<String> userServices = Arrays.asList(ServiceRegistry.splitServiceIds(Prefs.getString(Prefs.KEY_SERVICES, "")));
        String text = TextUtils.isEmpty(textFilter) ? null : textFilter.toLowerCase(Locale.ROOT);
        for (DeliveryService service : app.servicesData.getServices()) {
            String country = service.getParam("cntry", "");
            if (countryFilter != null && !countryFilter.equalsIgnoreCase(country)
                    && !(withInternational && "000".equals(country)))
                continue;
            if (selectedOnly && !userServices.contains(service.getSid()))
                continue;
            if (text != null && !service.getParam("name", "").toLowerCase(Locale.ROOT).contains(text)
                    && !service.getSid().toLowerCase(Locale.ROOT).contains(text))
                continue;
            rows.add(service);
        }

        if (checkedFirst)
            rows.sort((a, b) -> Boolean.compare(!checked.contains(a.getSid()), !checked.contains(b.getSid())));

        for (int i = 0; i < rows.size(); i++) {
            adapter.add(rows.get(i).getParam("name", rows.get(i).getSid()));
            setItemChecked(i, checked.contains(rows.get(i).getSid()));
        }
    }
}
