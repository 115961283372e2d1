package com.ixvilix.trackchecker_mobile.data;

import android.content.Context;

import com.google.common.io.ByteStreams;
import com.ixvilix.trackchecker_mobile.AppLogger;
import com.ixvilix.trackchecker_mobile.DeliveryService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The services data file "services.dat" (JSON: version and service definitions). The files dir
 * copy, installed by the services updates, is preferred over the bundled asset while it is valid.
 */
public class ServicesData {
	public static final String FILE_NAME = "services.dat";

	private final int version;
	private final List<DeliveryService> services = new ArrayList<>();

	private ServicesData(JSONObject json) throws JSONException {
		version = json.getInt("version");
		JSONArray list = json.getJSONArray("services");
		for (int i = 0; i < list.length(); i++) {
			services.add(new DeliveryService(list.getJSONObject(i)));
		}
	}

	/** Loads the installed services data, else the bundled one; null when neither is valid */
	public static ServicesData load(Context context) {
		File installed = new File(context.getFilesDir(), FILE_NAME);
		if (installed.isFile()) {
			try {
				return new ServicesData(parse(new FileInputStream(installed)));
			} catch (IOException | JSONException e) {
				AppLogger.error("Installed services data is not valid: " + e);
			}
		}
		try {
			return new ServicesData(parse(context.getAssets().open(FILE_NAME)));
		} catch (IOException | JSONException e) {
			AppLogger.error("Bundled services data is not valid: " + e);
			return null;
		}
	}

	/**
	 * Returns the version of the services data in the stream, or null when the data is not valid.
	 * The stream is closed.
	 */
	public static String readVersion(InputStream in) {
		try {
			return String.valueOf(parse(in).getInt("version"));
		} catch (IOException | JSONException e) {
			return null;
		}
	}

	private static JSONObject parse(InputStream in) throws IOException, JSONException {
		byte[] data;
		try (InputStream input = in) {
			data = ByteStreams.toByteArray(input);
		}
		JSONObject json = new JSONObject(new String(data, StandardCharsets.UTF_8));
		if (json.getInt("version") <= 0) {
			throw new JSONException("version is not positive");
		}
		JSONArray list = json.getJSONArray("services");
		for (int i = 0; i < list.length(); i++) {
			if (list.getJSONObject(i).optString("sid").isEmpty()) {
				throw new JSONException("service without sid at " + i);
			}
		}
		return json;
	}

	public int getVersion() {
		return version;
	}

	public List<DeliveryService> getServices() {
		return services;
	}

	/** Country codes of the services, in their order of appearance */
	public Collection<String> getCountries() {
		Set<String> countries = new LinkedHashSet<>();
		for (DeliveryService service : services) {
			countries.add(service.getParam("cntry", ""));
		}
		return countries;
	}
}
