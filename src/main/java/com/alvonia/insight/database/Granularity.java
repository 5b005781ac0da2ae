package com.alvonia.insight.database;

/**
 * The time bins of a StatsDatabase aggregate: one row per day or per quarter hour.
 */
public enum Granularity {
	QUARTERS, DAYS
}
