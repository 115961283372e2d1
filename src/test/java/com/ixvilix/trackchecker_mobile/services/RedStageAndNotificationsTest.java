/*
 * Tests the red-stage check, which finds tracks whose storage_till is already past, through both
 * the WorkManager worker and the older intent service. It also tests what happens when a
 * track-changed notification is removed. Tracks get an expired storage_till, and the tests read
 * back the notification title under each NotificationType id, the ids saved in Prefs.RED_STAGE_IDS
 * and the alarms set. The worker runs through TestWorkerBuilder, and the services are built with
 * Robolectric and have onHandleIntent called directly on the test thread.
 */
package com.ixvilix.trackchecker_mobile.services;

import static com.ixvilix.trackchecker_mobile.TestSupport.addTrack;
import static com.ixvilix.trackchecker_mobile.TestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import androidx.work.ListenableWorker;
import androidx.work.testing.TestWorkerBuilder;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.ixvilix.trackchecker_mobile.DbHelper;
import com.ixvilix.trackchecker_mobile.Notifier;
import com.ixvilix.trackchecker_mobile.NotificationType;
import com.ixvilix.trackchecker_mobile.Prefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.List;
import java.util.concurrent.Executors;

/** Red-stage checks (worker and older service) and the removed-notification handler */
@RunWith(RobolectricTestRunner.class)
public class RedStageAndNotificationsTest {
    private ShadowNotificationManager notifications;
    private DbHelper db;

    @Before
    public void setUp() {
        // Runs before each test, so any WorkManager.getInstance call made by the code under test
        // finds the test instance.
        WorkManagerTestInitHelper.initializeTestWorkManager(app());
        notifications = shadowOf(app().getSystemService(NotificationManager.class));
        db = app().dbHelper;
    }

    private long addRedStageTrack(String trackNo) {
        long id = addTrack(trackNo, "rupost");
        // storage_till is compared in milliseconds like System.currentTimeMillis, so one second
        // before now is already past the deadline.
        db.getWritableDatabase().execSQL("UPDATE tracks SET storage_till = ? WHERE _id = ?",
                new Object[]{System.currentTimeMillis() - 1000, id});
        return id;
    }

    /**
     * Calling doWork directly runs the check on the calling thread, so the notification is posted
     * by the time this returns.
     */
    private ListenableWorker.Result runWorker() {
        return TestWorkerBuilder.from(app(), TC_RedStageCheckerWorker.class, Executors.newSingleThreadExecutor())
                .build().doWork();
    }

    private String title(NotificationType type) {
        Notification notification = notifications.getNotification(type.getNotificationId());
        // Null when nothing is posted under the type's id, which is how the tests see a cleared
        // notification.
        return notification == null ? null : notification.extras.getString(Notification.EXTRA_TITLE);
    }

    @Test
    public void workerNotifiesOnNewRedStagesOnlyAndClearsWhenNone() {
        long first = addRedStageTrack("RA000000001RU");
        long second = addRedStageTrack("RA000000002RU");
        addTrack("RA000000003RU", "rupost");
        db.getWritableDatabase().execSQL("UPDATE tracks SET delivered = 1 WHERE _id = ?", new Object[]{second});

        // Only first counts: second is delivered and the third track has no storage_till. The
        // title therefore shows 1, and RED_STAGE_IDS holds first's id alone.
        runWorker();
        assertEquals("Parcels past their storage deadline: 1", title(NotificationType.TRACK_RED_STAGE));
        assertEquals(String.valueOf(first), Prefs.getString(Prefs.RED_STAGE_IDS, null));

        // The second run finds the same ids that were already saved, so it posts nothing new and
        // the title stays null.
        app().getSystemService(NotificationManager.class).cancelAll();
        runWorker();
        assertNull(title(NotificationType.TRACK_RED_STAGE));

        // With every track archived, no track is in red stage. The worker returns failure and
        // empties RED_STAGE_IDS.
        db.getWritableDatabase().execSQL("UPDATE tracks SET archived = 1");
        assertEquals(ListenableWorker.Result.failure(), runWorker());
        assertEquals("", Prefs.getString(Prefs.RED_STAGE_IDS, null));
    }

    @Test
    public void olderServiceSchedulesDailyAndNotifiesTheCount() {
        ShadowAlarmManager alarms = shadowOf(app().getSystemService(AlarmManager.class));
        TC_RedStageCheckerService.schedule(app(), false);
        // 86400000 ms is 24 hours; scheduling again with true removes the alarm.
        assertEquals(86400000L, alarms.getNextScheduledAlarm().getIntervalMs());
        TC_RedStageCheckerService.schedule(app(), true);
        assertNull(alarms.getNextScheduledAlarm());

        addRedStageTrack("RA000000001RU");
        addRedStageTrack("RA000000002RU");
        // Two expired tracks give the count 2 in the title.
        Robolectric.buildService(TC_RedStageCheckerService.class).create().get().onHandleIntent(new Intent());
        assertEquals("Parcels past their storage deadline: 2", title(NotificationType.TRACK_RED_STAGE));
    }

    @Test
    public void removedTrackChangedNotificationForgetsItsTracks() {
        // Each call adds its track to the single TRACK_CHANGED notification, whose title counts
        // the tracks: 2 after two calls.
        Notifier.notifyTrackChanged(db.getTrack(addTrack("RA000000001RU", "rupost")), "RA000000001RU", List.of());
        Notifier.notifyTrackChanged(db.getTrack(addTrack("RA000000002RU", "rupost")), "RA000000002RU", List.of());
        assertEquals("Tracks changed: 2", title(NotificationType.TRACK_CHANGED));

        Notification notification = notifications.getNotification(NotificationType.TRACK_CHANGED.getNotificationId());
        // getSavedIntent reads the intent held by the notification's delete PendingIntent.
        // Handling it in TC_IntentHelperService forgets the tracks already shown, so the next
        // change counts from 1 again.
        Intent deleted = shadowOf(notification.deleteIntent).getSavedIntent();
        assertNotNull(deleted);
        Robolectric.buildService(TC_IntentHelperService.class, deleted).create().get().onHandleIntent(deleted);

        Notifier.notifyTrackChanged(db.getTrack(addTrack("RA000000003RU", "rupost")), "RA000000003RU", List.of());
        assertEquals("Tracks changed: 1", title(NotificationType.TRACK_CHANGED));
    }
}
