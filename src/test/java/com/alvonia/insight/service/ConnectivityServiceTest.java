/*
 * Runs ConnectivityService under Robolectric against a local ConnectivityTestServer, which serves
 * TLS on port 443 and a trust store endpoint, and checks the stored and uploaded results.
 * runService advances the shadow clock and sends a charged-battery sticky broadcast before each
 * start command. idle runs the main looper and sleeps so that background work can finish, and it
 * fails once a deadline passes. waitForResult polls the DatabaseHelper for a new CT id, and also a
 * new LAT id when a ping is expected, then parses the newest stored record. withConfig wraps the
 * application so that InsightCore.init reads insightconfig with one key changed.
 */
package com.alvonia.insight.service;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.os.BatteryManager;
import android.os.Looper;

import com.alvonia.feedback.R;
import com.alvonia.insight.InsightCore;
import com.alvonia.insight.database.DatabaseHelper;
import com.alvonia.insight.database.SortOrder;
import com.alvonia.insight.database.metrics.CTSuccessAgg;
import com.alvonia.insight.enums.CtTestTypes;
import com.alvonia.insight.enums.FileTypes;
import com.alvonia.insight.results.ConnectivityTestResult;
import com.alvonia.insight.results.LatencyResult;
import com.alvonia.insight.utils.JsonUtils;
import com.alvonia.stubs.ConnectivityTestServer;
import com.alvonia.stubs.UploadServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.util.Properties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The shadow replaces SSLCertificateSocketFactory's socket creation, so the service's TLS
 * connection can run on the JVM.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSSLCertificateSocketFactory.class)
public class ConnectivityServiceTest {

	private ConnectivityTestServer mServer;
	private UploadServer mUploadServer;
	/**
	 * Built once per test by the first runService and reused, so a second start command goes to
	 * the same service instance.
	 */
	private ServiceController<ConnectivityService> mService;

	/**
	 * Each field can still be null here if a test failed before setting it;
	 * anUnresolvableHostFailsTheTest never starts a server.
	 */
	@After
	public void tearDown() throws Exception {
		if (mService != null) {
			mService.destroy();
		}
		if (mServer != null) {
			mServer.stop();
		}
		if (mUploadServer != null) {
			mUploadServer.stop();
		}
	}

	@Test
	public void switchedOnItStoresAndUploadsASuccessfulTestAndItsPing() throws Exception {
		mServer = new ConnectivityTestServer(true);
		mUploadServer = UploadServer.start(UploadServer.PORT);
		Application app = RuntimeEnvironment.getApplication();
		long deadline = System.currentTimeMillis() + 60000;
		// the app's start switched the connectivity test on
		Intent started = null;
		// Loops until the application has started a service; idle fails the test once the
		// 60-second deadline passes.
		while (started == null) {
			idle(deadline);
			started = shadowOf(app).getNextStartedService();
		}
		runService(started);

		String ct = null;
		String ping = null;
		while (ct == null || ping == null) {
			idle(deadline);
			for (String upload : mUploadServer.getUploads()) {
				if (upload.startsWith("CT:")) {
					// Skips the three-character prefix, the character after it and the final
					// character. A later upload of the same kind overwrites an earlier one.
					ct = upload.substring(4, upload.length() - 1);
				} else if (upload.startsWith("LAT:")) {
					ping = upload.substring(5, upload.length() - 1);
				}
			}
		}
		ConnectivityTestResult result = JsonUtils.fromJson(ct, ConnectivityTestResult.class);
		assertTrue(result.ErrorReason + result.SslException, result.Success);
		assertEquals(CtTestTypes.SSLOwnTs, result.TestType);
		assertEquals(200, result.HTTPStatus);
		// The AmazonId must be the X-Amz-Cf-Id that the server sent with its last answer.
		assertEquals(mServer.getLastRequestId(), result.AmazonId);
		// The server's body is 10240 bytes, so everything read beyond the headers must be exactly
		// that.
		assertEquals(result.HeaderBytesRead + 10240, result.BytesRead);
		// durations come from SystemClock, which stands still under Robolectric
		assertTrue(result.DurationDNS >= 0 && result.DurationOverall >= result.DurationTcpConnect + result.DurationSSL + result.DurationHttpReceive);

		LatencyResult latency = JsonUtils.fromJson(ping, LatencyResult.class);
		assertEquals(result.CtId, latency.TestName);
		// The ping result is tied to the connectivity test by its CtId and holds 10 measurement
		// points.
		assertEquals(10, latency.LatencyTest.MeasurementPoints.length);

		CTSuccessAgg[] stats = InsightCore.getStatsDatabase().getCTSuccessAggForLastDays(1, SortOrder.ASC);
		// Exactly one success is expected over the last day, counted as either WiFi or mobile.
		assertEquals(1, stats[0].wifiSuccess + stats[0].mobileSuccess);
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// The service must have scheduled its next run with an alarm that repeats at the
		// configured interval.
		assertEquals(InsightCore.getInsightConfig().CONNECTIVITY_TEST_INTERVAL(), shadowOf(alarms).getNextScheduledAlarm().interval);

		// Switching the test off must stop the service; the loop waits for that stop.
		InsightCore.setConnectivityTestEnabled(false);
		Intent stopped = null;
		while (stopped == null) {
			idle(deadline);
			stopped = shadowOf(app).getNextStoppedService();
		}
		assertEquals(ConnectivityService.class.getName(), stopped.getComponent().getClassName());
	}

