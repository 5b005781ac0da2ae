/*
 * init wires the SDK together in a fixed order. It loads the configuration from a raw properties
 * resource, then creates the settings, the result and statistics stores, the upload manager and
 * the radio and Wi-Fi controllers. It then syncs the time server and starts a HandlerThread whose
 * Handler owns all background parts. startServices first makes sure a current GUID exists,
 * registering any new one as a REG result. It then posts one switch per service to that thread,
 * which starts or stops the connectivity service, traffic analyzer, NIR manager, call and
 * messaging listeners and the periodic runnables. Public setters store a switch and post the same
 * change, so the stored settings and the running parts stay in step.
 */
package com.alvonia.insight;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.alvonia.insight.controller.DeviceController;
import com.alvonia.insight.controller.RadioController;
import com.alvonia.insight.controller.WifiController;
import com.alvonia.insight.database.DatabaseHelper;
import com.alvonia.insight.database.StatsDatabase;
import com.alvonia.insight.enums.FileTypes;
import com.alvonia.insight.enums.NetworkGenerations;
import com.alvonia.insight.manager.MessagingManager;
import com.alvonia.insight.manager.NIRManager;
import com.alvonia.insight.results.InstalledAppsResult;
import com.alvonia.insight.results.NetworkInformationResult;
import com.alvonia.insight.results.RegistrationResult;
import com.alvonia.insight.results.appusage.InstalledApp;
import com.alvonia.insight.service.ConnectivityService;
import com.alvonia.insight.timeserver.TimeServer;
import com.alvonia.insight.trafficanalyzer.TrafficAnalyzer;
import com.alvonia.insight.upload.UploadManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

/**
 * The SDK's entry point. init reads the configuration, keeps the settings and the GUID, creates the
 * shared controllers, the result store, the statistics database and the upload, and starts the
 * background parts that are switched on. The parts run on one thread with a Looper.
 */
public final class InsightCore {

	/**
	 * Guards the debug log of each new GUID.
	 */
	private static final boolean DEBUG = false;

	private static final String TAG = InsightCore.class.getSimpleName();

	public interface OnGuidChangedListener {
		void OnGuidChanged(String guid);
	}

	public interface OnConnectivityTestListener {
		void onConnectivityTestStart();

		void onConnectivityTestEnd(boolean success);
	}

	/**
	 * Shared by every static method. All are null until init has run, so a getter or setter called
	 * earlier returns null or throws.
	 */
	private static Context sContext;
	private static boolean sInitialized;
	private static InsightConfig sInsightConfig;
	private static InsightSettings sInsightSettings;
	private static RadioController sRadioController;
	private static WifiController sWifiController;
	private static DatabaseHelper sDatabaseHelper;
	private static StatsDatabase sStatsDatabase;
	private static UploadManager sUploadManager;
	private static OnGuidChangedListener sOnGuidChangedListener;
	/**
	 * Both listeners are cleared on every fresh init, so callers must register them again
	 * afterwards.
	 */
	private static OnConnectivityTestListener sOnConnectivityTestListener;

	// The background parts; created, started and stopped on the parts thread only
	private static HandlerThread sPartsThread;
	private static Handler sPartsHandler;
	private static TrafficAnalyzer sTrafficAnalyzer;
	private static NIRManager sNIRManager;
	private static CallStateListener sCallStateListener;
	private static MessagingManager sMessagingManager;

	private InsightCore() {
	}

