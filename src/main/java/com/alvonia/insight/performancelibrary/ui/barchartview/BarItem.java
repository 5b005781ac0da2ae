/*
 * Holds one bar's label, value and unit for BarChartView, plus whether to show a text instead of a
 * bar, which text to show (zeroValueEnum), and a fill color used only in multi-colored mode.
 */
package com.alvonia.insight.performancelibrary.ui.barchartview;

import android.graphics.Color;

public class BarItem {
    public String barName;
    public double value;
    public String unit;
    public boolean notEnoughData = false;
    public ZeroValueEnum zeroValueEnum = ZeroValueEnum.NotEnoughData;
    public int color = Color.WHITE;

    public BarItem() {
    }

    public BarItem(String barName, double value, String unit) {
        this(barName, value, unit, false);
    }

    public BarItem(String barName, double value, String unit, boolean notEnoughData) {
        this(barName, value, unit, notEnoughData, ZeroValueEnum.NotEnoughData);
    }

    public BarItem(String barName, double value, String unit, boolean notEnoughData, ZeroValueEnum zeroValueEnum) {
        // The chained constructors pass 1 as the color, while the no-argument constructor keeps
        // Color.WHITE.
        this(barName, value, unit, notEnoughData, zeroValueEnum, 1);
    }

    public BarItem(String barName, double value, String unit, boolean notEnoughData, ZeroValueEnum zeroValueEnum, int color) {
        this.barName = barName;
        this.value = value;
        this.unit = unit;
        this.notEnoughData = notEnoughData;
        this.zeroValueEnum = zeroValueEnum;
        this.color = color;
    }
}
