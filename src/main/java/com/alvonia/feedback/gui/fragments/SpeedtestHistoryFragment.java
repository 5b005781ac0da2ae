/*
 * Shows the stored speedtest results as a sortable list and offers an export dialog, a map view
 * and a detail screen per result. onCreate enables the options menu, and its export item opens a
 * confirmation dialog that passes the activity to ShareUtils. onCreateView inflates the layout or
 * reuses the one from a previous call, then wires the five column headers, the list rows and the
 * map button. Finally it calls refreshList, which loads every result from the database into a new
 * adapter. The header listener updates the sort column and order fields that this instance keeps,
 * then asks the current adapter to re-sort.
 */
package com.alvonia.feedback.gui.fragments;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alvonia.feedback.R;
import com.alvonia.feedback.TYPEFACE;
import com.alvonia.feedback.data.DatabaseHelper;
import com.alvonia.feedback.data.SpeedtestDbEntry;
import com.alvonia.feedback.gui.SpeedtestDetailActivity;
import com.alvonia.feedback.gui.SpeedtestHistoryMapActivity;
import com.alvonia.feedback.gui.speedtest.SpeedtestHistoryAdapter;
import com.alvonia.feedback.gui.speedtest.SpeedtestHistoryAdapter.SortColumn;
import com.alvonia.feedback.gui.speedtest.SpeedtestHistoryAdapter.SortOrder;
import com.alvonia.feedback.util.ShareUtils;
import com.alvonia.insight.enums.ConnectionTypes;

import java.util.ArrayList;

/**
 * <p>
 * Defines the fragment that is used for the speedtest history view.
 * It displays all speedtest measurements as well as some corresponding
 * information.
 * </p>
 */
public class SpeedtestHistoryFragment extends Fragment {
	
	/**
	 * The layout inflated by this instance, kept across its onCreateView calls. It is reused when
	 * inflation throws.
	 */
	private View view;
	/**
	 * Set in onCreateView; refreshList calls setAdapter on it, so it must be assigned before any
	 * refresh.
	 */
	private AdapterView<ListAdapter> mListViewHistory;
	private OnHeaderItemClickListener mOnHeaderItemClickListener;
	/**
	 * Sort state lives here rather than in the adapter; refreshList does not touch it, so it
	 * persists across refreshes.
	 */
	private SortOrder mCurrentSortOrder = SortOrder.DESC;
	private SortColumn mCurrentSortColumn = SortColumn.TimeStamp;
	/**
	 * Replaced on every refreshList; the row and header listeners read this field at click time,
	 * so they always act on the latest adapter.
	 */
	private SpeedtestHistoryAdapter mSpeedtestHistoryAdapter;