	/**
	 * Initializes the SDK once per application; a second call for the same application does
	 * nothing. Another application object (each Robolectric test has its own) starts it afresh.
	 */
	public static synchronized void init(Context context, int rawConfigResId) {
		Context applicationContext = context.getApplicationContext();
		// Identity comparison: the same application context means there is nothing to do, while a
		// new application object falls through and rebuilds everything.
		if (sInitialized && sContext == applicationContext) {
			return;
		}
		// The previous parts thread is quit so that its queued switches and periodic runnables no
		// longer run.
		if (sPartsThread != null) {
			sPartsThread.quit();
		}
		sContext = applicationContext;
		sOnGuidChangedListener = null;
		sOnConnectivityTestListener = null;

		// Loading fails loudly: an unreadable resource becomes an IllegalStateException, and any
		// key missing later throws from InsightConfig.
		Properties properties = new Properties();
		InputStream in = sContext.getResources().openRawResource(rawConfigResId);
		try {
			properties.load(in);
			in.close();
		} catch (IOException e) {
			throw new IllegalStateException("insightconfig unreadable", e);
		}
		sInsightConfig = new InsightConfig(properties);
		sInsightSettings = new InsightSettings(sContext);

		// The stores and controllers must exist before startServices, because the GUID
		// registration and the posted switches use them.
		sDatabaseHelper = new DatabaseHelper(sContext);
		sStatsDatabase = new StatsDatabase(sContext);
		sUploadManager = new UploadManager();

		sRadioController = new RadioController(sContext);
		sRadioController.startListening();
		sWifiController = new WifiController(sContext);

		// TIME_SERVER_URL is read here, so a config without it fails init before any thread
		// starts.
		TimeServer.synchronize(sInsightConfig.TIME_SERVER_URL());

		sPartsThread = new HandlerThread(TAG);
		sPartsThread.start();
		// The Handler is bound to the new thread's Looper, so every Runnable posted through it,
		// including the periodic ones, runs on that single thread in posting order.
		sPartsHandler = new Handler(sPartsThread.getLooper());
		// Reset so that switchPart creates fresh parts on the new thread when their switch is on.
		sTrafficAnalyzer = null;
		sNIRManager = null;
		sMessagingManager = null;

		// Set before startServices so that isInitialized already reports true while the posted
		// switches are still pending.
		sInitialized = true;

		startServices();
	}

	public static boolean isInitialized() {
		return sInitialized;
	}

	/**
	 * Renews the GUID when it is missing or older than GUID_MAX_AGE, then starts or stops each
	 * background part as its stored switch says.
	 */
	public static void startServices() {
		// checkGuid runs synchronously on the caller's thread, while each switch only posts work,
		// so the parts start after this method returns.
		checkGuid();
		for (String key : new String[]{InsightSettings.CONNECTIVITY_TEST_ENABLED, InsightSettings.APP_USAGE_SERVICE_ENABLED,
				InsightSettings.COVERAGE_MAPPER_SERVICE_ENABLED, InsightSettings.VOICE_SERVICE_ENABLED, InsightSettings.TRAFFIC_ANALYZER_ENABLED}) {
			// Stored switches default to true, so on a first run all five parts start.
			switchPart(key, sInsightSettings.getServiceEnabled(key));
		}
	}

	/**
	 * synchronized so that two concurrent callers cannot both see an old GUID and each create and
	 * register a new one.
	 */
	private static synchronized void checkGuid() {
		String guid = sInsightSettings.getGuid();
		long now = TimeServer.getTimeInMillis(sContext);
		// Keeps the GUID while it is non-empty and younger than GUID_MAX_AGE. Example: stored at
		// 1,000 with now at 5,000 and a maximum age of 3,000 gives an age of 4,000, so a new GUID
		// is made. A clock earlier than the stored time gives a negative age and keeps the GUID.
		if (guid.length() > 0 && now - sInsightSettings.getGuidTimestamp() < sInsightConfig.GUID_MAX_AGE()) {
			return;
		}
		// recurring marks that an existing GUID is being replaced because of its age, rather than
		// created for the first time.
		boolean recurring = guid.length() > 0;
		guid = UUID.randomUUID().toString();
		// The new GUID and its creation time are committed before the registration is stored.
		sInsightSettings.setGuid(guid, now);

		RegistrationResult registrationResult = new RegistrationResult(sInsightConfig.PROJECT_ID(), guid);
		registrationResult.RecurringRegistration = recurring;
		registrationResult.TimeInfoOnRegistration = TimeServer.getTimeInfo();
		registrationResult.DeviceInfo = DeviceController.getDeviceInfo(sContext);
		sDatabaseHelper.insertResultAsync(FileTypes.REG, registrationResult);

		if (DEBUG) Log.d(TAG, "new GUID " + guid);
		// The listener is called on the thread that ran checkGuid; during init, that is the thread
		// that called init.
		if (sOnGuidChangedListener != null) {
			sOnGuidChangedListener.OnGuidChanged(guid);
		}
	}

