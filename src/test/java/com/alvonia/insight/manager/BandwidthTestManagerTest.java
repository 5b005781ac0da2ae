/*
 * Runs an ICMP ping test through BandwidthTestManager whose ping cannot get a reply. It waits for
 * the listener's second status and expects ERROR. It then reads back the newest stored latency
 * record and checks that it keeps the test name and is marked unsuccessful.
 */
package com.alvonia.insight.manager;

import android.os.Looper;

import com.alvonia.insight.InsightCore;
import com.alvonia.insight.database.DatabaseHelper;
import com.alvonia.insight.enums.FileTypes;
import com.alvonia.insight.results.LatencyResult;
import com.alvonia.insight.speedtest.ISpeedtestListener;
import com.alvonia.insight.speedtest.SpeedtestEngineError;
import com.alvonia.insight.speedtest.SpeedtestEngineStatus;
import com.alvonia.insight.utils.JsonUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BandwidthTestManagerTest {

	@Test
	public void aPingWithoutReplyIsStoredAndEndsInError() throws Exception {
		// Collects statuses in callback order; the index checked below depends on that order.
		final List<SpeedtestEngineStatus> statuses = new ArrayList<>();
		BandwidthTestManager manager = new BandwidthTestManager(new ISpeedtestListener() {
			@Override
			public void onTestStatusChanged(SpeedtestEngineStatus status, SpeedtestEngineError error, long expectedDuration) {
				statuses.add(status);
			}

			@Override
			public void onTransferProgress(float progress, int rate) {
			}

			@Override
			public void onPingProgress(float progress, int rtt) {
			}

			@Override
			public void onTransferProgressRemote(float progress, int rate) {
			}
		}, RuntimeEnvironment.getApplication());
		manager.setTestName("CT1");
		// ping refuses a payload this large, so no reply comes
		manager.startIcmpPingTest("127.0.0.1", 1, 200, 1000, 70000);
		// Waits up to 30 seconds for two statuses, idling the main looper each round so that
		// callbacks posted there are delivered.
		long deadline = System.currentTimeMillis() + 30000;
		while (statuses.size() < 2) {
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertEquals(SpeedtestEngineStatus.ERROR, statuses.get(1));

		DatabaseHelper store = InsightCore.getDatabaseHelper();
		// The newest LAT record is read by its highest id. The first and last character of the
		// text wrap the single record and are cut off before it is parsed as a LatencyResult.
		String records = store.readResults(FileTypes.LAT, store.getMaxId(FileTypes.LAT));
		LatencyResult result = JsonUtils.fromJson(records.substring(1, records.length() - 1), LatencyResult.class);
		assertEquals("CT1", result.TestName);
		assertFalse(result.LatencyTest.Success);
	}
}
