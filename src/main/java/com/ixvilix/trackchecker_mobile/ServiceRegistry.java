package com.ixvilix.trackchecker_mobile;

import android.text.TextUtils;

import com.ixvilix.trackchecker_mobile.data.ServicesData;
import com.ixvilix.trackchecker_mobile.util.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Delivery services by id and by country. The catalogue is the services data; tracks are checked
 * on the services stored in the database (the wizard's services DB update).
 */
public class ServiceRegistry {
	private final Map<String, DeliveryService> services = new LinkedHashMap<>();
	private final Map<String, List<DeliveryService>> countries = new TreeMap<>();
	private final DbHelper dbHelper;

	public ServiceRegistry(ServicesData data, DbHelper dbHelper) {
		this.dbHelper = dbHelper;
		if (data != null) {
			for (DeliveryService service : data.getServices()) {
				services.put(service.getSid(), service);
				List<DeliveryService> list = countries.get(service.getParam("cntry", ""));
				if (list == null) {
					countries.put(service.getParam("cntry", ""), list = new ArrayList<>());
				}
				list.add(service);
			}
		}
	}

	/** Splits "a|b" into its ids; empty parts are left out */
	public static String[] splitServiceIds(String serviceIds) {
		List<String> ids = new ArrayList<>();
		if (!TextUtils.isEmpty(serviceIds)) {
			for (String id : serviceIds.split("\\|")) {
				if (!id.isEmpty()) {
					ids.add(id);
				}
			}
		}
		return ids.toArray(new String[0]);
	}

	public DeliveryService getService(String sid) {
		return services.get(sid);
	}

	/** Services by country code */
	public Map<String, List<DeliveryService>> getCountries() {
		return countries;
	}

	/** The country's default services as "a|b", or null when it has none */
	public String getDefaultServices(String country) {
		List<String> ids = new ArrayList<>();
		List<DeliveryService> list = countries.get(country);
		if (list != null) {
			for (DeliveryService service : list) {
				if (service.getBoolParam("default", false)) {
					ids.add(service.getSid());
				}
			}
		}
		return ids.isEmpty() ? null : Utils.join(ids, "|");
	}

	/** The ids among sids that are stored in the services DB and known to the catalogue */
	public List<String> getSidsOf(Collection<String> sids) {
		Set<String> stored = dbHelper.getStoredServiceIds();
		List<String> result = new ArrayList<>();
		for (String sid : sids) {
			if (stored.contains(sid) && services.containsKey(sid)) {
				result.add(sid);
			}
		}
		return result;
	}

	public List<DeliveryService> getServices(Collection<String> sids) {
		List<DeliveryService> result = new ArrayList<>();
		for (String sid : sids) {
			DeliveryService service = services.get(sid);
			if (service != null) {
				result.add(service);
			}
		}
		return result;
	}

	/** Ids of the stored, supported services whose mask the number fits */
	public List<String> getServicesFor(String trackNo) {
		List<String> result = new ArrayList<>();
		for (DeliveryService service : getServices(getSidsOf(services.keySet()))) {
			if (!service.isUnsupported() && service.matchesMask(trackNo)) {
				result.add(service.getSid());
			}
		}
		return result;
	}

	/** A track is valid while at least one of its services is stored in the services DB */
	public boolean isValid(Track track) {
		return !getSidsOf(track.getSids()).isEmpty();
	}
}
