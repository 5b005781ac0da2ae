/*
 * Samples cumulative mobile and WiFi byte counters about once per second while the screen is on,
 * turns the deltas into bits-per-second rates and passes them to a RepresentativeValueBucketList.
 * The constructor restores that list from the Base64 string in settings, or creates a new one when
 * the string is empty or fails to load. start checks TrafficStats support, starts radio listening,
 * registers a screen on/off receiver and schedules the measurement runnable if the screen is on;
 * the receiver pauses and resumes that loop, and stop undoes all of this. All scheduling goes
 * through one Handler, so removeCallbacksAndMessages(null) cancels any pending run.
 */
package com.alvonia.insight.trafficanalyzer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.TrafficStats;
import android.os.Handler;
import android.os.SystemClock;

import com.alvonia.insight.InsightCore;
import com.alvonia.insight.controller.DeviceController;
import com.alvonia.insight.controller.RadioController;
import com.alvonia.insight.controller.WifiController;
import com.alvonia.insight.data.WifiInfo;
import com.alvonia.insight.enums.ScreenStates;
import com.alvonia.insight.timeserver.TimeServer;
import com.alvonia.insight.utils.TrafficUtils;

public class TrafficAnalyzer {

	private static final boolean DEBUG = false;

	private static final String TAG = TrafficAnalyzer.class.getSimpleName();

	/**
	 * Number of milliseconds to wait before starting and after each individual
	 * update of a network quality measurement.
	 */

	private static final long MEASUREMENT_DELAY = 1000;

	/**
	 * This limit specifies in milliseconds how long to wait for a measurement
	 * until its results are still considered valid
	 */

	private static final double MAX_MEASUREMENT_INTERVAL = 3000.0;

	private Context mContext;
	private Handler mHandlerMeasurement;
	private RadioController mRadioController;
	private WifiController mWifiController;

	/**
	 * Restored from saved state when possible, so an unfinished quarter-hour bin survives a
	 * restart.
	 */
	private RepresentativeValueBucketList mRepresentativeValueBucketList;

	private ScreenStateReceiver mScreenStateReceiver;

	/**
	 * Read by the runnable at the end of each run to decide whether to schedule the next one.
	 */
	private boolean mMeasurementPaused;

	private boolean mIsMeasuring = false;

	public TrafficAnalyzer(Context applicationContext) {

		mContext = applicationContext;

		String savedBase64 = InsightCore.getInsightSettings()
				.getTrafficAnalyzerRPVL();

		// An empty string, written after each flush or when serialization failed, means starting
		// with a new list.
		if (savedBase64.length() > 0) {

			mRepresentativeValueBucketList = RepresentativeValueBucketList
					.loadFromBase64(savedBase64);

			if (mRepresentativeValueBucketList == null) {

				mRepresentativeValueBucketList = new RepresentativeValueBucketList();
			}

		} else {

			mRepresentativeValueBucketList = new RepresentativeValueBucketList();

		}

		mRadioController = new RadioController(applicationContext);

		mWifiController = new WifiController(applicationContext);

		// Bound to the looper of the thread that constructs the analyzer, which is where every
		// measurement run executes.
		mHandlerMeasurement = new Handler();

	}

	public void start() {

		// Only start if not already running
		if (!mIsMeasuring) {

			// Cancel the module if device does not support the TrafficStats API

			if (TrafficStats.getMobileRxBytes() == TrafficStats.UNSUPPORTED
					|| TrafficStats.getMobileTxBytes() == TrafficStats.UNSUPPORTED) {

				// mIsMeasuring stays false here, so a later start call checks support again.
				return;

			}

			mRadioController.startListening();

			/* Create and register the screen state based BroadcastReceiver */

			mScreenStateReceiver = new ScreenStateReceiver();

			IntentFilter ifScreenState = new IntentFilter(
					Intent.ACTION_SCREEN_OFF);
			ifScreenState.addAction(Intent.ACTION_SCREEN_ON);

			mContext.registerReceiver(mScreenStateReceiver, ifScreenState);

			// Set before the screen check, so with the screen off the analyzer still counts as
			// running and waits for ACTION_SCREEN_ON.
			mIsMeasuring = true;

			/* If the screen is on then start the measurements */

			if (DeviceController.getScreenState(mContext) == ScreenStates.On) {

				mMeasurementPaused = false;

				mHandlerMeasurement.postDelayed(mRunnableMeasurement,
						MEASUREMENT_DELAY);

			}

		}

	}

	public void stop() {

		// Only stop if already running
		if (mIsMeasuring) {

			// Set first so that a run already executing does not post itself again.
			mMeasurementPaused = true;

			// The null token removes every pending callback and message of this Handler.
			mHandlerMeasurement.removeCallbacksAndMessages(null);

			mRadioController.stopListening();

			if (mScreenStateReceiver != null) {

				mContext.unregisterReceiver(mScreenStateReceiver);

			}

			mIsMeasuring = false;

		}

	}

	/**
	 * Tracks the screen state (on and off) and initiates the start and pause of
	 * the network quality measurements.
	 * 
	 */

	private class ScreenStateReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			if (intent == null || intent.getAction() == null) {

				return;

			}

