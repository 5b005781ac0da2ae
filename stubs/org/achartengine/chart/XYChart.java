// Stand-in for the charting library achartengine (not served by any registry): draws the axes,
// grid, labels and legend of an X/Y chart from its renderer; the subclasses draw the series.
package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;
import org.achartengine.util.MathHelper;

import java.util.Map;

public abstract class XYChart {

    private static final int LABEL_COLOR = Color.DKGRAY;

    protected final XYMultipleSeriesDataset mDataset;
    protected final XYMultipleSeriesRenderer mRenderer;
    /**
     * The plot area of the last draw, in px.
     */
    protected final RectF mPlot = new RectF();
    protected double mMinX, mMaxX, mMinY, mMaxY;

    protected XYChart(XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
        mDataset = dataset;
        mRenderer = renderer;
    }

    public XYMultipleSeriesRenderer getRenderer() {
        return mRenderer;
    }

    public RectF getPlotArea() {
        return mPlot;
    }

    /**
     * The X range shown: the renderer's, or the data's where the renderer leaves it open.
     */
    public double[] getXRange() {
        double min = mRenderer.getXAxisMin();
        double max = mRenderer.getXAxisMax();
        for (XYSeries series : mDataset.getSeries()) {
            for (double[] point : series.getPoints()) {
                if (Double.isNaN(mRenderer.getXAxisMin())) min = Double.isNaN(min) ? point[0] : Math.min(min, point[0]);
                if (Double.isNaN(mRenderer.getXAxisMax())) max = Double.isNaN(max) ? point[0] : Math.max(max, point[0]);
            }
        }
        return range(min, max);
    }

    private double[] range(double min, double max) {
        if (Double.isNaN(min)) min = 0;
        if (Double.isNaN(max) || max <= min) max = min + 1;
        return new double[]{min, max};
    }

    /**
     * The largest Y value of the data; stacked bars override it with the largest stack.
     */
    protected double getDataMaxY() {
        return dataY(true);
    }

    private double dataY(boolean max) {
        double result = Double.NaN;
        for (XYSeries series : mDataset.getSeries()) {
            for (double[] point : series.getPoints()) {
                result = Double.isNaN(result) ? point[1] : max ? Math.max(result, point[1]) : Math.min(result, point[1]);
            }
        }
        return result;
    }

    protected XYSeriesRenderer seriesRenderer(int index) {
        // A series with no renderer of its own is drawn with a default one here, unlike
        // achartengine, which expects one renderer per series.
        return index < mRenderer.getSeriesRenderers().size() ? mRenderer.getSeriesRenderers().get(index) : new XYSeriesRenderer();
    }

    protected float toScreenX(double x) {
        return (float) (mPlot.left + (x - mMinX) / (mMaxX - mMinX) * mPlot.width());
    }

    protected float toScreenY(double y) {
        return (float) (mPlot.bottom - (y - mMinY) / (mMaxY - mMinY) * mPlot.height());
    }

    protected abstract void drawSeries(Canvas canvas, Paint paint);

    public void draw(Canvas canvas, int width, int height) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        int[] margins = mRenderer.getMargins();
        float labelSize = mRenderer.getLabelsTextSize();
        float legendSize = mRenderer.getLegendTextSize();

        int labelLines = mRenderer.getXLabels() > 0 ? 1 : 0;
        for (String text : mRenderer.getXTextLabels().values()) {
            labelLines = Math.max(labelLines, text.split("\n").length);
        }
        boolean legend = false;
        for (XYSeries series : mDataset.getSeries()) {
            legend |= mRenderer.isShowLegend() && series.getTitle() != null && series.getTitle().length() > 0;
        }
        float labelsHeight = labelLines * labelSize * 1.2f + labelSize / 2;
        float legendHeight = legend ? legendSize * 1.8f : 0;

