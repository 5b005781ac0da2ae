/*
 * Holds one latency test's pings and the summary of their round-trip times. calculateStats copies
 * the list into MeasurementPoints, then fills RttMin, RttAvg, RttMed and RttMax, in that order,
 * from the four values that the inherited stats returns.
 */
package com.alvonia.insight.results.speedtest;

import com.alvonia.insight.enums.PingTypes;
import java.util.ArrayList;

/**
 * The latency part of a speed test: its pings and their round-trip times in ms.
 */
public class LatencyTestResult extends BaseTestResult {

	public PingTypes PingType;

	public int RttMin;
	public int RttAvg;
	public int RttMed;
	public int RttMax;

	public MeasurementPointLatency[] MeasurementPoints = new MeasurementPointLatency[0];

	/**
	 * Keeps the pings and sets the minimum, mean, median and maximum of their round-trip times.
	 */
	public void calculateStats(ArrayList<MeasurementPointLatency> points) {
		MeasurementPoints = points.toArray(new MeasurementPointLatency[points.size()]);
		// With no pings the array is left empty and the four Rtt fields keep their earlier values,
		// 0 on a fresh result.
		if (points.isEmpty()) {
			return;
		}
		long[] values = new long[points.size()];
		for (int i = 0; i < values.length; i++) {
			values[i] = points.get(i).Rtt;
		}
		int[] stats = stats(values);
		RttMin = stats[0];
		RttAvg = stats[1];
		RttMed = stats[2];
		RttMax = stats[3];
	}
}
