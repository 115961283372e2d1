package com.ixvilix.trackchecker_mobile.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.text.format.DateUtils;

import androidx.core.app.NotificationCompat;

import com.google.common.collect.Iterators;
import com.ixvilix.trackchecker_mobile.AppLogger;
import com.ixvilix.trackchecker_mobile.DailyTask;
import com.ixvilix.trackchecker_mobile.DbHelper;
import com.ixvilix.trackchecker_mobile.DeliveryService;
import com.ixvilix.trackchecker_mobile.NotificationType;
import com.ixvilix.trackchecker_mobile.Notifier;
import com.ixvilix.trackchecker_mobile.Prefs;
import com.ixvilix.trackchecker_mobile.R;
import com.ixvilix.trackchecker_mobile.TC_Application;
import com.ixvilix.trackchecker_mobile.Track;
import com.ixvilix.trackchecker_mobile.TrackEvent;
import com.ixvilix.trackchecker_mobile.parser.ParseResult;
import com.ixvilix.trackchecker_mobile.parser.ParserFactory;
import com.ixvilix.trackchecker_mobile.parser.ParserInterface;
import com.ixvilix.trackchecker_mobile.util.CommonUtils;
import com.ixvilix.trackchecker_mobile.util.ServiceHandler;
import com.ixvilix.trackchecker_mobile.util.ServiceUtils;
import com.ixvilix.trackchecker_mobile.util.TC_TracksConsolidationWorker;
import com.ixvilix.trackchecker_mobile.util.TimeUtils;


import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Semaphore;

public class TC_TracksUpdateService extends Service {

	/** Type of track update */
	public enum UpdateType {
		/**
		 * NOUPDATE has a null label, so fromAction never matches it by action; it is only returned
		 * as the fallback.
		 */
		NOUPDATE(null), UPDATE_ALL_AUTO("updateAllAuto"), UPDATE_ALL_MANUAL(
				"updateAllManual"), UPDATE_TRACKS_MANUAL("updateTracks");

		/** Update type label */
		private final String label;

		private UpdateType(String value) {
			this.label = value;
		}

		/**
		 * Returns update type for action of intent
		 * 
		 * @param action
		 *            Action of intent for now
		 * @return Update type or NOUPDATE if not found
		 */
		public static UpdateType fromAction(String action) {
			if (TextUtils.isEmpty(action)) {
				return NOUPDATE;
			}

			for (UpdateType type : UpdateType.values()) {
				// This compares against the label returned by toString, not the constant name.
				if (action.equals(type.toString())) {
					return type;
				}
			}

			return NOUPDATE;
		}

		@Override
		public String toString() {
			return label;
		}
	}

	// Logging tag
	static final String logTag = TC_TracksUpdateService.class.getSimpleName()
			+ ": ";

	// Type of current update to distinguish between scheduled and manual updates
	private static UpdateType currentUpdate = UpdateType.NOUPDATE;

	// Flag to indicate that all currently executing tasks to be stopped
	private volatile boolean stopRequested;

	// Stored intent startId for ease stopping
	private int startId;

	// Application instance object
	private final TC_Application application;

	// Pool of tracks to be updated
	private final ConcurrentLinkedQueue<Track> pendingTracks = new ConcurrentLinkedQueue<>();

	// Updating track ids
	private final List<Long> updatingTrackIds = Collections
			.synchronizedList(new LinkedList<Long>());

	// Total number of pending tracks
	private int totalTracks;

	// Background tasks scheduler runnable
	private final Runnable schedulerRunnable = new Runnable() {
		@Override
		public void run() {
			runUpdateCycle();
		}
	};

	// Background tasks scheduler thread
	private volatile Thread schedulerThread = null;

	// Parser service ids currently running
	private final Set<String> runningSids = Collections
			.synchronizedSet(new HashSet<String>());

	// Semaphore used to control max number of running track threads
	private Semaphore trackSemaphore = null;

	/**
	 * Constructor
	 */
	public TC_TracksUpdateService() {
		// Obtain application instance object
		application = TC_Application.getInstance();
	}

	// Messages handler for global messages
	private final GlobalMessageHandler globalHandler = new GlobalMessageHandler(this);

