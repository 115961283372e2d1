/*
 * Folds tracks that share any track number into the first such track in the order getTracks
 * returns them, through dbHelper.mergeTracks. A map from upper-cased number to kept track grows as
 * tracks are visited, and a merged track's numbers point at its target, so later tracks reach that
 * same target.
 */
package com.ixvilix.trackchecker_mobile.util;

import com.ixvilix.trackchecker_mobile.AppLogger;
import com.ixvilix.trackchecker_mobile.DbHelper;
import com.ixvilix.trackchecker_mobile.TC_Application;
import com.ixvilix.trackchecker_mobile.Track;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Merges tracks that share a track number into the first of them
 */
public final class TC_TracksConsolidationWorker {
	private TC_TracksConsolidationWorker() {
	}

	public static void consolidate(TC_Application app) {
		Map<String, Track> trackByNo = new HashMap<>();
		for (Track track : app.dbHelper.getTracks(DbHelper.TRACKS_ALL)) {
			Track target = null;
			for (String trackNo : track.getTrackNos()) {
				target = trackByNo.get(trackNo.toUpperCase(Locale.ROOT));
				if (target != null) {
					break;
				}
			}
			if (target != null) {
				AppLogger.infoFormat("Consolidating track %1$d into %2$d", track.getId(), target.getId());
				app.dbHelper.mergeTracks(target, track);
			}
			for (String trackNo : track.getTrackNos()) {
				// Example: track 1 {A}, track 2 {A, B}, track 3 {B}: track 2 merges into 1, B maps
				// to 1, so track 3 merges into 1.
				trackByNo.putIfAbsent(trackNo.toUpperCase(Locale.ROOT), target != null ? target : track);
			}
		}
	}
}
