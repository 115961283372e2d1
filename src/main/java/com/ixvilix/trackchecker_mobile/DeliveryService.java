package com.ixvilix.trackchecker_mobile;

import android.text.TextUtils;

import org.json.JSONObject;

import java.util.regex.Pattern;

/**
 * One delivery service definition from the services data: "sid", "name", "cntry", "default",
 * "mask", "url", "event", "final", "tracknos", "noparal"
 */
public class DeliveryService {
	/** Country the services list is being built for; set by its callers around list building */
	public static final ThreadLocal<String> countryContext = new ThreadLocal<>();

	private final JSONObject params;

	public DeliveryService(JSONObject params) {
		this.params = params;
	}

	public String getSid() {
		return params.optString("sid");
	}

	public String getParam(String key) {
		return getParam(key, null);
	}

	public String getParam(String key, String defValue) {
		return params.isNull(key) ? defValue : params.optString(key, defValue);
	}

	public boolean getBoolParam(String key, boolean defValue) {
		return params.optBoolean(key, defValue);
	}

	/** A service without a tracking page can not be checked */
	public boolean isUnsupported() {
		return TextUtils.isEmpty(getParam("url"));
	}

	/** True when the number fits the service's "mask" regex, or the service has none */
	public boolean matchesMask(String trackNo) {
		String mask = getParam("mask");
		return TextUtils.isEmpty(mask) || Pattern.matches(mask, trackNo);
	}
}
