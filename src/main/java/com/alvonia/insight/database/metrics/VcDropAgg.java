/*
 * Calls and drops are summed per generation from the vc rows; calls of Unknown generation are left
 * out.
 */
package com.alvonia.insight.database.metrics;

/**
 * One day of voice calls and of the calls among them that dropped, per technology.
 */
public class VcDropAgg extends DayAgg {
	public int voiceCalls2g;
	public int voiceCalls3g;
	public int voiceCalls4g;
	public int drops2g;
	public int drops3g;
	public int drops4g;
}