        paint.setColor(mRenderer.getMarginsColor());
        canvas.drawRect(0, 0, width, height, paint);
        mPlot.set(margins[1], margins[0], width - margins[3], height - margins[2] - labelsHeight - legendHeight);
        if (mPlot.width() <= 0 || mPlot.height() <= 0) {
            return;
        }
        paint.setColor(mRenderer.getBackgroundColor());
        canvas.drawRect(mPlot, paint);

        double[] x = getXRange();
        mMinX = x[0];
        mMaxX = x[1];
        double[] y = range(Double.isNaN(mRenderer.getYAxisMin()) ? dataY(false) : mRenderer.getYAxisMin(),
                Double.isNaN(mRenderer.getYAxisMax()) ? getDataMaxY() : mRenderer.getYAxisMax());
        mMinY = y[0];
        mMaxY = y[1];

        paint.setTextSize(labelSize);
        paint.setTextAlign(mRenderer.getYLabelsAlign());
        for (double value : MathHelper.getLabels(mMinY, mMaxY, mRenderer.getYLabels())) {
            float py = toScreenY(value);
            if (mRenderer.isShowGridY()) {
                paint.setColor(mRenderer.getGridColor());
                canvas.drawLine(mPlot.left, py, mPlot.right, py, paint);
            }
            paint.setColor(LABEL_COLOR);
            canvas.drawText(format(value), mPlot.left - mRenderer.getYLabelsPadding(), py + labelSize / 3, paint);
        }

        paint.setTextAlign(Paint.Align.CENTER);
        if (mRenderer.getXLabels() > 0) {
            for (double value : MathHelper.getLabels(mMinX, mMaxX, mRenderer.getXLabels())) {
                drawXLabel(canvas, paint, value, format(value), mRenderer.isShowGridX());
            }
        }
        for (Map.Entry<Double, String> label : mRenderer.getXTextLabels().entrySet()) {
            if (label.getKey() >= mMinX && label.getKey() <= mMaxX) {
                drawXLabel(canvas, paint, label.getKey(), label.getValue(), mRenderer.isShowCustomTextGridX());
            }
        }

        paint.setColor(LABEL_COLOR);
        canvas.drawLine(mPlot.left, mPlot.bottom, mPlot.right, mPlot.bottom, paint);
        canvas.drawLine(mPlot.left, mPlot.top, mPlot.left, mPlot.bottom, paint);

        canvas.save();
        canvas.clipRect(mPlot);
        drawSeries(canvas, paint);
        canvas.restore();

        if (legend) {
            float left = mPlot.left;
            float baseline = height - margins[2] - legendSize / 2;
            paint.setTextSize(legendSize);
            paint.setTextAlign(Paint.Align.LEFT);
            paint.setStyle(Paint.Style.FILL);
            for (int i = 0; i < mDataset.getSeries().size(); i++) {
                String title = mDataset.getSeries().get(i).getTitle();
                paint.setColor(seriesRenderer(i).getColor());
                // Every legend key is a small filled square here, unlike achartengine, whose line
                // charts draw a line segment.
                canvas.drawRect(left, baseline - legendSize * 0.7f, left + legendSize * 0.7f, baseline, paint);
                paint.setColor(LABEL_COLOR);
                canvas.drawText(title, left + legendSize, baseline, paint);
                left += legendSize * 2 + paint.measureText(title);
            }
        }
    }

    private void drawXLabel(Canvas canvas, Paint paint, double x, String text, boolean grid) {
        float px = toScreenX(x);
        if (grid) {
            paint.setColor(mRenderer.getGridColor());
            canvas.drawLine(px, mPlot.top, px, mPlot.bottom, paint);
        }
        paint.setColor(LABEL_COLOR);
        float lineHeight = mRenderer.getLabelsTextSize() * 1.2f;
        String[] lines = text.split("\n");
        for (int i = 0; i < lines.length; i++) {
            canvas.drawText(lines[i], px, mPlot.bottom + lineHeight * (i + 1), paint);
        }
    }

    private static String format(double value) {
        return value == Math.rint(value) ? String.valueOf((long) value) : String.format("%.1f", value);
    }
}
