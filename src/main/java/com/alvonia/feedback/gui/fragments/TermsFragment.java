/*
 * Shows the terms text, rendered from an HTML string resource, above a button labelled with the
 * identifier from InsightCore.getGUID(); tapping the button copies that identifier to the
 * clipboard as plain text.
 */
package com.alvonia.feedback.gui.fragments;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.alvonia.feedback.R;
import com.alvonia.feedback.TYPEFACE;
import com.alvonia.insight.InsightCore;

public class TermsFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_terms, container, false);

        TextView textViewTerms = (TextView)view.findViewById(R.id.textViewTerms);
        textViewTerms.setTypeface(TYPEFACE.RobotoLight(getActivity()));
        // The string resource holds HTML markup, so Html.fromHtml turns it into styled text rather
        // than showing raw tags.
        textViewTerms.setText(Html.fromHtml(getActivity().getString(R.string.terms)));

        // GUID button
        Button buttonGuid = (Button) view.findViewById(R.id.buttonGuid);

        // Read once while the view is built, and final so the click listener copies the same value
        // the button shows.
        final String guid = InsightCore.getGUID();
        buttonGuid.setText(guid);
        buttonGuid.setTypeface(TYPEFACE.RobotoLight(getContext()));
        buttonGuid.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                // The clip label only describes the clip; the copied content is the identifier
                // itself.
                ClipData clip = android.content.ClipData.newPlainText("label", guid);
                clipboard.setPrimaryClip(clip);
            }
        });

        return view;
    }
}
