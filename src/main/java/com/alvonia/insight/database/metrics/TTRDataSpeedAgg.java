/*
 * Filled by getTTRDataSpeedAggForLastDays; with DAYS granularity hour and quarter are not set and
 * stay 0.
 */
package com.alvonia.insight.database.metrics;

/**
 * The highest representative download rate in bit/s per technology, of one day or, with hour and
 * quarter (1 to 4), of one quarter hour.
 */
public class TTRDataSpeedAgg extends DayAgg {
	public int hour;
	public int quarter;
	public long maxDataSpeed2G;
	public long maxDataSpeed3G;
	public long maxDataSpeed4G;
	public long maxDataSpeedWifi;
}
