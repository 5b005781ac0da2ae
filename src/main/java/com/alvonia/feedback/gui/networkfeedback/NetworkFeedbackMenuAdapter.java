/*
 * Turns NetworkFeedbackMenuEntry items into list rows. An entry with a non-empty description gets
 * the two-line layout and any other entry gets the single-line one, and getItemViewType keeps the
 * recycled rows of each layout apart. Each row gets the RobotoLight typeface, its title, and its
 * description when the layout has that view.
 */
package com.alvonia.feedback.gui.networkfeedback;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.alvonia.feedback.R;
import com.alvonia.feedback.TYPEFACE;

import java.util.ArrayList;

public class NetworkFeedbackMenuAdapter extends ArrayAdapter<NetworkFeedbackMenuEntry> {

	private LayoutInflater mLayoutInflater;

	public NetworkFeedbackMenuAdapter(Context context, ArrayList<NetworkFeedbackMenuEntry> menus) {
		
		// The layout given here is never used for inflation, because getView below chooses and
		// inflates its own layout.
		super(context, R.layout.dialog_item_networkfeedback_multi, menus);
		
		mLayoutInflater = LayoutInflater.from(context);
		
	}

	/**
	 * Entries with a description use the two-line layout, the others the single-line one, so the
	 * list recycles a row only for an entry of the same kind.
	 */
	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		// Type 0 means a description and type 1 means none, matching the layout test in getView,
		// because a recycled convertView is reused without checking which layout it holds.
		return getItem(position).description.length() > 0 ? 0 : 1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		NetworkFeedbackMenuEntry menu = getItem(position);

		if(convertView == null)
		{
			if(menu.description.length() > 0)
				convertView = mLayoutInflater.inflate(R.layout.dialog_item_networkfeedback_multi, parent, false);
			else
				convertView = mLayoutInflater.inflate(R.layout.dialog_item_networkfeedback_single, parent, false);
		}

		TextView textViewTitle = (TextView)convertView.findViewById(R.id.textViewTitle);
		textViewTitle.setTypeface(TYPEFACE.RobotoLight(getContext()));
		
		TextView textViewDescription = (TextView)convertView.findViewById(R.id.textViewDescription);
		// This is null when the inflated layout has no description view, so the description is set
		// only on two-line rows.
		if(textViewDescription != null)
			textViewDescription.setTypeface(TYPEFACE.RobotoLight(getContext()));
		
		textViewTitle.setText(menu.title);
		
		if(textViewDescription != null)
			textViewDescription.setText(menu.description);

		return convertView;

	}
}
