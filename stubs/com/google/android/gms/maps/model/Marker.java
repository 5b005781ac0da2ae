package com.google.android.gms.maps.model;

import android.widget.ImageView;

/**
 * Stand-in for Google Play services' Marker: the image view that the stand-in GoogleMap shows it
 * with (made by GoogleMap.addMarker).
 */
public final class Marker {

    private final ImageView mView;

    public Marker(ImageView view) {
        mView = view;
    }

    public void setIcon(BitmapDescriptor icon) {
        mView.setImageResource(icon.mResourceId);
    }
}
