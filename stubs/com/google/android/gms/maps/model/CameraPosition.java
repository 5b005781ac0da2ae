package com.google.android.gms.maps.model;

/**
 * Stand-in for Google Play services' CameraPosition: the map's centre and zoom level.
 */
public final class CameraPosition {

    /**
     * Unlike Play services, there are no bearing or tilt fields.
     */
    public final LatLng target;

    public final float zoom;

    private CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    public static CameraPosition fromLatLngZoom(LatLng target, float zoom) {
        return new CameraPosition(target, zoom);
    }
}
