// Stand-in for the charting library achartengine (not served by any registry): one line per
// series through its points in X order, with point marks and an optional fill down to the axis.
package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class LineChart extends XYChart {

    public LineChart(XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
        super(dataset, renderer);
    }

    @Override
    protected void drawSeries(Canvas canvas, Paint paint) {
        float base = toScreenY(Math.max(mMinY, 0));
        for (int i = 0; i < mDataset.getSeries().size(); i++) {
            List<double[]> points = new ArrayList<double[]>(mDataset.getSeries().get(i).getPoints());
            if (points.isEmpty()) {
                continue;
            }
            Collections.sort(points, new Comparator<double[]>() {
                @Override
                public int compare(double[] a, double[] b) {
                    return Double.compare(a[0], b[0]);
                }
            });
            XYSeriesRenderer renderer = seriesRenderer(i);

            Path line = new Path();
            for (double[] point : points) {
                if (line.isEmpty()) {
                    line.moveTo(toScreenX(point[0]), toScreenY(point[1]));
                } else {
                    line.lineTo(toScreenX(point[0]), toScreenY(point[1]));
                }
            }

            if (renderer.getFillOutsideLine() != null) {
                Path area = new Path(line);
                area.lineTo(toScreenX(points.get(points.size() - 1)[0]), base);
                area.lineTo(toScreenX(points.get(0)[0]), base);
                area.close();
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(renderer.getFillOutsideLine().getColor());
                canvas.drawPath(area, paint);
            }

            paint.setColor(renderer.getColor());
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(renderer.getLineWidth());
            canvas.drawPath(line, paint);

            if (renderer.getPointStyle() == PointStyle.CIRCLE) {
                paint.setStyle(Paint.Style.FILL);
                for (double[] point : points) {
                    canvas.drawCircle(toScreenX(point[0]), toScreenY(point[1]), renderer.getPointStrokeWidth() * 1.5f, paint);
                }
            }
            paint.setStrokeWidth(0);
        }
    }
}
