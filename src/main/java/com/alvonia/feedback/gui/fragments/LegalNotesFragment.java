package com.alvonia.feedback.gui.fragments;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alvonia.feedback.R;
import com.alvonia.feedback.TYPEFACE;

public class LegalNotesFragment extends Fragment {

    public LegalNotesFragment() {
        super();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View returnView = inflater.inflate(R.layout.fragment_legal_notes, container, false);

        /*
        LEGAL NOTES
         */
        TextView textViewLegalNotes = (TextView) returnView.findViewById(R.id.textViewLegalNotes);
        textViewLegalNotes.setTypeface(TYPEFACE.RobotoLight(getActivity()));

        String appVersionCode = "";
        String appVersionName = "";
        // If the lookup fails, both strings stay empty, so the placeholders are replaced by
        // nothing instead of being left as braces.
        try {
            PackageInfo pinfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            if (pinfo != null) {
                appVersionCode = "" + pinfo.versionCode;
                appVersionName = "" + pinfo.versionName;
            }
        } catch (PackageManager.NameNotFoundException ex) {
            // Nothing happens
        }

        String legalText = getActivity().getString(R.string.copy_app);
        // replace swaps every occurrence; for example, a template "Build {BUILD}" with versionCode
        // 42 becomes "Build 42".
        legalText = legalText.replace("{BUILD}", appVersionCode);
        legalText = legalText.replace("{VERSION}", appVersionName);

        // The sections are joined with <br /> pairs because Html.fromHtml collapses plain newlines
        // into spaces.
        legalText = legalText + "<br /><br /><b>insight Core SDK</b> (Build 20170410105555)" +
                "<br />\u00a9 2014 - 2017 Example Networks Ltd<br /><br />" +
                getActivity().getString(R.string.copy_android) +
                "<br /><br />" + getActivity().getString(R.string.apache2_license) + "<br /><br />";

        textViewLegalNotes.setText(Html.fromHtml(legalText));

        return (returnView);
    }
}
