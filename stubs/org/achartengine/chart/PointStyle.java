// Stand-in for the charting library achartengine (not served by any registry): how a line
// chart marks its points.
package org.achartengine.chart;

public enum PointStyle {
    /**
     * achartengine also has X, SQUARE, TRIANGLE, DIAMOND and POINT.
     */
    CIRCLE
}
