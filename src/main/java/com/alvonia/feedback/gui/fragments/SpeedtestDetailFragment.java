/*
 * Shows the details of one stored speedtest, reading every value from the hosting activity's
 * intent extras rather than from fragment arguments. onCreate turns on the options menu.
 * onCreateView fills the labels and the map, and copies download, upload, ping and the speedtest
 * id into fields. The menu action later reads those fields to export or share. If the intent
 * carries no extras, the layout is returned unfilled and the fields keep their default zeros, so
 * export and share then work with id 0 and zero values.
 */
package com.alvonia.feedback.gui.fragments;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.alvonia.feedback.R;
import com.alvonia.feedback.TYPEFACE;
import com.alvonia.feedback.gui.SpeedtestDetailActivity;
import com.alvonia.feedback.util.ShareUtils;

import java.text.DateFormat;
import java.util.Date;

/**
 * Detailed speedtest information
 */
public class SpeedtestDetailFragment extends Fragment {

	/**
	 * Download value shown with a kbit/s unit; it is copied from the extras in onCreateView and
	 * later passed to the share intent, as are upload and ping.
	 */
	private int mValueDownload;
	private int mValueUpload;
	private int mValuePing;
	/**
	 * Identifier handed to the export routine; it is only set when the intent has extras.
	 */
	private long mSpeedtestId;
	
