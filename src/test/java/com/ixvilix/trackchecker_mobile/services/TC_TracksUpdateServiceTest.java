/*
 * Drives TC_TracksUpdateService against the local HTTP server serving stubs/data, with rupost
 * stored for RU and global for any country. Each test starts the service from the intent inside a
 * pending intent from pendingIntentFor and runs the main looper until the service stops itself. It
 * then reads tracks, event counts and statistics from the database, along with the messages
 * recorded on the app's bus. The cases are a full update and its repeat, an update of chosen
 * tracks, the tracks that are skipped, the scheduling of the next automatic update, the answer to
 * a state query, and sites that refuse or cannot be reached.
 */
package com.ixvilix.trackchecker_mobile.services;

import static com.ixvilix.trackchecker_mobile.TestSupport.addTrack;
import static com.ixvilix.trackchecker_mobile.TestSupport.app;
import static com.ixvilix.trackchecker_mobile.TestSupport.has;
import static com.ixvilix.trackchecker_mobile.TestSupport.recordMessages;
import static com.ixvilix.trackchecker_mobile.TestSupport.runUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.os.SystemClock;

import androidx.work.testing.WorkManagerTestInitHelper;

import com.ixvilix.trackchecker_mobile.DbHelper;
import com.ixvilix.trackchecker_mobile.NotificationType;
import com.ixvilix.trackchecker_mobile.Prefs;
import com.ixvilix.trackchecker_mobile.TestSupport;
import com.ixvilix.trackchecker_mobile.Track;
import com.ixvilix.trackchecker_mobile.TrackEvent;
import com.ixvilix.trackchecker_mobile.services.TC_TracksUpdateService.UpdateType;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TC_TracksUpdateServiceTest {
    private HttpServer server;
    private DbHelper db;
    private List<Message> messages;

    @Before
    public void setUp() throws Exception {
        WorkManagerTestInitHelper.initializeTestWorkManager(app());
        // Each test gets its own server on a free port, stopped in tearDown.
        server = TestSupport.startStub(new File("stubs/data"));
        db = app().dbHelper;
        // Tracks added by the tests can only be checked on services stored here first.
        db.storeService("rupost", "RU");
        db.storeService("global", "000");
        messages = recordMessages();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** Starts the service with the intent the pending intent carries and waits for its end */
    private TC_TracksUpdateService run(PendingIntent pendingIntent) throws Exception {
        // getSavedIntent gives the intent the pending intent would deliver, and the service
        // receives it through startCommand as if the system had started it.
        Intent intent = shadowOf(pendingIntent).getSavedIntent();
        TC_TracksUpdateService service = Robolectric.buildService(TC_TracksUpdateService.class, intent)
                .create().startCommand(0, 1).get();
        // The service works on other threads, so runUntil idles the main looper between 10 ms
        // sleeps until stopSelf has been called. It fails after 1000 rounds.
        runUntil(() -> shadowOf(service).isStoppedBySelf());
        return service;
    }

    @Test
    public void updateAllSavesEventsOnceNotifiesAndFollowsRelatedNumbers() throws Exception {
        long id = addTrack("RA123456789RU", "rupost");
        // The one rupost track gets its events, and the served data adds LP00123456789012 as a
        // related number. global then joins the track's sids and is checked too: 4 events are
        // stored, global is finalized, and the track is marked notified.
        run(TC_TracksUpdateService.pendingIntentFor(app(), UpdateType.UPDATE_ALL_MANUAL));

        Track track = db.getTrack(id);
        assertEquals(4, track.getEventCount());
        assertEquals(List.of("RA123456789RU", "LP00123456789012"), track.getTrackNos());
        assertTrue(track.getSids().contains("global"));
        assertTrue(track.isFinalizedOn("global"));
        assertTrue(track.isNotified());
        // Messages 9, 10 and 8 must all arrive, and the first message 3 carries the track id in
        // arg1.
        assertTrue(has(messages, 9) && has(messages, 10) && has(messages, 8));
        Message saved = messages.stream().filter(m -> m.what == 3).findFirst().get();
        assertEquals(id, saved.arg1);
        assertEquals(4, db.getStatistics(true).eventsTotal);
        assertNotNull(shadowOf(app().getSystemService(NotificationManager.class))
                .getNotification(NotificationType.TRACK_CHANGED.getNotificationId()));

        messages.clear();
        // An automatic run over the same data stores no new events: the total stays 4 and no
        // message 3 is sent.
        run(TC_TracksUpdateService.pendingIntentFor(app(), UpdateType.UPDATE_ALL_AUTO));
        assertEquals(4, db.getStatistics(true).eventsTotal);
        assertFalse(has(messages, 3));
    }

    @Test
    public void updateTracksChecksOnlyTheChosenOnes() throws Exception {
        long chosen = addTrack("LP00123456789012", "global");
        long other = addTrack("RA123456789RU", "rupost");
        TC_TracksUpdateService service = run(TC_TracksUpdateService.pendingIntentFor(app(),
                UpdateType.UPDATE_TRACKS_MANUAL, new long[]{chosen}));

        // Only the chosen global track is checked. It gets 2 events and is finalized, and
        // tracksDelivered becomes 1, while the rupost track stays at 0 events.
        assertEquals(2, db.getTrack(chosen).getEventCount());
        assertTrue(db.getTrack(chosen).isFinalized());
        assertEquals(0, db.getTrack(other).getEventCount());
        assertEquals(1, db.getStatistics(true).tracksDelivered);

        // A later command to the same service is not cancelled by the stop that ended the first
        Field scheduler = TC_TracksUpdateService.class.getDeclaredField("schedulerThread");
        // Joining the private schedulerThread waits until the first command's work has fully ended
        // before the second command is sent with start id 2.
        scheduler.setAccessible(true);
        ((Thread) scheduler.get(service)).join();
        messages.clear();
        service.onStartCommand(shadowOf(TC_TracksUpdateService.pendingIntentFor(app(),
                UpdateType.UPDATE_TRACKS_MANUAL, new long[]{other})).getSavedIntent(), 0, 2);
        // The test waits for message 10, then looks for a message 3 whose arg1 is other, which
        // shows the second track was checked.
        runUntil(() -> has(messages, 10));
        assertTrue(messages.stream().anyMatch(m -> m.what == 3 && m.arg1 == other));
    }

    @Test
    public void archivedPausedDisabledAndUnstoredServicesAreNotChecked() throws Exception {
        // depost is never stored, so this track has no service to be checked on.
        long unstored = addTrack("RA987654321DE", "depost");
        long archived = addTrack("RA123456789RU", "rupost");
        long paused = addTrack("LP00123456789012", "global");
        // disabled shares archived's number, yet the disabled flag alone keeps it from being
        // checked.
        long disabled = addTrack("RA123456789RU", "rupost");
        db.getWritableDatabase().execSQL("UPDATE tracks SET archived = 1 WHERE _id = ?", new Object[]{archived});
        db.getWritableDatabase().execSQL("UPDATE tracks SET paused_until = ? WHERE _id = ?",
                new Object[]{System.currentTimeMillis() + 3600000, paused});
        db.getWritableDatabase().execSQL("UPDATE tracks SET disabled = 1 WHERE _id = ?", new Object[]{disabled});
        // Consolidation is switched off so the two tracks sharing RA123456789RU are not merged,
        // which keeps all 4 tracks in the total.
        Prefs.putBoolean("tracks_consolidate_tracks", false);
        run(TC_TracksUpdateService.pendingIntentFor(app(), UpdateType.UPDATE_ALL_MANUAL));

        assertEquals(0, db.getStatistics(true).eventsTotal);
        assertEquals(4, db.getStatistics(true).tracksTotal);
        assertFalse(has(messages, 3));
    }

    @Test
    public void scheduleNextUpdateSetsTheAlarmFromIntervalAndLastCheckOrCancelsIt() {
        // With KEY_AUTO_UPDATE removed, its default applies, and that default lets the alarm below
        // be set.
        Prefs.remove(Prefs.KEY_AUTO_UPDATE);
        long now = System.currentTimeMillis();
        Prefs.putString(Prefs.KEY_UPDATE_INTERVAL, "60");
        Prefs.putLong(Prefs.KEY_LAST_CHECK_TIME, now - 600000);
        TC_TracksUpdateService.scheduleNextUpdate(false, 0, false);

        // An interval of 60 (minutes) and a last check ten minutes ago make the next update the
        // last check plus 3600000 ms, fifty minutes from now.
        long next = now - 600000 + 3600000;
        assertEquals(next, Prefs.getLong(Prefs.KEY_NEXT_SCHEDULED, 0));
        ShadowAlarmManager alarms = shadowOf(app().getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());
        // The alarm runs on the elapsed-realtime clock, so the wall-clock time is shifted by the
        // gap between currentTimeMillis and elapsedRealtime. The 1000 ms delta allows for time
        // passing during the test.
        assertEquals(next - (now - SystemClock.elapsedRealtime()), alarm.getTriggerAtMs(), 1000);

        Prefs.putBoolean(Prefs.KEY_AUTO_UPDATE, false);
        // With auto update off, the alarm is cancelled and KEY_NEXT_SCHEDULED is removed, so the
        // -1 default is read back.
        TC_TracksUpdateService.scheduleNextUpdate(false, 0, false);
        assertNull(alarms.getNextScheduledAlarm());
        assertEquals(-1, Prefs.getLong(Prefs.KEY_NEXT_SCHEDULED, -1));
    }

    @Test
    public void updatingStateQueryIsAnswered() {
        Robolectric.buildService(TC_TracksUpdateService.class).create();
        // Creating the service without any start command is enough for it to answer message 11
        // with message 8 once the main looper runs.
        app().sendMessageEmpty(11);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(has(messages, 8));
    }

    @Test
    public void refusedSkippedAndUnreachableSitesLeaveTracksUnchanged() throws Exception {
        long refused = addTrack("RB000000001RU", "rupost");
        long badMask = addTrack("SHORT1", "global");
        run(TC_TracksUpdateService.pendingIntentFor(app(), UpdateType.UPDATE_ALL_MANUAL));

        // RB000000001RU on rupost is refused, and the message 16 it causes carries the track id
        // and sid in its data bundle. SHORT1 on global stores no events.
        Message noAccess = messages.stream().filter(m -> m.what == 16).findFirst().get();
        assertEquals(refused, noAccess.getData().getLong("track_id"));
        assertEquals("rupost", noAccess.getData().getString("sid"));
        assertEquals(0, db.getTrack(badMask).getEventCount());

        // Pointing the override at port 1 on localhost makes the requests fail to connect, so the
        // new track keeps 0 events.
        Prefs.putString(Prefs.KEY_SERVER_OVERRIDE, "http://127.0.0.1:1");
        long unreachable = addTrack("RA123456789RU", "rupost");
        run(TC_TracksUpdateService.pendingIntentFor(app(), UpdateType.UPDATE_ALL_MANUAL));
        assertEquals(0, db.getTrack(unreachable).getEventCount());
    }
}
