/*
 * Filled by StatsDatabase.getCTSuccessAggForLastDays, which sums the counts over a day's groups
 * and keeps the latency minima with 0 meaning none yet.
 */
package com.alvonia.insight.database.metrics;

/**
 * One day of connectivity tests: attempts and successes over mobile data and over WiFi, and the
 * shortest TCP connect time in ms of a successful test (0 when there is none).
 */
public class CTSuccessAgg extends DayAgg {
	public int mobileCount;
	public int mobileSuccess;
	public int wifiCount;
	public int wifiSuccess;
	public int mobileMinLatency;
	public int mobileMinLatency2G;
	public int mobileMinLatency3G;
	public int mobileMinLatency4G;
	public int wifiMinLatency;
}
