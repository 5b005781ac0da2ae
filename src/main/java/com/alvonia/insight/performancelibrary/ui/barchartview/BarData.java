/*
 * Plain public holder with no checks of its own; the chart reads each field exactly as it is set.
 */
package com.alvonia.insight.performancelibrary.ui.barchartview;

/**
 * Data for one BarChartView. The values are integral because the legend formats them with "%,d".
 * A capValue of 0 means no cap: setData replaces it with maxValue.
 */
public class BarData {
    public long minValue;
    public long maxValue;
    public long capValue;
    /**
     * Values at which a legend line is drawn; null for none.
     */
    public long[] intermediates;
    public int numberOfDecimals;
    public BarItem[] items;
}
