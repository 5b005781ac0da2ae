// Stand-in for the charting library achartengine (not served by any registry): how one series
// is drawn.
package org.achartengine.renderer;

import android.graphics.Color;

import org.achartengine.chart.PointStyle;

public class XYSeriesRenderer {

    private int mColor = Color.BLUE;
    private float mLineWidth = 1;
    private PointStyle mPointStyle;
    private float mPointStrokeWidth = 1;
    private FillOutsideLine mFill;

    /**
     * Fills the area between a line and the X axis.
     */
    public static class FillOutsideLine {

        public enum Type {
            BOUNDS_ALL
        }

        private int mColor = Color.argb(125, 0, 0, 200);

        /**
         * The type argument is ignored in this stub, while achartengine stores it and returns it
         * from getType().
         */
        public FillOutsideLine(Type type) {
        }

        public void setColor(int color) {
            mColor = color;
        }

        public int getColor() {
            return mColor;
        }
    }

    public void setColor(int color) {
        mColor = color;
    }

    public int getColor() {
        return mColor;
    }

    public void setLineWidth(float lineWidth) {
        mLineWidth = lineWidth;
    }

    public float getLineWidth() {
        return mLineWidth;
    }

    public void setPointStyle(PointStyle pointStyle) {
        mPointStyle = pointStyle;
    }

    public PointStyle getPointStyle() {
        return mPointStyle;
    }

    public void setPointStrokeWidth(float pointStrokeWidth) {
        mPointStrokeWidth = pointStrokeWidth;
    }

    public float getPointStrokeWidth() {
        return mPointStrokeWidth;
    }

    public void addFillOutsideLine(FillOutsideLine fill) {
        // Keeps only the last fill added, unlike achartengine, which collects every added fill.
        mFill = fill;
    }

    /**
     * The fill below the line, or null.
     */
    public FillOutsideLine getFillOutsideLine() {
        return mFill;
    }
}
