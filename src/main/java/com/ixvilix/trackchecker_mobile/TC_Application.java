package com.ixvilix.trackchecker_mobile;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.work.Configuration;

import com.ixvilix.trackchecker_mobile.data.ServicesData;
import com.ixvilix.trackchecker_mobile.services.TC_TracksUpdateService;
import com.ixvilix.trackchecker_mobile.util.Utils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * The application: services data, services registry and database, the HTTP client, and a message
 * bus that delivers messages to the handlers the UI and services register
 */
public class TC_Application extends Application implements Configuration.Provider {
	/** Tracks updated at once */
	public static final int MAX_THREADS = 4;

	private static TC_Application instance;
	private static OkHttpClient httpClient;
	private static volatile boolean exiting;
	private static volatile boolean updating;
	// Number of tracks the running update reported as updating (message 8)
	private static volatile int activeTrackCount;

	public ServicesData servicesData;
	public DbHelper dbHelper;
	public ServiceRegistry serviceRegistry;

	private final List<Handler> handlers = new CopyOnWriteArrayList<>();
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	public static TC_Application getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		exiting = false;
		ensureInitialized();
		NotificationType.createChannels(this);

		if (Prefs.getBoolean(Prefs.KEY_WIZARD_COMPLETED, false)) {
			TC_TracksUpdateService.scheduleNextUpdate(false, 0, false);
		}
	}

	@Override
	public void onTerminate() {
		exiting = true;
		super.onTerminate();
	}

	/** Loads the services data and opens the database where not done yet */
	public static synchronized void ensureInitialized() {
		TC_Application app = instance;
		if (app.servicesData == null) {
			app.servicesData = ServicesData.load(app);
		}
		if (app.dbHelper == null) {
			app.dbHelper = new DbHelper(app);
		}
		if (app.serviceRegistry == null) {
			app.serviceRegistry = new ServiceRegistry(app.servicesData, app.dbHelper);
		}
	}

	@NonNull
	@Override
	public Configuration getWorkManagerConfiguration() {
		return new Configuration.Builder().build();
	}

	/**
	 * The one HTTP client. While the server_override setting holds a base URL, every request is
	 * sent there, its path and query kept.
	 */
	public static synchronized OkHttpClient getHttpClient() {
		if (httpClient == null) {
			httpClient = new OkHttpClient.Builder()
					.connectTimeout(15, TimeUnit.SECONDS)
					.readTimeout(30, TimeUnit.SECONDS)
					.addInterceptor(chain -> {
						Request request = chain.request();
						String override = Prefs.getString(Prefs.KEY_SERVER_OVERRIDE, null);
						HttpUrl base = TextUtils.isEmpty(override) ? null : HttpUrl.parse(override);
						if (base != null) {
							request = request.newBuilder().url(request.url().newBuilder()
									.scheme(base.scheme()).host(base.host()).port(base.port()).build()).build();
						}
						return chain.proceed(request);
					})
					.build();
		}
		return httpClient;
	}

	public static boolean isExiting() {
		return exiting;
	}

	public static void setUpdating(boolean isUpdating) {
		updating = isUpdating;
	}

	public static int getActiveTrackCount() {
		return activeTrackCount;
	}

	/** Setup is done: starts the track updates */
	public static void notifySetupCompleted(boolean wasUpdating) {
		TC_TracksUpdateService.scheduleNextUpdate(true, 0, wasUpdating);
	}

	public static void applyTheme(Activity activity) {
		activity.setTheme(Prefs.getBoolean(Prefs.KEY_DARK_THEME, false) ? R.style.AppTheme_Dark : R.style.AppTheme);
	}

	public static void applyDialogTheme(Activity activity) {
		activity.setTheme(Prefs.getBoolean(Prefs.KEY_DARK_THEME, false)
				? R.style.AppDialogTheme_Dark : R.style.AppDialogTheme);
	}

	/**
	 * Waits while another update runs, up to 10 s for a manual update and 1 s otherwise
	 *
	 * @return True when no update runs any more
	 */
	public boolean waitForUpdate(boolean manual) {
		for (int i = manual ? 100 : 10; updating && i > 0; i--) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				break;
			}
		}
		return !updating;
	}

	/**
	 * Stores the services "a|b" in the services DB on a worker thread. The callback gets the
	 * progress in percent and then the number stored, on the main thread.
	 */
	public void updateServicesDb(String serviceIds, Utils.ProgressCallback<Integer, Integer> callback) {
		new Thread(() -> {
			String[] sids = ServiceRegistry.splitServiceIds(serviceIds);
			int stored = 0;
			for (int i = 0; i < sids.length; i++) {
				DeliveryService service = serviceRegistry.getService(sids[i]);
				if (service != null) {
					dbHelper.storeService(service.getSid(), service.getParam("cntry", ""));
					stored++;
				}
				int progress = (i + 1) * 100 / sids.length;
				mainHandler.post(() -> callback.onProgress(progress));
			}
			int count = stored;
			mainHandler.post(() -> callback.onFinished(count));
		}, "ServicesDbUpdate").start();
	}

	public void registerHandler(Handler handler) {
		handlers.add(handler);
	}

	public void unregisterHandler(Handler handler) {
		handlers.remove(handler);
	}

	public void sendMessage(int what, Bundle data) {
		sendMessageWithArgs(what, 0, 0, data);
	}

	public void sendMessageEmpty(int what) {
		sendMessageWithArgs(what, 0, 0, null);
	}

	/** Sends a status code (arg1) on a status channel */
	public void sendStatus(int what, int code) {
		sendMessageWithArgs(what, code, 0, null);
	}

	/** Delivers the message to every registered handler */
	public void sendMessageWithArgs(int what, int arg1, int arg2, Bundle data) {
		if (what == 8) {
			long[] ids = data == null ? null : data.getLongArray("ids");
			activeTrackCount = ids == null ? 0 : ids.length;
		}
		if (what == 7 && arg1 == 0) {
			// A services update installed newer data: take it up
			servicesData = ServicesData.load(this);
			serviceRegistry = new ServiceRegistry(servicesData, dbHelper);
		}
		for (Handler handler : handlers) {
			Message message = handler.obtainMessage(what, arg1, arg2);
			message.setData(data);
			handler.sendMessage(message);
		}
	}
}
