package com.google.android.gms.maps;

/**
 * Stand-in for Google Play services' UiSettings. The stand-in map has no zoom or my-location
 * buttons; the zoom-gestures flag switches its pinch zoom on and off.
 */
public final class UiSettings {

    boolean mZoomGesturesEnabled = true;

    UiSettings() {
    }

    public void setZoomControlsEnabled(boolean enabled) {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
    }

    public void setZoomGesturesEnabled(boolean enabled) {
        mZoomGesturesEnabled = enabled;
    }
}