	private static void setEnabled(String key, boolean enabled) {
		// Persisting first means the next startServices, for example after a fresh init, restores
		// the same state.
		sInsightSettings.setServiceEnabled(key, enabled);
		switchPart(key, enabled);
	}

	/**
	 * Starts or stops one background part on the parts thread.
	 */
	private static void switchPart(final String key, final boolean enabled) {
		// Every switch runs on the parts thread, so creating, starting and stopping parts never
		// overlaps with the periodic runnables.
		sPartsHandler.post(new Runnable() {
			@Override
			public void run() {
				if (key.equals(InsightSettings.CONNECTIVITY_TEST_ENABLED)) {
					// stopping the service cancels its alarm
					Intent intent = new Intent(sContext, ConnectivityService.class);
					if (enabled) {
						sContext.startService(intent);
					} else {
						sContext.stopService(intent);
					}
				} else if (key.equals(InsightSettings.TRAFFIC_ANALYZER_ENABLED)) {
					if (enabled) {
						// A second enable reuses the existing analyzer and only calls start again.
						if (sTrafficAnalyzer == null) {
							sTrafficAnalyzer = new TrafficAnalyzer(sContext);
						}
						sTrafficAnalyzer.start();
					} else if (sTrafficAnalyzer != null) {
						sTrafficAnalyzer.stop();
						sTrafficAnalyzer = null;
					}
				} else if (key.equals(InsightSettings.COVERAGE_MAPPER_SERVICE_ENABLED)) {
					// Removing any pending record first keeps a single periodic chain, even when
					// "on" is posted twice in a row. When the switch is off, no further records
					// run.
					sPartsHandler.removeCallbacks(sPeriodicNIR);
					if (enabled) {
						if (sNIRManager == null) {
							sNIRManager = new NIRManager(sContext);
						}
						sNIRManager.startListening();
						// The first record comes one full interval after enabling, not at once.
						sPartsHandler.postDelayed(sPeriodicNIR, sInsightConfig.COVERAGE_MAPPER_SERVICE_INTERVAL());
					} else if (sNIRManager != null) {
						sNIRManager.stopListening();
						sNIRManager = null;
					}
				} else if (key.equals(InsightSettings.VOICE_SERVICE_ENABLED)) {
					TelephonyManager telephonyManager = (TelephonyManager) sContext.getSystemService(Context.TELEPHONY_SERVICE);
					if (enabled) {
						// The call listener is registered only when the messaging manager is first
						// created. Repeated enables just call startListening again.
						if (sMessagingManager == null) {
							sMessagingManager = new MessagingManager(sContext);
							sCallStateListener = new CallStateListener();
							telephonyManager.listen(sCallStateListener, PhoneStateListener.LISTEN_CALL_STATE | PhoneStateListener.LISTEN_SERVICE_STATE);
						}
						sMessagingManager.startListening();
					} else if (sMessagingManager != null) {
						sMessagingManager.stopListening();
						sMessagingManager = null;
						// Unregistering with LISTEN_NONE needs the same listener object, so the
						// field is cleared only afterwards.
						telephonyManager.listen(sCallStateListener, PhoneStateListener.LISTEN_NONE);
						sCallStateListener = null;
					}
				} else if (key.equals(InsightSettings.APP_USAGE_SERVICE_ENABLED)) {
					// Cleared first for the same reason as the NIR chain, so only one snapshot
					// loop runs at a time.
					sPartsHandler.removeCallbacks(sAppUsageSnapshot);
					if (enabled) {
						// Delay until the next snapshot is due. Example: a last snapshot at 10,000
						// with an interval of 3,600,000 and now at 1,000,000 gives 2,610,000 ms. A
						// snapshot never taken (stored as 0) gives a negative delay, which is
						// clamped to 0 so the snapshot runs at once.
						long due = sInsightSettings.getLastAppUsageSnapshotTimestamp() + sInsightConfig.APP_USAGE_SERVICE_INTERVAL() - TimeServer.getTimeInMillis(sContext);
						sPartsHandler.postDelayed(sAppUsageSnapshot, Math.max(0, due));
					}
				}
			}
		});
	}

