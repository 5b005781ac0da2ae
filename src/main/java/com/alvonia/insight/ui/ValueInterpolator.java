/*
 * Linearly interpolates a long between two values over a duration, judged from elapsed realtime at
 * each getValue call; once past the duration it returns the end value.
 */
package com.alvonia.insight.ui;

import android.os.SystemClock;

public class ValueInterpolator {
	
	private long mMillisStart;
	private long mStartValue;
	private long mEndValue;
	private double mDuration;
	private long mDelta;
	
	public void setup(long start, long end, int durationInMs){
		mMillisStart = SystemClock.elapsedRealtime();
		mStartValue = start;
		mEndValue = end;
		mDuration = durationInMs;
		mDelta = mEndValue - mStartValue;
	}
	
	
	public long getValue(){
		long millisSinceStart = SystemClock.elapsedRealtime() -  mMillisStart;
		if (millisSinceStart > mDuration){
			return mEndValue;
		} else {
			double progress = (double)millisSinceStart / mDuration;
			// The cast truncates: setup(1000, 2000, 100) read at 25 ms gives 1250.
			return mStartValue + (long)((double)mDelta * progress);
		}
	}
	
	public long getEndValue(){
		return mEndValue;
	}
	
}
