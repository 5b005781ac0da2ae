/*
 * Holds one download or upload test's intervals and the summary of their rates. calculateStats
 * copies the list into MeasurementPoints, then fills MinValue, AvgValue, MedValue and MaxValue, in
 * that order, from the four values that the inherited stats returns.
 */
package com.alvonia.insight.results.speedtest;

import java.util.ArrayList;

/**
 * The download or upload part of a speed test: its reporting intervals and their rates in bit/s.
 */
public class ThroughputTestResult extends BaseTestResult {

	public int MinValue;
	public int AvgValue;
	public int MedValue;
	public int MaxValue;

	public MeasurementPointThroughput[] MeasurementPoints = new MeasurementPointThroughput[0];

	/**
	 * Keeps the intervals and sets the minimum, mean, median and maximum of their rates.
	 */
	public void calculateStats(ArrayList<MeasurementPointThroughput> points) {
		MeasurementPoints = points.toArray(new MeasurementPointThroughput[points.size()]);
		// With no intervals the array is left empty and the four values keep their earlier ones, 0
		// on a fresh result.
		if (points.isEmpty()) {
			return;
		}
		long[] values = new long[points.size()];
		for (int i = 0; i < values.length; i++) {
			values[i] = points.get(i).ThroughputRate;
		}
		int[] stats = stats(values);
		MinValue = stats[0];
		AvgValue = stats[1];
		MedValue = stats[2];
		MaxValue = stats[3];
	}
}
