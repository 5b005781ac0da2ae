/*
 * One day's per-level counts; the share is created with the aggregate, so it is never null.
 */
package com.alvonia.insight.database.metrics;

/**
 * One day of mobile signal strength samples, by level.
 */
public class MpaSignalStrengthAgg extends DayAgg {
	public SignalStrengthShare signalStrengthShareMobile = new SignalStrengthShare();
}
