/*
 * Holds one moment twice, as epoch milliseconds and as formatted text; StatsDatabase treats 0
 * milliseconds as now.
 */
package com.alvonia.insight.data;

/**
 * A point in time: milliseconds since the epoch and the formatted local time.
 */
public class TimeInfo {

	public long TimestampMillis;
	public String TimestampTableau = "";
}
