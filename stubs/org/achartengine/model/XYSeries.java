// Stand-in for the charting library achartengine (not served by any registry): a titled series
// of x/y points.
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

public class XYSeries {

    private final String mTitle;
    private final List<double[]> mPoints = new ArrayList<double[]>();

    public XYSeries(String title) {
        mTitle = title;
    }

    /**
     * Points keep their call order and may repeat an X, unlike achartengine, which keeps them
     * sorted by X.
     */
    public void add(double x, double y) {
        mPoints.add(new double[]{x, y});
    }

    public String getTitle() {
        return mTitle;
    }

    /**
     * The points as {x, y} pairs, in the order added.
     */
    public List<double[]> getPoints() {
        return mPoints;
    }
}
