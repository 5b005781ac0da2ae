/*
 * Holds the last 20 speed samples in a ring, overwriting the oldest once it is full.
 */
package com.alvonia.insight.ui;

public class SmoothingBuffer {

	private final static int NUM_OF_ELEMS = 20;
	private long[] mBuffer;
	private int pos;
	private final static boolean DEBUG = false;

	public SmoothingBuffer() {
		resetBuffer();
	}

	public void addValue(long value) {
		if (pos > (NUM_OF_ELEMS - 1)) {
			pos = 0;
		}

		mBuffer[pos++] = value;
	}

	public void resetBuffer() {
		mBuffer = new long[NUM_OF_ELEMS];
		pos = 0;
	}

	/**
	 * Divides by all 20 slots, unfilled zeros included, so a single sample of 2000 averages to
	 * 100.
	 */
	public long getAverage() {
		long sum = 0;
		for (int i = 0; i < NUM_OF_ELEMS; i++) {
			sum += mBuffer[i];
		}
		return Math.round((double) sum / (double) NUM_OF_ELEMS);
	}

}
