/*
 * Two choices, set per chart, for bars that have no value.
 */
package com.alvonia.insight.performancelibrary.ui.barchartview;

/**
 * What a bar without a value shows: the chart's not-enough-data text, or "< 1" and the unit.
 */
public enum ZeroValueEnum {
    NotEnoughData,
    LessThanOne
}
