/*
 * Runs a live speedtest through a SpeedtestManager, mirrors its progress on screen and then stores
 * the result in the local database. The start button toggles between starting and cancelling,
 * guarded by isRunning. The manager reports back through the ISpeedtestListener methods, and each
 * of them posts its work to the UI thread via the activity cached in onCreate. Status changes step
 * through ping, download and upload (PING, REGISTER_DOWN, REGISTER_UP, END), swapping each spinner
 * for its value as the next phase begins, while transfer progress feeds the speed gauge.
 */
package com.alvonia.feedback.gui.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.alvonia.feedback.R;
import com.alvonia.feedback.TYPEFACE;
import com.alvonia.feedback.data.DatabaseHelper;
import com.alvonia.feedback.data.SpeedtestDbEntry;
import com.alvonia.insight.manager.SpeedtestManager;
import com.alvonia.insight.results.SpeedtestResult;
import com.alvonia.insight.speedtest.ISpeedtestListener;
import com.alvonia.insight.speedtest.SpeedtestEngineError;
import com.alvonia.insight.speedtest.SpeedtestEngineStatus;
import com.alvonia.insight.ui.SpeedGauge;

public class SpeedtestFragment extends Fragment implements ISpeedtestListener {
	
	// View objects
	private ProgressBar mProgressBarPing;
	private ProgressBar mProgressBarDownload;
	private ProgressBar mProgressBarUpload;
	private SpeedGauge mSpeedGauge;
	private Button mButtonStart;
	private TextView mTextViewPingValue;
	private TextView mTextViewUploadValue;
	private TextView mTextViewDownloadValue;
	private TextView mTextViewDownloadUnit;
	private TextView mTextViewUploadUnit;
	private TextView mTextViewPingUnit;
	
	// Speedtest
	private SpeedtestManager mSpeedtestManager;
	
	// States
	protected boolean isRunning;
	/**
	 * Becomes true once the ping phase has completed (REGISTER_DOWN). An ERROR after that point
	 * still finishes and stores the partial result instead of reporting a timeout.
	 */
	protected boolean hasAtLeastOneResult;
	/**
	 * Wall-clock start time in milliseconds, taken when a run starts and written to the database
	 * row.
	 */
	protected long mTimestampSpeedtest;
	
	/**
	 * Cached in onCreate so the listener callbacks can reach runOnUiThread through this reference
	 * rather than through getActivity().
	 */
	private FragmentActivity mActivity;
	
	/**
	 * Static, so the inflated layout is shared by every instance of this fragment and outlives any
	 * single instance.
	 */
	private static View view;	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActivity = getActivity();
		
		// The fragment registers itself as the listener, so all status and progress callbacks
		// below come from this manager.
		mSpeedtestManager = new SpeedtestManager(this, getActivity().getApplicationContext());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// A view from an earlier instance may still be attached to its old container; it has to be
		// detached first, because a view can have only one parent.
		if (view != null) {
		    ViewGroup parent = (ViewGroup) view.getParent();
		    if (parent != null)
		        parent.removeView(view);
		}
		// If inflation fails with InflateException, the static view from the previous inflation is
		// reused, and the lookups below bind the fields to it.
		try {
			view = inflater.inflate(R.layout.fragment_speedtest, container, false);
		} catch (InflateException e) {
			// Ignore - keep the previously inflated view
		}
		
		TextView textViewPingDesc = (TextView) view.findViewById(R.id.textViewPingDesc);
		textViewPingDesc.setTypeface(TYPEFACE.RobotoLight(getActivity()));

        TextView textViewUploadDesc = (TextView) view.findViewById(R.id.textViewUploadDesc);
        textViewUploadDesc.setTypeface(TYPEFACE.RobotoLight(getActivity()));

        TextView textViewDownloadDesc = (TextView) view.findViewById(R.id.textViewDownloadDesc);
        textViewDownloadDesc.setTypeface(TYPEFACE.RobotoLight(getActivity()));

