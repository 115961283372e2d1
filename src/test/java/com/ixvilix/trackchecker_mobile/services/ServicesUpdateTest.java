/*
 * Tests the services-data update through both TC_ServicesUpdateWorker and the older
 * TC_ServicesUpdater service. Each fetches services.dat over HTTP from a local server that
 * TestSupport.startStub points the app at. serve picks what that server returns: either the
 * stubs/data directory at version 101 or given text written to a temporary folder. Each run
 * reports its outcome as arg1 of message 7 on the app's bus, which lastStatus reads after draining
 * the main looper. The tests then check the installed file, the app's servicesData, the
 * SERVICES_UPDATED notification and any alarm set.
 */
package com.ixvilix.trackchecker_mobile.services;

import static com.ixvilix.trackchecker_mobile.TestSupport.app;
import static com.ixvilix.trackchecker_mobile.TestSupport.recordMessages;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.Message;

import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.TestWorkerBuilder;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.ixvilix.trackchecker_mobile.NotificationType;
import com.ixvilix.trackchecker_mobile.TC_Application;
import com.ixvilix.trackchecker_mobile.TestSupport;
import com.ixvilix.trackchecker_mobile.data.ServicesData;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

import okhttp3.OkHttpClient;

/** TC_ServicesUpdateWorker and its older version TC_ServicesUpdater against the stand-in update server */
@RunWith(RobolectricTestRunner.class)
public class ServicesUpdateTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private HttpServer server;
    private List<Message> messages;
    /**
     * The installed copy, which ServicesData.load reads before the bundled asset; the tests check
     * that a refused update leaves it untouched.
     */
    private final File installed = new File(app().getFilesDir(), "services.dat");

    @Before
    public void setUp() {
        WorkManagerTestInitHelper.initializeTestWorkManager(app());
        messages = recordMessages();
    }

    @After
    public void tearDown() {
        // The last test never calls serve, so server can still be null here.
        if (server != null)
            server.stop(0);
    }

    /** Serves services data with the given text (null: the stand-in's data, version 101) */
    private void serve(String servicesData) throws Exception {
        File dir = new File("stubs/data");
        if (servicesData != null) {
            // Each custom text gets a fresh folder from the TemporaryFolder rule, so two serve
            // calls in one test do not share files.
            dir = folder.newFolder();
            Files.writeString(new File(dir, "services.dat").toPath(), servicesData);
        }
        server = TestSupport.startStub(dir);
    }

    private int lastStatus() {
        shadowOf(Looper.getMainLooper()).idle();
        // Bus messages are posted to the main looper, so it is idled first. reduce keeps the last
        // message 7, and get throws if none arrived.
        return messages.stream().filter(m -> m.what == 7).reduce((a, b) -> b).get().arg1;
    }

    private ListenableWorker.Result runWorker() {
        // doWork is called directly, so the update has finished and its messages are queued when
        // this returns.
        return TestWorkerBuilder.from(app(), TC_ServicesUpdateWorker.class, Executors.newSingleThreadExecutor())
                .build().doWork();
    }

    private boolean servicesNotified() {
        return shadowOf(app().getSystemService(NotificationManager.class))
                .getNotification(NotificationType.SERVICES_UPDATED.getNotificationId()) != null;
    }

    @Test
    public void manualUpdateInstallsTheNewerDataAndItsChangelog() throws Exception {
        serve(null);
        // Under the test WorkManager the enqueued work has already run by the next line. The
        // manual run installs version 101 and writes changelog_sv.txt, but posts no
        // SERVICES_UPDATED notification, unlike the periodic run below.
        TC_ServicesUpdateWorker.enqueueManualUpdate(app());

        assertEquals(0, lastStatus());
        assertEquals(101, ServicesData.load(app()).getVersion());
        assertTrue(new File(app().getFilesDir(), "changelog_sv.txt").length() > 0);
        assertFalse(servicesNotified());
    }

    @Test
    public void periodicUpdateNotifies() throws Exception {
        serve(null);
        TC_ServicesUpdateWorker.schedulePeriodic(app(), false);
        // The periodic work is unique under TAG. Marking its constraints and period delay as met
        // lets the test driver run it once.
        WorkInfo work = WorkManager.getInstance(app()).getWorkInfosForUniqueWork(TC_ServicesUpdateWorker.TAG).get().get(0);
        WorkManagerTestInitHelper.getTestDriver(app()).setAllConstraintsMet(work.getId());
        WorkManagerTestInitHelper.getTestDriver(app()).setPeriodDelayMet(work.getId());

        assertEquals(0, lastStatus());
        assertTrue(servicesNotified());
        assertEquals(101, app().servicesData.getVersion());

        // The next period finds the installed version current
        app().getSystemService(NotificationManager.class).cancelAll();
        // The server still serves version 101, which now equals the installed version, so the run
        // gives status 1 and posts no notification.
        assertEquals(ListenableWorker.Result.success(), runWorker());
        assertEquals(1, lastStatus());
        assertFalse(servicesNotified());
    }

    @Test
    public void sameVersionAndInvalidDataInstallNothing() throws Exception {
        // The bundled asset is served as is, so the remote version equals the loaded one and the
        // run succeeds with status 1 without installing anything.
        String bundled = new String(app().getAssets().open("services.dat").readAllBytes());
        serve(bundled);
        assertEquals(ListenableWorker.Result.success(), runWorker());
        assertEquals(1, lastStatus());
        server.stop(0);

        Files.writeString(installed.toPath(), bundled);
        // Version 102 is newer, but its only service has no sid. The run fails with status 4, the
        // installed file keeps the bundled text, and no services.dat.new is left behind.
        serve("{\"version\": 102, \"services\": [{\"name\": \"no sid\"}]}");
        assertEquals(ListenableWorker.Result.failure(), runWorker());
        assertEquals(4, lastStatus());
        assertEquals(bundled, Files.readString(installed.toPath()));
        assertFalse(new File(app().getFilesDir(), "services.dat.new").exists());
    }

    @Test
    public void noNetworkOrNoServicesDataStopsBeforeAsking() throws Exception {
        serve(null);
        // With no active network the run ends with status 3. With servicesData set to null it ends
        // with status 2. Neither run writes the installed file.
        shadowOf(app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        runWorker();
        assertEquals(3, lastStatus());

        app().servicesData = null;
        runWorker();
        assertEquals(2, lastStatus());
        assertFalse(installed.exists());
    }

    @Test
    public void olderServiceUpdaterInstallsTheNewerDataWhenRequested() throws Exception {
        serve(null);
        // Records the scheme of each request the updater makes, before the override redirects it
        Field clientField = TC_Application.class.getDeclaredField("httpClient");
        clientField.setAccessible(true);
        OkHttpClient client = TC_Application.getHttpClient();
        OkHttpClient.Builder recording = client.newBuilder();
        List<String> schemes = new ArrayList<>();
        recording.interceptors().add(0, chain -> {
            schemes.add(chain.request().url().scheme());
            return chain.proceed(chain.request());
        });
        clientField.set(null, recording.build());
        TC_ServicesUpdater.requestUpdate(app(), 0, true);
        // Robolectric records the started service instead of running it, so the test builds the
        // service and passes that intent to onHandleIntent itself.
        Intent intent = shadowOf(app()).getNextStartedService();
        try {
            Robolectric.buildService(TC_ServicesUpdater.class, intent).create().get().onHandleIntent(intent);
        } finally {
            clientField.set(null, client);
        }

        // The updater makes three requests, and all are recorded as https although the server
        // answering them is plain http.
        assertEquals(List.of("https", "https", "https"), schemes);
        assertEquals(0, lastStatus());
        assertEquals(101, ServicesData.load(app()).getVersion());
        assertTrue(servicesNotified());
    }

    /** An updater whose storage check finds no files dir */
    public static class NoStorageUpdater extends TC_ServicesUpdater {
        @Override
        public Context getApplicationContext() {
            // Overrides only getFilesDir on a wrapper around the real application context, so
            // every other call still reaches the real one.
            return new ContextWrapper(super.getApplicationContext()) {
                @Override
                public File getFilesDir() {
                    return null;
                }
            };
        }
    }

    @Test
    public void olderServiceUpdaterReschedulesOnSameVersionAndStopsWithoutNetworkOrStorage() throws Exception {
        // The served data is the bundled asset, so its version equals the installed one: status 1,
        // and the updater sets its next alarm.
        serve(new String(app().getAssets().open("services.dat").readAllBytes()));
        ShadowAlarmManager alarms = shadowOf(app().getSystemService(AlarmManager.class));
        Intent intent = new Intent(app(), TC_ServicesUpdater.class);
        TC_ServicesUpdater updater = Robolectric.buildService(TC_ServicesUpdater.class, intent).create().get();
        updater.onHandleIntent(intent);
        assertEquals(1, lastStatus());
        assertNotNull(alarms.getNextScheduledAlarm());

        // Newer data is served, but the storage check fails
        server.stop(0);
        serve(null);
        // Version 101 is served now, but NoStorageUpdater's context reports no files dir, so the
        // run ends with status 3 and installs nothing.
        Robolectric.buildService(NoStorageUpdater.class, intent).create().get().onHandleIntent(intent);
        assertEquals(3, lastStatus());
        assertFalse(installed.exists());

        shadowOf(app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        // Without a network, the same updater gives status 3 again, installs nothing and also
        // leaves no alarm set.
        updater.onHandleIntent(intent);
        assertEquals(3, lastStatus());
        assertNull(alarms.getNextScheduledAlarm());
        assertFalse(installed.exists());
    }

    @Test
    public void olderServiceUpdaterSetsOrCancelsItsRepeatingAlarm() {
        ShadowAlarmManager alarms = shadowOf(app().getSystemService(AlarmManager.class));
        TC_ServicesUpdater.scheduleUpdates(app(), 0, false);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertNotNull(alarm);
        // 21600000 ms is six hours; scheduling again with true removes the alarm.
        assertEquals(21600000L, alarm.getIntervalMs());

        TC_ServicesUpdater.scheduleUpdates(app(), 0, true);
        assertNull(alarms.getNextScheduledAlarm());
    }
}
