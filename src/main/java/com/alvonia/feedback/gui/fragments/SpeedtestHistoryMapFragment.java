package com.alvonia.feedback.gui.fragments;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.alvonia.feedback.R;
import com.alvonia.feedback.TYPEFACE;
import com.alvonia.feedback.data.DatabaseHelper;
import com.alvonia.feedback.data.SpeedtestDbEntry;
import com.alvonia.insight.clustering.MapMarker;
import com.alvonia.insight.clustering.MarkerManager;
import com.alvonia.insight.enums.ConnectionTypes;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Lists stored speed test results as clustered map markers. Tapping a marker fills a pop-over with
 * that result and moves the camera so the marker sits just below the pop-over.
 */
public class SpeedtestHistoryMapFragment extends Fragment {

    private static final String TAG = SpeedtestHistoryMapFragment.class.getCanonicalName();

    // The outer view
    private View view;

    // The marker manager
    private MarkerManager mMarkerManager;

    // The google map reference
    private GoogleMap mGoogleMap;

    // The GUI elements
    private LinearLayout mLayoutPopOver;
    private TextView mTextViewDate;
    private TextView mTextViewTime;
    private TextView mTextViewDownloadValue;
    private TextView mTextViewUploadValue;
    private TextView mTextViewPingValue;
    private TextView mTextViewConnectionTypeValue;

    private ImageButton mButtonResetMap;

    // The map fragment for this view
    private SupportMapFragment mMapFragment;

    // Date and time formatters
    private DateFormat mDateFormatter;
    private DateFormat mTimeFormatter;

    // Height of the google map
    private int mHeightMap;

    // Height of the marker
    private int mHeightMarker;

    // Indicates if the camera is moving towards a marker
    private boolean mIsCameraMovingToMarker;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        // Set up date formatters
        mDateFormatter = DateFormat.getDateInstance(DateFormat.SHORT);
        // Both formatters use the default locale, so the pop-over follows the device's date and
        // time conventions.
        mTimeFormatter = DateFormat.getTimeInstance(DateFormat.MEDIUM);

