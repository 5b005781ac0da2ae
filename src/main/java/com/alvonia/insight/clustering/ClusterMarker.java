/*
 * Groups one or more MapMarkers under a single map position, which is the position passed at
 * construction, and records whether any member is special. The clustering task seeds it with a
 * marker's position and projected point, then adds nearby markers. It also holds the MarkerOptions
 * used to draw it. Adding members and computing their bounds both lock on the member list.
 */
package com.alvonia.insight.clustering;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.alvonia.insight.clustering.MercatorProjection.ProjectedPoint;

import java.util.ArrayList;

public class ClusterMarker {
    
    private double mLatitude;
    
    private double mLongitude;
    
    /**
     * Starts false and turns true once any special MapMarker is added; it is never reset to false.
     */
    private boolean mIsSpecial;
    
    /**
     * Holds the members and also serves as the lock for addMapMarker and getMarkerBounds.
     */
    private ArrayList<MapMarker> mListMapMarker;
    
    /**
     * Holds the seed marker's projected point, which the neighbour test measures against; later
     * members do not move it.
     */
    private ProjectedPoint mProjectedPoint;
    
    private MarkerOptions mMarkerOptions;

    /**
     * The position stays fixed after construction, so a cluster is drawn at its first marker's
     * location rather than at the centre of its members.
     */
    public ClusterMarker(LatLng position) {
        mLatitude = position.latitude;
        mLongitude = position.longitude;
        mListMapMarker = new ArrayList<MapMarker>();
    }

    public void addMapMarker(MapMarker mapMarker) {
        synchronized (mListMapMarker) {
            mListMapMarker.add(mapMarker);
            if (!mIsSpecial && mapMarker.getIsSpecial()) {
                mIsSpecial = true;
            }
        }
    }
    
    /**
     * Returns null when there are no members; a single member gives a box of zero size at that
     * point.
     */
    public LatLngBounds getMarkerBounds() {
        synchronized (mListMapMarker) {
            if (mListMapMarker.size() == 0) {
                return null;
            } else {
                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                for (MapMarker mapMarker : mListMapMarker) {
                    builder.include(mapMarker.getLatLng());
                }
                return builder.build();
            }
        }
    }
    
    public void setMarkerOptions(MarkerOptions markerOptions) {
        mMarkerOptions = markerOptions;
    }
    
    public MarkerOptions getMarkerOptions() {
        return mMarkerOptions;
    }
    
    public double getLatitude() {
        return mLatitude;
    }
    
    public double getLongitude() {
        return mLongitude;
    }
    
    public boolean getIsSpecial() {
        return mIsSpecial;
    }
    
    /**
     * Two or more members count as a cluster; a lone marker is shown as an ordinary marker.
     */
    public boolean getIsCluster() {
        return mListMapMarker.size() > 1;
    }
    
    public LatLng getLatLng() {
        return new LatLng(mLatitude, mLongitude);
    }
    
    public ProjectedPoint getProjectedPoint() {
        return mProjectedPoint;
    }
    
    public void setProjectedPoint(ProjectedPoint projectedPoint) {
        mProjectedPoint = projectedPoint;
    }
    
    /**
     * Returns the first member added, which for a non-cluster is the only marker the click
     * listener receives.
     */
    public MapMarker getMapMarker() {
        if (mListMapMarker.size() == 0) {
            return null;
        } else {
            return mListMapMarker.get(0);
        }
    }

}
