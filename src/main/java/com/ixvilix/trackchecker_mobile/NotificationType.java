/*
 * Ties each kind of notification to a fixed notification id and to a channel whose id is the
 * constant's name, with a title resource and an importance. createChannels registers all of them
 * on API 26 and up. isEnabled checks the app-wide switch and, on those versions, the channel's
 * importance; dismiss cancels by id through the application context.
 */
package com.ixvilix.trackchecker_mobile;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationManagerCompat;

/**
 * Kinds of notifications the application posts: each has its notification id and its channel
 */
public enum NotificationType {
	/**
	 * Ids 1 to 4 are distinct, so posting a type again replaces its earlier notification instead
	 * of adding a second one.
	 */
	TRACKS_UPDATING(1, R.string.channel_tracks_updating, NotificationManager.IMPORTANCE_LOW),
	TRACK_CHANGED(2, R.string.channel_track_changed, NotificationManager.IMPORTANCE_DEFAULT),
	TRACK_RED_STAGE(3, R.string.channel_track_red_stage, NotificationManager.IMPORTANCE_DEFAULT),
	SERVICES_UPDATED(4, R.string.channel_services_updated, NotificationManager.IMPORTANCE_LOW);

	private final int notificationId;
	private final int channelTitleId;
	private final int importance;

	NotificationType(int notificationId, int channelTitleId, int importance) {
		this.notificationId = notificationId;
		this.channelTitleId = channelTitleId;
		this.importance = importance;
	}

	public int getNotificationId() {
		return notificationId;
	}

	/**
	 * The channel id is the enum name, so renaming a constant makes a different channel and leaves
	 * the old one's settings behind.
	 */
	public String getChannelId() {
		return name();
	}

	/** Removes the posted notification of this type */
	public void dismiss() {
		NotificationManagerCompat.from(TC_Application.getInstance()).cancel(notificationId);
	}

	/** True when notifications are on and so is the channel of this type */
	public boolean isEnabled() {
		Context context = TC_Application.getInstance();
		if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) {
			return false;
		}
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			return true;
		}
		NotificationChannel channel = context.getSystemService(NotificationManager.class)
				.getNotificationChannel(getChannelId());
		// A missing channel counts as off, e.g. before createChannels has run; IMPORTANCE_NONE is
		// how a channel the user switched off reads.
		return channel != null && channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
	}

	/** Creates the channels of all types (API 26+) */
	public static void createChannels(Context context) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			return;
		}
		NotificationManager manager = context.getSystemService(NotificationManager.class);
		for (NotificationType type : values()) {
			// Creating a channel whose id already exists keeps the user's settings for it, so this
			// can run at every start.
			manager.createNotificationChannel(new NotificationChannel(type.getChannelId(),
					context.getString(type.channelTitleId), type.importance));
		}
	}
}