        // Load the marker to get the height
        Bitmap bmp = BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.ic_map_marker);

        // Get the height of the marker
        mHeightMarker = bmp.getHeight();
        // Only the pixel height is kept. It offsets the camera in showPopOver and pads the bounds
        // in zoomToBounds.
        bmp.recycle();
    }

    @Override
    public void onDestroyView() {

        Log.d(TAG, "onDestroyView");

        // Cancel the marker manager
        if (mMarkerManager != null) mMarkerManager.cancel();
        super.onDestroyView();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle bundle){
        // The view from an earlier call on this instance must be detached from its earlier parent
        // before being returned again, because a View can have only one parent.
        if (view != null) {
            ViewGroup parent = (ViewGroup) view.getParent();
            if (parent != null)
                parent.removeView(view);
        }
        try {
            view = inflater.inflate(R.layout.fragment_speedtest_map, viewGroup, false);
        } catch (InflateException e) {
            // Keep the previously inflated view
        }

        // Get the reset button and handler
        mButtonResetMap = (ImageButton)view.findViewById(R.id.buttonResetMap);
        mButtonResetMap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Reset the map
                zoomToBounds();

            }
        });




        mMapFragment = (SupportMapFragment)getChildFragmentManager().findFragmentById(R.id.map_speedtest);
        // If no map is available, every setup step below is skipped, including the pop-over views.
        if (mMapFragment != null) mGoogleMap = mMapFragment.getMap();

        if (mGoogleMap != null){
            // Set some properties of the google map
            mGoogleMap.setMyLocationEnabled(false);
            mGoogleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            mGoogleMap.getUiSettings().setZoomControlsEnabled(false);
            mGoogleMap.getUiSettings().setMyLocationButtonEnabled(false);
            mGoogleMap.clear();

            // Create the marker manager
            mMarkerManager = new MarkerManager(mGoogleMap);

            // Set the marker icons
            mMarkerManager.setMarkerClusterIcon(R.drawable.ic_map_marker_cluster);
            mMarkerManager.setMarkerClusterSpecialIcon(R.drawable.ic_map_marker_cluster_red);
            mMarkerManager.setMarkerIcon(R.drawable.ic_map_marker);
            mMarkerManager.setMarkerSelectedIcon(R.drawable.ic_map_marker_selected);
            mMarkerManager.setMarkerSpecialIcon(R.drawable.ic_map_marker_red);
            mMarkerManager.setMarkerSpecialSelectedIcon(R.drawable.ic_map_marker_red);
            // The anchor is at the bottom centre of the icon, so the marker's LatLng is the point
            // of the pin. showPopOver's offset relies on this.
            mMarkerManager.setMarkerIconAnchor(0.5f, 1.0f);

            // Set the click listeners
            mMarkerManager.setOnMapMarkerClickListener(new MarkerManager.OnMapMarkerClickListener() {
                @Override
                public boolean OnMarkerClick(MapMarker marker) {

                    // Return value
                    boolean isHandled = true;

                    // Get the tag
                    SpeedtestDbEntry entry = (SpeedtestDbEntry)marker.getTag();
                    if (entry == null) isHandled = false;
                    else {
                        // Set before showPopOver starts the camera animation, so the
                        // camera-changed callback consumes this flag instead of hiding the
                        // pop-over it just opened.
                        mIsCameraMovingToMarker = true;
                        showPopOver(entry, marker);
                    }
                    return isHandled;
                }
            });
            mMarkerManager.setOnMapLoadedListener(new MarkerManager.OnMapLoadedListener() {
                @Override
                public void OnMapLoaded() {
                    // If the map is loaded, we know that the map fragement has been created. Therefor
                    // we can read out the height of the map
                    if (mHeightMap == 0) mHeightMap = mMapFragment.getView().getHeight();

                    // Refresh the map
                    refreshMap();
                }
            });
            mMarkerManager.setOnMapClickedListener(new MarkerManager.OnMapClickedListener() {
                @Override
                public void OnMapClicked(LatLng position) {

                    // Hide the pop over
                    mLayoutPopOver.setVisibility(View.INVISIBLE);

                }
            });
            // Any camera move not started by a marker tap counts as user navigation. It closes the
            // pop-over and drops the selection.
            mMarkerManager.setOnCameraChangedListener(new MarkerManager.OnCameraChangedListener() {
                @Override
                public void OnCameraChanged(CameraPosition postion) {

                    // Was the camera moving?
                    if (mIsCameraMovingToMarker){
                        // Reset the flag
                        mIsCameraMovingToMarker = false;

                        // Nothing more to do here
                    }
                    else {
                        // Hide the pop over
                        mLayoutPopOver.setVisibility(View.INVISIBLE);

                        // Unselect the marker
                        mMarkerManager.unselectMarker();
                    }
                }
            });

            // Get the GUI elements
            mLayoutPopOver = (LinearLayout)view.findViewById(R.id.layoutPopOver);
            // Hidden until a marker with an entry is tapped.
            mLayoutPopOver.setVisibility(View.INVISIBLE);

            mTextViewDate = (TextView)view.findViewById(R.id.textViewDate);
            mTextViewDate.setTypeface(TYPEFACE.RobotoBold(getActivity()));

            mTextViewTime = (TextView)view.findViewById(R.id.textViewTime);
            mTextViewTime.setTypeface(TYPEFACE.RobotoBold(getActivity()));

            TextView textViewDownlinkLabel = (TextView)view.findViewById(R.id.textViewDownlinkLabel);
            textViewDownlinkLabel.setTypeface(TYPEFACE.RobotoLight(getActivity()));

            mTextViewDownloadValue = (TextView)view.findViewById(R.id.textViewDownloadValue);
            mTextViewDownloadValue.setTypeface(TYPEFACE.RobotoBold(getActivity()));

            TextView textViewDownlinkUnit = (TextView)view.findViewById(R.id.textViewDownloadUnit);
            textViewDownlinkUnit.setTypeface(TYPEFACE.RobotoLight(getActivity()));

            TextView textViewUplinkLabel = (TextView)view.findViewById(R.id.textViewUploadLabel);
            textViewUplinkLabel.setTypeface(TYPEFACE.RobotoLight(getActivity()));

            mTextViewUploadValue = (TextView)view.findViewById(R.id.textViewUploadValue);
            mTextViewUploadValue.setTypeface(TYPEFACE.RobotoBold(getActivity()));

            TextView textViewUplinkUnit = (TextView)view.findViewById(R.id.textViewUplinkUnit);
            textViewUplinkUnit.setTypeface(TYPEFACE.RobotoLight(getActivity()));

            TextView textViewPingLabel = (TextView)view.findViewById(R.id.textViewPingLabel);
            textViewPingLabel.setTypeface(TYPEFACE.RobotoLight(getActivity()));

            mTextViewPingValue = (TextView)view.findViewById(R.id.textViewPingValue);
            mTextViewPingValue.setTypeface(TYPEFACE.RobotoBold(getActivity()));

            TextView textViewPingUnit = (TextView)view.findViewById(R.id.textViewPingUnit);
            textViewPingUnit.setTypeface(TYPEFACE.RobotoLight(getActivity()));

            TextView textViewConnectionTypeLabel = (TextView)view.findViewById(R.id.textViewConnectionTypeLabel);
            textViewConnectionTypeLabel.setTypeface(TYPEFACE.RobotoLight(getActivity()));

            mTextViewConnectionTypeValue = (TextView)view.findViewById(R.id.textViewConnectionTypeValue);
            mTextViewConnectionTypeValue.setTypeface(TYPEFACE.RobotoBold(getActivity()));
        }
        return view;
    }

    private void showPopOver(SpeedtestDbEntry entry, MapMarker marker){

        // Create formatted strings
        String strDownload = String.format("%,d", entry.download);
        String strUpload = String.format("%,d", entry.upload);
        String strPing = "" + entry.ping;

        // Prepare the values
        if (entry.download == 0) strDownload = "-";
        if (entry.upload == 0) strUpload = "-";
        if (entry.ping == 0) strPing = "-";

        // Set the control content
        mTextViewDownloadValue.setText(strDownload);
        mTextViewUploadValue.setText(strUpload);
        mTextViewPingValue.setText(strPing);

        // Only the Mobile type is translated. Any other type is shown exactly as stored.
        // connectionType must not be null.
        if (entry.connectionType.equals(ConnectionTypes.Mobile.toString())) {
            mTextViewConnectionTypeValue.setText(getActivity().getString(R.string.speedtest_connectiontype_mobile));
        }
        else mTextViewConnectionTypeValue.setText(entry.connectionType);

        // The timestamp is taken as milliseconds since the epoch.
        mTextViewTime.setText(mTimeFormatter.format(new Date(entry.timestamp)));
        mTextViewDate.setText(mDateFormatter.format(new Date(entry.timestamp)));

        mLayoutPopOver.setVisibility(View.VISIBLE);

        // Estimate the height
        mLayoutPopOver.invalidate();
        // invalidate() only requests a redraw, so this is the height from the last layout pass.
        int heightPopOver = mLayoutPopOver.getHeight();

        // Calculate the camera vector
        CameraPosition position = mGoogleMap.getCameraPosition();
        Projection projection = mGoogleMap.getProjection();
        LatLng mapTarget = marker.getLatLng();

        // The map target should be moved by this amount of pixels
        Point mapPoint = projection.toScreenLocation(mapTarget);
        // Screen y grows downward. Shifting the camera centre by this amount leaves the pin tip
        // heightPopOver + mHeightMarker px from the top of the map. For example, map 800, pop-over
        // 200, marker 60 gives a shift of 400 - 200 - 60 = 140, so the marker lands at y = 260
        // with its top at 200, just under the pop-over.
        mapPoint.y = mapPoint.y + ((mHeightMap / 2) - heightPopOver) - mHeightMarker;
        mapTarget = projection.fromScreenLocation(mapPoint);

        // The zoom is kept. Bearing and tilt are set to zero by fromLatLngZoom.
        CameraPosition newPosition = CameraPosition.fromLatLngZoom(mapTarget, position.zoom);

        // Animate the camera
        mGoogleMap.animateCamera(CameraUpdateFactory.newCameraPosition(newPosition), 500, null);

    }

    public void refreshMap(){

        Log.d(TAG, "refreshMap");

        // Only refresh if the google map is OK
        if (mGoogleMap != null){

            // Remove the pop over
            mLayoutPopOver.setVisibility(View.GONE);

            // Clear the map first
            mMarkerManager.clearMarkers();

            // Read all previous speedtest markers from the database
            DatabaseHelper helper = new DatabaseHelper(getActivity());

            ArrayList<SpeedtestDbEntry> speedtestResults = helper.readSpeedtestResults();
            // With no results, the camera is still reset so the map does not keep an old view.
            if (speedtestResults.size() == 0) zoomToBounds();
            else {
                for (int i = 0; i < speedtestResults.size(); i++) {
                    SpeedtestDbEntry entry = speedtestResults.get(i);
                    // A position of exactly (0, 0) is treated as "no location" and gets no marker.
                    // Only list index 0 passes true as the third argument, even if that entry is
                    // skipped.
                    if ((entry.latitude != 0 || entry.longitude != 0)) {
                        mMarkerManager.addMarker(entry.latitude, entry.longitude, (i == 0), entry);
                    }
                }

                // Cluster the markers now
                mMarkerManager.clusterMarkers();

                // Always zoom the map to the markers to the bounds of all markers
                zoomToBounds();
            }
        }
    }

    private void zoomToBounds(){
        if (mGoogleMap != null){
            LatLngBounds mapBounds = mMarkerManager.getBoundsAllMarker();
            if (mapBounds == null) {
                // Fall back to the center of Germany if there are no markers.
                LatLng locationCenterOfGermany = new LatLng(51.163375, 10.447683);
                mGoogleMap.animateCamera(
                        CameraUpdateFactory.newLatLngZoom(locationCenterOfGermany, 5f));
            }
            else mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(mapBounds, mButtonResetMap.getWidth() + mHeightMarker));
        }
    }

}
