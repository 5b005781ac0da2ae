/*
 * Moves a double value from a start to an end over a duration on the elapsed-realtime clock,
 * advancing it each time getValue is called. setup fixes the per-millisecond rate. end, through
 * setRemaining, can shorten the time left and recomputes the rate from the last value getValue
 * returned, so the value carries on from where it was.
 */
package com.alvonia.insight.ui;

import android.os.SystemClock;

public class ProgressInterpolator {

	
	private long mMillisStart;
	private double mStartValue;
	private double mEndValue;
	private long mDuration;
	private double mFractionPerMillisecond;
	private double mLastReportedProgress;
	private long mLastReportedProgressMillis;
	
	
	
	
	public void setup(double start, double end, long durationInMs){
		mMillisStart = SystemClock.elapsedRealtime();
		mLastReportedProgressMillis = mMillisStart;
		mStartValue = start;
		mEndValue = end;
		mDuration = durationInMs;
		double delta = mEndValue - mStartValue;
		mLastReportedProgress = mStartValue;
		mFractionPerMillisecond = delta /  (double)durationInMs;
	}
	
	public void setRemaining(long durationInMs) {
		mDuration = durationInMs;
		mMillisStart = SystemClock.elapsedRealtime();
		mLastReportedProgressMillis = mMillisStart;
		double delta = mEndValue - mLastReportedProgress;
		mFractionPerMillisecond = delta / (double)durationInMs;
	}
	
	public double getValue(){
		long timeNow = SystemClock.elapsedRealtime();
		long millisSinceStart = timeNow -  mMillisStart;
		
		if (millisSinceStart >= mDuration){
			return mEndValue;
		} else {
			
			long millisSinceLastReport = timeNow - mLastReportedProgressMillis;
			// Adds progress only for the time since the previous call, so a rate changed by
			// setRemaining applies from that point on; e.g. setup(0, 100, 1000) gives 0.1 per ms,
			// and a call 400 ms later returns 40.
			mLastReportedProgress = mLastReportedProgress + ((double)millisSinceLastReport * mFractionPerMillisecond);
			mLastReportedProgressMillis = timeNow;
			return mLastReportedProgress;
		}
	}
	
	public void end(long duration) {
		long timeNow = SystemClock.elapsedRealtime();
		long millisSinceStart = timeNow -  mMillisStart;
		if (millisSinceStart < mDuration) {
			long remaining = mDuration - millisSinceStart;
			
			// Only ever shortens the animation: with 600 ms left, end(200) finishes in 200 ms,
			// while end(900) keeps the 600 ms.
			setRemaining(Math.min(duration, remaining));
		}
		
	}
	
	public double getEndValue(){
		return mEndValue;
	}

	public double getStartValue(){
		return mStartValue;
	}
	
}
