// Stand-in for the charting library achartengine (not served by any registry): the view that
// draws a chart and pans (one finger) and pinch-zooms (two fingers) its X range.
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;

import org.achartengine.chart.XYChart;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.tools.PanListener;
import org.achartengine.tools.ZoomEvent;
import org.achartengine.tools.ZoomListener;

import java.util.ArrayList;
import java.util.List;

public class GraphicalView extends View {

    private final XYChart mChart;
    private final List<ZoomListener> mZoomListeners = new ArrayList<ZoomListener>();
    private final List<PanListener> mPanListeners = new ArrayList<PanListener>();
    private float mLastX;
    private float mLastSpan;

    public GraphicalView(Context context, XYChart chart) {
        super(context);
        mChart = chart;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        mChart.draw(canvas, getWidth(), getHeight());
    }

    /**
     * There are no zoom buttons here: the listener is told of pinch zooms when onPinch is set.
     */
    public void addZoomListener(ZoomListener listener, boolean onButtons, boolean onPinch) {
        if (onPinch) {
            mZoomListeners.add(listener);
        }
    }

    public void addPanListener(PanListener listener) {
        mPanListeners.add(listener);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        XYMultipleSeriesRenderer renderer = mChart.getRenderer();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastX = event.getX();
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                mLastSpan = Math.abs(event.getX(0) - event.getX(1));
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // the finger that stays goes on panning
                mLastX = event.getX(event.getActionIndex() == 0 ? 1 : 0);
                break;
            case MotionEvent.ACTION_MOVE:
                double[] range = mChart.getXRange();
                float plotWidth = mChart.getPlotArea().width() > 0 ? mChart.getPlotArea().width() : getWidth();
                if (plotWidth <= 0) {
                    break;
                }
                if (event.getPointerCount() > 1 && renderer.isZoomXEnabled()) {
                    float span = Math.abs(event.getX(0) - event.getX(1));
                    if (mLastSpan > 0 && span > 0) {
                        double centre = (range[0] + range[1]) / 2;
                        double width = Math.max((range[1] - range[0]) * mLastSpan / span, renderer.getZoomInLimitX());
                        setXRange(renderer, centre - width / 2, centre + width / 2, renderer.getZoomLimits());
                        for (ZoomListener listener : mZoomListeners) {
                            listener.zoomApplied(new ZoomEvent());
                        }
                    }
                    mLastSpan = span;
                } else if (event.getPointerCount() == 1 && renderer.isPanXEnabled()) {
                    double shift = (mLastX - event.getX()) * (range[1] - range[0]) / plotWidth;
                    setXRange(renderer, range[0] + shift, range[1] + shift, renderer.getPanLimits());
                    mLastX = event.getX();
                    for (PanListener listener : mPanListeners) {
                        listener.panApplied();
                    }
                }
                break;
        }
        // Every touch is consumed here, even with pan and zoom off, unlike achartengine, which
        // then passes it on to View.onTouchEvent.
        return true;
    }

    /**
     * Shows [min, max], moved (and cut, if it is wider) to lie within the limits' X range.
     */
    private void setXRange(XYMultipleSeriesRenderer renderer, double min, double max, double[] limits) {
        if (limits != null && limits[1] > limits[0]) {
            double width = Math.min(max - min, limits[1] - limits[0]);
            min = Math.max(limits[0], Math.min(min, limits[1] - width));
            max = min + width;
        }
        renderer.setXAxisMin(min);
        renderer.setXAxisMax(max);
        invalidate();
    }
}
