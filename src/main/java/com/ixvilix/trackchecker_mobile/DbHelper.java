/*
 * Holds the SQLite schema of three tables and the queries on it: tracks with their flags, events
 * tied to a track by track_id, and stored service ids with their country. Reads build Track
 * objects by running a second query for each row's events. Writes go back through updateTrack and
 * saveEvent, and a Track attached to this helper calls updateTrack on each change. Lists of
 * numbers and service ids are stored as one text column joined with "|", and id queries return
 * long arrays through queryIds.
 */
package com.ixvilix.trackchecker_mobile;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.ixvilix.trackchecker_mobile.util.Utils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The application database: tracks, their events and the services stored by the services DB
 * update. Track numbers and service ids are kept as "a|b" lists.
 */
public class DbHelper extends SQLiteOpenHelper {
	/**
	 * Selector for getTracks: any value other than TRACKS_ACTIVE reads every row, archived ones
	 * included.
	 */
	public static final int TRACKS_ALL = 0;
	/** Tracks that are not archived */
	public static final int TRACKS_ACTIVE = 1;

	/**
	 * Counts filled in by getStatistics.
	 */
	public static class Statistics {
		public long tracksTotal;
		public long tracksDelivered;
		public long eventsTotal;
	}

	public DbHelper(Context context) {
		// File tracks.db at schema version 1; onUpgrade is empty, so raising the version alone
		// leaves existing tables as they are.
		super(context, "tracks.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Flags are 0/1 integers; paused_until and storage_till hold epoch milliseconds with 0
		// meaning unset, as getRedStageIds and Track.isPaused read them.
		db.execSQL("CREATE TABLE tracks (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT,"
				+ " tracknos TEXT NOT NULL, sids TEXT, final_sids TEXT, delivered INTEGER DEFAULT 0,"
				+ " notified INTEGER DEFAULT 0, archived INTEGER DEFAULT 0, paused_until INTEGER DEFAULT 0,"
				+ " disabled INTEGER DEFAULT 0, needs_update INTEGER DEFAULT 0, storage_till INTEGER DEFAULT 0)");
		// Events carry no foreign key: mergeTracks moves them by rewriting track_id, and readTrack
		// selects them by it.
		db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY AUTOINCREMENT, track_id INTEGER NOT NULL,"
				+ " sid TEXT, trackno TEXT, date TEXT, status TEXT, place TEXT, final INTEGER DEFAULT 0)");
		// sid is the primary key, so storeService with CONFLICT_REPLACE overwrites a service
		// stored twice instead of adding a row.
		db.execSQL("CREATE TABLE services (sid TEXT PRIMARY KEY, cntry TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/** True when the services DB holds services */
	public boolean hasData() {
		return DatabaseUtils.queryNumEntries(getReadableDatabase(), "services") > 0;
	}

	public void storeService(String sid, String country) {
		ContentValues values = new ContentValues();
		values.put("sid", sid);
		values.put("cntry", country);
		getWritableDatabase().insertWithOnConflict("services", null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public Set<String> getStoredServiceIds() {
		Set<String> ids = new HashSet<>();
		try (Cursor c = getReadableDatabase().rawQuery("SELECT sid FROM services", null)) {
			while (c.moveToNext()) {
				ids.add(c.getString(0));
			}
		}
		return ids;
	}

	public Statistics getStatistics(boolean includeArchived) {
		SQLiteDatabase db = getReadableDatabase();
		// The filter is spliced into each count; "1" matches every row and still forms valid SQL
		// with the AND clause below, e.g. "1 AND delivered = 1".
		String tracks = includeArchived ? "1" : "archived = 0";
		Statistics stats = new Statistics();
		stats.tracksTotal = DatabaseUtils.queryNumEntries(db, "tracks", tracks);
		stats.tracksDelivered = DatabaseUtils.queryNumEntries(db, "tracks", tracks + " AND delivered = 1");
		// Events are counted through a subquery on the same filter, so events of archived tracks
		// are left out unless includeArchived is set.
		stats.eventsTotal = DatabaseUtils.queryNumEntries(db, "events",
				"track_id IN (SELECT _id FROM tracks WHERE " + tracks + ")");
		return stats;
	}

	/** Tracks of TRACKS_ALL or TRACKS_ACTIVE, with their events */
	public Track[] getTracks(int which) {
		List<Track> tracks = new ArrayList<>();
		try (Cursor c = getReadableDatabase().query("tracks", null,
				which == TRACKS_ACTIVE ? "archived = 0" : null, null, null, null, "_id")) {
			while (c.moveToNext()) {
				tracks.add(readTrack(c));
			}
		}
		return tracks.toArray(new Track[0]);
	}

	public Track getTrack(long id) {
		try (Cursor c = getReadableDatabase().query("tracks", null, "_id = ?",
				new String[]{String.valueOf(id)}, null, null, null)) {
			// Null when no row has this id.
			return c.moveToFirst() ? readTrack(c) : null;
		}
	}

	/**
	 * Runs one events query per track row while the outer cursor is still open; each event gets
	 * its row id and track id, so a later saveEvent updates it instead of inserting a copy.
	 */
	private Track readTrack(Cursor c) {
		long id = c.getLong(c.getColumnIndexOrThrow("_id"));
		List<TrackEvent> events = new ArrayList<>();
		try (Cursor e = getReadableDatabase().query("events", null, "track_id = ?",
				new String[]{String.valueOf(id)}, null, null, "_id")) {
			while (e.moveToNext()) {
				TrackEvent event = new TrackEvent(e.getString(e.getColumnIndexOrThrow("sid")),
						e.getString(e.getColumnIndexOrThrow("trackno")), e.getString(e.getColumnIndexOrThrow("date")),
						e.getString(e.getColumnIndexOrThrow("status")), e.getString(e.getColumnIndexOrThrow("place")),
						e.getInt(e.getColumnIndexOrThrow("final")) != 0);
				event.id = e.getLong(e.getColumnIndexOrThrow("_id"));
				event.trackId = id;
				events.add(event);
			}
		}
		// Track reads its own columns from the cursor, which is still on this row.
		return new Track(c, events);
	}

	/** Writes the track's numbers, services and flags */
	public void updateTrack(Track track) {
		// Title, archived, disabled, paused_until and storage_till are not written here, so those
		// columns keep their stored values; an id with no row changes nothing.
		ContentValues values = new ContentValues();
		values.put("tracknos", Utils.join(track.getTrackNos(), "|"));
		values.put("sids", Utils.join(track.getSids(), "|"));
		values.put("final_sids", Utils.join(track.getFinalSids(), "|"));
		values.put("delivered", track.isFinalized() ? 1 : 0);
		values.put("notified", track.isNotified() ? 1 : 0);
		values.put("needs_update", track.needsUpdate() ? 1 : 0);
		getWritableDatabase().update("tracks", values, "_id = ?", new String[]{String.valueOf(track.getId())});
	}

	/** Inserts a new event (setting its id) or updates a stored one */
	public void saveEvent(TrackEvent event) {
		ContentValues values = new ContentValues();
		values.put("track_id", event.trackId);
		values.put("sid", event.sid);
		values.put("trackno", event.trackNo);
		values.put("date", event.date);
		values.put("status", event.status);
		values.put("place", event.place);
		values.put("final", event.isFinal ? 1 : 0);
		// An id of 0 means not stored yet; insertOrThrow throws on failure instead of returning
		// -1, so the event does not keep an invalid id.
		if (event.id == 0) {
			event.id = getWritableDatabase().insertOrThrow("events", null, values);
		} else {
			getWritableDatabase().update("events", values, "_id = ?", new String[]{String.valueOf(event.id)});
		}
	}

	/**
	 * Ids of the track's events that the events list shows: those whose status contains the
	 * filter, and with ignoreSimilar one event of those with the same date and status
	 */
	public long[] filterEvents(Track track, boolean ignoreSimilar, String filter) {
		// Arguments follow the order of the ? placeholders: track id first, then the LIKE pattern
		// when a filter is set.
		List<String> args = new ArrayList<>();
		args.add(String.valueOf(track.getId()));
		String where = "track_id = ?";
		if (!TextUtils.isEmpty(filter)) {
			where += " AND status LIKE ?";
			// The filter is wrapped in % for a substring match; a % or _ typed inside it also acts
			// as a wildcard.
			args.add("%" + filter + "%");
		}
		// With ignoreSimilar each date and status pair keeps its lowest _id, e.g. events 5, 9 and
		// 12 where 9 repeats the date and status of 5 give [5, 12].
		String sql = ignoreSimilar
				? "SELECT MIN(_id) FROM events WHERE " + where + " GROUP BY date, status ORDER BY 1"
				: "SELECT _id FROM events WHERE " + where + " ORDER BY _id";
		return queryIds(sql, args.toArray(new String[0]));
	}

	/** Tracks whose storage deadline has passed, neither delivered nor archived */
	public long[] getRedStageIds() {
		// Now in epoch milliseconds is bound and compared with storage_till; the > 0 test keeps
		// unset rows out.
		return queryIds("SELECT _id FROM tracks WHERE storage_till > 0 AND storage_till < ?"
				+ " AND delivered = 0 AND archived = 0 ORDER BY _id",
				new String[]{String.valueOf(System.currentTimeMillis())});
	}

	/** Moves the source track's numbers, services and events to the target, then deletes it */
	public void mergeTracks(Track target, Track source) {
		// All steps share one transaction, so a failure rolls back both the target's new columns
		// and the moved events; the in-memory target keeps its merged state though.
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		try {
			// Attaching first makes merge write the combined numbers and services through
			// updateTrack inside this transaction.
			target.attachDatabase(this);
			target.merge(source);
			ContentValues values = new ContentValues();
			values.put("track_id", target.getId());
			// Reassigns the source's event rows in the database; merge only moved the in-memory
			// events.
			db.update("events", values, "track_id = ?", new String[]{String.valueOf(source.getId())});
			db.delete("tracks", "_id = ?", new String[]{String.valueOf(source.getId())});
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Sizes the array from the cursor count, then fills it in row order; an empty result gives an
	 * empty array.
	 */
	private long[] queryIds(String sql, String[] args) {
		try (Cursor c = getReadableDatabase().rawQuery(sql, args)) {
			long[] ids = new long[c.getCount()];
			for (int i = 0; c.moveToNext(); i++) {
				ids[i] = c.getLong(0);
			}
			return ids;
		}
	}
}
