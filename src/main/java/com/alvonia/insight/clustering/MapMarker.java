/*
 * Holds one marker's position, special flag and a caller-supplied tag. MarkerManager sets the
 * projected point right after construction, and clustering reads it from there.
 */
package com.alvonia.insight.clustering;

import com.google.android.gms.maps.model.LatLng;
import com.alvonia.insight.clustering.MercatorProjection.ProjectedPoint;

/**
 * A marker on the map
 */
public class MapMarker {
    
    private double mLatitude;
    
    private double mLongitude;
    
    private boolean mIsSpecial;
    
    /**
     * Opaque caller data handed back through the click listener; this class never reads it.
     */
    private Object mTag;
    
    /**
     * Stays null until set; clustering then uses it to compare distances.
     */
    private ProjectedPoint mProjectedPoint;
    
    public MapMarker(double latitude, double longitude, boolean isSpecial, Object tag) {
        mLatitude = latitude;
        mLongitude = longitude;
        mIsSpecial = isSpecial;
        mTag = tag;
    }
    
    public boolean getIsSpecial() {
        return mIsSpecial;
    }
    
    public Object getTag() {
        return mTag;
    }
    
    public LatLng getLatLng() {
        return new LatLng(mLatitude, mLongitude);
    }
    
    public void setProjectedPoint(ProjectedPoint projectedPoint) {
        mProjectedPoint = projectedPoint;
    }
    
    public ProjectedPoint getProjectedPoint() {
        return mProjectedPoint;
    }

}
