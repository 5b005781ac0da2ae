package com.alvonia.insight.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.alvonia.insight.InsightCore;

/**
 * Receiver for broadcast events.
 * It is used to start the background services.
 *
 */
public class InsightReceiver extends BroadcastReceiver {

	// Debug
	private final static boolean DEBUG = false;
	
	// Info
	private static final String TAG = InsightReceiver.class.getSimpleName();
	
	/**
	 * Starts the background services if Insight is initialized.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		// Ensure that the services are started
		if (InsightCore.isInitialized()){
			// The receiver can fire before the library is set up; in that case nothing starts
			// until InsightCore reports it is initialized.
			InsightCore.startServices();							
		}
	}

}
