/*
 * Counts tracks in the red stage about once a day and raises a notification when there are any.
 * `schedule` cancels any earlier alarm and, when enabled and not asked to clear, arms a daily
 * inexact RTC alarm that starts this service, anchored on the last run time kept in `Prefs`.
 * `onHandleIntent` records that run time first, then asks the database helper for red-stage ids
 * and passes a nonzero count to the notifier.
 */
package com.ixvilix.trackchecker_mobile.services;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.ixvilix.trackchecker_mobile.AppLogger;
import com.ixvilix.trackchecker_mobile.Notifier;
import com.ixvilix.trackchecker_mobile.Prefs;
import com.ixvilix.trackchecker_mobile.R;
import com.ixvilix.trackchecker_mobile.NotificationType;
import com.ixvilix.trackchecker_mobile.TC_Application;
import com.ixvilix.trackchecker_mobile.DbHelper;
import com.ixvilix.trackchecker_mobile.util.TimeUtils;

public class TC_RedStageCheckerService extends IntentService {
	public static final String tag = TC_RedStageCheckerService.class.getSimpleName();
	
    public TC_RedStageCheckerService() {
        super(tag);
    }
    
	/**
	 * Example: last run stored at 08:00 yesterday and now is 09:00 today, so stored + one day is
	 * 08:00 today, which is past, and the alarm goes one minute from now; with no stored time the
	 * default now minus a day also lands on the one-minute case.
	 */
	public static void schedule(Context c, boolean clear) {					
		// On API 26 and above only this value decides.
		boolean enable = NotificationType.TRACK_RED_STAGE.isEnabled();
		
		// before API 26 the notification preference decides
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			enable = Prefs.getBooleanRes(R.string.key_notify_alert_xdate, true);
		} 
		
		AlarmManager alarm = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
		
        // Should never happen
        if (alarm == null)
            return;
		
		// Request code 0 and an identical intent match any earlier PendingIntent for this service,
		// so the cancel below removes the previous alarm before one is armed again.
		PendingIntent redStageIntent = PendingIntent.getService(c,  0, new Intent(c, TC_RedStageCheckerService.class), 0);

        // cancel existing alarm first
        alarm.cancel(redStageIntent);

        if (enable && !clear) {
            long now = System.currentTimeMillis();
            long time = Prefs.getLong(Prefs.RED_STAGE_CHECK_TIME, now - AlarmManager.INTERVAL_DAY);
            
            time += AlarmManager.INTERVAL_DAY; // every day
            if (time <= now) {
                time = now + 60 * 1000; // in a 1 minute if it's time is off
            }

            AppLogger.debug("SCHEDULER: Next scheduled " + tag + " check time: "
                    + TimeUtils.formatTime(c, time, false));

            // schedule an alarm
            alarm.setInexactRepeating(AlarmManager.RTC, time, AlarmManager.INTERVAL_DAY, redStageIntent);
        }
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		AppLogger.info(tag + " starts");

		if (intent != null) {
			// The run time is stamped before any database work, so the next `schedule` call
			// anchors on this run even when the store is missing or the count is zero.
			Prefs.putLong(Prefs.RED_STAGE_CHECK_TIME, System.currentTimeMillis());

            TC_Application app = TC_Application.getInstance();
            DbHelper store = app.dbHelper;

            // When the helper is null nothing is counted or shown, but the run time above is
            // already saved.
            if (store != null) {
                int redStageCount = store.getRedStageIds().length;

                AppLogger.infoFormat(tag + " red stage count: %1$d", redStageCount);

                if (redStageCount != 0) {
                    Notifier.getInstance().showRedStageNotification(redStageCount);
                }
            }
		}

		AppLogger.info(tag + " ends");
	}	
}
