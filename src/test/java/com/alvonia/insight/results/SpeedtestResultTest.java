/*
 * Checks SpeedtestResult's statistics and clone. calculateStats must set median, minimum, maximum
 * and average from unsorted points, and clone must copy the nested test and radio-info objects so
 * that later changes to the original do not reach the copy.
 */
package com.alvonia.insight.results;

import static org.junit.Assert.assertEquals;

import com.alvonia.insight.results.speedtest.MeasurementPointLatency;
import com.alvonia.insight.results.speedtest.MeasurementPointThroughput;

import org.junit.Test;

import java.util.ArrayList;

public class SpeedtestResultTest {

	@Test
	public void latencyAndThroughputStatsGiveTheMedian() {
		SpeedtestResult result = new SpeedtestResult("project", "guid");
		ArrayList<MeasurementPointLatency> pings = new ArrayList<>();
		for (long rtt : new long[] { 30, 10, 20, 50 }) {
			MeasurementPointLatency ping = new MeasurementPointLatency();
			ping.Rtt = rtt;
			pings.add(ping);
		}
		ArrayList<MeasurementPointThroughput> intervals = new ArrayList<>();
		for (int rate : new int[] { 5000, 1000, 3000 }) {
			MeasurementPointThroughput interval = new MeasurementPointThroughput();
			interval.ThroughputRate = rate;
			intervals.add(interval);
		}

		result.LatencyTest.calculateStats(pings);
		result.DownloadTest.calculateStats(intervals);
		result.UploadTest.calculateStats(new ArrayList<MeasurementPointThroughput>());

		// Sorted, the RTTs are 10, 20, 30, 50; with an even count the median is the mean of the
		// middle two, (20 + 30) / 2 = 25.
		assertEquals(25, result.LatencyTest.RttMed);
		assertEquals(10, result.LatencyTest.RttMin);
		assertEquals(50, result.LatencyTest.RttMax);
		// The sum 110 over 4 points is 27.5, so the average is truncated to 27.
		assertEquals(27, result.LatencyTest.RttAvg);
		// The rates sort to 1000, 3000, 5000, so with an odd count the median is the middle one.
		assertEquals(3000, result.DownloadTest.MedValue);
		// An empty point list leaves the median at 0 rather than failing.
		assertEquals(0, result.UploadTest.MedValue);
	}

	@Test
	public void cloneIsNotChangedByLaterChanges() throws Exception {
		SpeedtestResult result = new SpeedtestResult("project", "guid");
		result.DownloadTest.MedValue = 1000;

		SpeedtestResult copy = result.clone();
		// These changes come after clone, so the copy keeps the values from clone time only if
		// DownloadTest and RadioInfoOnStart were copied rather than shared.
		result.DownloadTest.MedValue = 2000;
		result.RadioInfoOnStart.MCC = "262";

		assertEquals(1000, copy.DownloadTest.MedValue);
		assertEquals("", copy.RadioInfoOnStart.MCC);
	}
}