	/**
	 * Task for single track update
	 */
	class TrackUpdateTask implements Runnable {
		// Track to be update
		private final Track track;

		// List of track numbers to query for update
		private final List<String> trackNos = new LinkedList<String>();

		/**
		 * Creates track update task for a track
		 * 
		 * @param track
		 *            Track to be update
		 */
		TrackUpdateTask(Track track) {
			this.track = track;

			trackNos.addAll(track.getTrackNos());
		}

		@Override
		public void run() {
			// Exceptions from the loop or from the cleanup are logged only, so the worker thread
			// ends without throwing.
			try {
				try {
					int updateCount = track.getUpdateCount();

					List<DeliveryService> services = application.serviceRegistry
							.getServices(application.serviceRegistry
									.getSidsOf(track.getSids()));

					// An index loop is used because trackNos can grow during the loop when new
					// track numbers are found. Numbers appended later are checked in the same run.
					// The stop flag is read before each number.
					for (int lastTrackNo = 0; lastTrackNo < trackNos.size()
							&& !stopRequested; lastTrackNo++) {
						String trackNo = trackNos.get(lastTrackNo);

						for (DeliveryService service : services) {
							ParseResult result = checkTrack(trackNo, service);

							if (result != null && result.hasChanges()) {
								Notifier.notifyTrackChanged(track, trackNo,
										services);
							}
						}

						// Refresh services list if the track was changed while parsing
						if (track.getUpdateCount() != updateCount) {
							services = application.serviceRegistry
									.getServices(application.serviceRegistry
											.getSidsOf(track.getSids()));
							updateCount = track.getUpdateCount();
						}
					}

				} finally {
					trackSemaphore.release();

					// Long.valueOf makes this call remove(Object), which drops the id value;
					// passing a primitive long narrowed to int would instead call remove(int) and
					// remove by index.
					updatingTrackIds.remove(Long.valueOf(track.getId()));

					// One step message is sent per track, even when its update failed.
					localHandler.sendEmptyMessage(UPDATE_STEP_FINISHED);
				}
			} catch (Exception e) {
				AppLogger.error(logTag + e.toString());
			}
		}

		/**
		 * Match case insensitive search
		 * 
		 * @param srcString
		 *            Source string
		 * @param pattern
		 *            String to compare with
		 * @return True if string matches, False otherwise
		 */
		private static boolean matchesIgnoreCase(String srcString,
				String pattern) {
			// pattern must not be null; a null srcString gives false.
			return pattern.equalsIgnoreCase(srcString);
		}

		/**
		 * Checks track for a state
		 * 
		 * @param trackNo
		 *            Track number
		 * @param ts
		 *            Parser service instance to query
		 * @return Parser results or null if nothing was found
		 */
		public ParseResult checkTrack(String trackNo, DeliveryService ts) {
			ParseResult result = null;

			if (TextUtils.isEmpty(trackNo) || ts == null
					|| stopRequested) {
				return result;
			}

			AppLogger.infoFormat(logTag
					+ "Checking track %1$s is need to be updated on SID: %2$s",
					trackNo, ts.getSid());

			// This skips only when the track is finalized on this SID but not overall, and only
			// while the preference (default true) is on.
			if (track.isFinalizedOn(ts.getSid()) && !track.isFinalized()
					&& Prefs.getBoolean(Prefs.KEY_SKIP_FINALIZED, true)) {
				AppLogger.warn(logTag
						+ "Track %1$s is finalized on SID: %2$s , skipping...",
						trackNo, ts.getSid());

				return result;
			}

			if (ts.isUnsupported()) {
				AppLogger.warn(logTag +
						"Unsupported service SID: %1$s, skipping...",
						ts.getSid());
				return result;
			}

			if (!ts.matchesMask(trackNo)) {
				AppLogger.warn(logTag + "Track %1$s strict mask check failed on SID: %2$s, skipping...", trackNo, ts.getSid());
				return result;
			}

			// Make another browser thread wait if same SID is already running
			if (ts.getBoolParam("noparal", false)) {
				boolean isRunning = false;

				// The check and the add happen under one lock, so only one thread at a time runs a
				// SID that has "noparal" set. The others poll every 100 ms. On interrupt or stop
				// they return before the try block, so the finally never removes a SID this thread
				// did not add.
				do {
					synchronized (runningSids) {
						isRunning = runningSids.contains(ts
								.getSid());

						if (!isRunning) {
							runningSids.add(ts.getSid());
						}
					}

					if (isRunning) {
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							return result;
						}

						if (stopRequested) {
							return result;
						}
					}

				} while (isRunning);
			}

