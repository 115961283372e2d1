/*
 * Periodically compares the red-stage ids now in the database with those saved in preferences on
 * the previous run, and shows a notification when any id is new. Each run records its start time,
 * enqueues the periodic schedule again and reads the current ids. It then diffs them against the
 * comma-separated preference and overwrites that preference with the full current set. That
 * preference is the only state carried from one run to the next.
 */
package com.ixvilix.trackchecker_mobile.services;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.ixvilix.trackchecker_mobile.AppLogger;
import com.ixvilix.trackchecker_mobile.Notifier;
import com.ixvilix.trackchecker_mobile.Prefs;
import com.ixvilix.trackchecker_mobile.DbHelper;
import com.ixvilix.trackchecker_mobile.TC_Application;

import com.google.common.base.Joiner;
import com.google.common.base.Predicates;
import com.google.common.base.Splitter;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;
import com.google.common.primitives.Longs;

import java.util.Set;
import java.util.concurrent.TimeUnit;

public class TC_RedStageCheckerWorker extends Worker {
	static final String TAG = TC_RedStageCheckerWorker.class.getSimpleName();

	public TC_RedStageCheckerWorker(
	    @NonNull Context context,
	    @NonNull WorkerParameters params) {
		super(context, params);
	}

	/**
	 * Enqueues a 12-hour periodic request under the unique name TAG; with KEEP, a call while the
	 * work is already scheduled leaves that schedule as it is, so calling this from doWork does
	 * not restart the period.
	 */
	public static void scheduleWork(Context context) {
		PeriodicWorkRequest work = new PeriodicWorkRequest.Builder(
		    TC_RedStageCheckerWorker.class, 12, TimeUnit.HOURS)
		    .build();
		WorkManager.getInstance(context).enqueueUniquePeriodicWork(TAG, ExistingPeriodicWorkPolicy.KEEP, work);
	}

	@NonNull
	@Override
	public Result doWork() {
		AppLogger.info(TAG + " starts");
		Prefs.putCurrentTime(Prefs.RED_STAGE_CHECK_TIME);

		scheduleWork(getApplicationContext());

		DbHelper redStageStore = TC_Application.getInstance().dbHelper;

		// Without a database helper the comparison is skipped entirely and the run still returns
		// success.
		if (redStageStore != null) {
			long[] redStages = redStageStore.getRedStageIds();
			int redCount = redStages.length;

			AppLogger.infoFormat(TAG + " red stage db count: %1$d", redCount);

			// An empty table clears the saved ids, so every id that appears later counts as new;
			// this run reports failure.
			if (redCount == 0) {
				Prefs.putString(Prefs.RED_STAGE_IDS, "");

				return Result.failure();
			}

			Set<Long> redStageItemIds = Sets.newHashSet(Longs.asList(redStages));

			// Joined before removeAll below, so the saved string holds every current id, not only
			// the new ones. Example: database {1,2,3} and preference "1,2" give a notification,
			// and the preference becomes "1,2,3".
			final String redStageItemIdsString = Joiner.on(',').join(redStageItemIds);

			String redStagesPref = Prefs.getString(Prefs.RED_STAGE_IDS, "");

			// ids stored on the previous run
			Set<Long> lastSeenRed = Sets.newHashSet(Iterables.filter(Iterables.transform(Splitter.on(",").omitEmptyStrings().split(redStagesPref), Long::parseLong), Predicates.notNull()));

			AppLogger.infoFormat(TAG + " red stage pref count: %1$d", lastSeenRed.size());

			// Leaves only ids absent on the last run; the notification is passed the total
			// redCount, not the number of new ids.
			redStageItemIds.removeAll(lastSeenRed);

			// found new stages
			if (redStageItemIds.size() > 0) {
				Notifier.getInstance().showRedStageNotification(redCount);
			}

			Prefs.putString(Prefs.RED_STAGE_IDS, redStageItemIdsString);
		}

		AppLogger.info(TAG + " ends");

		return Result.success();
	}
}