	/**
	 * The framework calls this only because onCreate calls setHasOptionsMenu(true).
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Inflate the menu - add actions to the action bar
	    inflater.inflate(R.menu.menu_fragment_speedtest_detail, menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle item selection
	    switch (item.getItemId()) {
	        // Share the speedtest
	        case R.id.itemExportOrShareSpeedtest:
	        	showExportOrShareDialog();
	            return true;
	        // Returning false lets the hosting activity or other fragments handle items this
	        // fragment does not own.
	        default:
	            return false;
	    }
	}
	
	/**
	 * Shows a dialog allowing the user to export or share the current speedtest
	 */
	private void showExportOrShareDialog() {
		
		// Creating custom dialog 
		final Dialog dialog = new Dialog(getActivity());
		// This has to come before setContentView, because window features must be requested before
		// content is added; the custom layout supplies its own title view instead.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_custom_message);

		// Configure title
		TextView textViewTitle = (TextView) dialog.findViewById(R.id.textViewTitle);
		textViewTitle.setTypeface(TYPEFACE.RobotoLight(getActivity()));
		textViewTitle.setText(R.string.speedtest_share_my_speedtest);
	
		// Configure message
		TextView textViewContent = (TextView) dialog.findViewById(R.id.textViewContent);
		textViewContent.setTypeface(TYPEFACE.RobotoLight(getActivity()));
		textViewContent.setText(R.string.speedtest_share_export_or_share);

		// Configure cancel button
		Button buttonCancel = (Button)dialog.findViewById(R.id.buttonCancel);
		
		// Set label and cancel button
		buttonCancel.setText(R.string.speedtest_share_export);
		// The generic cancel button of the shared dialog layout is repurposed as the export
		// action; its listener closes the dialog first and then exports the speedtest identified
		// by mSpeedtestId.
		buttonCancel.setTypeface(TYPEFACE.RobotoLight(getActivity()));
		buttonCancel.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				// Close dialog
				dialog.cancel();
				// Start the export function
				ShareUtils.exportSpeedtest(mSpeedtestId, getActivity());
			}
		});

		 // Configure ok button
		 Button buttonOk = (Button)dialog.findViewById(R.id.buttonOk);
	     buttonOk.setText(R.string.speedtest_share);
	     buttonOk.setTypeface(TYPEFACE.RobotoLight(getActivity()));
	     // The ok button shares a summary built from the three stored values; wrapping it in a
	     // chooser lets the user pick the target app each time.
	     buttonOk.setOnClickListener(new View.OnClickListener() {
	     	 @Override
	         public void onClick(View v) {
	    	 // Close dialog
	         dialog.cancel();
	         
	         // Create share intent
	         Intent intentShare = ShareUtils.createShareIntent(mValueDownload, mValueUpload, mValuePing, getActivity());
	         
	         // Start intent chooser dialog for actual sharing
	         startActivity(Intent.createChooser(intentShare, getActivity().getString(R.string.speedtest_share_intent)));
	         }
	      });       
	        
	      // Show dialog
	      dialog.show();
	   }

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// We have menu items here
		setHasOptionsMenu(true);
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflating the specified layout
		final View view = inflater.inflate(R.layout.fragment_speedtest_detail, container, false);
		
		// Getting the activity's intent extras
		Bundle bundle = getActivity().getIntent().getExtras();
		
		// Set up map and UI
		if (bundle != null) {
			
			// Read values
			mValueDownload = bundle.getInt(SpeedtestDetailActivity.EXTRA_DOWNLOAD);
			mValueUpload = bundle.getInt(SpeedtestDetailActivity.EXTRA_UPLOAD);
			mValuePing = bundle.getInt(SpeedtestDetailActivity.EXTRA_PING);
			// The menu actions read these field copies later, since the bundle itself is not kept.
			mSpeedtestId = bundle.getLong(SpeedtestDetailActivity.EXTRA_SPEEDTESTID);
			
			// Fetch a reference to the map
			SupportMapFragment mapFragment = ((SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map_speedtest_detail));
			// The map fragment is nested in this fragment's layout, so it is looked up through the
			// child fragment manager; if it or its map is missing, the map setup is skipped while
			// the labels below are still filled.
			GoogleMap googleMap = null;
		
			if (mapFragment != null)
				googleMap = mapFragment.getMap();
			
			if (googleMap != null) {
				// Basic configuration of the map
				googleMap.setMyLocationEnabled(false);
				googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
				googleMap.getUiSettings().setZoomControlsEnabled(false);
				googleMap.getUiSettings().setMyLocationButtonEnabled(false);
				
				// Get location
				final LatLng speedTestLocation = new LatLng(bundle.getDouble(SpeedtestDetailActivity.EXTRA_LATITUDE), bundle.getDouble(SpeedtestDetailActivity.EXTRA_LONGITUDE));
				
				// Check if we have location information
				if (speedTestLocation.latitude != 0 && speedTestLocation.longitude != 0) {
					// Animate camera to the location of the target
					googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(speedTestLocation, 15));
					
					// Draw marker
					googleMap.addMarker(new MarkerOptions()
		            .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_map_flag))
					.anchor(0.05f, 1.0f)
		            .position(speedTestLocation));
				}
				else {
					// No location information - show entire Germany
					LatLng locationCenterOfGermany = new LatLng(51.163375, 10.447683);
					// Missing extras read as 0.0 from getDouble, and a position counts as known
					// only if both latitude and longitude are non-zero. A known position gets zoom
					// 15 and a flag marker anchored at 5% of the icon width and at its bottom
					// edge, so that point of the image sits on the coordinates. Otherwise zoom 4
					// shows a wide area around this fixed fallback point.
					googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(locationCenterOfGermany, 4));
				}
			}
			
			// Helpers to format the timestamp
			DateFormat dateFormatter = DateFormat.getDateInstance(DateFormat.SHORT);
			// Both formatters follow the device's default locale; the label joins a short date and
			// a medium time, which includes seconds, with a comma.
			DateFormat timeFormatter = DateFormat.getTimeInstance(DateFormat.MEDIUM);
			
			// Configure date and time label
			TextView textViewDateDesc = (TextView) view.findViewById(R.id.textViewDateDesc);
			textViewDateDesc.setTypeface(TYPEFACE.RobotoLight(getActivity()));
			TextView textViewDate = (TextView) view.findViewById(R.id.textViewDate);
			textViewDate.setTypeface(TYPEFACE.RobotoLight(getActivity()));
			// A missing timestamp extra reads as 0 and so formats as the start of the epoch.
			Date tempDate = new Date(bundle.getLong(SpeedtestDetailActivity.EXTRA_TIMESTAMP));
			textViewDate.setText(dateFormatter.format(tempDate) + ", " + timeFormatter.format(tempDate));
			
			// Configure download label
			TextView textViewDowloadDesc = (TextView) view.findViewById(R.id.textViewDowloadDesc);
			textViewDowloadDesc.setTypeface(TYPEFACE.RobotoLight(getActivity()));
			TextView textViewDownload = (TextView) view.findViewById(R.id.textViewDownload);
			textViewDownload.setTypeface(TYPEFACE.RobotoLight(getActivity()));
			// "%,d" groups digits for the default locale, so 12345 becomes "12,345" in an English
			// locale. A value of 0 is treated as no measurement and shown as "- kbit/s".
			String downloadStr = String.format("%,d", bundle.getInt(SpeedtestDetailActivity.EXTRA_DOWNLOAD));
			if (bundle.getInt(SpeedtestDetailActivity.EXTRA_DOWNLOAD) == 0)
				downloadStr = "-";
			textViewDownload.setText(downloadStr + " kbit/s");
			
			// Configure upload label
			TextView textViewUploadDesc = (TextView) view.findViewById(R.id.textViewUploadDesc);
			textViewUploadDesc.setTypeface(TYPEFACE.RobotoLight(getActivity()));
			TextView textViewUplink = (TextView) view.findViewById(R.id.textViewUpload);
			textViewUplink.setTypeface(TYPEFACE.RobotoLight(getActivity()));
			// Same rule as download: grouped digits, with 0 shown as "-".
			String uploadStr = String.format("%,d", bundle.getInt(SpeedtestDetailActivity.EXTRA_UPLOAD));
			if (bundle.getInt(SpeedtestDetailActivity.EXTRA_UPLOAD) == 0)
				uploadStr = "-";
			textViewUplink.setText(uploadStr + " kbit/s");
			
			// Configure ping label
			TextView textViewPingDesc = (TextView) view.findViewById(R.id.textViewPingDesc);
			textViewPingDesc.setTypeface(TYPEFACE.RobotoLight(getActivity()));
			TextView textViewPing = (TextView) view.findViewById(R.id.textViewPing);
			textViewPing.setTypeface(TYPEFACE.RobotoLight(getActivity()));
			// Ping follows the same rule, but in milliseconds: 0 becomes "- ms".
			String pingStr = String.format("%,d", bundle.getInt(SpeedtestDetailActivity.EXTRA_PING));
			if (bundle.getInt(SpeedtestDetailActivity.EXTRA_PING) == 0)
				pingStr = "-";
			textViewPing.setText(pingStr + " ms");
			
			// Configure connection type label
			TextView textViewConnectionTypeDesc = (TextView) view.findViewById(R.id.textViewConnectionTypeDesc);
			textViewConnectionTypeDesc.setTypeface(TYPEFACE.RobotoLight(getActivity()));
			TextView textViewConnectionType = (TextView) view.findViewById(R.id.textViewConnectionType);
			textViewConnectionType.setTypeface(TYPEFACE.RobotoLight(getActivity()));
			textViewConnectionType.setText(bundle.getString(SpeedtestDetailActivity.EXTRA_CONNECTIONTYPE));
		}
		
		// Returning the inflated view
		return view;
	}
}
