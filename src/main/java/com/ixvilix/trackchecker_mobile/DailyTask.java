package com.ixvilix.trackchecker_mobile;

import android.content.Context;

import com.ixvilix.trackchecker_mobile.services.TC_RedStageCheckerWorker;
import com.ixvilix.trackchecker_mobile.services.TC_ServicesUpdateWorker;

/**
 * Run once a day from the track update cycle: keeps the periodic background work scheduled
 */
public class DailyTask implements Runnable {
	@Override
	public void run() {
		Context context = TC_Application.getInstance();
		TC_ServicesUpdateWorker.schedulePeriodic(context, false);
		TC_RedStageCheckerWorker.scheduleWork(context);
	}
}
