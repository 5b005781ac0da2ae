/*
 * Maps latitude and longitude onto a square plane of the given width, with x growing east and y
 * growing south. MarkerManager uses a width of 1.0, so the world fits in [0,1].
 */
package com.alvonia.insight.clustering;

import com.google.android.gms.maps.model.LatLng;

/**
 * Mercator projection.
 */
public class MercatorProjection {

    /**
     * Width of the projection plane
     */
    private double mWidthPlane;

    public MercatorProjection(double planeWidth) {
        mWidthPlane = planeWidth;
    }

    public ProjectedPoint toProjectedPoint(LatLng latLng) {
        ProjectedPoint projectedPoint = new ProjectedPoint();
        // Longitude -180 maps to 0, 0 maps to half the width, and 180 maps to the full width.
        projectedPoint.x = (latLng.longitude / 360 + 0.5) * mWidthPlane;
        double latRad = Math.sin(Math.toRadians(latLng.latitude));
        // Latitude 0 gives sin 0, so log(1) = 0 and y is half the width; northern latitudes give a
        // smaller y, and ±90 make the log infinite.
        projectedPoint.y = (0.5 * Math.log((1 + latRad) / (1 - latRad)) / (-2 * Math.PI) + 0.5) * mWidthPlane;
        return projectedPoint;
    }

    public class ProjectedPoint {
        public double x;
        public double y;
    }
}
