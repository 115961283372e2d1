/*
 * Checks a remote server for a newer services data file, installs it and then fetches a changelog
 * for it. Runs come either from a 6-hour periodic request or from a one-shot request flagged
 * "manual". doWork reads the installed version from the application's servicesData and compares it
 * with the version text served remotely. If the remote one is higher, it downloads to
 * services.dat.new, validates the file by reading its own version and renames it over
 * services.dat. Every exit except the final fall-through reports a status code through setStatus;
 * manual runs skip the update notification and, when nothing is new, replace the periodic
 * schedule.
 */
package com.ixvilix.trackchecker_mobile.services;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.ixvilix.trackchecker_mobile.AppLogger;
import com.ixvilix.trackchecker_mobile.Notifier;
import com.ixvilix.trackchecker_mobile.Prefs;
import com.ixvilix.trackchecker_mobile.TC_Application;
import com.ixvilix.trackchecker_mobile.data.ServicesData;
import com.ixvilix.trackchecker_mobile.util.NetworkUtils;
import com.ixvilix.trackchecker_mobile.util.VersionParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class TC_ServicesUpdateWorker extends Worker {
	public static final String TAG = TC_ServicesUpdateWorker.class.getSimpleName();
	public static final String logPrefix = TAG + ": ";
	private TC_Application application = TC_Application.getInstance();

	public TC_ServicesUpdateWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
		super(context, workerParams);
	}

	/**
	 * The network type is read from preferences when the request is built, so a changed unmetered
	 * setting applies only once schedulePeriodic runs again with replace true.
	 */
	private static Constraints buildConstraints() {
		return new Constraints.Builder()
		    .setRequiredNetworkType(Prefs.isUnmeteredOnly() ? NetworkType.UNMETERED : NetworkType.CONNECTED)
		    .build();
	}

	// Interval 6 hours, flex 30 minutes
	public static void schedulePeriodic(Context ctx, boolean replace) {
		PeriodicWorkRequest workRequest = new PeriodicWorkRequest.Builder(TC_ServicesUpdateWorker.class,
		    6, TimeUnit.HOURS, 30, TimeUnit.MINUTES)
		    .setConstraints(buildConstraints())
		    .addTag(TAG)
		    .build();
		// With replace true an existing periodic request is swapped for this one, including its
		// constraints; with false an already scheduled request is kept unchanged.
		WorkManager.getInstance(ctx).enqueueUniquePeriodicWork(TAG,
		    replace ? ExistingPeriodicWorkPolicy.REPLACE : ExistingPeriodicWorkPolicy.KEEP,
		    workRequest);
	}

	public static void enqueueManualUpdate(Context ctx) {
		// This one-shot request sets no network constraint; doWork checks the network state itself
		// and ends with status 3 when it is not OK.
		Data input = new Data.Builder().putBoolean("manual", true).build();
		OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(TC_ServicesUpdateWorker.class)
		    .setInputData(input)
		    .build();
		WorkManager.getInstance(ctx).enqueue(workRequest);
	}

	// status: 0 updated, 1 no update, 2 bad services, 3 no network, 4 error
	private void setStatus(int what) {
		application.sendStatus(7, what);
	}

	@NonNull
	@Override
	public Result doWork() {
		final int networkState = NetworkUtils.getNetworkState(getApplicationContext());
		final boolean manual = getInputData().getBoolean("manual", false);

		int svcver = 0;
		if (application != null && application.servicesData != null)
			svcver = application.servicesData.getVersion();

		// A missing application or servicesData, or an installed version of 0, ends with status 2
		// before any network access.
		if (svcver == 0) {
			AppLogger.debug(logPrefix + ". Could not get current services version");
			setStatus(2);
			return Result.failure();
		}

		// Only NETWORK_OK goes on to the download; any other value ends with status 3.
		if (networkState == NetworkUtils.NETWORK_OK) {
			try {
				OkHttpClient client = TC_Application.getHttpClient();
				Request request;
				Response response;
				request = new Request.Builder().url("https://app-updates.example/updates/lastservver").build();
				AppLogger.debug(logPrefix + ". checking for new services version...");
				response = client.newCall(request).execute();
				AppLogger.debug(logPrefix + ". HTTP Response code: " + response.code());
				// Only this first request returns retry on an HTTP error; every later failure
				// returns failure.
				if (!response.isSuccessful()) {
					response.close();
					setStatus(4);
					return Result.retry();
				}

				String newVerStr = response.body().string();
				response.close();

				// Unparsable text becomes 0, which never exceeds a nonzero svcver. Example: "abc"
				// with svcver 120 gives 0, which takes the no-new-version branch with status 1.
				int newVer = VersionParser.parseInt(newVerStr, 0);

				if (newVer > svcver) {
					AppLogger.debug(logPrefix + "Downloading new services.dat...");
					request = new Request.Builder().url("https://app-updates.example/updates/services.dat.new").build();
					response = client.newCall(request).execute();
					AppLogger.debug(logPrefix + "HTTP Response code: " + response.code());

					if (!response.isSuccessful()) {
						response.close();
						setStatus(4);
						return Result.failure();
					}

					// Only an explicit zero length is rejected; an unknown length, which OkHttp
					// reports as -1, passes this check.
					if (response.body().contentLength() == 0) {
						AppLogger.debug(logPrefix + "response length is 0");
						response.close();
						setStatus(4);
						return Result.failure();
					}

					// getFileStreamPath resolves inside the same private files directory as
					// getFilesDir below, so the later rename stays within one directory.
					File output = getApplicationContext().getFileStreamPath("services.dat.new");
					// download

					if (!NetworkUtils.saveStreamToFile(response.body().byteStream(), output)) {
						AppLogger.info(logPrefix + "Failed write to file: " + output.getAbsolutePath());
						response.close();
						setStatus(4);
						return Result.failure();
					}
					response.close();

					// check validity of the new file
					InputStream inputStream = new FileInputStream(output);
					// A null result means the downloaded file could not be decoded, so it is
					// deleted before failing.
					String checkVerStr = ServicesData.readVersion(inputStream);

					if (checkVerStr == null) {
						AppLogger.debug(logPrefix + "Failed to decode services data.");
						output.delete();
						setStatus(4);
						return Result.failure();
					} else {
						// ok, services file is valid
						int checkVer = VersionParser.parseInt(checkVerStr, 0);

						// A file whose own version equals the installed one is accepted; only a
						// lower one is rejected. Example: svcver 120, server reports 121, file
						// says 119 gives status 2.
						if (checkVer < svcver) {
							setStatus(2);
							return Result.failure();
						}

						File saveTo = new File(getApplicationContext().getFilesDir(), "services.dat");
						// The new data is installed only through this rename; nothing here reloads
						// servicesData in memory.
						if (output.renameTo(saveTo)) {
							AppLogger.debug(logPrefix + "Services updated successfully to ver: " + checkVerStr);
							// grab changelog
							AppLogger.debug(logPrefix + "Downloading changelog...");
							request = new Request.Builder().url("https://app-updates.example/updates/changelog_sv.txt").build();
							response = client.newCall(request).execute();
							AppLogger.debug(logPrefix + "Changelog HTTP Response code: " + response.code());

							// Changelog problems are only logged and never change the result,
							// since the services file is already in place.
							if (response.isSuccessful()) {
								if (response.body().contentLength() != 0) {
									File changeLogOut = getApplicationContext().getFileStreamPath("changelog_sv.txt");
									if (changeLogOut != null) {
										boolean txtSaveToFileResult = NetworkUtils.saveStreamToFile(response.body().byteStream(), changeLogOut);
										AppLogger
										    .debug(txtSaveToFileResult ? logPrefix + "New Changelog saved to file"
										        : (logPrefix + "Failed to save changelog to file..."));
									} else
										AppLogger.debug(logPrefix + "Failed to get output file for changelog");
								} else {
									AppLogger.debug(logPrefix + "Changelog failed to get entity");
								}
							}
							response.close();

							// Shows the installed version and the version read from the new file.
							if (!manual)
								Notifier.getInstance().showServicesUpdatedNotification(svcver, checkVer);

							setStatus(0);

							Prefs.putCurrentTime(Prefs.SERVICES_CHECK_TIME);
						} else {
							AppLogger.debug(logPrefix + "Failed to rename services.dat.new to services.dat");
							setStatus(4);
							return Result.failure();
						}
					}

				} else {
					// no new version
					AppLogger.debug(logPrefix + "No new version detected.");
					Prefs.putCurrentTime(Prefs.SERVICES_CHECK_TIME);

					// a manual check restarts the periodic schedule
					if (manual)
						schedulePeriodic(getApplicationContext(), true);

					setStatus(1);
					return Result.success();
				}
			} catch (Exception e) {
				AppLogger.error(e.toString());
				setStatus(4);
				return Result.failure();
			}
		} else {
			AppLogger.debug("Can not check services update");
			setStatus(3);
			return Result.failure();
		}

		// Reached only after the new file was renamed into place.
		AppLogger.debug(logPrefix + "finished");

		return Result.success();
	}
}
