package com.google.android.gms.maps.model;

/**
 * Stand-in for Google Play services' BitmapDescriptorFactory.
 */
public final class BitmapDescriptorFactory {

    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromResource(int resourceId) {
        // Needs no maps initialisation here, unlike Play services, which throws until the maps
        // library is initialised.
        return new BitmapDescriptor(resourceId);
    }
}
