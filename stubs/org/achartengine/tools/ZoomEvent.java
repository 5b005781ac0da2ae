// Stand-in for the charting library achartengine (not served by any registry): one zoom step;
// the listeners read the new range from the renderer.
package org.achartengine.tools;

/**
 * Carries nothing in this stub, unlike achartengine's, which holds the zoom direction and rate.
 */
public class ZoomEvent {
}