			if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {

				mMeasurementPaused = true;

				// Pending runs are removed, so the loop stops until the screen comes back on.
				mHandlerMeasurement.removeCallbacksAndMessages(null);

			} else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {

				mMeasurementPaused = false;

				mHandlerMeasurement.postDelayed(mRunnableMeasurement,
						MEASUREMENT_DELAY);

			}

		}

	}

	/**
	 * Runs the Handler loop for the network quality measurement. During each
	 * update estimates the user's current mobile and WiFi network
	 * transmission rate.
	 */

	private Runnable mRunnableMeasurement = new Runnable() {

		// These counters live on the runnable and keep their values across pauses; they start at
		// 0, so the first run sees the total since boot over elapsedRealtime milliseconds, which
		// normally exceeds MAX_MEASUREMENT_INTERVAL and yields no rate.
		private long mBytesRxWifi;
		private long mBytesTxWifi;
		private long mBytesRxMobile;
		private long mBytesTxMobile;
		private long mMillisLastUpdateMobile;
		private long mMillisLastUpdateWifi;

		@Override
		public void run() {

			long updatedBytesRxMobile = TrafficUtils.getMobileRxBytes();
			long updatedBytesRxWifi = mWifiController.getWifiRxBytes();

			long updatedBytesTxMobile = TrafficUtils.getMobileTxBytes();
			long updatedBytesTxWifi = mWifiController.getWifiTxBytes();

			/*
			 * Get the elapsed milliseconds since the last boot.
			 */

			long millisRightNow = SystemClock.elapsedRealtime();

			long throughputRateRxBpsMobile = 0;
			long throughputRateTxBpsMobile = 0;

			long throughputRateRxBpsWifi = 0;
			long throughputRateTxBpsWifi = 0;

			long mobileBytesInWindowTx = 0;
			long mobileBytesInWindowRx = 0;

			long wifiBytesInWindowTx = 0;
			long wifiBytesInWindowRx = 0;

			/*
			 * Mobile
			 */

			double diffBytesRxMobile = updatedBytesRxMobile - mBytesRxMobile;
			double diffBytesTxMobile = updatedBytesTxMobile - mBytesTxMobile;

			// Both directions must have grown; if only one did, the stored counters and timestamp
			// stay unchanged, so the next delta spans both intervals.
			if (diffBytesRxMobile > 0 & diffBytesTxMobile > 0) {

				long oldBytesRx = mBytesRxMobile;
				long oldBytesTx = mBytesTxMobile;

				mBytesRxMobile = updatedBytesRxMobile;
				mBytesTxMobile = updatedBytesTxMobile;

				mobileBytesInWindowRx = mBytesRxMobile - oldBytesRx;
				mobileBytesInWindowTx = mBytesTxMobile - oldBytesTx;

				// Measured from the last accepted update, not the last run, so a gap such as a
				// pause makes the interval exceed the limit and the rate stays 0.
				double diffMillisMobile = (double) (millisRightNow - mMillisLastUpdateMobile);

				mMillisLastUpdateMobile = millisRightNow;

				if (diffMillisMobile <= MAX_MEASUREMENT_INTERVAL) {

					// 250,000 bytes over 1000 ms give 250000 / 1000 * 8000 = 2,000,000 bits per
					// second.
					throughputRateRxBpsMobile = Math
							.round((diffBytesRxMobile / diffMillisMobile) * (8 * 1000));
					throughputRateTxBpsMobile = Math
							.round((diffBytesTxMobile / diffMillisMobile) * (8 * 1000));

				}
			}

			/*
			 * WiFi
			 */

			double diffBytesRxWifi = updatedBytesRxWifi - mBytesRxWifi;
			double diffBytesTxWifi = updatedBytesTxWifi - mBytesTxWifi;

			if (diffBytesRxWifi > 0 & diffBytesTxWifi > 0) {

				long oldBytesRx = mBytesRxWifi;
				long oldBytesTx = mBytesTxWifi;

				mBytesRxWifi = updatedBytesRxWifi;
				mBytesTxWifi = updatedBytesTxWifi;

				wifiBytesInWindowRx = mBytesRxWifi - oldBytesRx;
				wifiBytesInWindowTx = mBytesTxWifi - oldBytesTx;

				double diffMillisWifi = (double) (millisRightNow - mMillisLastUpdateWifi);

				mMillisLastUpdateWifi = millisRightNow;

				if (diffMillisWifi <= MAX_MEASUREMENT_INTERVAL) {

					throughputRateRxBpsWifi = Math
							.round((diffBytesRxWifi / diffMillisWifi) * (8 * 1000));
					throughputRateTxBpsWifi = Math
							.round((diffBytesTxWifi / diffMillisWifi) * (8 * 1000));

					WifiInfo wifiInfo = mWifiController.getWifiInfo();

					// If either rate is above the reported link speed, both WiFi rates are zeroed,
					// while the byte counts for the window are kept.
					if (wifiInfo.WifiLinkSpeedBps < throughputRateRxBpsWifi
							| wifiInfo.WifiLinkSpeedBps < throughputRateTxBpsWifi) {

						throughputRateRxBpsWifi = 0;
						throughputRateTxBpsWifi = 0;

					}

				}

			}

			/*
			 * Only add measurement point if there was any traffic in the last
			 * interval
			 */

			if (throughputRateRxBpsMobile > 0 | throughputRateRxBpsWifi > 0
					| throughputRateTxBpsMobile > 0
					| throughputRateTxBpsWifi > 0) {

				// A window in which every rate is 0 is not passed on, so its byte counts are not
				// added to any totals.
				mRepresentativeValueBucketList.addMeasurementPoint(
						TimeServer.getTimeInMillis(mContext),
						mRadioController.getRadioInfo(),
						throughputRateRxBpsWifi, throughputRateTxBpsWifi,
						throughputRateRxBpsMobile, throughputRateTxBpsMobile,
						mobileBytesInWindowRx, mobileBytesInWindowTx,
						wifiBytesInWindowRx, wifiBytesInWindowTx);

			}

			// After a pause the loop ends here, and ACTION_SCREEN_ON or start begins it again.
			if (!mMeasurementPaused) {

				mHandlerMeasurement.postDelayed(this, MEASUREMENT_DELAY);

			}

		}
	};

}
