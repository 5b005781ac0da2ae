/*
 * Takes a broadcast carrying a "referrer" string extra. When PanelRegistrationManager accepts that
 * string as a panel code, the receiver stores it through the manager, which then tries to register
 * any cached guid.
 */
package com.alvonia.feedback.panel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class CampaignTrackingReceiver extends BroadcastReceiver {

	private static final String TAG = CampaignTrackingReceiver.class.getSimpleName();

	private static final String INTENT_EXTRA_REFERRER = "referrer";

	@Override
	public void onReceive(Context context, Intent intent) {

		Log.i(TAG, "CampaignTrackingReceiver.onReceive");

		// Get the panel registration code from the referrer
		if(intent.hasExtra(INTENT_EXTRA_REFERRER))
		{
			String referrer = intent.getStringExtra(INTENT_EXTRA_REFERRER);
			// Strings that fail the validity check are dropped and nothing is stored.
			if(PanelRegistrationManager.isValidCode(referrer))
			{
				// Store the panel registration code
				PanelRegistrationManager.setPanelRegistrationCode(referrer);
			}
		}
	}
}
