/*
 * Downloads newer versions of the services data file and installs it as services.dat.
 * `requestUpdate` starts a manual run, and `scheduleUpdates` or `scheduleDefault` arm a repeating
 * alarm that starts scheduled runs. `onHandleIntent` checks network permission, the current
 * version and storage, fetches the latest version number, and only when it is higher downloads
 * services.dat.new, reads its embedded version, renames it over services.dat, then fetches a
 * changelog and may notify. Each path ends by passing a status code through `reportStatus`. The
 * handler writes `SERVICES_CHECK_TIME` after a check, and the default schedule reads it to anchor
 * the next alarm.
 */
package com.ixvilix.trackchecker_mobile.services;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.ixvilix.trackchecker_mobile.AppLogger;
import com.ixvilix.trackchecker_mobile.Notifier;
import com.ixvilix.trackchecker_mobile.Prefs;
import com.ixvilix.trackchecker_mobile.TC_Application;
import com.ixvilix.trackchecker_mobile.util.FileUtils;
import com.ixvilix.trackchecker_mobile.util.NetworkUtils;
import com.ixvilix.trackchecker_mobile.util.ServiceUtils;
import com.ixvilix.trackchecker_mobile.util.TimeUtils;
import com.ixvilix.trackchecker_mobile.util.VersionParser;
import com.ixvilix.trackchecker_mobile.data.ServicesData;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class TC_ServicesUpdater extends IntentService {
    /**
     * Taken once when the service object is built, and used both for status reports and as a
     * fallback source of the current version.
     */
    private final TC_Application app = TC_Application.getInstance();


    public TC_ServicesUpdater() {
        super("ServicesUpdateService");
    }

    /**
     * Every outcome of the handler goes through here with the same fixed first argument, so
     * callers only choose the code.
     */
    private void reportStatus(int code) {
        app.sendStatus(7, code);
    }

    // update right now and display notify on update (manual)
    public static void requestUpdate(Context context, int ver, boolean notify) {
        Intent i = new Intent(context, TC_ServicesUpdater.class);

        // Zero means no version is passed; the handler then falls back to the version of the
        // loaded services data.
        if (ver != 0) {
            i.putExtra("version", ver);
        }

        i.putExtra("shownotify", notify);
        // Alarm-started intents carry no "manual" extra, which is how the handler tells manual
        // runs from scheduled ones.
        i.putExtra("manual", true);

        context.startService(i);
    }

    // (re) schedule auto updates with the given checking interval
    public static void scheduleUpdates(Context context, long interval_sec, boolean clear) {
        // The alarm is cancelled whenever `clear` is given, auto update is off, or the storage
        // check fails, since a failed check turns `clear` on.
        boolean enable = Prefs.getBoolean(Prefs.SERVICES_AUTO_UPDATE, true);

        if (!clear) {
            // do not schedule while the storage check reports a problem
            clear = FileUtils.checkStorage(context.getApplicationContext()) != FileUtils.STORAGE_OK;
        }

        AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // Should never happen
        if (alarm == null)
            return;

        Intent intent = new Intent(context, TC_ServicesUpdater.class);
        PendingIntent serviceIntent = PendingIntent.getService(context, 0, intent, 0);

        // cancel existing alarm first
        alarm.cancel(serviceIntent);

        if (enable && !clear) {
            // 6 hours by default
            long interval = (interval_sec == 0 ? 21600 : interval_sec) * 1000;
            long now = System.currentTimeMillis();
            long time = now;
            // Only the default schedule anchors on the last check time; a custom interval starts
            // from now, so its first alarm comes one full interval later.
            if (interval_sec == 0) {
                time = Prefs.getLong(Prefs.SERVICES_CHECK_TIME, now - interval);
            }

            time += interval; // repeat every interval
            // Example: last check 8 hours ago with the 6-hour default puts the anchor 2 hours in
            // the past, so the first alarm is moved to one minute from now.
            if (time <= now) {
                time = now + 60 * 1000; // in a 1 minute if it's time is off
            }

            AppLogger.debug("SCHEDULER: Next scheduled ServicesUpdateService check time: "
                    + TimeUtils.formatTime(context, time, false));

            // schedule an alarm
            alarm.setInexactRepeating(AlarmManager.RTC, time, interval, serviceIntent);
        }
    }

    // (re) schedule auto updates with default interval
    public static void scheduleDefault(Context context, boolean clear) {
        scheduleUpdates(context, 0, clear);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AppLogger.info("ServicesUpdateService starts");

        if (intent == null) {
            AppLogger.info("ServicesUpdateService. Intent is null!");
            reportStatus(4);
            return;
        }

        Response resp;
        Request req;

        // A missing "manual" extra reads as false, so alarm runs count as scheduled; this flag is
        // passed to the network check.
        boolean isScheduled = !intent.getBooleanExtra("manual", false);
        // Storage is checked up front, but acting on it waits until after the network and version
        // checks.
        int storage_code = FileUtils.checkStorage(getApplicationContext());

        // no network: cancel scheduled checks
        if (!ServiceUtils.checkNetworkAllowed(this, isScheduled)) {
            AppLogger.info("ServicesUpdateService. No network!");
            // This cancels the repeating alarm; the handler re-arms it itself only on the
            // no-new-version path below.
            scheduleDefault(this, true);

            reportStatus(3);
            return;
        }

        // A version from the request wins; otherwise the loaded services data is asked, and zero
        // from both stops the run with status 2.
        int svVer = intent.getIntExtra("version", 0);
        if (svVer == 0) {
            if (app != null && app.servicesData != null)
                svVer = app.servicesData.getVersion();

            if (svVer == 0) {
                AppLogger.debug("ServicesUpdateService. Could not get current services version");
                reportStatus(2);
                return;
            }
        }

        if (storage_code != FileUtils.STORAGE_OK) {
            AppLogger.debug("Can not check services update");
            reportStatus(3);
            return;
        }

        try {
            OkHttpClient client = TC_Application.getHttpClient();
            int networkLastVer = 0;

            // check for new version
            req = new Request.Builder().url("https://updates.example/updates/lastservver").build();

            AppLogger.debug("ServicesUpdateService. checking for new services version...");

            resp = client.newCall(req).execute();

            AppLogger.debug("ServicesUpdateService. HTTP Response code: " + resp.code());

            if (!resp.isSuccessful()) {
                resp.close();
                reportStatus(4);
                return;
            }

            // parse response
            String data = resp.body().string();
            resp.close();

            // A body that does not parse becomes version 0.
            networkLastVer = VersionParser.parseInt(data, 0);

            if (networkLastVer <= svVer) {
                // set next time to check
                AppLogger.debug("ServicesUpdateService. No new version detected.");

                // Stamping the time and then rescheduling with the default interval anchors the
                // next alarm about six hours from now.
                Prefs.putLong(Prefs.SERVICES_CHECK_TIME, System.currentTimeMillis());

                scheduleDefault(this, false);
                reportStatus(1);
                return;
            }

            AppLogger.debug("ServicesUpdateService. Downloading new services.dat...");

            // get the file
            req = new Request.Builder().url("https://updates.example/updates/services.dat.new").build();

            resp = client.newCall(req).execute();

            AppLogger.debug("ServicesUpdateService. HTTP Response code: " + resp.code());

            if (!resp.isSuccessful()) {
                resp.close();
                reportStatus(4);
                return;
            }

            // OkHttp gives -1 when the length is unknown, so only an explicitly empty body is
            // rejected here and a body of unknown length is still saved.
            if (resp.body().contentLength() == 0) {
                AppLogger.debug("ServicesUpdateService. response length is 0");
                resp.close();
                reportStatus(4);
                return;
            }

            // save to file "services.dat.new"
            File newSvFile = getFileStreamPath("services.dat.new");

            if (!NetworkUtils.saveStreamToFile(resp.body().byteStream(), newSvFile)) {
                AppLogger.info("ServicesUpdateService. Failed write to file: " + newSvFile.getAbsolutePath());
                resp.close();
                reportStatus(4);
                return;
            }

            resp.close();

            // new version downloaded successfully
            // decode it's content
            String newSvVerStr = ServicesData.readVersion(new FileInputStream(newSvFile));

            if (newSvVerStr == null) {
                AppLogger.debug("ServicesUpdateService. Failed to decode services data.");

                newSvFile.delete();
                reportStatus(4);
                return;
            }

            int newSvVer = VersionParser.parseInt(newSvVerStr, 0);

            // An equal version is still installed; only a strictly older one is rejected. Example:
            // current 120, server 121, file reports 120, so 120 < 120 is false and the file is
            // installed.
            if (newSvVer < svVer) {
                // downloaded version is older than the current one
                reportStatus(2);
                return;
            }

            // rename to "services.dat"
            if (!newSvFile.renameTo(new File(getFilesDir(), "services.dat"))) {
                AppLogger.debug("ServicesUpdateService. Failed to rename services.dat.new to services.dat");
                reportStatus(4);
                return;
            }

            AppLogger.debug("ServicesUpdateService. Services updated successfully to ver: " + newSvVerStr);

            // download changelog
            // get the file
            AppLogger.debug("ServicesUpdateService. Downloading changelog...");

            req = new Request.Builder().url("https://updates.example/updates/changelog_sv.txt").build();

            resp = client.newCall(req).execute();

            AppLogger.debug("ServicesUpdateService. Changelog HTTP Response code: " + resp.code());

            // Changelog problems are only logged; the run still reports success below.
            if (resp.isSuccessful()) {
                if (resp.body().contentLength() != 0) {
                    File changelogFile = getFileStreamPath("changelog_sv.txt");

                    if (changelogFile == null) {
                        AppLogger.debug("ServicesUpdateService. Failed to get output file for changelog");
                    } else {
                        if (NetworkUtils.saveStreamToFile(resp.body().byteStream(), changelogFile)) {
                            AppLogger.debug("ServicesUpdateService. New Changelog saved to file");
                        } else {
                            AppLogger.debug("ServicesUpdateService. Failed to save changelog to file...");
                        }
                    }
                } else {
                    AppLogger.debug("ServicesUpdateService. Changelog failed to get entity");
                }
            }
            resp.close();

            // show notification of new service version
            if (intent.getBooleanExtra("shownotify", true)) {
                Notifier.getInstance().showServicesUpdatedNotification(svVer, newSvVer);
            }

            reportStatus(0);

            //update last checked time
            Prefs.putLong(Prefs.SERVICES_CHECK_TIME, System.currentTimeMillis());
        } catch (IOException e) {
            AppLogger.error(e.toString());
            reportStatus(4);
            return;
        } catch (Exception e) {
            AppLogger.error(e.toString());
            reportStatus(4);
            return;
        }

        AppLogger.debug("ServicesUpdateService finished");
    }
}
