package com.ixvilix.trackchecker_mobile.parser;

import com.ixvilix.trackchecker_mobile.DeliveryService;
import com.ixvilix.trackchecker_mobile.TrackEvent;

import java.util.Collections;
import java.util.List;

/**
 * What a parser found on a tracking page: the events and related track numbers, or an error
 */
public class ParseResult {
	public static final int ERROR_NONE = 0;
	/** The site refuses access (HTTP 401/403) */
	public static final int ERROR_NO_ACCESS = 1;
	/** The site could not be reached */
	public static final int ERROR_NETWORK = 2;
	/** The site answered with another error */
	public static final int ERROR_SITE = 3;

	private final int errorCode;
	private final List<TrackEvent> events;
	private final List<String> trackNos;

	public ParseResult(List<TrackEvent> events, List<String> trackNos) {
		this.errorCode = ERROR_NONE;
		this.events = events;
		this.trackNos = trackNos;
	}

	public ParseResult(int errorCode) {
		this.errorCode = errorCode;
		this.events = Collections.emptyList();
		this.trackNos = Collections.emptyList();
	}

	public boolean isSuccess() {
		return errorCode == ERROR_NONE;
	}

	public boolean hasErrorCode(int code) {
		return errorCode == code;
	}

	public List<TrackEvent> getEvents() {
		return events;
	}

	/** True when an event was new to the track it was taken into */
	public boolean hasChanges() {
		for (TrackEvent event : events) {
			if (event.isNew()) {
				return true;
			}
		}
		return false;
	}

	/** True when the page shows a final status */
	public boolean isFinal() {
		for (TrackEvent event : events) {
			if (event.isFinal) {
				return true;
			}
		}
		return false;
	}

	/** True when the service names related numbers and the page showed some */
	public boolean hasNewTrackNos(DeliveryService service) {
		return service.getParam("tracknos") != null && !trackNos.isEmpty();
	}

	/** Related track numbers the page names, other than the one checked */
	public List<String> getTrackNos() {
		return trackNos;
	}
}
