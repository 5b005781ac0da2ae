/*
 * A plain data record for one throughput interval; SpeedtestHelper derives ThroughputRate from
 * Bytes and Interval, and both the radio and the Wi-Fi info start as empty instances.
 */
package com.alvonia.insight.results.speedtest;

import com.alvonia.insight.data.RadioInfo;
import com.alvonia.insight.data.WifiInfo;

/**
 * One reporting interval of a throughput test: the bytes moved in Interval ms, their rate in bit/s
 * and the interval's offset from the test's start in ms.
 */
public class MeasurementPointThroughput {

	public long Bytes;
	public long Interval;
	public int ThroughputRate;
	public long Delta;
	public RadioInfo RadioInfo = new RadioInfo();
	public WifiInfo WifiInfo = new WifiInfo();
}
