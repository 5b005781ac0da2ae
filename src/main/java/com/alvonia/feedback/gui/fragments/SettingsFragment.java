/*
 * Shows two switches, one for the connectivity test and one for passive monitoring, and keeps them
 * in step with the InsightCore settings. onCreateView finds and styles the views, then
 * loadSettings sets each switch from the current InsightCore state, and each tap writes the
 * switch's new checked state back.
 */
package com.alvonia.feedback.gui.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alvonia.feedback.R;
import com.alvonia.feedback.TYPEFACE;
import com.alvonia.insight.InsightCore;

public class SettingsFragment extends Fragment implements View.OnClickListener {

    /**
     * These are assigned in onCreateView and read by onClick and loadSettings, so both of those
     * need the view to have been created first.
     */
    private SwitchCompat mSwitchConnectivityTest;
    private SwitchCompat mSwitchPassive;

    public SettingsFragment() {
        super();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View returnView = inflater.inflate(R.layout.fragment_settings, container, false);

        /*
        SWITCH: Connectivity Test
         */
        mSwitchConnectivityTest = (SwitchCompat) returnView.findViewById(R.id.switchConnectivityTest);
        mSwitchConnectivityTest.setOnClickListener(this);

        /*
        SWITCH: Passive Monitoring
         */
        mSwitchPassive = (SwitchCompat) returnView.findViewById(R.id.switchPassive);
        mSwitchPassive.setOnClickListener(this);

        // labels
        TextView textViewConnectivityTestLabel = (TextView) returnView.findViewById(R.id.textViewConnectivityTestLabel);
        textViewConnectivityTestLabel.setTypeface(TYPEFACE.RobotoLight(getActivity()));
        TextView textViewConnectivityTestLabelDesc = (TextView) returnView.findViewById(R.id.textViewConnectivityTestLabelDesc);
        textViewConnectivityTestLabelDesc.setTypeface(TYPEFACE.RobotoLight(getActivity()));

        TextView textViewPassiveLabel = (TextView) returnView.findViewById(R.id.textViewPassiveLabel);
        textViewPassiveLabel.setTypeface(TYPEFACE.RobotoLight(getActivity()));
        TextView textViewPassiveTestLabelDesc = (TextView) returnView.findViewById(R.id.textViewPassiveTestLabelDesc);
        textViewPassiveTestLabelDesc.setTypeface(TYPEFACE.RobotoLight(getActivity()));

        // This runs after both switch fields are assigned; setChecked does not fire the click
        // listener, so loading the state writes nothing back.
        loadSettings();

        return (returnView);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.switchConnectivityTest:
                // By the time a click listener runs the switch has already toggled, so isChecked
                // gives the new value the user chose.
                InsightCore.setConnectivityTestEnabled(mSwitchConnectivityTest.isChecked());
                break;
            case R.id.switchPassive:
                // The one passive switch sets all three services to the same value.
                InsightCore.setAppUsageServiceEnabled(mSwitchPassive.isChecked());
                InsightCore.setCoverageMapperServiceEnabled(mSwitchPassive.isChecked());
                InsightCore.setVoiceServiceEnabled(mSwitchPassive.isChecked());
                break;
            default:
                break;
        }
    }

    private void loadSettings() {
        mSwitchConnectivityTest.setChecked(InsightCore.getConnectivityTestEnabled());
        // Only the app usage service's state is read back, so the passive switch shows that
        // service's setting even if the other two differ.
        mSwitchPassive.setChecked(InsightCore.getAppUsageServiceEnabled());
    }

}
