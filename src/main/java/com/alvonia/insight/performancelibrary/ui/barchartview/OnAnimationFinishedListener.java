/*
 * A single no-argument callback for the end of a chart's animation.
 */
package com.alvonia.insight.performancelibrary.ui.barchartview;

/**
 * Told when every bar of a BarChartView has settled.
 */
public interface OnAnimationFinishedListener {
    void onAnimationFinished();
}