	@Test
	public void betweenTruststoreChecksTheOwnTruststoreKeptIsUsed() throws Exception {
		mServer = new ConnectivityTestServer(true);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ConnectivityService.class);
		runService(intent);
		waitForResult(true);
		// The second start goes to the same service one interval later and must again succeed as
		// SSLOwnTs, with the trust store kept from the first run.
		runService(intent);
		ConnectivityTestResult result = waitForResult(true);
		assertTrue(result.ErrorReason + result.SslException, result.Success);
		assertEquals(CtTestTypes.SSLOwnTs, result.TestType);
	}

	@Test
	public void aServerTheOwnTruststoreDoesNotKnowFailsTheTest() throws Exception {
		// Started untrusted, the server presents a certificate that no trust store knows, so the
		// SSL exception must name the own truststore.
		mServer = new ConnectivityTestServer(false);
		runService(new Intent(RuntimeEnvironment.getApplication(), ConnectivityService.class));
		ConnectivityTestResult result = waitForResult(true);
		assertFalse(result.Success);
		assertTrue(result.SslException, result.SslException.contains("Own truststore: "));
	}

	@Test
	public void aBodyWithoutContentLengthEndsWithTheConnection() throws Exception {
		mServer = new ConnectivityTestServer(true);
		// With ?nolength the server leaves out Content-Length. The body must then be read until
		// the connection closes and still count all 10240 bytes.
		InsightCore.init(withConfig(RuntimeEnvironment.getApplication(), "CONNECTIVITY_TEST_FILENAME", ConnectivityTestServer.FILE + "?nolength"), R.raw.insightconfig);
		runService(new Intent(RuntimeEnvironment.getApplication(), ConnectivityService.class));
		ConnectivityTestResult result = waitForResult(true);
		assertTrue(result.ErrorReason + result.SslException, result.Success);
		assertEquals(result.HeaderBytesRead + 10240, result.BytesRead);
	}

	@Test
	public void anUnresolvableHostFailsTheTest() throws Exception {
		// A name under .invalid does not resolve, so DNS fails before any connection. No server is
		// started, and no ping is awaited.
		InsightCore.init(withConfig(RuntimeEnvironment.getApplication(), "CONNECTIVITY_TEST_HOSTNAME", "nohost.invalid"), R.raw.insightconfig);
		runService(new Intent(RuntimeEnvironment.getApplication(), ConnectivityService.class));
		ConnectivityTestResult result = waitForResult(false);
		assertFalse(result.Success);
		assertEquals("", result.ServerIp);
		assertTrue(result.ErrorReason, result.ErrorReason.contains("UnknownHostException"));
	}

	/**
	 * Fails once the deadline has passed, runs everything queued on the main looper, then sleeps
	 * 20 ms so that background threads can progress before the caller checks again.
	 */
	private static void idle(long deadline) throws InterruptedException {
		assertTrue("timed out", System.currentTimeMillis() < deadline);
		shadowOf(Looper.getMainLooper()).idle();
		Thread.sleep(20);
	}

	/**
	 * Starts the service, on a device up for longer than an interval (the service skips a test less
	 * than 80 % of one after the last) with its battery charged.
	 */
	private void runService(Intent intent) {
		// Each call advances by a whole interval, so a second run in the same test is also past
		// the gap since the previous one.
		ShadowSystemClock.advanceBy(Duration.ofMillis(InsightCore.getInsightConfig().CONNECTIVITY_TEST_INTERVAL()));
		// A sticky broadcast stays available to later receiver registrations, so the service reads
		// a battery at level 80 of 100.
		RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
		if (mService == null) {
			// create runs only on the first call; later calls only deliver another start command.
			mService = Robolectric.buildService(ConnectivityService.class, intent).create();
		}
		mService.startCommand(0, 1);
	}

	/**
	 * The next stored result, taken once the ping after it, if any, is stored too.
	 */
	private static ConnectivityTestResult waitForResult(boolean withPing) throws InterruptedException {
		DatabaseHelper store = InsightCore.getDatabaseHelper();
		// Ids from before the run; the loop waits for a record newer than these.
		long ct = store.getMaxId(FileTypes.CT);
		long ping = store.getMaxId(FileTypes.LAT);
		long deadline = System.currentTimeMillis() + 60000;
		// With withPing false, only a new CT id is needed; otherwise the LAT id must change too.
		while (store.getMaxId(FileTypes.CT) == ct || withPing && store.getMaxId(FileTypes.LAT) == ping) {
			idle(deadline);
		}
		String records = store.readResults(FileTypes.CT, store.getMaxId(FileTypes.CT));
		// Parses from the last record that begins with {"ProjectId" and drops the final character
		// of the text, so only the newest result is read.
		return JsonUtils.fromJson(records.substring(records.lastIndexOf("{\"ProjectId\""), records.length() - 1), ConnectivityTestResult.class);
	}

	/**
	 * The application, with the insightconfig setting key set to value.
	 */
	private static Context withConfig(Context app, String key, String value) throws IOException {
		Properties config = new Properties();
		// Loads the packaged insightconfig properties, changes one key, and writes the result to a
		// byte buffer.
		config.load(app.getResources().openRawResource(R.raw.insightconfig));
		config.setProperty(key, value);
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		config.store(out, null);
		// Every raw resource id opens the edited properties, so these Resources are fit only for
		// reading insightconfig.
		final Resources resources = new Resources(app.getAssets(), app.getResources().getDisplayMetrics(), app.getResources().getConfiguration()) {
			@Override
			public InputStream openRawResource(int id) {
				return new ByteArrayInputStream(out.toByteArray());
			}
		};
		return new ContextWrapper(app) {
			@Override
			public Context getApplicationContext() {
				// Returning the wrapper itself keeps the edited resources when the caller asks for
				// the application context.
				return this;
			}

			@Override
			public Resources getResources() {
				return resources;
			}
		};
	}
}
