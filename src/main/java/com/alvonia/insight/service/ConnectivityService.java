/*
 * Runs a periodic HTTPS connectivity test as an Android service. An alarm keeps sending start
 * commands to the service, and each command that passes the running and interval guards launches a
 * fresh ConnectivityTestTask on the thread pool. The task snapshots device, radio, battery and
 * location state, resolves the test host, opens a TLS socket with its own trust manager, sends a
 * raw HTTP GET and times each phase into a ConnectivityTestResult. Back on the main thread the
 * result is stored and a ping test is started, whose end can trigger an upload. The isRunning flag
 * and millisLastConnectivityTest are shared between service and task and are written only in
 * onPreExecute and onPostExecute, which both run on the main thread.
 */
package com.alvonia.insight.service;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.SSLCertificateSocketFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

import com.alvonia.insight.InsightConfig;
import com.alvonia.insight.InsightCore;
import com.alvonia.insight.InsightSettings;
import com.alvonia.insight.controller.BatteryController;
import com.alvonia.insight.controller.DeviceController;
import com.alvonia.insight.controller.LocationController;
import com.alvonia.insight.crypto.InsightTruststore;
import com.alvonia.insight.data.BatteryInfo;
import com.alvonia.insight.data.DbIceTripInfo;
import com.alvonia.insight.data.LocationInfo;
import com.alvonia.insight.data.RadioInfo;
import com.alvonia.insight.enums.ConnectionTypes;
import com.alvonia.insight.enums.CtTestTypes;
import com.alvonia.insight.enums.FileTypes;
import com.alvonia.insight.geoip.GeoIpHelper;
import com.alvonia.insight.location.DbRailNetLocationProvider;
import com.alvonia.insight.location.IAsyncIceTripInfoResult;
import com.alvonia.insight.manager.BandwidthTestManager;
import com.alvonia.insight.net.DnsClient;
import com.alvonia.insight.results.ConnectivityTestDb;
import com.alvonia.insight.results.ConnectivityTestResult;
import com.alvonia.insight.speedtest.ISpeedtestListener;
import com.alvonia.insight.speedtest.SpeedtestEngineError;
import com.alvonia.insight.speedtest.SpeedtestEngineStatus;
import com.alvonia.insight.timeserver.TimeServer;
import com.alvonia.insight.utils.HashUtils;
import com.alvonia.insight.utils.TruststoreUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.TimeoutException;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;

public class ConnectivityService extends Service {
	// debugging
	private static final boolean DEBUG = false;
	// debugging
	private static final String TAG = ConnectivityService.class.getSimpleName();

	/**
	 * Timeout in milliseconds shared by DNS resolution, the SSL factory, the TCP connect and the
	 * ping test.
	 */
	public static final int TIMEOUT = 30000;

	/**
	 * Notification id for startForeground; onCreate and runInForeground use the same id, so they
	 * replace the same foreground notification.
	 */
	private static final int SERVICE_ID = ConnectivityService.class.hashCode();



	private InsightSettings mSettings;

	// Project identifier
	private String mProjectId;

	// hostname of the connectivity test server
	private String mServerHostName;
	// file name of the file downloaded for the connectivity test
	private String mServerFileName;

	// random generator for file name
	private Random mRandom;

	// alarm components
	private AlarmManager mAlarmManager;
	/**
	 * Targets this same service, so each alarm arrives as an onStartCommand without the
	 * "foreground" extra and takes the test branch.
	 */
	private PendingIntent mAlarmIntent;

	/**
	 * Battery level below which doInBackground skips the test; -1 turns the check off.
	 */
	private float mMinimalBatteryPercentage;

	// time (sysclock based, can be everything) of the last connectivity test
	private long millisLastConnectivityTest;
	/**
	 * Milliseconds between tests; used as the alarm period and, scaled by 0.8, as the minimum gap
	 * enforced in onStartCommand.
	 */
	private long mTestInterval;
	// is connectivity test currently running ?
	private boolean isRunning;

	private LocationController mLocationController;
	private BatteryController mBatteryController;

	// Try to test in roaming? In this case it will fail early and we can save a lot of bytes
	private boolean mTestEnabledInRoaming;
	/**
	 * When set, every stored result is also passed to addCT of the stats database.
	 */
	private boolean mStatsManagerEnabled;

