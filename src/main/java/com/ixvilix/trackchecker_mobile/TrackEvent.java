package com.ixvilix.trackchecker_mobile;

import java.util.Objects;

/**
 * One event of a track as a service's tracking page shows it
 */
public class TrackEvent {
	public long id;
	public long trackId;
	public final String sid;
	public final String trackNo;
	public final String date;
	public final String status;
	public final String place;
	/** The status matches the service's "final" regex */
	public final boolean isFinal;

	// First seen in this update
	boolean isNew;

	public TrackEvent(String sid, String trackNo, String date, String status, String place, boolean isFinal) {
		this.sid = sid;
		this.trackNo = trackNo;
		this.date = date;
		this.status = status;
		this.place = place;
		this.isFinal = isFinal;
	}

	public boolean isNew() {
		return isNew;
	}

	/** Same service, number, date and status */
	boolean sameAs(TrackEvent other) {
		return Objects.equals(sid, other.sid) && Objects.equals(trackNo, other.trackNo)
				&& Objects.equals(date, other.date) && Objects.equals(status, other.status);
	}
}
