/*
 * Shows rows of the speed test history. getView fills a new or recycled row with an icon picked by
 * matching the entry's connection type string against ConnectionTypes names, a short date line and
 * a medium time line, and download, upload and ping figures with digit grouping. sort builds a
 * comparator from the chosen column and order, reorders the adapter's list and then notifies the
 * list. One pair of date and time formatters is built per adapter and shared by every getView
 * call.
 */
package com.alvonia.feedback.gui.speedtest;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvonia.feedback.R;
import com.alvonia.feedback.TYPEFACE;
import com.alvonia.feedback.data.SpeedtestDbEntry;
import com.alvonia.insight.enums.ConnectionTypes;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;

public class SpeedtestHistoryAdapter extends ArrayAdapter<SpeedtestDbEntry>{

	private LayoutInflater mLayoutInflater;

	// format the timestamp to date
	private DateFormat dateFormatter;

	// format the timestamp to time
	private DateFormat timeFormatter;

	public SpeedtestHistoryAdapter(Context context, ArrayList<SpeedtestDbEntry> speedtests) {

		super(context, R.layout.item_speedtest_history, speedtests);

		mLayoutInflater = LayoutInflater.from(context);

		// These use the default locale and are created once so getView does not rebuild them for
		// each row.
		dateFormatter = java.text.DateFormat.getDateInstance(DateFormat.SHORT);
		timeFormatter = java.text.DateFormat.getTimeInstance(DateFormat.MEDIUM);

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{

		SpeedtestDbEntry speedtest = getItem(position);

		// This stays true for a recycled row, which already got its typefaces when it was first
		// inflated, so only new rows are set up below.
		boolean hadView = true;
		if(convertView == null)
		{
			convertView = mLayoutInflater.inflate(R.layout.item_speedtest_history, parent, false);
			hadView = false;
		}

		// images of connection types

		ImageView imageViewConnectionType = (ImageView)convertView.findViewById(R.id.imageViewConnectionType); 

		// connectionType must be non-null, since equals is called on it; a string that matches no
		// ConnectionTypes name falls through to the unknown icon.
		if(speedtest.connectionType.equals(ConnectionTypes.Bluetooth.toString()))
			imageViewConnectionType.setImageResource(R.drawable.ic_speedtest_connectiontype_bluetooth);
		else if(speedtest.connectionType.equals(ConnectionTypes.Ethernet.toString()))
			imageViewConnectionType.setImageResource(R.drawable.ic_speedtest_connectiontype_ethernet);
		else if(speedtest.connectionType.equals(ConnectionTypes.Mobile.toString()))
			imageViewConnectionType.setImageResource(R.drawable.ic_speedtest_connectiontype_mobile);
		else if(speedtest.connectionType.equals(ConnectionTypes.WiFi.toString()))
			imageViewConnectionType.setImageResource(R.drawable.ic_speedtest_connectiontype_wifi);
		else
			imageViewConnectionType.setImageResource(R.drawable.ic_speedtest_connectiontype_unknown);


		// Date
		TextView textViewSpeedtestDate = (TextView)convertView.findViewById(R.id.textViewSpeedtestDate); 
		// The Date constructor reads the timestamp as milliseconds since the epoch.
		Date date = new Date(speedtest.timestamp);
		textViewSpeedtestDate.setText(dateFormatter.format(date) + "\n" + timeFormatter.format(date));

		// Download
		TextView textViewSpeedtestDownlink = (TextView)convertView.findViewById(R.id.textViewSpeedtestDownlink); 
		// The format groups digits by the default locale, so 12345 becomes "12,345" in an English
		// locale; a zero value is shown as "-" instead.
		String download = String.format("%,d", speedtest.download);
		if(speedtest.download == 0)
			download = "-";
		textViewSpeedtestDownlink.setText(download + "\nkbit/s");

		// Upload
		TextView textViewSpeedtestUplink = (TextView)convertView.findViewById(R.id.textViewSpeedtestUplink); 
		String upload = String.format("%,d", speedtest.upload);
		if(speedtest.upload == 0)
			upload = "-";
		textViewSpeedtestUplink.setText(upload + "\nkbit/s");

		// Ping
		TextView textViewSpeedtestPing = (TextView)convertView.findViewById(R.id.textViewSpeedtestPing); 
		String ping = String.format("%,d", speedtest.ping);
		if(speedtest.ping == 0)
			ping = "-";
		textViewSpeedtestPing.setText(ping + "\nms");
		
		// Set the font for the texts (only for new)
		if(hadView == false)
		{
			// Recycled rows skip this block and keep the typeface they got when first inflated.
			textViewSpeedtestDate.setTypeface(TYPEFACE.RobotoLight(getContext()));
			textViewSpeedtestDownlink.setTypeface(TYPEFACE.RobotoLight(getContext()));
			textViewSpeedtestUplink.setTypeface(TYPEFACE.RobotoLight(getContext()));
			textViewSpeedtestPing.setTypeface(TYPEFACE.RobotoLight(getContext()));
		}
		
		return convertView;

	}

	/**
	 * This picks the direction for sort: ASC puts smaller values first and DESC puts larger values
	 * first.
	 */
	public enum SortOrder {
		ASC,
		DESC
	}

	/**
	 * These are the columns sort can order by; TimeStamp is compared by entry id, not by the
	 * timestamp field.
	 */
	public enum SortColumn {
		TimeStamp,
		ConnectionType,
		Download,
		Upload,
		Ping
	}

	/**
	 * Any column outside the handled ones makes the comparator return 0, which leaves the order as
	 * it was.
	 */
	public void sort(final SortColumn sortColumn, final SortOrder sortOrder){

		Comparator<SpeedtestDbEntry> c = new Comparator<SpeedtestDbEntry>() {

			@Override
			public int compare(SpeedtestDbEntry speedtest1, SpeedtestDbEntry speedtest2) {

				// sort criteria: download
				if(sortColumn == SortColumn.Download)
				{
					// ASC returns speedtest1 minus speedtest2, so a download of 500 sorts before
					// 800, giving -300; DESC swaps the operands.
					if(sortOrder == SortOrder.ASC)
						return speedtest1.download - speedtest2.download;
					else
						return speedtest2.download - speedtest1.download;
				}
				// sort criteria: upload
				else if(sortColumn == SortColumn.Upload)
				{
					if(sortOrder == SortOrder.ASC)
						return speedtest1.upload - speedtest2.upload;
					else
						return speedtest2.upload - speedtest1.upload;
				}
				// sort criteria: ping
				else if(sortColumn == SortColumn.Ping)
				{
					if(sortOrder == SortOrder.ASC)
						return speedtest1.ping - speedtest2.ping;
					else
						return speedtest2.ping - speedtest1.ping;
				}
				// sort criteria: timestamp
				else if(sortColumn == SortColumn.TimeStamp)
				{
					// The long id difference is cast to int to fit the comparator's result.
					if(sortOrder == SortOrder.ASC)
						return (int) (speedtest1.id - speedtest2.id);
					else
						return (int) (speedtest2.id - speedtest1.id);
				}
				// sort criteria: connection type
				else if(sortColumn == SortColumn.ConnectionType)
				{
					// Connection type names are compared as strings, so the order is lexicographic
					// by character code.
					if(sortOrder == SortOrder.ASC)
						return speedtest1.connectionType.compareTo(speedtest2.connectionType);
					else
						return speedtest2.connectionType.compareTo(speedtest1.connectionType);
				}
				else
					return 0;

			}
		};

		// ArrayAdapter.sort reorders the adapter's own list with the comparator.
		this.sort(c);
		// This makes the list redraw its rows in the new order.
		notifyDataSetChanged();

	}
}
