/*
 * Clusters caller-added markers on a GoogleMap and redraws them whenever the zoom changes. Markers
 * are projected once when added. Each zoom change starts a background task that groups them on a
 * copy of the list and prepares their MarkerOptions. The UI thread then clears the map and redraws
 * one marker per group. Clicking a group zooms the camera to its members; clicking a single marker
 * swaps its icon to the selected one and forwards the click to the listener.
 */
package com.alvonia.insight.clustering;

import android.os.AsyncTask;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.alvonia.insight.clustering.MercatorProjection.ProjectedPoint;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class MarkerManager
        implements GoogleMap.OnCameraChangeListener, GoogleMap.OnMarkerClickListener, GoogleMap.OnMapClickListener,
        GoogleMap.OnMapLoadedCallback {

    private static final String TAG = MarkerManager.class.getSimpleName();

    private static final boolean DEBUG = false;

    /**
     * The cluster radius in screen pixels, converted to plane units for each zoom in
     * doInBackground.
     */
    private static final int MINIMIM_BOUNDARY = 60;

    private GoogleMap mMap;

    private BitmapDescriptor mBitmapDescriptorMarker;

    private BitmapDescriptor mBitmapDescriptorMarkerSelected;

    private BitmapDescriptor mBitmapDescriptorMarkerSpecial;

    private BitmapDescriptor mBitmapDescriptorMarkerSpecialSelected;

    private BitmapDescriptor mBitmapDescriptorMarkerCluster;

    private BitmapDescriptor mBitmapDescriptorMarkerClusterSpecial;

    /**
     * Stops a second ClusterTask from starting while one is marked as running.
     */
    private volatile boolean mIsRunningClusterer;

    private MercatorProjection mMercatorProjection;

    private ClusterTask mClusterTask;

    /**
     * Links each drawn Marker to the ClusterMarker behind it; it is rebuilt on every redraw, so
     * entries last only until the next clustering.
     */
    private HashMap<Marker, ClusterMarker> mHashMap;

    /**
     * Written by the background task and read on the UI thread, always under a lock on itself.
     */
    private ArrayList<ClusterMarker> mListClusterMarker;

    private ArrayList<MapMarker> mListMapMarker;

    /**
     * The last camera position whose zoom was clustered; null until the first camera change.
     */
    private CameraPosition mCameraPosition;

    /**
     * Stays 0 until onMapLoaded reads the map's maximum zoom.
     */
    private float mMaxZoomLevel;

    /**
     * Anchors default to 0 until setMarkerIconAnchor is called, and apply only to markers built
     * afterwards.
     */
    private float mMarkerAnchorU;

    private float mMarkerAnchorV;

    /**
     * The drawn marker currently shown with a selected icon, so its normal icon can be restored
     * later.
     */
    private Marker mSelectedMarker;

    private OnMapMarkerClickListener mOnMapMarkerClickListener;

    private OnMapClickedListener mOnMapClickedListener;

    private OnMapLoadedListener mOnMapLoadedListener;

    private OnCameraChangedListener mOnCameraChangedListener;

    public MarkerManager(GoogleMap googleMap) {
        mMap = googleMap;
        mHashMap = new HashMap<Marker, ClusterMarker>();
        mListClusterMarker = new ArrayList<ClusterMarker>();
        mListMapMarker = new ArrayList<MapMarker>();
        mMap.setOnCameraChangeListener(this);
        mMap.setOnMarkerClickListener(this);
        mMap.setOnMapClickListener(this);
        mMap.setOnMapLoadedCallback(this);
        // A plane width of 1.0 puts the whole world in [0,1] on both axes, which the cluster
        // radius formula depends on.
        mMercatorProjection = new MercatorProjection(1.0);
    }

    /**
     * The marker is projected here, once, so each clustering pass only compares stored points; it
     * shows up on the map only after the next clusterMarkers run.
     */
    public void addMarker(double latitude, double longitude, boolean isSpecial, Object tag) {
        MapMarker mapMarker = new MapMarker(latitude, longitude, isSpecial, tag);
        ProjectedPoint projectedPoint = mMercatorProjection.toProjectedPoint(mapMarker.getLatLng());
        mapMarker.setProjectedPoint(projectedPoint);
        synchronized (mListMapMarker) {
            mListMapMarker.add(mapMarker);
        }
    }

    public void unselectMarker() {
        restoreSelectedMarkerIcon();
        mSelectedMarker = null;
    }

    /**
     * cancel(true) may interrupt the task; doInBackground also checks isCancelled between items,
     * and onCancelled turns zoom gestures back on.
     */
    public void cancel() {
        if (mClusterTask != null) {
            mClusterTask.cancel(true);
        }
    }

    public LatLngBounds getBoundsAllMarker() {
        synchronized (mListMapMarker) {
            if (mListMapMarker.size() == 0) {
                return null;
            } else {
                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                for (int i = 0; i < mListMapMarker.size(); i++) {
                    builder.include(mListMapMarker.get(i).getLatLng());
                }
                return builder.build();
            }
        }
    }

    /**
     * Clears the data and the drawn map, but a running task may still redraw clusters from the
     * copy it already took.
     */
    public void clearMarkers() {
        mHashMap.clear();
        synchronized (mListClusterMarker) {
            mListClusterMarker.clear();
        }
        synchronized (mListMapMarker) {
            mListMapMarker.clear();
        }
        mSelectedMarker = null;
        mMap.clear();
    }

    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
        if (mOnCameraChangedListener != null) mOnCameraChangedListener.OnCameraChanged(cameraPosition);
        // Reclusters only when the zoom changes, so panning alone keeps the current grouping; the
        // first callback always clusters because no position is stored yet.
        if (mCameraPosition == null || mCameraPosition.zoom != cameraPosition.zoom) {
            mCameraPosition = cameraPosition;
            clusterMarkers();
        }
    }

    public void clusterMarkers() {
        if (!mIsRunningClusterer) {
            mClusterTask = new ClusterTask();
            mClusterTask.execute();
        }
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        ClusterMarker clusterMarker = mHashMap.get(marker);
        restoreSelectedMarkerIcon();
        mSelectedMarker = marker;
        // A null entry here means the marker is not in the current map of drawn markers.
        if (clusterMarker.getIsCluster()) {
            LatLngBounds bounds = clusterMarker.getMarkerBounds();
            if (bounds != null) {
                // Zooms to fit every member with 120 pixels of padding; returning true keeps the
                // map from doing its own handling of the click.
                mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 120));
            }
            return true;
        } else {
            marker.setIcon(
                    clusterMarker.getIsSpecial() ? mBitmapDescriptorMarkerSpecialSelected : mBitmapDescriptorMarkerSelected);
            boolean result = false;
            if (mOnMapMarkerClickListener != null) {
                // The listener's result is returned to the map; false lets the map apply its
                // default handling of a marker click.
                result = mOnMapMarkerClickListener.OnMarkerClick(clusterMarker.getMapMarker());
            }
            return result;
        }
    }

    private void restoreSelectedMarkerIcon() {
        if (mSelectedMarker != null) {
            // The icon is chosen from the ClusterMarker's current cluster and special state, which
            // undoes the selected icon set in onMarkerClick.
            mSelectedMarker.setIcon(getMarkerIconForClusterMarker(mHashMap.get(mSelectedMarker)));
        }
    }

    /**
     * Picks one of four icons from two flags; for example, a special marker alone gets the special
     * icon, and a group holding it gets the special cluster icon.
     */
    private BitmapDescriptor getMarkerIconForClusterMarker(ClusterMarker clusterMarker) {
        if (clusterMarker.getIsCluster()) {
            return clusterMarker.getIsSpecial() ? mBitmapDescriptorMarkerClusterSpecial : mBitmapDescriptorMarkerCluster;
        } else {
            return clusterMarker.getIsSpecial() ? mBitmapDescriptorMarkerSpecial : mBitmapDescriptorMarker;
        }
    }

    public void setOnMapMarkerClickListener(OnMapMarkerClickListener onMapMarkerClickListener) {
        mOnMapMarkerClickListener = onMapMarkerClickListener;
    }

    public void setOnMapLoadedListener(OnMapLoadedListener onMapLoadedListener) {
        mOnMapLoadedListener = onMapLoadedListener;
    }

    public void setOnMapClickedListener(OnMapClickedListener onMapClickedListener) {
        mOnMapClickedListener = onMapClickedListener;
    }

    public void setOnCameraChangedListener(OnCameraChangedListener onCameraChangedListener) {
        mOnCameraChangedListener = onCameraChangedListener;
    }

    public void setMarkerIcon(int resId) {
        mBitmapDescriptorMarker = BitmapDescriptorFactory.fromResource(resId);
    }

    public void setMarkerSelectedIcon(int resId) {
        mBitmapDescriptorMarkerSelected = BitmapDescriptorFactory.fromResource(resId);
    }

    public void setMarkerSpecialSelectedIcon(int resId) {
        mBitmapDescriptorMarkerSpecialSelected = BitmapDescriptorFactory.fromResource(resId);
    }

    public void setMarkerSpecialIcon(int resId) {
        mBitmapDescriptorMarkerSpecial = BitmapDescriptorFactory.fromResource(resId);
    }

    public void setMarkerClusterIcon(int resId) {
        mBitmapDescriptorMarkerCluster = BitmapDescriptorFactory.fromResource(resId);
    }

    public void setMarkerClusterSpecialIcon(int resId) {
        mBitmapDescriptorMarkerClusterSpecial = BitmapDescriptorFactory.fromResource(resId);
    }

    public void setMarkerIconAnchor(float anchorU, float anchorV) {
        mMarkerAnchorU = anchorU;
        mMarkerAnchorV = anchorV;
    }

    @Override
    public void onMapClick(LatLng latLng) {
        // Leaves mSelectedMarker set, so a later restore sets the same icon again, which changes
        // nothing.
        restoreSelectedMarkerIcon();
        if (mOnMapClickedListener != null) mOnMapClickedListener.OnMapClicked(latLng);
    }

    @Override
    public void onMapLoaded() {
        // Must run before clustering at the true maximum zoom; until then the one-marker-per-group
        // branch matches only zoom 0.
        mMaxZoomLevel = mMap.getMaxZoomLevel();
        if (mOnMapLoadedListener != null) mOnMapLoadedListener.OnMapLoaded();
    }

    private class ClusterTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            // Blocks zooming while clusters are rebuilt, so the zoom used cannot go stale mid-run.
            // It is re-enabled in onPostExecute, or in onCancelled when the task is cancelled.
            mMap.getUiSettings().setZoomGesturesEnabled(false);
        }

        @Override
        protected void onCancelled() {
            // Without this, a cancelled run would leave zoom gestures off, since onPostExecute
            // does not run after a cancel.
            mMap.getUiSettings().setZoomGesturesEnabled(true);
            mIsRunningClusterer = false;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Nothing is clustered before the first camera change, because no zoom is known yet.
            if (mCameraPosition == null) {
                return null;
            } else {
                ClusterMarker clusterMarker;
                // Markers are added and cleared on the UI thread, so the task works on a copy.
                ArrayList<MapMarker> listMapMarker;
                synchronized (mListMapMarker) {
                    listMapMarker = new ArrayList<MapMarker>(mListMapMarker);
                }
                synchronized (mListClusterMarker) {
                    mListClusterMarker.clear();
                    // At the map's maximum zoom every marker gets its own ClusterMarker, so
                    // markers at the same spot are not merged.
                    if (mCameraPosition != null && mCameraPosition.zoom == mMaxZoomLevel) {
                        for (int i = 0; i < listMapMarker.size(); i++) {
                            if (isCancelled()) {
                                return null;
                            } else {
                                MapMarker mapMarker = listMapMarker.get(i);
                                if (mapMarker != null) {
                                    clusterMarker = new ClusterMarker(mapMarker.getLatLng());
                                    clusterMarker.setProjectedPoint(mapMarker.getProjectedPoint());
                                    clusterMarker.addMapMarker(mapMarker);
                                    mListClusterMarker.add(clusterMarker);
                                }
                            }
                        }
                    } else {
                        // cluster radius in projected plane units for the current zoom level
                        double boundSpan = ((double) MINIMIM_BOUNDARY) / Math.pow(2, mCameraPosition.zoom) / 256;
                        for (int i = 0; i < listMapMarker.size(); i++) {
                            if (isCancelled()) {
                                return null;
                            } else {
                                MapMarker mapMarker = listMapMarker.get(i);
                                if (mapMarker != null) {
                                    // Grouping is greedy and depends on order: each marker joins
                                    // the first existing cluster whose square contains it, or else
                                    // seeds a new one.
                                    clusterMarker = getClusterMarkerWithinBounds(mapMarker.getProjectedPoint(), boundSpan);
                                    if (clusterMarker != null) {
                                        clusterMarker.addMapMarker(mapMarker);
                                    } else {
                                        clusterMarker = new ClusterMarker(mapMarker.getLatLng());
                                        clusterMarker.setProjectedPoint(mapMarker.getProjectedPoint());
                                        clusterMarker.addMapMarker(mapMarker);
                                        mListClusterMarker.add(clusterMarker);
                                    }
                                }
                            }
                        }
                    }
                    // Options are built here, off the UI thread, so onPostExecute only has to add
                    // markers to the map.
                    for (int i = 0; i < mListClusterMarker.size(); i++) {
                        if (isCancelled()) {
                            return null;
                        } else {
                            ClusterMarker clusterMarkerItt = mListClusterMarker.get(i);
                            if (clusterMarkerItt != null) {
                                MarkerOptions markerOptions = new MarkerOptions();
                                markerOptions.icon(getMarkerIconForClusterMarker(clusterMarkerItt));
                                markerOptions.anchor(mMarkerAnchorU, mMarkerAnchorV);
                                markerOptions.position(clusterMarkerItt.getLatLng());
                                clusterMarkerItt.setMarkerOptions(markerOptions);
                            }
                        }
                    }
                }
                return null;
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            // A run cancelled after finishing its background work draws nothing and keeps the
            // current markers.
            if (isCancelled()) {
                return;
            } else {
                // Every drawn marker is removed, so the old Marker keys and the selection become
                // meaningless and are reset together.
                mMap.clear();
                mHashMap.clear();
                mSelectedMarker = null;
                synchronized (mListClusterMarker) {
                    for (int i = 0; i < mListClusterMarker.size(); i++) {
                        if (isCancelled()) {
                            return;
                        } else {
                            ClusterMarker clusterMarker = mListClusterMarker.get(i);
                            if (clusterMarker != null && mMap != null) {
                                // addMarker returns the new Marker, which becomes the key that
                                // click handling uses to find its ClusterMarker.
                                mHashMap.put(mMap.addMarker(clusterMarker.getMarkerOptions()), clusterMarker);
                            }
                        }
                    }
                }
                mMap.getUiSettings().setZoomGesturesEnabled(true);
                mIsRunningClusterer = false;
            }
        }

        /**
         * Tests a square, not a circle: the point matches if both x and y lie within bounds of a
         * cluster's seed point. For example, with bounds 0.001 and a seed at (0.5, 0.5), the point
         * (0.5008, 0.4995) matches. The caller holds the lock on mListClusterMarker.
         */
        private ClusterMarker getClusterMarkerWithinBounds(ProjectedPoint projectedPoint, double bounds) {
            Iterator<ClusterMarker> iterator = mListClusterMarker.iterator();
            ClusterMarker itt;
            while (iterator.hasNext()) {
                itt = iterator.next();
                ProjectedPoint pointClusterMarker = itt.getProjectedPoint();
                double xMin = pointClusterMarker.x - bounds;
                double xMax = pointClusterMarker.x + bounds;
                double yMin = pointClusterMarker.y - bounds;
                double yMax = pointClusterMarker.y + bounds;
                if (projectedPoint.x >= xMin && projectedPoint.x <= xMax && projectedPoint.y >= yMin
                        && projectedPoint.y <= yMax) {
                    return itt;
                }
            }
            return null;
        }
    }

    public interface OnMapMarkerClickListener {

        boolean OnMarkerClick(MapMarker mapMarker);
    }

    public interface OnMapLoadedListener {

        void OnMapLoaded();
    }

    public interface OnMapClickedListener {

        void OnMapClicked(LatLng latLng);
    }

    public interface OnCameraChangedListener {

        void OnCameraChanged(CameraPosition cameraPosition);
    }
}
