/*
 * Base of the aggregates; fold in StatsDatabase sets these from the packed yyyymmdd date.
 */
package com.alvonia.insight.database.metrics;

/**
 * The day of an aggregate, in local time; month runs from 1 to 12.
 */
public class DayAgg {
	public int year;
	public int month;
	public int day;
}