        mTextViewPingValue = (TextView) view.findViewById(R.id.textViewPingValue);
        mTextViewPingValue.setTypeface(TYPEFACE.RobotoBold(getActivity()));

        mTextViewUploadValue = (TextView) view.findViewById(R.id.textViewUploadValue);
        mTextViewUploadValue.setTypeface(TYPEFACE.RobotoBold(getActivity()));

        mTextViewDownloadValue = (TextView) view.findViewById(R.id.textViewDownloadValue);
        mTextViewDownloadValue.setTypeface(TYPEFACE.RobotoBold(getActivity()));
		
        mTextViewPingUnit = (TextView) view.findViewById(R.id.textViewPingUnit);
        mTextViewPingUnit.setTypeface(TYPEFACE.RobotoLight(getActivity()));

        mTextViewUploadUnit = (TextView) view.findViewById(R.id.textViewUploadUnit);
        mTextViewUploadUnit.setTypeface(TYPEFACE.RobotoLight(getActivity()));

        mTextViewDownloadUnit = (TextView) view.findViewById(R.id.textViewDownloadUnit);
        mTextViewDownloadUnit.setTypeface(TYPEFACE.RobotoLight(getActivity()));

        
		// Each spinner is shown while its phase runs and hidden once its value is known.
		mProgressBarPing = (ProgressBar) view.findViewById(R.id.progressBarPing);

		mProgressBarDownload = (ProgressBar) view.findViewById(R.id.progressBarDownload);

		mProgressBarUpload = (ProgressBar) view.findViewById(R.id.progressBarUpload);

		mSpeedGauge = (SpeedGauge) view.findViewById(R.id.speedGauge);
		mSpeedGauge.setTypeface(TYPEFACE.RobotoLight(getActivity()));
		
