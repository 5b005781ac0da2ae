/*
 * A plain data record for one ping; RadioInfo starts as an empty instance rather than null.
 */
package com.alvonia.insight.results.speedtest;

import com.alvonia.insight.data.RadioInfo;

/**
 * One ping of a latency test: its round-trip time and its offset from the test's start, both in ms.
 */
public class MeasurementPointLatency {

	public long Rtt;
	public long Delta;
	public RadioInfo RadioInfo = new RadioInfo();
}
