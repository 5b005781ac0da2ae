// Stand-in for the charting library achartengine (not served by any registry): told after the
// chart's X range was panned.
package org.achartengine.tools;

public interface PanListener {
    void panApplied();
}
