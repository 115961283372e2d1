/*
 * Keeps one instance bound to the current application context and builds every notification
 * through newBuilder on its type's channel. Track changes gather in an ordered map keyed by track
 * id, so each call reposts one summary listing all tracks changed so far. The map is cleared when
 * that notification is removed, through onNotificationRemoved or remove. The other notifications
 * are posted once with a count or version text.
 */
package com.ixvilix.trackchecker_mobile;

import android.content.Context;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.ixvilix.trackchecker_mobile.services.TC_IntentHelperService;
import com.ixvilix.trackchecker_mobile.util.Utils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Posts the application's notifications. The track-changed notification sums up the changed
 * tracks until it is removed.
 */
public final class Notifier {
	/**
	 * Rebuilt when the application instance differs from the one it was made with, so a new
	 * application object gets a new notifier.
	 */
	private static Notifier instance;

	private final Context context;

	// Tracks the track-changed notification is summing up: track id -> line
	private final Map<Long, String> changedTracks = new LinkedHashMap<>();

	private Notifier(Context context) {
		this.context = context;
	}

	public static synchronized Notifier getInstance() {
		if (instance == null || instance.context != TC_Application.getInstance()) {
			instance = new Notifier(TC_Application.getInstance());
		}
		return instance;
	}

	/** Adds the track to the track-changed notification */
	public static void notifyTrackChanged(Track track, String trackNo, List<DeliveryService> services) {
		getInstance().showTrackChanged(track, trackNo, services);
	}

	private synchronized void showTrackChanged(Track track, String trackNo, List<DeliveryService> services) {
		// Line text is the number alone when the track has no title, else for example "Parcel
		// (AB123)".
		String title = TextUtils.isEmpty(track.getTitle()) ? trackNo : track.getTitle() + " (" + trackNo + ")";
		// Keyed by track id, so a track changing again replaces its line and keeps its place
		// instead of adding a second line.
		changedTracks.put(track.getId(), title);

		NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();
		for (String line : changedTracks.values()) {
			style.addLine(line);
		}
		// The sub text names only the services of this latest change, using the sid when a service
		// has no name.
		List<String> serviceNames = new ArrayList<>();
		for (DeliveryService service : services) {
			serviceNames.add(service.getParam("name", service.getSid()));
		}

		NotificationType type = NotificationType.TRACK_CHANGED;
		// The title carries the number of tracks summed up; the delete intent carries this type's
		// id and is sent when the user clears the notification.
		NotificationCompat.Builder builder = newBuilder(type,
				context.getString(R.string.notify_tracks_changed, changedTracks.size()))
				.setContentText(Utils.join(changedTracks.values(), ", "))
				.setSubText(Utils.join(serviceNames, ", "))
				.setStyle(style)
				.setAutoCancel(true)
				.setDeleteIntent(TC_IntentHelperService.createRemovedNotificationIntent(context,
						type.getNotificationId()));
		showNotification(type, builder);
	}

	/** Called when the user removed a notification: forgets what it was summing up */
	public synchronized void onNotificationRemoved(long notifyId) {
		// Only the track-changed id holds state here; other ids are ignored.
		if (notifyId == NotificationType.TRACK_CHANGED.getNotificationId()) {
			changedTracks.clear();
		}
	}

	public void showRedStageNotification(int count) {
		showNotification(NotificationType.TRACK_RED_STAGE, newBuilder(NotificationType.TRACK_RED_STAGE,
				context.getString(R.string.notify_red_stage, count)).setAutoCancel(true));
	}

	public void showServicesUpdatedNotification(int oldVersion, int newVersion) {
		showNotification(NotificationType.SERVICES_UPDATED, newBuilder(NotificationType.SERVICES_UPDATED,
				context.getString(R.string.notify_services_updated, oldVersion, newVersion)).setAutoCancel(true));
	}

	/** Builds the ongoing notification of a running track update */
	public NotificationCompat.Builder buildForegroundNotification() {
		// Ongoing so the user cannot swipe it away, with an indeterminate bar since no total is
		// given.
		return newBuilder(NotificationType.TRACKS_UPDATING, context.getString(R.string.notify_tracks_updating))
				.setOngoing(true)
				.setProgress(0, 0, true);
	}

	public void showNotification(NotificationType type, NotificationCompat.Builder builder) {
		NotificationManagerCompat.from(context).notify(type.getNotificationId(), builder.build());
	}

	/**
	 * Cancelling from the app is not a user dismissal, so the summary map is cleared here
	 * directly.
	 */
	public synchronized void remove(NotificationType type) {
		type.dismiss();
		onNotificationRemoved(type.getNotificationId());
	}

	private NotificationCompat.Builder newBuilder(NotificationType type, String title) {
		// Every notification uses the same platform sync icon and differs only by channel and
		// title here.
		return new NotificationCompat.Builder(context, type.getChannelId())
				.setSmallIcon(android.R.drawable.stat_notify_sync)
				.setContentTitle(title);
	}
}