		mButtonStart = (Button) view.findViewById(R.id.buttonStart);
		mButtonStart.setTypeface(TYPEFACE.RobotoLight(getActivity()));
		mButtonStart.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// While a run is active the button only asks the manager to cancel. The label and
				// isRunning are reset in the ABORTED branch of onTestStatusChanged, not here.
				if (isRunning) {
					mSpeedtestManager.cancelSpeedtest();
				}
				else {
					// Without a data connection nothing starts and only a toast is shown.
					if (mSpeedtestManager.hasDataConnection()) {
						mButtonStart.setText(R.string.generic_cancel);

						// The flags are reset before startSpeedtest so that callbacks from this
						// run see a clean state; onTransferProgress draws only while isRunning is
						// true.
						hasAtLeastOneResult = false;
						isRunning = true;
						
						mSpeedtestManager.startSpeedtest();
						
						mTextViewPingValue.setText("0");
						mTextViewDownloadValue.setText("0");
						mTextViewUploadValue.setText("0");
						
						// The ping value stays hidden behind its spinner until REGISTER_DOWN
						// reports the ping result.
						mProgressBarPing.setVisibility(View.VISIBLE);
						mTextViewPingValue.setVisibility(View.GONE);
						
						// Store timestamp for later use
						mTimestampSpeedtest = System.currentTimeMillis();
					}
					else {
						// We have no data connection.
						Toast.makeText(getActivity(), getActivity().getString(R.string.speedtest_error_no_data_connection), Toast.LENGTH_SHORT).show();
					}
				}
			}
			
		});

		return view;
	} 

	@Override
	public void onTestStatusChanged(final SpeedtestEngineStatus currentStatus, final SpeedtestEngineError error, final long expectedDuration) {
		
		// All view changes are posted to the UI thread through the cached activity, since views
		// may only be touched there.
		mActivity.runOnUiThread(new Runnable() {
			
			/*
			 * (non-Javadoc)
			 * @see java.lang.Runnable#run()
			 */
			@Override
			public void run() {	
				
				// PING marks the start of a run, so only the gauge is cleared.
				if (currentStatus == SpeedtestEngineStatus.PING) {			
										
					// Reset graphics
					mSpeedGauge.rewind();
					
				} else if (currentStatus == SpeedtestEngineStatus.REGISTER_DOWN) {
					
					// Set ping graphics
					mProgressBarPing.setVisibility(View.GONE);
					mTextViewPingValue.setVisibility(View.VISIBLE);
					// RttMed is shown without conversion, grouped for the default locale, so 1234
					// shows as "1,234".
					mTextViewPingValue.setText(String.format("%,d", mSpeedtestManager.getResult().LatencyTest.RttMed));
	
					// Reset graphics
					mTextViewDownloadValue.setVisibility(View.GONE);
					mProgressBarDownload.setVisibility(View.VISIBLE);
					
					// Reset speed gauge
					hasAtLeastOneResult = true;
					// The gauge is cleared again so the download phase starts from empty.
					mSpeedGauge.rewind();
					
				} else if (currentStatus == SpeedtestEngineStatus.REGISTER_UP) {
						
					// Reset graphics
					mSpeedGauge.rewind();
					
					// Set download speed graphics
					mProgressBarDownload.setVisibility(View.GONE);
					mTextViewDownloadValue.setVisibility(View.VISIBLE);
					// MedValue is divided by 1000.0 and rounded for display: 12,345,678 becomes
					// 12345.678 and shows as "12,346".
					mTextViewDownloadValue.setText(String.format("%,d", Math.round(mSpeedtestManager.getResult().DownloadTest.MedValue / 1000.0)));
					
					// Reset graphics
					mTextViewUploadValue.setVisibility(View.GONE);

					mProgressBarUpload.setVisibility(View.VISIBLE);
						
				} else if (currentStatus == SpeedtestEngineStatus.END) {
					
					// Set upload speed graphics
					mProgressBarUpload.setVisibility(View.GONE);
					mTextViewUploadValue.setVisibility(View.VISIBLE);
					// Upload uses the same conversion, and END is the only status that fills in
					// the upload value.
					mTextViewUploadValue.setText(String.format("%,d", Math.round(mSpeedtestManager.getResult().UploadTest.MedValue / 1000.0)));
					
					// Update controls
					isRunning = false;
					finishSpeedtest();
					
				} else if (currentStatus == SpeedtestEngineStatus.ABORTED) {
					// Reset speed gauge
					mSpeedGauge.rewind();
	
					// Configure button
					mButtonStart.setText(R.string.speedtest_start_test);
	
					// ABORTED resets every value to "0" and stores nothing. The button goes back
					// to the start label rather than the restart label used after a finished run.
					isRunning = false;
					
					// Reset speed indicators
					mProgressBarDownload.setVisibility(View.GONE);
					mProgressBarUpload.setVisibility(View.GONE);
					mProgressBarPing.setVisibility(View.GONE);
					
					mTextViewDownloadValue.setVisibility(View.VISIBLE);
					mTextViewDownloadValue.setText("0");
					mTextViewUploadValue.setVisibility(View.VISIBLE);
					mTextViewUploadValue.setText("0");
					mTextViewPingValue.setVisibility(View.VISIBLE);
					mTextViewPingValue.setText("0");
					
				} else if (currentStatus == SpeedtestEngineStatus.ERROR) {
					if (hasAtLeastOneResult) {
						isRunning = false;
						finishSpeedtest();
					} else {
						// Error message
						Toast.makeText(getActivity(), getActivity().getString(R.string.speedtest_error_server_timeout), Toast.LENGTH_SHORT).show();
		
						// Reset speed gauge
						mSpeedGauge.rewind();
			
						// Configure button
						mButtonStart.setText(R.string.speedtest_start_test);
			
						isRunning = false;
						
						// The ping spinner is swapped back for its value, which keeps whatever
						// text it already had.
						mProgressBarPing.setVisibility(View.GONE);
						mTextViewPingValue.setVisibility(View.VISIBLE);
						
						writeResultToDb();
					}
				}
			}
			
			/** Finish the currently running speedtest and store its result */
			private void finishSpeedtest() {			
				
				// Reset speed gauge
				mSpeedGauge.rewind();
	
				// Configure button
				mButtonStart.setText(R.string.speedtest_restart_test);
	
				// Stop current speedtest
				isRunning = false;
				
				// Reset speed indicators
				mProgressBarDownload.setVisibility(View.GONE);
				mProgressBarUpload.setVisibility(View.GONE);
				mProgressBarPing.setVisibility(View.GONE);
				
				mTextViewDownloadValue.setVisibility(View.VISIBLE);
				mTextViewUploadValue.setVisibility(View.VISIBLE);
				mTextViewPingValue.setVisibility(View.VISIBLE);
				
				// END and an ERROR after at least one result both reach here, so finished and
				// partly finished runs are both stored.
				writeResultToDb();
			}
		
		});
		
	}
	
	/**
	 * Store the current speedtest result to the local database
	 */
	private void writeResultToDb() {
		// Get current speedtest result
		SpeedtestResult currentResult = mSpeedtestManager.getResult();
		
		// Create db entry
		SpeedtestDbEntry dbEntry = new SpeedtestDbEntry();
		// Fill in basic values
		dbEntry.timestamp = mTimestampSpeedtest;
		// The stored download and upload divide by 1000 without the rounding the labels use.
		dbEntry.download = currentResult.DownloadTest.MedValue / 1000;
		dbEntry.upload = currentResult.UploadTest.MedValue / 1000;
		dbEntry.ping = currentResult.LatencyTest.RttMed;
		// The connection type comes from the radio state at the start of the download test and is
		// stored as text.
		dbEntry.connectionType = currentResult.DownloadTest.RadioInfoOnStart.ConnectionType.toString();
		
		// grab location for storage - start from the download test's end location
		dbEntry.latitude = currentResult.DownloadTest.LocationInfoOnEnd.LocationLatitude;
		// Location falls back in three steps: end of the download test, then end of the latency
		// test, then the run's start location. A step is taken only when both coordinates are
		// exactly 0. If the download end is (0, 0) and the latency end is (48.1, 11.6), the
		// latency position is stored; a download end of (48.1, 0) would be kept as is.
		dbEntry.longitude = currentResult.DownloadTest.LocationInfoOnEnd.LocationLongitude;
		// Check
		if (dbEntry.latitude == 0 && dbEntry.longitude == 0) {
			// No location data - try ping
			dbEntry.latitude = currentResult.LatencyTest.LocationInfoOnEnd.LocationLatitude;
			dbEntry.longitude = currentResult.LatencyTest.LocationInfoOnEnd.LocationLongitude;
			// Check
			if (dbEntry.latitude == 0 && dbEntry.longitude == 0) {
				// No location data - try start value
				dbEntry.latitude = currentResult.LocationInfoOnStart.LocationLatitude;
				// There is no check after the last step, so a run without any location is stored
				// as (0, 0), which the detail screen treats as having no location.
				dbEntry.longitude = currentResult.LocationInfoOnStart.LocationLongitude;
			}
		} 
		
		// Create database helper
		DatabaseHelper dbHelper = new DatabaseHelper(getActivity());
		// Insert into speedtest table
		dbHelper.insertIntoSpeedtest(dbEntry);
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.alvonia.insight.speedtest.ISpeedtestListener#onTransferProgress(float, int)
	 */
	@Override
	public void onTransferProgress(float progressPercent, final int currentRateKbps) {
		// progressPercent is ignored, and the rate is drawn only while isRunning is true, so
		// updates posted after a cancel or the end of a run do not move the gauge.
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (isRunning) {
					mSpeedGauge.addSpeed(currentRateKbps);
				}
			}
		});
	}

	/*
	 * (non-Javadoc)
	 * @see com.alvonia.insight.speedtest.ISpeedtestListener#onPingProgress(float, int)
	 */
	@Override
	public void onPingProgress(float progressPercent, int currentRttMillis) {}

	/*
	 * (non-Javadoc)
	 * @see com.alvonia.insight.speedtest.ISpeedtestListener#onTransferProgressRemote(float, int)
	 */
	@Override
	public void onTransferProgressRemote(float progressPercent, int currentRateKbps) {}

}
