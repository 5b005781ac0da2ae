/*
 * Shows the overview screen with a headline, a subline and two buttons, and forwards button taps
 * to the hosting activity. onAttach casts the activity to OnButtonClickedListener and keeps it,
 * onCreateView styles the views and registers the fragment itself as the click listener, and
 * onClick maps the view id to the matching callback. The host must therefore implement the
 * interface, or attaching fails.
 */
package com.alvonia.feedback.gui.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.alvonia.feedback.R;
import com.alvonia.feedback.TYPEFACE;

/**
 * This fragment implements the Overview screen of the app. It is used for easy access
 * to the two main features:
 * - Speedtest
 * - Network Feedback
 */

public class OverviewFragment extends Fragment implements View.OnClickListener {

    /*
    ************************************************************************************************
    LISTENER
    ************************************************************************************************
     */
    public interface OnButtonClickedListener {
        /**
         * These are the callbacks the host activity implements; onClick here routes taps only to
         * the speedtest and network feedback methods.
         */
        public void onSpeedtestButtonClicked();
        public void onNetworkFeedbackButtonClicked();
        public void onACQuestionnaireButtonClicked();
        public void onSettingsButtonClicked();
    }

    private OnButtonClickedListener mCallback;

    public OverviewFragment() {
        super();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // If the host does not implement the interface this cast fails, and the rethrown
            // exception names that activity, so the cause shows up at attach time.
            mCallback = (OnButtonClickedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() +
                    " must implement OnButtonClickedListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View returnView = inflater.inflate(R.layout.fragment_overview, container, false);

        /*
        BUTTON: Speedtest
         */
        Button buttonSpeedtest = (Button) returnView.findViewById(R.id.buttonSpeedtest);
        buttonSpeedtest.setTypeface(TYPEFACE.RobotoLight(getActivity()));
        // Both buttons share this fragment as their listener, and onClick tells them apart by view
        // id.
        buttonSpeedtest.setOnClickListener(this);

        /*
        BUTTON: Network Feedback
         */
        Button buttonNetworkFeedback = (Button) returnView.findViewById(R.id.buttonNetworkFeedback);
        buttonNetworkFeedback.setTypeface(TYPEFACE.RobotoLight(getActivity()));
        buttonNetworkFeedback.setOnClickListener(this);

        /*
        Headline
         */
        TextView textViewOverviewHeadline = (TextView) returnView.findViewById(R.id.textViewOverviewHeadline);
        textViewOverviewHeadline.setTypeface(TYPEFACE.RobotoBold(getActivity()));

        /*
        Subline
         */
        TextView textViewOverviewSubline = (TextView) returnView.findViewById(R.id.textViewOverviewSubline);
        textViewOverviewSubline.setTypeface(TYPEFACE.RobotoLight(getActivity()));

        return (returnView);
    }

    @Override
    public void onClick(View v) {

        // This guards against a tap arriving with no callback stored; ids other than the two
        // buttons are ignored.
        if (mCallback != null) {

            switch (v.getId()) {
                case R.id.buttonSpeedtest:
                    mCallback.onSpeedtestButtonClicked();
                    break;
                case R.id.buttonNetworkFeedback:
                    mCallback.onNetworkFeedbackButtonClicked();
                    break;
                default:
                    break;
            }

        }

    }
}
