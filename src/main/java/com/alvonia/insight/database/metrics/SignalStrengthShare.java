/*
 * Counts samples in an array indexed by level, so the constants double as indexes from 0 to 5; the
 * getters read single slots and the total sums all six.
 */
package com.alvonia.insight.database.metrics;

/**
 * Numbers of signal strength samples per level; the total includes the samples of unknown
 * strength.
 */
public class SignalStrengthShare {

	/**
	 * The signal levels.
	 */
	public static final int UNKNOWN = 0, BAD = 1, POOR = 2, FAIR = 3, GOOD = 4, EXCELLENT = 5;

	/**
	 * Sized EXCELLENT + 1 to hold levels 0 through 5; addSamples with any other level throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private final long[] mSamples = new long[EXCELLENT + 1];

	public void addSamples(int level, long samples) {
		mSamples[level] += samples;
	}

	public long getSamplesTotal() {
		long total = 0;
		for (long samples : mSamples) {
			total += samples;
		}
		return total;
	}

	public long getSamplesExcellent() {
		return mSamples[EXCELLENT];
	}

	public long getSamplesGood() {
		return mSamples[GOOD];
	}

	public long getSamplesFair() {
		return mSamples[FAIR];
	}

	public long getSamplesPoor() {
		return mSamples[POOR];
	}

	public long getSamplesBad() {
		return mSamples[BAD];
	}

	public long getSamplesUnknown() {
		return mSamples[UNKNOWN];
	}
}
