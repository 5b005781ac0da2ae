package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Stand-in for Google Play services' CameraUpdate: a camera position, or bounds to fit.
 */
public final class CameraUpdate {

    private final CameraPosition mCameraPosition;

    private final LatLngBounds mBounds;

    private final int mPadding;

    CameraUpdate(CameraPosition cameraPosition, LatLngBounds bounds, int padding) {
        mCameraPosition = cameraPosition;
        mBounds = bounds;
        mPadding = padding;
    }

    /**
     * The camera position this update leads to in a map view of the given size (px).
     */
    CameraPosition resolve(int width, int height, float maxZoom) {
        if (mBounds == null) {
            return mCameraPosition;
        }
        double west = Projection.x(mBounds.southwest.longitude);
        double east = Projection.x(mBounds.northeast.longitude);
        double north = Projection.y(mBounds.northeast.latitude);
        double south = Projection.y(mBounds.southwest.latitude);
        // world width in px (256 * 2^zoom) that fits the bounds; a single point gives infinity
        double worldWidth = Math.min(Math.max(1, width - 2 * mPadding) / (east - west),
                Math.max(1, height - 2 * mPadding) / (south - north));
        float zoom = (float) Math.min(maxZoom, Math.log(worldWidth / 256) / Math.log(2));
        LatLng target = new LatLng(Projection.latitude((north + south) / 2), Projection.longitude((west + east) / 2));
        return CameraPosition.fromLatLngZoom(target, zoom);
    }
}