	/**
	 * Counts the voice calls on 2G, 3G and 4G in the statistics. A call ends when the phone goes
	 * from off-hook back to idle; it dropped when the phone was out of service at any time while
	 * off-hook. Its generation is the one when it went off-hook.
	 */
	private static class CallStateListener extends PhoneStateListener {
		/**
		 * Assumed to be in service until the first service-state callback says otherwise.
		 */
		private boolean mInService = true;
		private boolean mOffhook;
		private boolean mDropped;
		private NetworkGenerations mGeneration;

		@Override
		public void onCallStateChanged(int state, String phoneNumber) {
			// Only the change from not off-hook to off-hook starts a call. Further off-hook events
			// while already off-hook, and the ringing state, change nothing.
			if (state == TelephonyManager.CALL_STATE_OFFHOOK && !mOffhook) {
				mOffhook = true;
				// A call that starts without service counts as dropped from the beginning.
				mDropped = !mInService;
				// The generation is fixed at call start, so a network change during the call does
				// not alter what is counted.
				mGeneration = RadioController.getNetworkGeneration(sRadioController.getRadioInfo().NetworkType);
			} else if (state == TelephonyManager.CALL_STATE_IDLE && mOffhook) {
				mOffhook = false;
				// Calls with an Unknown generation are left out of the statistics, whether dropped
				// or not.
				if (mGeneration != NetworkGenerations.Unknown) {
					sStatsDatabase.addVoiceCall(mGeneration, mDropped);
				}
			}
		}

		@Override
		public void onServiceStateChanged(ServiceState serviceState) {
			mInService = serviceState.getState() == ServiceState.STATE_IN_SERVICE;
			// OR-assignment makes a drop sticky. For example, a call that goes off-hook in
			// service, then out of service, then back in service before hanging up still counts as
			// dropped.
			mDropped |= mOffhook && !mInService;
		}
	}

	/**
	 * Stores a network information record every COVERAGE_MAPPER_SERVICE_INTERVAL.
	 */
	private static final Runnable sPeriodicNIR = new Runnable() {
		@Override
		public void run() {
			// Runs only on the parts thread, and the switch removes this runnable before clearing
			// sNIRManager, so it never sees null here.
			NetworkInformationResult nir = sNIRManager.takePeriodicNIR();
			// The record is stored under its own timestamp, not the time of storing.
			sDatabaseHelper.insertResult(FileTypes.NIR, nir, nir.timestampMillis);
			// Re-posting itself makes the loop, which continues until the switch removes it.
			sPartsHandler.postDelayed(this, sInsightConfig.COVERAGE_MAPPER_SERVICE_INTERVAL());
		}
	};

