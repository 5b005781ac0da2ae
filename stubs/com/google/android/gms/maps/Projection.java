package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

/**
 * Stand-in for Google Play services' Projection: Web Mercator, the world 256 * 2^zoom px wide,
 * the camera target in the middle of the map view. A snapshot of the camera it was made for.
 */
public class Projection {

    private final double mWorldWidth;

    private final double mLeft;

    private final double mTop;

    /**
     * Bearing and tilt play no part here, unlike Play services, whose projection follows the map's
     * rotation and tilt.
     */
    Projection(CameraPosition cameraPosition, int width, int height) {
        mWorldWidth = 256 * Math.pow(2, cameraPosition.zoom);
        mLeft = x(cameraPosition.target.longitude) * mWorldWidth - width / 2.0;
        mTop = y(cameraPosition.target.latitude) * mWorldWidth - height / 2.0;
    }

    public Point toScreenLocation(LatLng location) {
        return new Point((int) Math.round(x(location.longitude) * mWorldWidth - mLeft),
                (int) Math.round(y(location.latitude) * mWorldWidth - mTop));
    }

    public LatLng fromScreenLocation(Point point) {
        return new LatLng(latitude((point.y + mTop) / mWorldWidth), longitude((point.x + mLeft) / mWorldWidth));
    }

    /** Longitude to x on a world of width 1 (0 at -180°). */
    static double x(double longitude) {
        return longitude / 360 + 0.5;
    }

    /** Latitude to y on a world of width 1 (0.5 at the equator, growing southward). */
    static double y(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    static double longitude(double x) {
        return (x - 0.5) * 360;
    }

    static double latitude(double y) {
        return Math.toDegrees(Math.atan(Math.sinh((0.5 - y) * 2 * Math.PI)));
    }
}