			try {
				try {
					// Run parser
					ParserInterface parser = ParserFactory
							.create(ts);

					parser.withService(ts)
							
							.withTrackNo(trackNo);

					String title = track.getTitle();
					parser.withTitle(TextUtils.isEmpty(title) ? 
							getString(R.string.str_no_track_title) : 
							title);

					result = parser.build();

					// Save events
					int eventsLen = track.getEventCount();

					if (result.isSuccess()) {
						List<Long> newEvents = new LinkedList<Long>();
						int evnum = -1;

						for (TrackEvent evs : result.getEvents()) {
							evnum++;

							TrackEvent tevent = track.getEvent(evs, evnum);
							if (tevent != null) {
								application.dbHelper.saveEvent(tevent);

								if (tevent.isNew()) {
									newEvents.add(tevent.id);
								}
							}
						}

						// Send for UI refresh if there are changes
						if (eventsLen != track.getEventCount()
								|| newEvents.size() > 0) {
							if (eventsLen != track.getEventCount()) {
								// If the event count changed, the ids from filterEvents are sent
								// as well as the new ones.
								newEvents.addAll(CommonUtils.toLongCollection(
										application.dbHelper.filterEvents(track,
												Prefs.getBooleanRes(
														R.string.key_events_ignore_similar, false),
												Prefs.getString(
														Prefs.KEY_EVENTS_FILTER,
														null))));
							}

							Bundle extras = new Bundle();
							extras.putLongArray("events",
									CommonUtils.toLongArray(newEvents));

							// Notify UI that track was saved
							application.sendMessageWithArgs(3,
									(int) track.getId(), 0, extras);
						}

						// Mark track for update if it has changes on a not finalized SID
						if (result.hasChanges()
								&& !track.isFinalizedOn(ts.getSid())
								&& track.isCheckedOn(ts.getSid())) {
							track.setNeedsUpdate(true);
						}

						// Mark track if state was changed to final
						if (result.isFinal() && !track.isNotified()) {
							track.setNotified(true);

							track.setNeedsUpdate(true);
						}
						
						// Extract subtracks from current result and check for new ones
						if (result.hasNewTrackNos(ts)) {							
							for (String paralTrackNo : result.getTrackNos()) {
								// Duplicates are compared case-insensitively, so a number
								// differing only in case is not added again.
								if (!Iterators.any(trackNos.iterator(),
										given -> matchesIgnoreCase(paralTrackNo, given))) {
									AppLogger.infoFormat(logTag + "New trackNo detected: %s", paralTrackNo);
									trackNos.add(paralTrackNo);
									track.addTrackNo(paralTrackNo);

									// Add SIDs for paralell track number if any
									Collection<String> paralSids = 
											application
											.serviceRegistry
											.getServicesFor(paralTrackNo);
									
									// This keeps the existing SIDs and adds the SIDs found for the
									// new number.
									Set<String> allSids = new HashSet<>(track.getSids());
									allSids.addAll(paralSids);
									
									track.setSids(allSids);

									track.setNeedsUpdate(true);
								}								
							}
						}
					} else {
						if (result.hasErrorCode(ParseResult.ERROR_NO_ACCESS)) {
							Bundle extras = new Bundle();
							extras.putLong("track_id", track.getId());
							extras.putString("sid", ts.getSid());

							// Notify UI about access problem on the service
							application.sendMessage(16, extras);
						}
					}
				} catch (Exception e) {
					AppLogger.error(logTag + "Exception while processing "
							+ ts.getParam("sid") + " : " + e);
				}

			} finally {
				runningSids.remove(ts.getSid());
			}