	/**
	 * Stores the installed apps every APP_USAGE_SERVICE_INTERVAL.
	 */
	private static final Runnable sAppUsageSnapshot = new Runnable() {
		@Override
		public void run() {
			// The GUID is read at snapshot time, so a snapshot taken after a renewal carries the
			// new GUID.
			InstalledAppsResult result = new InstalledAppsResult(sInsightConfig.PROJECT_ID(), getGUID());
			result.TimeInfo = TimeServer.getTimeInfo();
			result.TimestampSnapshot = result.TimeInfo.TimestampTableau;
			result.DeviceInfo = DeviceController.getDeviceInfo(sContext);
			// Flags 0 asks for basic package info only. One InstalledApp is filled per package, in
			// list order.
			List<PackageInfo> packages = sContext.getPackageManager().getInstalledPackages(0);
			result.InstalledApps = new InstalledApp[packages.size()];
			for (int i = 0; i < packages.size(); i++) {
				PackageInfo packageInfo = packages.get(i);
				InstalledApp app = new InstalledApp();
				app.PackageName = packageInfo.packageName;
				// A null versionName is stored as "" instead.
				app.VersionName = packageInfo.versionName == null ? "" : packageInfo.versionName;
				app.FirstInstallTime = packageInfo.firstInstallTime;
				app.LastUpdateTime = packageInfo.lastUpdateTime;
				result.InstalledApps[i] = app;
			}
			sDatabaseHelper.insertResult(FileTypes.IA, result, result.TimeInfo.TimestampMillis);
			// The stored time lets the next enable, even after a restart, schedule the following
			// snapshot relative to this one.
			sInsightSettings.setLastAppUsageSnapshotTimestamp(TimeServer.getTimeInMillis(sContext));
			sPartsHandler.postDelayed(this, sInsightConfig.APP_USAGE_SERVICE_INTERVAL());
		}
	};

	public static InsightConfig getInsightConfig() {
		return sInsightConfig;
	}

	public static InsightSettings getInsightSettings() {
		return sInsightSettings;
	}

	public static String getGUID() {
		return sInsightSettings.getGuid();
	}

	public static void setOnGuidChangedListener(OnGuidChangedListener listener) {
		sOnGuidChangedListener = listener;
	}

	public static OnConnectivityTestListener getOnConnectivityTestListener() {
		return sOnConnectivityTestListener;
	}

	public static void setOnConnectivityTestListener(OnConnectivityTestListener listener) {
		sOnConnectivityTestListener = listener;
	}

	public static RadioController getRadioController() {
		return sRadioController;
	}

	public static WifiController getWifiController() {
		return sWifiController;
	}

	public static DatabaseHelper getDatabaseHelper() {
		return sDatabaseHelper;
	}

	public static StatsDatabase getStatsDatabase() {
		return sStatsDatabase;
	}

	public static UploadManager getUploadManager() {
		return sUploadManager;
	}

	/**
	 * Uploads all stored results now, whenever the last upload was.
	 */
	public static void DEBUG_uploadFiles() {
		sUploadManager.uploadFiles(true);
	}

	public static void setConnectivityTestEnabled(boolean enabled) {
		setEnabled(InsightSettings.CONNECTIVITY_TEST_ENABLED, enabled);
	}

	public static boolean getConnectivityTestEnabled() {
		return sInsightSettings.getServiceEnabled(InsightSettings.CONNECTIVITY_TEST_ENABLED);
	}

	public static void setAppUsageServiceEnabled(boolean enabled) {
		setEnabled(InsightSettings.APP_USAGE_SERVICE_ENABLED, enabled);
	}

	public static boolean getAppUsageServiceEnabled() {
		return sInsightSettings.getServiceEnabled(InsightSettings.APP_USAGE_SERVICE_ENABLED);
	}

	public static void setCoverageMapperServiceEnabled(boolean enabled) {
		setEnabled(InsightSettings.COVERAGE_MAPPER_SERVICE_ENABLED, enabled);
	}

	public static void setVoiceServiceEnabled(boolean enabled) {
		setEnabled(InsightSettings.VOICE_SERVICE_ENABLED, enabled);
	}

	public static void setTrafficAnalyzerEnabled(boolean enabled) {
		setEnabled(InsightSettings.TRAFFIC_ANALYZER_ENABLED, enabled);
	}
}
