// Stand-in for the charting library achartengine (not served by any registry): bars of all
// series side by side at each X, or stacked.
package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.Paint;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BarChart extends XYChart {

    public enum Type {
        /**
         * The series' bars side by side.
         */
        DEFAULT,
        /**
         * Each series' bar stacked on the ones before it.
         */
        HEAPED
    }

    private final Type mType;

    public BarChart(XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer, Type type) {
        super(dataset, renderer);
        mType = type;
    }

    @Override
    protected double getDataMaxY() {
        if (mType == Type.DEFAULT) {
            return super.getDataMaxY();
        }
        double max = Double.NaN;
        for (double stack : stacks(mDataset.getSeries().size()).values()) {
            max = Double.isNaN(max) ? stack : Math.max(max, stack);
        }
        return max;
    }

    /**
     * The height per X of the first count series stacked.
     */
    private Map<Double, Double> stacks(int count) {
        Map<Double, Double> stacks = new HashMap<Double, Double>();
        for (XYSeries series : mDataset.getSeries().subList(0, count)) {
            for (double[] point : series.getPoints()) {
                Double below = stacks.get(point[0]);
                stacks.put(point[0], (below == null ? 0 : below) + point[1]);
            }
        }
        return stacks;
    }

    @Override
    protected void drawSeries(Canvas canvas, Paint paint) {
        List<XYSeries> seriesList = mDataset.getSeries();
        int count = seriesList.size();
        float width = mRenderer.getBarWidth();
        if (width <= 0) {
            width = (float) (mPlot.width() / (mMaxX - mMinX + 1) / (mType == Type.HEAPED ? 2 : count + 1));
        }
        float base = toScreenY(Math.max(mMinY, 0));
        paint.setStyle(Paint.Style.FILL);
        for (int i = 0; i < count; i++) {
            paint.setColor(seriesRenderer(i).getColor());
            Map<Double, Double> below = stacks(i);
            for (double[] point : seriesList.get(i).getPoints()) {
                float x = toScreenX(point[0]);
                float left;
                float bottom = base;
                float top;
                if (mType == Type.HEAPED) {
                    Double stack = below.get(point[0]);
                    double start = stack == null ? 0 : stack;
                    left = x - width / 2;
                    bottom = toScreenY(start);
                    top = toScreenY(start + point[1]);
                } else {
                    left = x - width * count / 2 + width * i;
                    top = toScreenY(point[1]);
                }
                canvas.drawRect(left, Math.min(top, bottom), left + width, Math.max(top, bottom), paint);
            }
        }
    }
}
