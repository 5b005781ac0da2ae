/*
 * Moves a value toward a target like a damped spring of unit mass, stepping by elapsed wall-clock
 * time each time the position is read.
 */
package com.alvonia.insight.performancelibrary.ui.barchartview;

import android.os.SystemClock;

class SpringDynamics {
    private float mSpringiness;
    private float mDamping;
    private long mMillisLastUpdate;
    private float mCurrentPosition;
    private float mVelocity;
    private float mEndPosition;

    public SpringDynamics(float springiness, float damping) {
        mSpringiness = springiness;
        // Damping coefficient 2·ζ·√k; BarChartView's 10 and 0.5 give about 3.16, below critical
        // damping, so the value would overshoot.
        mDamping = (float) (2 * damping * Math.sqrt(springiness));
    }

    public void setAnimationPositions(float currentPosition, float endPosition) {
        mCurrentPosition = currentPosition;
        mEndPosition = endPosition;
        mMillisLastUpdate = SystemClock.elapsedRealtime();
    }

    public float getCurrentPosition() {
        long millisNow = SystemClock.elapsedRealtime();
        // Gaps longer than 50 ms are cut to 50 ms, so a pause causes no jump.
        float dt = (float) Math.min(millisNow - mMillisLastUpdate, 50) / 1000;
        mMillisLastUpdate = millisNow;
        float displacement = mCurrentPosition - mEndPosition;
        float acceleration = -mSpringiness * displacement - mDamping * mVelocity;
        mVelocity += acceleration * dt;
        mCurrentPosition += mVelocity * dt;
        // Overshoot is clamped to the target, which ends the animation; a start above the target
        // snaps to it on the first read.
        if (mCurrentPosition > mEndPosition)
        {
            mCurrentPosition = mEndPosition;
        }
        return mCurrentPosition;
    }

    public boolean isAnimationFinished() {
        // True after the clamp, or when the start already equals the target.
        return (mEndPosition == mCurrentPosition);
    }
}