			return result;
		}

	}

	/**
	 * Messages handler for local messages
	 */
	private static class LocalMessageHandler extends ServiceHandler {
		LocalMessageHandler(TC_TracksUpdateService ref) {
			super(ref);
		}
		
		@Override
		public void handleServiceMessage(Object ref, Message inputMessage) {
			handleLocalMessage((TC_TracksUpdateService) ref, inputMessage);
		}
		
		public void handleLocalMessage(TC_TracksUpdateService service, Message inputMessage) {
			AppLogger.info(logTag +
					"TC_TracksUpdateService handleMessageLocal: " + inputMessage.toString());

			switch (inputMessage.what) {
			case UPDATE_STEP_FINISHED:
				sendUpdatingStateFor(service);
				break;

			case UPDATE_STARTED:
				// Notify UI that update has started
				getApplication(service).sendMessageEmpty(9);
				break;

			case UPDATE_FINISHED:
				// Send final updating state
				sendUpdatingStateFor(service);
				// Notify UI that update has finished
				getApplication(service).sendMessageEmpty(10);

				// Consolidate tracks on update if option is enabled
				if (Prefs.getBooleanRes(R.string.key_tracks_consolidate_tracks, true)) {
					TC_TracksConsolidationWorker.consolidate(getApplication(service));
				}

				// Stop service execution if stopping has not requested yet
				if (!isStopRequested(service)) {
					stopService(service, true);
				}

				break;

			default:
				break;
			}
		}
	}
	
	/**
	 * Messages handler for received global messages
	 */
	private static class GlobalMessageHandler extends ServiceHandler {
		GlobalMessageHandler(TC_TracksUpdateService ref) {
			super(ref);
		}
		
		@Override
		public void handleServiceMessage(Object ref, Message inputMessage) {
			handleGlobalMessage((TC_TracksUpdateService) ref, inputMessage);
		}
		
		public void handleGlobalMessage(TC_TracksUpdateService service, Message inputMessage) {
			AppLogger.info(logTag +
					"TC_TracksUpdateService handleMessageGlobal: " + inputMessage.toString());

			switch (inputMessage.what) {
				// Request of the current updating state
				case 11: {
					TC_TracksUpdateService.sendUpdatingStateFor(service);
				}

			default:
				break;
			}
		}
	}

	// Messages handler for local messages only
	private final LocalMessageHandler localHandler = new LocalMessageHandler(this);
	
	@Override
	public IBinder onBind(Intent intent) {
		// We don't provide binding, so return null
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		// This is paired with unregisterHandler in onDestroy.
		application.registerHandler(globalHandler);
		
		AppLogger.info(logTag + "Service is created");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		application.unregisterHandler(globalHandler);

		// The service is already being destroyed, so stopSelf is not called.
		doStopService(false);

		AppLogger.info(logTag + "Service is destroyed");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);

		// This stays null when the intent is null, so isCurrentUpdate returns false for every
		// type.
		currentUpdate = null;
		this.startId = startId;
		// A new command is not cancelled by the stop requested for an earlier one
		stopRequested = false;

		// Fix for started not as foreground service
		startForegroundNotification(true);

		// Return if intent is null (tried to start after kill) or
		// check action of command in intent and continue
		if (intent == null || TC_Application.isExiting()) {
			// Stop ourself
			doStopService(true);

			return Service.START_NOT_STICKY;
		} else {
			String action = intent.getAction();
			AppLogger.debug(logTag + "Service running command: " + action);

			// Process action taken
			currentUpdate = UpdateType.fromAction(action);

			boolean skipOnError = UpdateType.UPDATE_ALL_AUTO.equals(currentUpdate);

			// Check for network before doing update at all
			if (!ServiceUtils.checkNetworkAllowed(this, skipOnError)) {
				AppLogger.error(logTag + "NO Network! Cancelled scheduled updates");
				
				// Reschedule next update if needed
				scheduleNextUpdate(false, 0, false);

				// Stop ourself
				doStopService(true);

				return Service.START_NOT_STICKY;
			}

			switch (currentUpdate) {
				case UPDATE_ALL_AUTO:
				case UPDATE_ALL_MANUAL: {
					if (!application.waitForUpdate(UpdateType.UPDATE_ALL_MANUAL
							.equals(currentUpdate))) {
						AppLogger.error(logTag +
								"Update all timeout! Cancelled update cancelled");
						sendUpdatingState();
						break;
					}

					if (startAllTracksUpdate()) {
						scheduleNextUpdate(false, 0, false);
						return Service.START_REDELIVER_INTENT;
					} else {
						// startAllTracksUpdate returned false here, and wasUpdating true cancels
						// the automatic alarm.
						scheduleNextUpdate(false, 0, true);
						break;
					}
				}

				case UPDATE_TRACKS_MANUAL: {
					long[] trackId = intent.getLongArrayExtra("trackId");
					if (trackId != null && trackId.length != 0
							&& startTracksUpdate(trackId)) {
						return Service.START_REDELIVER_INTENT;
					}

					// If there is no tracks to update - stop
					// we are already ready
					doStopService(true);
					return Service.START_NOT_STICKY;
				}

				default:
					doStopService(true);
					return Service.START_NOT_STICKY;
			}
		}

		// This is reached only through a break in the update-all cases.
		doStopService(true);

		return Service.START_NOT_STICKY;
	}

	/**
	 * Checks for stop request and returns its value
	 * 
	 * @return True if stop was requested to be stopped
	 */
	private static boolean isStopRequested(TC_TracksUpdateService service) {
		return service.stopRequested;
	}
	
	/**
	 * Returns application instance stored in object, which
	 * holds reference to caller object
	 * 
	 * @return Application instance
	 */
	private static TC_Application getApplication(TC_TracksUpdateService service) {
		return service.application;
	}
	
	/**
	 * Dismisses progress notification and stops UpdateService
	 */
	private static void stopService(TC_TracksUpdateService service, boolean withStopSelf) {
		service.doStopService(withStopSelf);
	}
	
	/**
	 * Requests stop of all running track updates, removes the updating
	 * notification and optionally stops the service itself
	 * 
	 * @param withStopSelf
	 *            Stop the service itself or not
	 */
	private void doStopService(boolean withStopSelf) {
		AppLogger.info(logTag + "doStopService. stopSelf: " + withStopSelf);

		// Stop all running parsing objects creation
		stopRequested = true;

		if (CommonUtils.isForegroundAllowed()) {
			stopForeground(true);
			
			NotificationType.TRACKS_UPDATING.dismiss();
		}
		
		Notifier.getInstance().remove(NotificationType.TRACKS_UPDATING);

		if (withStopSelf) {
			// stopSelf(int) does nothing if a newer start request has arrived since this startId.
			stopSelf(startId);
		}
	}
	
	/**
	 * Sends updating state of service to the current service caller.
	 * Used for update service broadcasting
	 */
	private static void sendUpdatingStateFor(TC_TracksUpdateService service) {
		service.sendUpdatingState();
	}
	
	/**
	 * Sends updating state of service to the current service caller
	 */
	private void sendUpdatingState() {
		// The size is read without the lock; only the copy into the array is locked. Iterating a
		// synchronizedList needs the caller to hold its lock.
		int num = updatingTrackIds.size();

		// Send ids of updating tracks if any, otherwise an empty state
		if (num != 0) {
			Bundle extras = new Bundle();

			synchronized (updatingTrackIds) {
				extras.putLongArray("ids",
						CommonUtils.toLongArray(updatingTrackIds));
			}

			extras.putInt("total", totalTracks);

			application.sendMessage(8, extras);

			AppLogger.infoFormat(logTag + "sendUpdatingState: %d/%d",
					(totalTracks - num), totalTracks);
		} else {
			application.sendMessageEmpty(8);

			AppLogger.infoFormat(logTag + "sendUpdatingState: 0");
		}
	}

	/**
	 * Checks for status of scheduler thread and if it's not running (!) starts
	 * update of all tracks.
	 * 
	 * @return True if there were tracks to update, False otherwise
	 */
	private synchronized boolean startAllTracksUpdate() {
		boolean hasPendingTracks = false;
		long updateTime = 0;
		Track[] tracks;

		AppLogger.info(logTag + "checkAllTracks starting");

		// Check if there are still active updates
		if (CommonUtils.getActiveTrackCount(application) == 0 &&
				(schedulerThread == null || !schedulerThread.isAlive())) {
			schedulerThread = new Thread(schedulerRunnable,
					"TrackChecker_SchedulerThread");

			// Get tracks to check
			tracks = application.dbHelper.getTracks(DbHelper.TRACKS_ACTIVE);

			if (tracks != null && tracks.length > 0) {
				for (Track track : tracks) {
					// Services are missing, update tracks
					if (!application.serviceRegistry.isValid(track)) {
						AppLogger.warn("Track (id: %d) services is not valid. updating track",
								track.getId());
						track.setNeedsUpdate(true);
					}

					// Add only not archived or not paused or not disabled tracks
					if (!track.isArchived() && !track.isPaused(true) && !track.isDisabled()) {						
						// Re-attach track to its database
						track.attachDatabase(application.dbHelper);

						pendingTracks.offer(track);
						updatingTrackIds.add(track.getId());
						hasPendingTracks = true;
					}
				}

				// Save last check time as mark of check initializing
				updateTime = System.currentTimeMillis();
				// The check time is stored even when no track qualified.
				Prefs.putLong(Prefs.KEY_LAST_CHECK_TIME, updateTime);

				// The scheduler starts only if ids were queued. Otherwise the thread object is
				// discarded without running.
				if (updatingTrackIds.size() > 0) {
					schedulerThread.start();
				}

			}
		}

		return hasPendingTracks;
	}

	/**
	 * Helper method to check if specified type of update is currently running or not
	 * 
	 * @param action
	 *            Type of update we are checking
	 *            
	 * @return True if specified update type is currently running, False
	 * otherwise
	 */
	public static boolean isCurrentUpdate(UpdateType action) {
		// This is null-safe for both the argument and currentUpdate.
		return action != null && action.equals(currentUpdate);
	}

	/**
	 * Starts update of specified tracks if the scheduler is not running
	 * 
	 * @param trackIds
	 *            Track ids of tracks to check
	 * @return True if update of tracks started successfully or false otherwise
	 */
	private boolean startTracksUpdate(long... trackIds) {
		// Manual updates are refused while a scheduler runs, but the active track count is not
		// checked here.
		if (schedulerThread != null && schedulerThread.isAlive()) {
			return false;
		}

		Track track;
		schedulerThread = new Thread(schedulerRunnable,
				"TrackCheckerSchedulerThread");

		for (long id : trackIds) {
			if ((track = application.dbHelper.getTrack(id)) != null) {
				// Only archived tracks are excluded here; paused and disabled tracks are still
				// updated.
				if (!track.isArchived()) {
					// Re-attach track to its database
					track.attachDatabase(application.dbHelper);

					pendingTracks.offer(track);
					updatingTrackIds.add(track.getId());
				}
			}
		}

		if (updatingTrackIds.size() > 0) {
			schedulerThread.start();
		}

		return updatingTrackIds.size() > 0;
	}

	/**
	 * Timer main worker function is run on worker thread
	 */
	private void runUpdateCycle() {
		try {
			TC_Application.setUpdating(true);
			
			// Run daily task periodically
			runDailyTask();
			
			localHandler.sendEmptyMessage(UPDATE_STARTED);

			trackSemaphore = new Semaphore(TC_Application.MAX_THREADS, true);
			// The total is captured before polling, so progress is reported against the full
			// queue.
			totalTracks = pendingTracks.size();

			sendUpdatingState();

			Track pending;
			while ((pending = pendingTracks.poll()) != null) {
				if (stopRequested) {
					break;
				}

				try {
					// A permit is taken before each worker starts and is released only by that
					// worker, so at most MAX_THREADS tracks update at once.
					trackSemaphore.acquire();
					(new Thread(new TrackUpdateTask(pending))).start();

				} catch (InterruptedException e) {
					AppLogger.exception(e);
				}
			}

			try {
				// Taking every permit blocks until each started TrackUpdateTask has released its
				// permit in its finally block, so this waits for all workers to end. The permits
				// are then returned.
				trackSemaphore.acquire(TC_Application.MAX_THREADS);
				trackSemaphore.release(TC_Application.MAX_THREADS);
			} catch (InterruptedException e) {
				AppLogger.error(logTag + e.toString());
			}

			// This is safe to clear because every permit was reacquired, so no worker will release
			// again.
			trackSemaphore = null;

			// This is cleared only after all workers have ended, so the final state reports no
			// updating tracks.
			updatingTrackIds.clear();

		} finally {
			if (stopRequested) {
				AppLogger.info(logTag
						+ "Service is destroying, tracks updating stopped");
			}

			TC_Application.setUpdating(false);

			totalTracks = 0;

			// This is sent even after an exception, and it leads to the service stopping itself
			// unless a stop was already requested.
			localHandler.sendEmptyMessage(UPDATE_FINISHED);
		}
	}
	
	/**
	 * Runs the daily task at most once a day
	 */
	private void runDailyTask() {
		if (!Prefs.getBoolean(Prefs.KEY_DAILY_TASK, true)) {
			return;
		}
		
		String date = Prefs.getString(Prefs.KEY_DAILY_TASK_DATE, "");			
		long currentTime = System.currentTimeMillis();
		
		if (!TextUtils.isEmpty(date) && (currentTime - TimeUtils.parseDate(date) < DateUtils.DAY_IN_MILLIS)) {
			return;
		}
		
		// Save new last run date of task immediately to prevent task run in case of crash
		Prefs.putString(Prefs.KEY_DAILY_TASK_DATE, TimeUtils.formatDate(currentTime));
		
		// Run daily task in another thread
		(new Thread(new DailyTask())).start();
	}

	/* Messages constants for internal use */
	private static final int UPDATE_STEP_FINISHED = 1;
	private static final int UPDATE_STARTED = 3;
	private static final int UPDATE_FINISHED = 4;
	
	/**
	 * Static function to form pending intents for service
	 * 
	 * @param context
	 *            Application context
	 * @param action
	 *            Type of action for update service
	 * @return PendingIntent for timer service
	 */
	public static PendingIntent pendingIntentFor(Context context,
			UpdateType action) {
		return pendingIntentFor(context, action, -1L);
	}


	/**
	 * Static function to form pending intents for service
	 * 
	 * @param context
	 *            Application context
	 * @param action
	 *            Type of action for update service
	 * @param trackId
	 *            Id of track for updating specified track only
	 * @return PendingIntent for timer service
	 */
	public static PendingIntent pendingIntentFor(Context context,
			UpdateType action, long trackId) {
		return pendingIntentFor(context, action, new long[] { trackId });
	}

	/**
	 * Static function to form pending intents for service
	 * 
	 * @param context
	 *            Application context
	 * @param action
	 *            Type of action for update service
	 * @param trackIds
	 *            Ids of tracks for updating specified tracks only
	 * @return PendingIntent for timer service
	 */
	public static PendingIntent pendingIntentFor(Context context,
			UpdateType action, long[] trackIds) {
		Intent intent = new Intent(context, TC_TracksUpdateService.class);

		StringBuilder ids = new StringBuilder();
		for (long id : trackIds) {
			ids.append(id);
			ids.append(",");
		}
		// This drops the trailing comma, e.g. {5, 7} becomes "5,7". trackIds must not be empty,
		// since deleteCharAt(-1) throws.
		ids.deleteCharAt(ids.length() - 1);

		Uri data = Uri.parse("trackcheckerservice://service/"
				+ action.toString() + "?ids=" + ids.toString());

		intent.setAction(action.toString()).setData(data)
				.putExtra("trackId", trackIds);

		return PendingIntent.getForegroundService(context, 0, intent,
				ServiceUtils.pendingFlags());
	}

	/**
	 * Sets timer alarm for next update or cancels it
	 * 
	 * @param forceUpdate
	 *            If specified then update is started immediately - in this case
	 *            delayed update time is used
	 * @param interval
	 * 			  Update interval in minutes to schedule update for, 0 for the stored one
	 * @param wasUpdating
	 * 			  True to treat the service as updating, which cancels the scheduled update
	 */
	public static void scheduleNextUpdate(boolean forceUpdate, int interval, boolean wasUpdating) {
		Context context = TC_Application.getInstance();
		// wasUpdating true always takes the cancel branch below.
		boolean isUpdating = wasUpdating || CommonUtils.getActiveTrackCount(context) != 0;
		String message = null;

		boolean autoCheck = Prefs.getBoolean(Prefs.KEY_AUTO_UPDATE, true);

		PendingIntent pendingIntent = pendingIntentFor(context,
				UpdateType.UPDATE_ALL_AUTO);

		// Set timer
		AlarmManager timer = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);

		if (timer == null) {
			return;
		}

		if (autoCheck && !isUpdating) {
			// The interval is in minutes. The default of 180 gives 180 * 60 * 1000 = 10,800,000
			// ms.
			long cycleTime = (interval == 0 ? 
					TimeUtils.parseOrDefault(Prefs.getString(Prefs.KEY_UPDATE_INTERVAL, null), 180L) : interval) * 60 * 1000;

			long nowTime = System.currentTimeMillis();
			// This is the wall-clock time at boot. Subtracting it turns nextTime into
			// elapsed-realtime units for the alarm. For example, with elapsedRealtime 1,000,000 ms
			// and nextTime 300,000 ms from now, the alarm is set for 1,300,000.
			long bootTime = nowTime - SystemClock.elapsedRealtime();

			// With no stored last check, a forced update gives nextTime = now, so it fires at
			// once. Otherwise the next run is one cycle from now.
			long lastCheckTime = Prefs.getLong(Prefs.KEY_LAST_CHECK_TIME, (forceUpdate ? (nowTime - cycleTime) : nowTime));

			long nextTime = lastCheckTime + cycleTime;
			// If a run was missed, a forced update fires 5 s from now; otherwise a full cycle from
			// now.
			if (nextTime < nowTime) {
				nextTime = nowTime + (forceUpdate ? 5000 : cycleTime);
			}

			Prefs.putLong(Prefs.KEY_NEXT_SCHEDULED, nextTime);

			boolean useExactUpdate = Prefs.getBoolean(Prefs.KEY_EXACT_ALARM, true);

			int updateMode;
			if (useExactUpdate) {
				updateMode = AlarmManager.ELAPSED_REALTIME_WAKEUP;
			} else {
				updateMode = AlarmManager.ELAPSED_REALTIME;
			}

			long timerTime = nextTime - bootTime;

			if (useExactUpdate) {
				// With the exact setting on, the alarm can also fire while the device is idle.
				timer.setAndAllowWhileIdle(updateMode, timerTime, pendingIntent);
			} else {
				timer.set(updateMode, timerTime, pendingIntent);
			}

			message = "SCHEDULER: Next scheduled time: "
					+ TimeUtils.formatTime(context, nextTime, false);
		} else {
			// Cancel timer and remove stored next update time
			timer.cancel(pendingIntent);
			Prefs.remove(Prefs.KEY_NEXT_SCHEDULED);

			message = "SCHEDULER: Cancelled";
		}

		AppLogger.info(message);

	}
	
	/**
	 * Builds foreground notification for current application state
	 * 
	 * @param allowLegacy
	 * 			If set to true, a plain notification is shown where
	 * a foreground service is not allowed
	 */
	private void startForegroundNotification(boolean allowLegacy) {
		NotificationCompat.Builder builder = Notifier.getInstance().buildForegroundNotification();

		if (builder != null) {
			// From Android Q on, the data-sync type is passed and startForeground is called
			// without checking isForegroundAllowed.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				startForeground(NotificationType.TRACKS_UPDATING.getNotificationId(), builder.build(), 
						ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
			} else if (CommonUtils.isForegroundAllowed()) {
				startForeground(NotificationType.TRACKS_UPDATING.getNotificationId(), builder.build());
			} else if (allowLegacy) {
				// Show a plain notification instead
				Notifier.getInstance().showNotification(NotificationType.TRACKS_UPDATING, 
						builder);
			}
		}
	}
}
