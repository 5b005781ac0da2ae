package com.google.android.gms.maps.model;

/**
 * Stand-in for Google Play services' BitmapDescriptor: the drawable resource of a marker's icon.
 */
public final class BitmapDescriptor {

    final int mResourceId;

    BitmapDescriptor(int resourceId) {
        mResourceId = resourceId;
    }
}
