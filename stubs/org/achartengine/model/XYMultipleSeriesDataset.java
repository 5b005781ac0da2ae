// Stand-in for the charting library achartengine (not served by any registry): the series of
// one chart, matched by index to the renderer's series renderers.
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

public class XYMultipleSeriesDataset {

    private final List<XYSeries> mSeries = new ArrayList<XYSeries>();

    public void addSeries(XYSeries series) {
        mSeries.add(series);
    }

    /**
     * Gives the live list here, unlike achartengine, whose getSeries returns an array copy.
     */
    public List<XYSeries> getSeries() {
        return mSeries;
    }
}
