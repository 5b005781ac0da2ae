/*
 * Holds the fields every test part shares, plus one helper for the parts' statistics. Every
 * snapshot starts as a new object and IpVersion as Unknown; MeasurementType starts null and the
 * RatShare fields start at 0.
 */
package com.alvonia.insight.results.speedtest;

import com.alvonia.insight.data.BatteryInfo;
import com.alvonia.insight.data.LocationInfo;
import com.alvonia.insight.data.MemoryInfo;
import com.alvonia.insight.data.RadioInfo;
import com.alvonia.insight.data.TimeInfo;
import com.alvonia.insight.data.TrafficInfo;
import com.alvonia.insight.data.WifiInfo;
import com.alvonia.insight.enums.IpVersions;
import com.alvonia.insight.enums.MeasurementTypes;

import java.util.Arrays;

/**
 * What the latency, download and upload parts of a speed test share: how and against which server
 * they ran, the snapshots at their start and end, and the share of samples per radio technology.
 */
public class BaseTestResult {

	public MeasurementTypes MeasurementType;
	public IpVersions IpVersion = IpVersions.Unknown;
	public String Server = "";
	public boolean Success;

	public TimeInfo TimeInfoOnStart = new TimeInfo();
	public TimeInfo TimeInfoOnEnd = new TimeInfo();
	public String TimestampOnStart = "";
	public String TimestampOnEnd = "";

	public BatteryInfo BatteryInfoOnStart = new BatteryInfo();
	public LocationInfo LocationInfoOnStart = new LocationInfo();
	public MemoryInfo MemoryInfoOnStart = new MemoryInfo();
	public RadioInfo RadioInfoOnStart = new RadioInfo();
	public TrafficInfo TrafficInfoOnStart = new TrafficInfo();
	public WifiInfo WifiInfoOnStart = new WifiInfo();
	public BatteryInfo BatteryInfoOnEnd = new BatteryInfo();
	public LocationInfo LocationInfoOnEnd = new LocationInfo();
	public MemoryInfo MemoryInfoOnEnd = new MemoryInfo();
	public RadioInfo RadioInfoOnEnd = new RadioInfo();
	public TrafficInfo TrafficInfoOnEnd = new TrafficInfo();
	public WifiInfo WifiInfoOnEnd = new WifiInfo();

	public double RatShareUnknown;
	public double RatShare2G;
	public double RatShare3G;
	public double RatShare4G;
	public double RatShareWiFi;

	/**
	 * Minimum, mean, median and maximum of at least one value; the median of an even number of
	 * values is the mean of the two middle ones.
	 */
	static int[] stats(long[] values) {
		// Summed before sorting, in a long, so the total of many int-sized values does not
		// overflow before the division.
		long sum = 0;
		for (long value : values) {
			sum += value;
		}
		// Sorts the caller's array in place, so its original order is lost.
		Arrays.sort(values);
		int middle = values.length / 2;
		// For 3, 1, 2 the sorted array is 1, 2, 3 and middle 1 gives 2. For 4, 1, 3, 2 it is (2 +
		// 3) / 2 = 2, the long division dropping the .5. An empty array throws
		// ArrayIndexOutOfBoundsException here.
		long median = values.length % 2 == 1 ? values[middle] : (values[middle - 1] + values[middle]) / 2;
		// The mean also uses integer division and truncates: 1, 2 gives 1. Minimum and maximum are
		// simply the ends of the sorted array.
		return new int[] { (int) values[0], (int) (sum / values.length), (int) median, (int) values[values.length - 1] };
	}
}
