package com.alvonia.insight.database;

/**
 * The order of StatsDatabase aggregates by date: ASC oldest first, DESC newest first.
 */
public enum SortOrder {
	ASC, DESC
}
