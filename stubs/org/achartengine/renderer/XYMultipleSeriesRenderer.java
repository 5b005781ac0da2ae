// Stand-in for the charting library achartengine (not served by any registry): axes, grid,
// labels, legend, pan and zoom settings of one chart, and its series renderers.
package org.achartengine.renderer;

import android.graphics.Color;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class XYMultipleSeriesRenderer {

    /**
     * Margins around the plot in px: top, left, bottom, right.
     */
    private int[] mMargins = {20, 30, 10, 20};
    private int mMarginsColor = Color.TRANSPARENT;
    private int mBackgroundColor = Color.TRANSPARENT;

    private boolean mPanX = true;
    private boolean mZoomX = true;
    /**
     * xmin, xmax, ymin, ymax; null for no limits. Only X is panned and zoomed here.
     */
    private double[] mPanLimits;
    private double[] mZoomLimits;
    private double mZoomInLimitX;

    /**
     * NaN means taken from the data.
     */
    private double mXMin = Double.NaN;
    private double mXMax = Double.NaN;
    private double mYMin = Double.NaN;
    private double mYMax = Double.NaN;

    private int mGridColor = Color.LTGRAY;
    private boolean mShowGridX;
    private boolean mShowGridY;
    private boolean mShowCustomTextGridX;

    private float mLegendTextSize = 12;
    private boolean mShowLegend = true;

    private int mXLabels = 5;
    private int mYLabels = 5;
    private float mLabelsTextSize = 10;
    private Paint.Align mYLabelsAlign = Paint.Align.CENTER;
    private float mYLabelsPadding;
    private final Map<Double, String> mXTextLabels = new TreeMap<Double, String>();

    private final List<XYSeriesRenderer> mSeriesRenderers = new ArrayList<XYSeriesRenderer>();
    /**
     * Width of one bar in px; 0 lets the bar chart pick one from the space per X step.
     */
    private float mBarWidth;

    public void setMargins(int[] margins) {
        mMargins = margins;
    }

    public int[] getMargins() {
        return mMargins;
    }

    public void setMarginsColor(int color) {
        mMarginsColor = color;
    }

    public int getMarginsColor() {
        return mMarginsColor;
    }

    public void setBackgroundColor(int color) {
        mBackgroundColor = color;
    }

    public int getBackgroundColor() {
        return mBackgroundColor;
    }

    public void setPanEnabled(boolean enabledX, boolean enabledY) {
        // enabledY is ignored here, unlike achartengine, which also pans Y when it is true.
        mPanX = enabledX;
    }

    public boolean isPanXEnabled() {
        return mPanX;
    }

    public void setZoomEnabled(boolean enabledX, boolean enabledY) {
        // enabledY is ignored here, unlike achartengine, which also zooms Y when it is true.
        mZoomX = enabledX;
    }

    public boolean isZoomXEnabled() {
        return mZoomX;
    }

    public void setPanLimits(double[] panLimits) {
        mPanLimits = panLimits;
    }

    public double[] getPanLimits() {
        return mPanLimits;
    }

    public void setZoomLimits(double[] zoomLimits) {
        mZoomLimits = zoomLimits;
    }

    public double[] getZoomLimits() {
        return mZoomLimits;
    }

    /**
     * The smallest X span that zooming in may show.
     */
    public void setZoomInLimitX(double zoomInLimitX) {
        mZoomInLimitX = zoomInLimitX;
    }

    public double getZoomInLimitX() {
        return mZoomInLimitX;
    }

    public void setXAxisMin(double min) {
        mXMin = min;
    }

    public double getXAxisMin() {
        return mXMin;
    }

    public void setXAxisMax(double max) {
        mXMax = max;
    }

    public double getXAxisMax() {
        return mXMax;
    }

    public void setYAxisMin(double min) {
        mYMin = min;
    }

    public double getYAxisMin() {
        return mYMin;
    }

    public void setYAxisMax(double max) {
        mYMax = max;
    }

    public double getYAxisMax() {
        return mYMax;
    }

    public void setGridColor(int color) {
        mGridColor = color;
    }

    public int getGridColor() {
        return mGridColor;
    }

    /**
     * Vertical grid lines at the numeric X labels.
     */
    public void setShowGridX(boolean showGrid) {
        mShowGridX = showGrid;
    }

    public boolean isShowGridX() {
        return mShowGridX;
    }

    /**
     * Horizontal grid lines at the Y labels.
     */
    public void setShowGridY(boolean showGrid) {
        mShowGridY = showGrid;
    }

    public boolean isShowGridY() {
        return mShowGridY;
    }

    /**
     * Vertical grid lines at the X text labels.
     */
    public void setShowCustomTextGridX(boolean showGrid) {
        mShowCustomTextGridX = showGrid;
    }

    public boolean isShowCustomTextGridX() {
        return mShowCustomTextGridX;
    }

    public void setLegendTextSize(float textSize) {
        mLegendTextSize = textSize;
    }

    public float getLegendTextSize() {
        return mLegendTextSize;
    }

    /**
     * The legend here always takes the height its text needs.
     */
    public void setFitLegend(boolean fit) {
    }

    public void setShowLegend(boolean showLegend) {
        mShowLegend = showLegend;
    }

    public boolean isShowLegend() {
        return mShowLegend;
    }

    /**
     * About how many numeric X labels to draw; 0 for none.
     */
    public void setXLabels(int xLabels) {
        mXLabels = xLabels;
    }

    public int getXLabels() {
        return mXLabels;
    }

    public void setYLabels(int yLabels) {
        mYLabels = yLabels;
    }

    public int getYLabels() {
        return mYLabels;
    }

    public void setLabelsTextSize(float textSize) {
        mLabelsTextSize = textSize;
    }

    public float getLabelsTextSize() {
        return mLabelsTextSize;
    }

    public void setYLabelsAlign(Paint.Align align) {
        mYLabelsAlign = align;
    }

    public Paint.Align getYLabelsAlign() {
        return mYLabelsAlign;
    }

    /**
     * Distance in px between the Y labels and the plot's left edge.
     */
    public void setYLabelsPadding(float padding) {
        mYLabelsPadding = padding;
    }

    public float getYLabelsPadding() {
        return mYLabelsPadding;
    }

    /**
     * A text label under the X value x; "\n" breaks it into lines.
     */
    public void addXTextLabel(double x, String text) {
        mXTextLabels.put(x, text);
    }

    public void clearXTextLabels() {
        mXTextLabels.clear();
    }

    public Map<Double, String> getXTextLabels() {
        return mXTextLabels;
    }

    public void addSeriesRenderer(XYSeriesRenderer renderer) {
        mSeriesRenderers.add(renderer);
    }

    public List<XYSeriesRenderer> getSeriesRenderers() {
        return mSeriesRenderers;
    }

    public void setBarWidth(float barWidth) {
        mBarWidth = barWidth;
    }

    public float getBarWidth() {
        return mBarWidth;
    }
}