	//=========================================================================
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_fragment_speedtest_history, menu);
	}

	//=========================================================================
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this, onCreateOptionsMenu is not called and the export menu item never appears.
		setHasOptionsMenu(true);
	}
	
	//=========================================================================
	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean handled;

		// Only the export item is handled here; all other ids go to the superclass, whose result
		// is returned.
		switch (item.getItemId()) {
		case R.id.itemExportSpeedtests:
			showExportSpeedtestDialog();
			handled = true;
			break;
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}
		return handled;
	}
	
	//=========================================================================
	/**
	 * Shows an 'export speedtest results' dialog to the user.
	 */
	private void showExportSpeedtestDialog() {

		final Dialog dialog = new Dialog(getActivity());
		// The no-title feature must be requested before setContentView, or the window throws.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_custom_message);

		final TextView textViewTitle = (TextView) dialog.findViewById(R.id.textViewTitle);
		textViewTitle.setTypeface(TYPEFACE.RobotoLight(getActivity()));
		textViewTitle.setText(R.string.speedtest_share_my_speedtest);

		final TextView textViewContent = (TextView) dialog.findViewById(R.id.textViewContent);
		textViewContent.setTypeface(TYPEFACE.RobotoLight(getActivity()));
		textViewContent.setText(R.string.speedtest_share_export_desc);

		final Button buttonCancel = (Button) dialog.findViewById(R.id.buttonCancel);
		buttonCancel.setText(R.string.generic_cancel);
		buttonCancel.setTypeface(TYPEFACE.RobotoLight(getActivity()));
		buttonCancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});

		final Button buttonOk = (Button) dialog.findViewById(R.id.buttonOk);
		buttonOk.setText(R.string.generic_continue);
		buttonOk.setTypeface(TYPEFACE.RobotoLight(getActivity()));
		buttonOk.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The dialog is closed first, then the export runs with the hosting activity as
				// its context.
				dialog.cancel();
				ShareUtils.exportAllSpeedtests(getActivity());
			}
		});

		dialog.show();
	}
	
	//=========================================================================
	/**
	 * {@inheritDoc}
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// A View can have only one parent, so a view kept from an earlier call is detached before
		// it is returned again; otherwise adding it would throw.
		if (view != null) {
			ViewGroup parent = (ViewGroup) view.getParent();
			if (parent != null)
				parent.removeView(view);
		}
		// If inflation throws, view keeps its value from the previous call and the setup below
		// runs on that instance.
		try {
			view = inflater.inflate(R.layout.fragment_speedtest_history,
					container, false);
		} catch (InflateException e) {
			/* view is already there, reuse it as it is */
		}

		// One listener serves all five headers; it tells them apart by view id.
		mOnHeaderItemClickListener = new OnHeaderItemClickListener();

		// Set up header views
		TextView textViewSpeedtestHeaderConnectionType = (TextView) view
				.findViewById(R.id.textViewSpeedtestHeaderConnectionType);
		textViewSpeedtestHeaderConnectionType.setTypeface(TYPEFACE
				.RobotoLight(getActivity()));
		textViewSpeedtestHeaderConnectionType
				.setOnClickListener(mOnHeaderItemClickListener);

		TextView textViewSpeedtestHeaderDate = (TextView) view
				.findViewById(R.id.textViewSpeedtestHeaderDate);
		textViewSpeedtestHeaderDate.setTypeface(TYPEFACE
				.RobotoLight(getActivity()));
		textViewSpeedtestHeaderDate.setOnClickListener(mOnHeaderItemClickListener);

		TextView textViewSpeedtestHeaderDownlink = (TextView) view
				.findViewById(R.id.textViewSpeedtestHeaderDownlink);
		textViewSpeedtestHeaderDownlink.setTypeface(TYPEFACE
				.RobotoLight(getActivity()));
		textViewSpeedtestHeaderDownlink
				.setOnClickListener(mOnHeaderItemClickListener);
		
		TextView textViewSpeedtestHeaderUplink = (TextView) view
				.findViewById(R.id.textViewSpeedtestHeaderUplink);
		textViewSpeedtestHeaderUplink.setTypeface(TYPEFACE
				.RobotoLight(getActivity()));
		textViewSpeedtestHeaderUplink
				.setOnClickListener(mOnHeaderItemClickListener);
		
		TextView textViewSpeedtestHeaderPing = (TextView) view
				.findViewById(R.id.textViewSpeedtestHeaderPing);
		textViewSpeedtestHeaderPing.setTypeface(TYPEFACE
				.RobotoLight(getActivity()));
		textViewSpeedtestHeaderPing
				.setOnClickListener(mOnHeaderItemClickListener);

		// Set up list view
		mListViewHistory = (ListView) view.findViewById(R.id.listViewHistory); 
		// The row position is used directly as the adapter index, which matches because the list
		// has no header views added here.
		mListViewHistory.setOnItemClickListener(new OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				// open the details of the selected speedtest
				SpeedtestDbEntry entry = mSpeedtestHistoryAdapter.getItem(position);
				
				if(entry != null){
					Intent intentSpeedtestDetail = new Intent(getActivity(), SpeedtestDetailActivity.class);
					intentSpeedtestDetail.putExtra(SpeedtestDetailActivity.EXTRA_TIMESTAMP, entry.timestamp); 
					intentSpeedtestDetail.putExtra(SpeedtestDetailActivity.EXTRA_DOWNLOAD, entry.download); 
					intentSpeedtestDetail.putExtra(SpeedtestDetailActivity.EXTRA_UPLOAD, entry.upload); 
					intentSpeedtestDetail.putExtra(SpeedtestDetailActivity.EXTRA_PING, entry.ping); 
					intentSpeedtestDetail.putExtra(SpeedtestDetailActivity.EXTRA_SPEEDTESTID, entry.id); 
					
					// Entries whose stored type equals ConnectionTypes.Mobile get the localized
					// mobile label; every other type string is passed on unchanged.
					if(entry.connectionType.equals(ConnectionTypes.Mobile.toString())){
						intentSpeedtestDetail.putExtra(SpeedtestDetailActivity.EXTRA_CONNECTIONTYPE, getActivity().getString(R.string.speedtest_connectiontype_mobile));
					}else
						intentSpeedtestDetail.putExtra(SpeedtestDetailActivity.EXTRA_CONNECTIONTYPE, entry.connectionType);
					
					intentSpeedtestDetail.putExtra(SpeedtestDetailActivity.EXTRA_LATITUDE, entry.latitude); 
					intentSpeedtestDetail.putExtra(SpeedtestDetailActivity.EXTRA_LONGITUDE, entry.longitude); 
					
					startActivity(intentSpeedtestDetail); 
				}
			}
		});
		
		TextView textViewButtonMap = (TextView) view.findViewById(R.id.textViewButtonMap);
		textViewButtonMap.setTypeface(TYPEFACE.RobotoLight(getActivity()));
		RelativeLayout layoutButtonMap = (RelativeLayout) view.findViewById(R.id.layoutButtonMap);
		layoutButtonMap.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The map activity gets no extras from this fragment.
				startActivity(new Intent(getActivity(), SpeedtestHistoryMapActivity.class));	
			}
		});

		// Runs last, after mListViewHistory has been found, so that setAdapter has a list to act
		// on.
		refreshList();

		return view;
	}
	
	//=========================================================================
	/**
	 * Refreshes the speedtest history list.
	 */
	public void refreshList(){
		// A fresh helper and a full read on every call; the whole result list is reloaded, not
		// just changes since the last refresh.
		DatabaseHelper dbh = new DatabaseHelper(getActivity());
		
		ArrayList<SpeedtestDbEntry> items = dbh.readSpeedtestResults();
		
		mSpeedtestHistoryAdapter = new SpeedtestHistoryAdapter(getActivity(), items);
		// Setting a new adapter replaces the list contents in one step; the previous adapter is
		// dropped.
		mListViewHistory.setAdapter(mSpeedtestHistoryAdapter);
	}
	
	//=========================================================================
	/**
	 * <p>
	 * Defines a {@link OnClickListener} for the header items and is responsible
	 * for sorting the speedtest entries.
	 * </p>
	 */
	private class OnHeaderItemClickListener implements OnClickListener {

		/**
		 * A tap on a new column switches the column but keeps the current order; a second tap on
		 * the same column flips the order. Example: the list starts as TimeStamp/DESC, and tapping
		 * Date gives TimeStamp/ASC. Tapping Ping after that gives Ping/ASC, because the order is
		 * not reset.
		 */
		@Override
		public void onClick(View v) {

			boolean isSameColumn = false;

			switch (v.getId()) {
			case R.id.textViewSpeedtestHeaderConnectionType:
				if (mCurrentSortColumn != SortColumn.ConnectionType) {
					mCurrentSortColumn = SortColumn.ConnectionType;
				} else {
					isSameColumn = true;
				}
				break;
			case R.id.textViewSpeedtestHeaderDate:
				if (mCurrentSortColumn != SortColumn.TimeStamp) {
					mCurrentSortColumn = SortColumn.TimeStamp;
				} else {
					isSameColumn = true;
				}
				break;

			case R.id.textViewSpeedtestHeaderDownlink:
				if (mCurrentSortColumn != SortColumn.Download) {
					mCurrentSortColumn = SortColumn.Download;
				} else {
					isSameColumn = true;
				}
				break;
			
			case R.id.textViewSpeedtestHeaderUplink:
				if (mCurrentSortColumn != SortColumn.Upload) {
					mCurrentSortColumn = SortColumn.Upload;
				} else {
					isSameColumn = true;
				}
				break;
				
			case R.id.textViewSpeedtestHeaderPing:
				if (mCurrentSortColumn != SortColumn.Ping) {
					mCurrentSortColumn = SortColumn.Ping;
				} else {
					isSameColumn = true;
				}
				break;

			// An unknown id leaves both the column and the order unchanged, so the sort below just
			// repeats the current one.
			default:
				break;
			}

			// The order only toggles between two values: ASC becomes DESC, and anything else
			// becomes ASC.
			if (isSameColumn) {
				if (mCurrentSortOrder == SortOrder.ASC)
					mCurrentSortOrder = SortOrder.DESC;
				else
					mCurrentSortOrder = SortOrder.ASC;
			}

			// Sorts through the adapter currently set on the list, using the updated fields.
			mSpeedtestHistoryAdapter.sort(mCurrentSortColumn, mCurrentSortOrder);
		}
	}
	
	//=========================================================================
}
