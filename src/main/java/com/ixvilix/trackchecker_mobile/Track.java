package com.ixvilix.trackchecker_mobile;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A track: its numbers, the services it is checked on, its events and flags. Once attached to
 * the database, every change is written through to it.
 */
public class Track {
	private final long id;
	private final String title;
	private final List<String> trackNos;
	private Set<String> sids;
	private final Set<String> finalSids;
	private boolean notified;
	private boolean needsUpdate;
	private final boolean archived;
	private final boolean disabled;
	private final long pausedUntil;
	private final List<TrackEvent> events;
	private volatile int updateCount;
	private DbHelper database;

	/** Reads a row of the tracks table */
	public Track(Cursor c, List<TrackEvent> events) {
		id = c.getLong(c.getColumnIndexOrThrow("_id"));
		title = c.getString(c.getColumnIndexOrThrow("title"));
		trackNos = new ArrayList<>(Arrays.asList(ServiceRegistry.splitServiceIds(c.getString(c.getColumnIndexOrThrow("tracknos")))));
		sids = new LinkedHashSet<>(Arrays.asList(ServiceRegistry.splitServiceIds(c.getString(c.getColumnIndexOrThrow("sids")))));
		finalSids = new LinkedHashSet<>(Arrays.asList(ServiceRegistry.splitServiceIds(c.getString(c.getColumnIndexOrThrow("final_sids")))));
		notified = c.getInt(c.getColumnIndexOrThrow("notified")) != 0;
		needsUpdate = c.getInt(c.getColumnIndexOrThrow("needs_update")) != 0;
		archived = c.getInt(c.getColumnIndexOrThrow("archived")) != 0;
		disabled = c.getInt(c.getColumnIndexOrThrow("disabled")) != 0;
		pausedUntil = c.getLong(c.getColumnIndexOrThrow("paused_until"));
		this.events = events;
	}

	public void attachDatabase(DbHelper database) {
		this.database = database;
	}

	private void changed() {
		updateCount++;
		if (database != null) {
			database.updateTrack(this);
		}
	}

	public long getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public synchronized List<String> getTrackNos() {
		return new ArrayList<>(trackNos);
	}

	public synchronized void addTrackNo(String trackNo) {
		trackNos.add(trackNo);
		changed();
	}

	public synchronized Set<String> getSids() {
		return new LinkedHashSet<>(sids);
	}

	public synchronized void setSids(Set<String> sids) {
		this.sids = new LinkedHashSet<>(sids);
		changed();
	}

	public synchronized Set<String> getFinalSids() {
		return new LinkedHashSet<>(finalSids);
	}

	/** Number of changes to the numbers, services and flags since the track was read */
	public int getUpdateCount() {
		return updateCount;
	}

	/** The service has shown a final status */
	public synchronized boolean isFinalizedOn(String sid) {
		return finalSids.contains(sid);
	}

	/** Delivered: every service of the track has shown a final status */
	public synchronized boolean isFinalized() {
		return !finalSids.isEmpty() && finalSids.containsAll(sids);
	}

	/** The service is still one the track is checked on, so its news are the track's */
	public synchronized boolean isCheckedOn(String sid) {
		return sids.contains(sid);
	}

	public boolean isNotified() {
		return notified;
	}

	public void setNotified(boolean notified) {
		this.notified = notified;
		changed();
	}

	public boolean needsUpdate() {
		return needsUpdate;
	}

	/** Marks the track as changed since the user last saw it */
	public void setNeedsUpdate(boolean needsUpdate) {
		this.needsUpdate = needsUpdate;
		changed();
	}

	public boolean isArchived() {
		return archived;
	}

	public boolean isDisabled() {
		return disabled;
	}

	/**
	 * @param now True to ask whether the pause still lasts, false whether one was set at all
	 */
	public boolean isPaused(boolean now) {
		return now ? pausedUntil > System.currentTimeMillis() : pausedUntil != 0;
	}

	public synchronized int getEventCount() {
		return events.size();
	}

	/**
	 * Takes a parsed event into the track. Returns it, marked new, when the track did not have
	 * it (a final one marks the track delivered on its service), or null when it had.
	 */
	public synchronized TrackEvent getEvent(TrackEvent parsed, int position) {
		for (TrackEvent event : events) {
			if (event.sameAs(parsed)) {
				return null;
			}
		}
		parsed.trackId = id;
		parsed.isNew = true;
		events.add(parsed);
		if (parsed.isFinal && finalSids.add(parsed.sid)) {
			changed();
		}
		return parsed;
	}

	/** Takes over the numbers and services of another track (consolidation) */
	public synchronized void merge(Track other) {
		for (String trackNo : other.getTrackNos()) {
			if (!containsIgnoreCase(trackNos, trackNo)) {
				trackNos.add(trackNo);
			}
		}
		sids.addAll(other.getSids());
		finalSids.addAll(other.getFinalSids());
		events.addAll(other.events);
		changed();
	}

	static boolean containsIgnoreCase(Collection<String> list, String value) {
		for (String item : list) {
			if (item.equalsIgnoreCase(value)) {
				return true;
			}
		}
		return false;
	}
}
