// Stand-in for the charting library achartengine (not served by any registry): axis label
// values.
package org.achartengine.util;

import java.util.ArrayList;
import java.util.List;

public class MathHelper {

    /**
     * About approxNumLabels evenly spaced round values (steps of 1, 2 or 5 times a power of ten),
     * all within [start, end].
     */
    public static List<Double> getLabels(double start, double end, int approxNumLabels) {
        List<Double> labels = new ArrayList<Double>();
        // A reversed range gives an empty list here, while achartengine swaps the bounds and still
        // returns labels.
        if (end < start || approxNumLabels < 1) {
            return labels;
        }
        if (end == start) {
            labels.add(start);
            return labels;
        }
        double rough = (end - start) / approxNumLabels;
        double magnitude = Math.pow(10, Math.floor(Math.log10(rough)));
        double fraction = rough / magnitude;
        double step = (fraction < 1.5 ? 1 : fraction < 3 ? 2 : fraction < 7 ? 5 : 10) * magnitude;
        for (long i = (long) Math.ceil(start / step); i * step <= end; i++) {
            labels.add(i * step);
        }
        return labels;
    }
}
