/*
 * Counts are summed over the day's groups by generation; mobile samples of Unknown generation are
 * left out.
 */
package com.alvonia.insight.database.metrics;

/**
 * One day of radio samples: how many were taken on 2G, 3G and 4G mobile data and on WiFi.
 */
public class RatShareAgg extends DayAgg {
	public long samples2g;
	public long samples3g;
	public long samples4g;
	public long samplesWifi;
}
