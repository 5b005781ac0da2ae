package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in for Google Play services' SupportMapFragment (a support-library fragment with getMap(),
 * which the served, androidx-based maps library no longer has). Its view is the stand-in map of
 * {@link GoogleMap}.
 */
public class SupportMapFragment extends Fragment {

    private GoogleMap mMap;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMap = new GoogleMap(inflater.getContext());
        return mMap.mView;
    }

    /**
     * The map of this fragment's view; null before the view is created.
     */
    public GoogleMap getMap() {
        return mMap;
    }
}