	/**
	 * When set on API 23 and up, the repeating alarm is replaced by one-shot idle-allowed alarms
	 * that onStartCommand re-arms on each call.
	 */
	private boolean mConnectivityTestInIdle;


	/**
	 * Created lazily on the first test that needs it and reused afterwards.
	 */
	private DbRailNetLocationProvider mDbRailNetLocationProvider;

	/**
	 * Reset at the start of each test and possibly filled by an asynchronous callback; it is
	 * copied into the result only if set before doInBackground finishes.
	 */
	private DbIceTripInfo mDbIceTripInfo;


	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported; the service is driven only through start commands.
		return null;
	}

	@SuppressLint("NewApi")
	@Override
	public void onCreate() {
		Log.i(TAG, "Service created");

		// if core is not initialized shutdown service
		if(!InsightCore.isInitialized()) {
			// Config and controllers come from InsightCore, so without it nothing can be set up;
			// onDestroy's null checks cover the fields left unset here.
			stopSelf();
			return;
		}

		mSettings = new InsightSettings(getApplicationContext());


		InsightConfig config = InsightCore.getInsightConfig();

		// Get project identifier
		mProjectId = config.PROJECT_ID();

		mServerHostName = config.CONNECTIVITY_TEST_HOSTNAME();
		mServerFileName = config.CONNECTIVITY_TEST_FILENAME();

		// Its nextLong is appended to the file name as an id parameter, so each request URL
		// differs.
		mRandom = new Random();			//std lib

		mTestInterval = config.CONNECTIVITY_TEST_INTERVAL();

		mMinimalBatteryPercentage = config.CONNECTIVITY_TEST_MIN_BATTERY_LEVEL();

		mTestEnabledInRoaming = config.CONNECTIVITY_TEST_ENABLED_IN_ROAMING();

		mStatsManagerEnabled = config.STATSMANAGER_ENABLED();

		mConnectivityTestInIdle = config.CONNECTIVITY_TEST_ALLOW_IN_IDLE();


		// Initiate the controllers we need
		init();


		// Setup alarm manager
		mAlarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		Intent intentService = new Intent(getApplicationContext(), ConnectivityService.class);
		// Same context, request code 0 and intent each time, so the cancel calls here and in
		// onStartCommand act on the same PendingIntent and drop earlier alarms.
		mAlarmIntent = PendingIntent.getService(getApplicationContext(), 0, intentService, 0);



		// cancel alarm
		mAlarmManager.cancel(mAlarmIntent);

		// The repeating alarm is used unless idle mode is allowed on API 23 and up;
		// ELAPSED_REALTIME alarms that fall due while the device sleeps wait until it wakes.
		if(!mConnectivityTestInIdle || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			// elapsed realtime, does not wake the device
			mAlarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME,
					SystemClock.elapsedRealtime() + mTestInterval,
					mTestInterval, mAlarmIntent);
		}


		// Notification.Builder.build needs API 16, hence the version check.
		if(InsightCore.getInsightConfig().START_SERVICES_IN_FOREGROUND() && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)) {
			android.app.Notification notification = new android.app.Notification.Builder(getApplicationContext())
					.setContentTitle("CT measurement ongoing")
					.setSmallIcon(android.R.drawable.ic_dialog_alert)
					.build();
			startForeground(SERVICE_ID, notification);
		}
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(DEBUG) Log.i(TAG, "onStartCommand");

		// if core is not initialized don't do anything
		if(!InsightCore.isInitialized()) {
			// START_NOT_STICKY so the system does not recreate a service that cannot work.
			return START_NOT_STICKY;
		}

		// Should we keep running in the foreground?
		if (intent != null && intent.hasExtra("foreground")) {
			// A "foreground" command only toggles foreground mode and never starts a test; a
			// missing notification extra becomes null and is replaced by a default in
			// runInForeground.
			boolean enableForeground = intent.getBooleanExtra("foreground", false);
			android.app.Notification notification = intent.getParcelableExtra("notification");

			runInForeground(enableForeground, notification);
		} else {

			// setAndAllowWhileIdle fires once, so every start command schedules the next one;
			// cancelling first keeps a single pending alarm.
			if (mConnectivityTestInIdle && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				mAlarmManager.cancel(mAlarmIntent);

				//api level >= 23
				mAlarmManager.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP,
						SystemClock.elapsedRealtime() + mTestInterval,
						mAlarmIntent);
			}


			// Skips the test while a task runs or when the last test ended less than 80% of the
			// interval ago, which tolerates inexact alarms arriving early. Example: interval
			// 900000 ms gives a 720000 ms gap; a command 600000 ms after the last end is ignored.
			// millisLastConnectivityTest starts at 0, so the first command is measured from boot.
			if(isRunning) {
				if(DEBUG) Log.i(TAG, "Connectivity test is already running");
			} else if(SystemClock.elapsedRealtime() - millisLastConnectivityTest < (long) (mTestInterval * 0.80)) {
				if(DEBUG) Log.i(TAG, "Connectivity test executed less than " + mTestInterval + " ago");
			} else {
				// An AsyncTask can execute only once, hence a new task per run; the thread pool
				// executor keeps it from queuing behind other serial AsyncTasks.
				ConnectivityTestTask task = new ConnectivityTestTask();
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		}

		// START_STICKY asks the system to recreate the service after it is killed, keeping the
		// alarm chain alive.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		Log.i(TAG, "onDestroy");

		if(mAlarmManager != null && mAlarmIntent != null) {
			// Stops further alarms so a destroyed service is not restarted by its own schedule.
			mAlarmManager.cancel(mAlarmIntent);
		}

		if(mLocationController != null) {
			mLocationController.stopListening();
		}

		super.onDestroy();
	}


	private void init() {
		mLocationController = new LocationController(getApplicationContext());
		// Passive mode only receives fixes that other requesters trigger, so tests cost no extra
		// positioning.
		mLocationController.startListening(LocationController.ProviderMode.Passive);

		mBatteryController = new BatteryController(getApplicationContext());
	}



	/**
	 * One instance per test run; it also listens to the ping test it starts in onPostExecute, and
	 * its mConnectivityTestResult decides whether an upload follows.
	 */
	private class ConnectivityTestTask extends AsyncTask<Void, String, ConnectivityTestResult> implements ISpeedtestListener {

		InsightCore.OnConnectivityTestListener mOnConnectivityTestListener;
		private ConnectivityTestResult mConnectivityTestResult;
		private BandwidthTestManager mBandwidthTestManager;


		@SuppressWarnings("SpellCheckingInspection")
		private class LineRead {
			/**
			 * Counts every read call, including the newline and the end-of-stream read.
			 */
			final int bytesRead;
			final String parsedLine;
			final boolean endOfStream;

			public LineRead(int bytesRead, String parsedLine, boolean endOfStream) {
				this.bytesRead = bytesRead;
				this.parsedLine = parsedLine;
				this.endOfStream = endOfStream;
			}
		}

		/**
		 * Reads one byte at a time so that no byte of the body is consumed while parsing headers.
		 * Never returns null. Example: "HTTP/1.1 200 OK\r\n" gives bytesRead 17 and parsedLine
		 * "HTTP/1.1 200 OK".
		 */
		private LineRead lineFrom(InputStream in) throws IOException {
			int bytesRead = 0;
			byte buf[] = new byte[1024];
			int pos = 0;
			boolean endOfStream = false;

			while (true) {
				int rc = in.read();
				++bytesRead;
				if (rc == '\n') {
					break;
				}
				if (rc < 0) {
					endOfStream = true;
					break;
				}
				buf[pos++] = (byte) rc;
				// Grows the buffer by 1024 bytes whenever it fills, so lines of any length fit.
				if (pos == buf.length) {
					buf = Arrays.copyOf(buf, pos + 1024);
				}
			}

			// strip CR from CRLF pairs
			if (pos > 0 && buf[pos - 1] == '\r') {
				--pos;
			}

			// Only the bytes before the newline (and stripped CR) are decoded, as UTF-8.
			return new LineRead(bytesRead, new String(buf, 0, pos, "UTF-8"), endOfStream);
		}


		@Override
		protected void onPreExecute() {
			if(DEBUG) Log.i(TAG, "Starting connectivity test");

			// Set on the main thread before doInBackground starts, so a following onStartCommand
			// sees the test as running.
			isRunning = true;


			// The listener is read once per task, so the start and end callbacks go to the same
			// listener.
			mOnConnectivityTestListener = InsightCore.getOnConnectivityTestListener();
			if (mOnConnectivityTestListener != null) {
				mOnConnectivityTestListener.onConnectivityTestStart();
			}
		}


		@Override
		protected ConnectivityTestResult doInBackground(Void... params) {

			// Sanity check
			if(mBatteryController == null) {
				// A null result makes onPostExecute report an aborted test with
				// onConnectivityTestEnd(false).
				return null;
			}

			// The battery snapshot is taken once and reused as the result's BatteryInfo.
			BatteryInfo bInfo = mBatteryController.getBatteryInfo();

			// Early return if minimal battery percentage is set and our battery is too low
			if (mMinimalBatteryPercentage != -1f && bInfo.BatteryLevel < mMinimalBatteryPercentage) {
				if(DEBUG) Log.d(TAG, "Battery percentage too low");
				return null;
			}

			// Only mobile roaming is skipped; WiFi is tested even if the radio reports roaming.
			RadioInfo radioInfo = InsightCore.getRadioController().getRadioInfo();

			// Early return mobile on roaming (excl. WiFi)
			if (!mTestEnabledInRoaming && radioInfo.ConnectionType == ConnectionTypes.Mobile && radioInfo.IsRoaming) {
				if(DEBUG) Log.d(TAG, "Mobile radio is on roaming, do nothing.");
				return null;
			}


			String truststoreErrorReason = null;
			boolean useInsightTruststore = false;

			// Reload our trust store if the update interval has passed or the clock went back;
			// errors are recorded in the result
			try {
				long truststoreCheckTime = InsightCore.getInsightSettings().getLastTruststoreCheckTimestamp();
				long currentTime = TimeServer.getTimeInfo().TimestampMillis;
				// Reloads when the update interval has passed or the stored check time lies in the
				// future. Example: interval 86400000 and last check 1000 reload once current time
				// exceeds 86401000. When no reload is due, useInsightTruststore stays false and is
				// passed as such to InsightTruststore.
				if (InsightCore.getInsightConfig().CONNECTIVITY_TEST_TRUSTSTORE_UPDATE_INTERVAL() + truststoreCheckTime < currentTime ||
						truststoreCheckTime > currentTime) {

					useInsightTruststore = TruststoreUtils.checkAndLoadTruststore(getApplicationContext());
				}
			} catch(Exception e) {
				// A failure does not abort the test; the reason is appended to ErrorReason once
				// the result exists.
				truststoreErrorReason = "checkAndLoadTruststore: " + e.toString();
			}

			mDbIceTripInfo = null;
			SSLSocket socket;
			// Begin test and grab a lot of data along the way
			if(InsightCore.getWifiController().getWifiInfo().WifiSSID.equals("Telekom_ICE")) {
				// On this SSID the ConnectivityTestDb subtype is used and location comes from
				// DbRailNetLocationProvider, falling back to the last known location.
				mConnectivityTestResult = new ConnectivityTestDb(mProjectId, mSettings.getGuid());

				mDbIceTripInfo = new DbIceTripInfo();

				LocationInfo locInfo = DbRailNetLocationProvider.getDbRailNetLocationInfo();
				if(locInfo != null) {
					mConnectivityTestResult.LocationInfo = locInfo;
				} else {
					mConnectivityTestResult.LocationInfo = mLocationController.getLastLocationInfo();
				}

				if(mDbRailNetLocationProvider == null)
					mDbRailNetLocationProvider = new DbRailNetLocationProvider();

				// The callback may arrive at any time; only non-null info is kept, and it is
				// copied into the result near the end of doInBackground.
				mDbRailNetLocationProvider.asyncGetDbIceTripInfo(new IAsyncIceTripInfoResult() {
					@Override
					public void onAsyncIceTripInfo(DbIceTripInfo tripInfo) {
						if (tripInfo != null) {
							mDbIceTripInfo = tripInfo;
						}
					}
				});
			} else {

				mConnectivityTestResult = new ConnectivityTestResult(mProjectId, mSettings.getGuid());
				mConnectivityTestResult.LocationInfo = mLocationController.getLastLocationInfo();
			}


			if(truststoreErrorReason != null) {
				mConnectivityTestResult.ErrorReason += truststoreErrorReason;
			}


			mConnectivityTestResult.Version = "20170410105555";
			// The random id makes each requested path unique.
			mConnectivityTestResult.ServerFilename = mServerFileName + "?id=" + mRandom.nextLong();
			mConnectivityTestResult.ServerHostname = mServerHostName;


			mConnectivityTestResult.BatteryInfo = bInfo;
			mConnectivityTestResult.DeviceInfo = DeviceController.getDeviceInfo(getApplicationContext());
			mConnectivityTestResult.MemoryInfo = DeviceController.getMemoryInfo(getApplicationContext());
			mConnectivityTestResult.RadioInfo = radioInfo;
			mConnectivityTestResult.StorageInfo = DeviceController.getStorageInfo(getApplicationContext());
			mConnectivityTestResult.WifiInfo = InsightCore.getWifiController().getWifiInfo();
			mConnectivityTestResult.TrafficInfo = DeviceController.getTrafficInfo();
			mConnectivityTestResult.ScreenState = DeviceController.getScreenState(getApplicationContext());
			mConnectivityTestResult.IdleStateOnStart = DeviceController.getIdleState(getApplicationContext());

			mConnectivityTestResult.TimeInfo = TimeServer.getTimeInfo();
			mConnectivityTestResult.TestTimestamp = mConnectivityTestResult.TimeInfo.TimestampTableau;

			mConnectivityTestResult.TruststoreTimestamp = InsightCore.getInsightSettings().getTruststoreLastModified();

			// CtId is derived from TimeInfo and GUID and later names the follow-up ping test.
			mConnectivityTestResult.CtId = HashUtils.calcResultId(mConnectivityTestResult.TimeInfo, mConnectivityTestResult.GUID);


			// elapsedRealtime includes deep sleep and uptimeMillis does not, so DurationOverall
			// minus DurationOverallNoSleep shows time asleep during the test.
			long testStartTimestamp = SystemClock.elapsedRealtime();
			long testStartTimestampNoSleep = SystemClock.uptimeMillis();
			boolean doIsp = false;

			HostnameVerifier verifier = HttpsURLConnection.getDefaultHostnameVerifier();
			socket = null;
			try {
				boolean success = true;
				InsightTruststore myTrust = new InsightTruststore(getApplicationContext(), useInsightTruststore);



				mConnectivityTestResult.LocalhostPingSuccess = canPingLocalhost();

				long start = SystemClock.elapsedRealtime();
				// DurationDNS measures the resolve call; above TIMEOUT it is set to -1 and the
				// TimeoutException goes to the outer catch, leaving Success false.
				mConnectivityTestResult.ServerIp = new DnsClient().resolveHostname(mConnectivityTestResult.ServerHostname, TIMEOUT);
				mConnectivityTestResult.DurationDNS = SystemClock.elapsedRealtime() - start;

				if(mConnectivityTestResult.DurationDNS > TIMEOUT) {
					if (DEBUG) Log.v(TAG, "DNS Timeout");
					mConnectivityTestResult.DurationDNS = -1;
					throw new TimeoutException("DNS Timeout");
				}


				// Handshake timeout of TIMEOUT; the trust managers are replaced so that myTrust
				// decides certificate trust and records which store it used.
				SSLCertificateSocketFactory sslFactory = (SSLCertificateSocketFactory) SSLCertificateSocketFactory.getDefault(TIMEOUT); // 30 seconds timeout

				TrustManager trustManagers[] = new TrustManager[]{myTrust};
				sslFactory.setTrustManagers(trustManagers);

				InetSocketAddress address = new InetSocketAddress(mConnectivityTestResult.ServerIp, 443);
				// Created unconnected so the TCP connect can be timed on its own.
				socket = (SSLSocket) sslFactory.createSocket();

				start = SystemClock.elapsedRealtime();
				// TCP connect
				socket.connect(address, TIMEOUT);
				mConnectivityTestResult.DurationTcpConnect = SystemClock.elapsedRealtime() - start;

				//SSL handshake (TLS)
				start = SystemClock.elapsedRealtime();
				// Sets the SNI hostname before the handshake; on older APIs a reflective call is
				// tried, and its failure is only recorded in SslException.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
					sslFactory.setHostname(socket, mConnectivityTestResult.ServerHostname);
				} else {
					try {
						Method setHostname = sslFactory.getClass().getMethod("setHostname",
								String.class);

						setHostname.invoke(sslFactory, mConnectivityTestResult.ServerHostname);
					} catch (Exception e) {
						if (DEBUG) Log.v(TAG, "SNI not available:" + e.getMessage());
						mConnectivityTestResult.SslException += "SNI not available:" + e.getMessage();
					}
				}

				// try to verify hostname; a mismatch marks the test as failed
				try {
					// getSession performs the handshake if it has not run yet, so DurationSSL
					// covers the handshake plus hostname verification.
					if (!verifier.verify(mConnectivityTestResult.ServerHostname, socket.getSession())) {
						if (DEBUG)
							Log.v(TAG, "Expected " + mConnectivityTestResult.ServerHostname + ", found " + socket.getSession().getPeerPrincipal());
						mConnectivityTestResult.SslException += "Expected " + mConnectivityTestResult.ServerHostname + " found " + socket.getSession().getPeerPrincipal();
						success = false;
					}
				} catch (Exception e) {
					if (DEBUG) Log.v(TAG, "Cannot validate hostname: " + e.getMessage());
					mConnectivityTestResult.SslException += "Cannot validate hostname: " + e.getMessage();
					success = false;
				}
				mConnectivityTestResult.DurationSSL = SystemClock.elapsedRealtime() - start;


				// Any trust store other than SSLOwnTs marks the test failed, but the download
				// still runs and is timed.
				mConnectivityTestResult.TestType = myTrust.getUsed();
				if(!(mConnectivityTestResult.TestType.equals(CtTestTypes.SSLOwnTs))) {
					mConnectivityTestResult.SslException += "We couldn't use our own truststore, used: " + mConnectivityTestResult.TestType;
					success = false;
				}

				mConnectivityTestResult.SslException += myTrust.getErrorForOwn();
				// From here on the result gets ISP info, even if the request below fails.
				doIsp = true;
				// GET
				byte data[] = new byte[2048];
				// Raw HTTP over the TLS socket; "Connection: close" makes the server end the
				// stream after the body, so a read of -1 can end the loop below.
				PrintWriter pw = new PrintWriter(socket.getOutputStream());
				start = SystemClock.elapsedRealtime();
				pw.println("GET " + mConnectivityTestResult.ServerFilename + " HTTP/1.1");
				pw.println("HOST: " + mConnectivityTestResult.ServerHostname);
				pw.println("Connection: close");
				pw.println();
				pw.println();
				pw.flush();
				mConnectivityTestResult.DurationHttpGetCommand = SystemClock.elapsedRealtime() - start;

				// read headers
				start = SystemClock.elapsedRealtime();
				long bytesRead = 0;

				// Stays Long.MAX_VALUE when no length header arrives, so the body is read until
				// end of stream.
				long expectedSize = Long.MAX_VALUE;
				int contentLength = -1;
				InputStream in = socket.getInputStream();


				try {
					for (; ; ) {
						LineRead line = lineFrom(in);
						if (line != null) {
							bytesRead += line.bytesRead;

							// Uppercased for case-insensitive header matching; values that must
							// keep their case are taken from parsedLine instead.
							String strline = line.parsedLine.toUpperCase();
							if (strline.startsWith("HTTP")) {
								String[] parts = strline.split(" ");
								// Example: "HTTP/1.1 200 OK" splits into parts[1] = "200". A
								// non-200 status marks failure but reading continues.
								mConnectivityTestResult.HTTPStatus = Integer.parseInt(parts[1]);
								if (mConnectivityTestResult.HTTPStatus != 200) {
									if (DEBUG) Log.v(TAG, "Request failed! Unexcepted HTTP code: " + mConnectivityTestResult.HTTPStatus + ", expected 200.");
									mConnectivityTestResult.ErrorReason += "Request failed! Unexcepted HTTP code: " + mConnectivityTestResult.HTTPStatus;
									success = false;
								}
							} else if (strline.startsWith("CONTENT-LENGTH:")) {
								try {
									// substring(15) skips the 15 characters of "CONTENT-LENGTH:".
									contentLength = Integer.parseInt(strline.substring(15).trim());
								} catch (NumberFormatException ex) {
									// unparsable length: contentLength stays -1 and the body is read until end of stream
								}
							} else if (strline.startsWith("X-AMZ-CF-ID:")) {
								// substring(12) skips the 12-character header name and keeps the
								// value in its original case.
								mConnectivityTestResult.AmazonId = line.parsedLine.substring(12).trim();
							} else if (line.endOfStream || strline.equals("")) {
								// An empty line ends the headers; end of stream also ends the
								// loop.
								break;
							}
						} else {
							break;
						}
					}


					// Header bytes include the status line, every header line and the blank
					// terminator.
					mConnectivityTestResult.HeaderBytesRead = bytesRead;
					if (contentLength != -1) {
						// The body must end at header bytes plus content length. Example: 250
						// header bytes and length 1000 stop reading at 1250.
						expectedSize = (int) bytesRead + contentLength;
					}

					while (true) {
						int b = in.read(data);
						if (b == -1) {
							// An early end of stream with a known length throws, so the outer
							// catch records the error and Success stays false; without a length it
							// is a normal end.
							if (contentLength != -1 && bytesRead < expectedSize) {
								throw new IOException("Could not read all bytes");
							}
						} else {
							bytesRead += b;
						}
						if (bytesRead >= expectedSize || b <= 0) {
							break;
						}
					}
				} finally {

					// Runs even when reading throws, so partial byte counts and the receive time
					// (headers plus body) are kept whenever any byte arrived.
					if (bytesRead > 0) {
						mConnectivityTestResult.DurationHttpReceive = SystemClock.elapsedRealtime() - start;
						mConnectivityTestResult.BytesRead = bytesRead;
					}
				}

				// Success becomes true only if no check cleared the flag and no exception was
				// thrown.
				if(success) {
					mConnectivityTestResult.Success = true;
				}
			} catch (Exception e) {
				if (DEBUG) Log.v(TAG, "Error during connectivity test: " + e.getMessage());
				// The failed result is still returned and stored, with the exception text in
				// ErrorReason.
				mConnectivityTestResult.ErrorReason += e.toString();


				if (DEBUG) e.printStackTrace(System.err);
			} finally {
				// Closed in finally so every outcome releases the socket; close errors would add
				// nothing to the result.
				if (socket != null) {
					try {
						socket.close();
					} catch (Exception e) {
						// Ignore this exception
					}
				}
			}


			if(doIsp) {
				// WiFi looks up ISP info from the WiFi info; mobile only when mobile GeoIP is
				// enabled; other connection types get none.
				if (mConnectivityTestResult.RadioInfo.ConnectionType == ConnectionTypes.WiFi) {
					mConnectivityTestResult.IspInfo = GeoIpHelper.getInstance().getIspInfo(mConnectivityTestResult.WifiInfo);
				} else if (InsightCore.getInsightConfig().GEOIP_MOBILE_ENABLED()) {
					if (mConnectivityTestResult.RadioInfo.ConnectionType == ConnectionTypes.Mobile) {
						mConnectivityTestResult.IspInfo = GeoIpHelper.getInstance().getIspInfo(null);
					}
				}
			}


			if(mConnectivityTestResult instanceof ConnectivityTestDb) {
				// Only three fields of the trip info are copied into the result's own
				// DbIceTripInfo.
				if((mDbIceTripInfo != null)) {
					((ConnectivityTestDb)mConnectivityTestResult).DbIceTripInfo.Vzn = mDbIceTripInfo.Vzn;
					((ConnectivityTestDb)mConnectivityTestResult).DbIceTripInfo.TrainType = mDbIceTripInfo.TrainType;
					((ConnectivityTestDb)mConnectivityTestResult).DbIceTripInfo.FinalStationName = mDbIceTripInfo.FinalStationName;
				}
			}


			// Measurements Finished
			mConnectivityTestResult.DurationOverallNoSleep = SystemClock.uptimeMillis() - testStartTimestampNoSleep;
			// Both overall durations span from just before the localhost ping to here, so they
			// include the GeoIP lookup.
			mConnectivityTestResult.DurationOverall = SystemClock.elapsedRealtime() - testStartTimestamp;

			mConnectivityTestResult.IdleStateOnEnd = DeviceController.getIdleState(getApplicationContext());

			return mConnectivityTestResult;

		}


		@Override
		protected void onPostExecute(ConnectivityTestResult result) {
			// Stamped on the main thread for both completed and aborted runs, so onStartCommand's
			// interval guard counts from the end of any attempt.
			isRunning = false;
			// elapsed realtime of the test end
			millisLastConnectivityTest = SystemClock.elapsedRealtime();



			// test finished
			if (result == null) {
				if (DEBUG) Log.v(TAG, "Connectivity Test aborted.");

				if (mOnConnectivityTestListener != null) {
					mOnConnectivityTestListener.onConnectivityTestEnd(false);
				}
			} else {
				// store the results into database
				try {
					if(result instanceof ConnectivityTestDb) {
						// The result subtype picks the CTDB or CT file type for storage.
						InsightCore.getDatabaseHelper().insertResultAsync(FileTypes.CTDB, result);
					} else {
						InsightCore.getDatabaseHelper().insertResultAsync(FileTypes.CT, result);
					}
				} catch (Exception ex) {
					Log.e(TAG, "Error while storing JSON: " + ex.getMessage());
					ex.printStackTrace();
				}

				// save result to statsManager database
				if(mStatsManagerEnabled) {
					InsightCore.getStatsDatabase().addCT(result);
				}



				// Save required data into the legacy statistics table
				if(InsightCore.getInsightConfig().STATSMANAGER_LEGACY_ENABLED()) {
					InsightCore.getStatsDatabase().addConnectivityTestResult(result);
				}

				// A ping test follows only when DNS produced a server IP; the task itself is its
				// listener and CtId names it.
				if(result.ServerIp.length() > 0) {
					mBandwidthTestManager = new BandwidthTestManager(this, getApplicationContext());
					mBandwidthTestManager.setTestName(result.CtId);
					mBandwidthTestManager.startListening();

					mBandwidthTestManager.startIcmpPingTest(result.ServerIp, 10, 200, TIMEOUT, 56);
				}

				if (mOnConnectivityTestListener != null) {
					// Reports the test's Success flag, not whether storage or the ping test
					// succeeded.
					mOnConnectivityTestListener.onConnectivityTestEnd(result.Success);
				}
			}
		}


		/**
		 * Progress updates of the ping test are not used.
		 */
		@Override
		public void onTransferProgress(float progress, int speed) {}

		@Override
		public void onTransferProgressRemote(float progress, int speed) {}

		@Override
		public void onPingProgress(float progress, int ping) {}

		@Override
		public void onTestStatusChanged(SpeedtestEngineStatus status, SpeedtestEngineError error, long expectedDuration) {
			// Files are uploaded only after the ping test ends, aborts or fails, and only if the
			// connectivity test succeeded.
			if(status == SpeedtestEngineStatus.END || status == SpeedtestEngineStatus.ABORTED || status == SpeedtestEngineStatus.ERROR) {
				// Any terminal status ends listening; the upload runs only for a successful
				// connectivity test.
				mBandwidthTestManager.stopListening();
				if (mConnectivityTestResult.Success) {
					InsightCore.getUploadManager().uploadFiles(false);
				}
			}
		}

	}


	private boolean canPingLocalhost() {
		String pingTest = "ping -W 3 -c 1 -s 56 127.0.0.1";

		boolean result = false;

		BufferedReader reader = null;
		try {
			Runtime runtime = Runtime.getRuntime();
			Process process = runtime.exec(pingTest);

			reader = new BufferedReader(new InputStreamReader(process.getInputStream()));

			String line;
			reader.readLine();
			line = reader.readLine();

			// a reply line consists of 8 space separated items
			if (line != null && line.length() > 0) {
				result = line.split(" ").length == 8;
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return result;
	}

	/**
	 * Enabling needs API 16 and uses a default notification when none is given; any other call,
	 * including an enable below API 16, runs stopForeground(true), which also removes the
	 * notification.
	 */
	public void runInForeground(boolean enable, android.app.Notification notification) {

		if (enable && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)) {
			if (DEBUG) Log.v(TAG, "Start service in foreground");

			if (notification == null) {
				notification = new android.app.Notification.Builder(getApplicationContext())
						.setContentTitle("CT measurement ongoing")
						.setSmallIcon(android.R.drawable.ic_dialog_alert)
						.build();
			}
			startForeground(SERVICE_ID, notification);
		} else {
			if (DEBUG) Log.v(TAG, "Stop service in foreground");

			stopForeground(true);
		}
	}
}
