package com.ixvilix.trackchecker_mobile.services;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.ixvilix.trackchecker_mobile.TC_Application;
import com.ixvilix.trackchecker_mobile.AppLogger;
import com.ixvilix.trackchecker_mobile.Notifier;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class TC_IntentHelperService extends IntentService {
	private static final String ACTION_REMOVED_NOTIFICATION = "com.ixvilix.trackchecker_mobile.action.ACTION_REMOVED_NOTIFICATION";

	private static final String NOTIFICATION_ID = "NotificationId";
	
	public TC_IntentHelperService() {
		super("TC_IntentHelperService");
		// Runs in the constructor, before any intent is handled.
		TC_Application.ensureInitialized();
	}

	/**
	 * Creates a PendingIntent which delivers the removed-notification action to this service
	 * 
	 * @param context
	 * @param notifyId id of the removed notification
	 * @return the PendingIntent starting this service
	 */
	public static PendingIntent createRemovedNotificationIntent(Context context, long notifyId) {
		Intent retIntent = new Intent(context, TC_IntentHelperService.class);
		retIntent.setAction(ACTION_REMOVED_NOTIFICATION).
			putExtra(NOTIFICATION_ID, notifyId);
		// Intents differing only in extras match, so the id is the request code: each id keeps a
		// PendingIntent of its own with its own extras.
		return PendingIntent.getService(context, (int) notifyId, retIntent, 0);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// The platform may pass null when it restarts the service.
		if (intent==null) return;
		
		final String action = intent.getAction();
		if (ACTION_REMOVED_NOTIFICATION.equals(action)) {
			AppLogger.info("ACTION_REMOVED_NOTIFICATION received");
			
			// A missing extra yields 0.
			long notifyId = intent.getLongExtra(NOTIFICATION_ID, 0);
			Notifier.getInstance().onNotificationRemoved(notifyId);
		}
	}

}
