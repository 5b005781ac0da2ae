// Stand-in for the charting library achartengine (not served by any registry): told after the
// chart's X range was zoomed.
package org.achartengine.tools;

public interface ZoomListener {
    void zoomApplied(ZoomEvent event);

    void zoomReset();
}
