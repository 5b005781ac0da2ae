package com.alvonia.feedback.gui.fragments;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import com.alvonia.feedback.AppSettings;
import com.alvonia.feedback.R;
import com.alvonia.feedback.TYPEFACE;
import com.alvonia.feedback.gui.InfoActivity;
import com.alvonia.insight.performancelibrary.fragments.PerformanceFragment;

/**
 * Hosts the library's PerformanceFragment in a scrolling, pull-to-refresh page and gates it behind
 * the passive monitoring opt-in.
 */
public class PerformanceContainerFragment extends Fragment {

    /**
     * Milliseconds the loading dialog stays up before InfoActivity opens: 5000 = 5 s.
     */
    private final static int INITIALIZING_TIME = 5000;

    private FragmentManager mFragmentManger;
    private PerformanceFragment mPerformanceFragment;
    private SwipeRefreshLayout mSwipeLayout;
    private ScrollView mScrollView;
    private ProgressDialog mLoadingDialog;
    private Dialog mOptInDialog;
    private int mScrollPosition;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // create new container view
        View returnView = inflater.inflate(R.layout.fragment_performance_container,
                container, false);

        // A new PerformanceFragment is configured on every view creation and then replaces
        // whatever sits in perform_container.
        mPerformanceFragment = new PerformanceFragment();
        mPerformanceFragment.setDetailViewEnabled(true);
        mPerformanceFragment.replaceDialogsWithCallback(true);
        mPerformanceFragment.setIconColor(getResources().getColor(R.color.performance_grey));
        mPerformanceFragment.setInfoIconColor(getResources().getColor(R.color.performance_grey));
        mPerformanceFragment.setColorBarLegend(getResources().getColor(R.color.performance_grey));
        mPerformanceFragment.setColorBarChart(getResources().getColor(R.color.performance_grey));
        mPerformanceFragment.setColorBarChartValue(getResources().getColor(R.color.performance_light_grey));
        mPerformanceFragment.setColorChartLegend(getResources().getColor(R.color.performance_grey));
        mPerformanceFragment.setColorBarChartValueOutside(getResources().getColor(R.color.performance_grey));
        mPerformanceFragment.setHeaderTextColor(getResources().getColor(R.color.performance_grey));
        mPerformanceFragment.setMultiColored(true);
        mPerformanceFragment.setColorBarChartDataSpeedWifi(getResources().getColor(R.color.performance_grey));
        mPerformanceFragment.setColorBarChartTechnologyShareWifi(getResources().getColor(R.color.performance_grey));
        mPerformanceFragment.setColorBarChartDroppedCalls(getResources().getColor(R.color.performance_grey));
        mPerformanceFragment.setColorBarChartDataAvailabilityWifi(getResources().getColor(R.color.performance_grey));

        mFragmentManger = getFragmentManager();
        mFragmentManger.beginTransaction().replace(R.id.perform_container, mPerformanceFragment).setPrimaryNavigationFragment(mPerformanceFragment).commit();

        // scroll view needed for scrolling the page
        mScrollView = (ScrollView) returnView.findViewById(R.id.scrollView);
        // restores the saved scroll position on layout changes
        mScrollView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int
                    oldLeft, int oldTop, int oldRight, int oldBottom) {
                // only when the back stack is empty
                if (mFragmentManger.getBackStackEntryCount() == 0) {
                    mScrollView.smoothScrollTo(0, mScrollPosition);
                }
            }
        });

        /**
         * SwipeRefreshLayout start
         */

        mSwipeLayout = (SwipeRefreshLayout) returnView.findViewById(R.id.swipeLayout);

        // set color of refresh circle
        if (mSwipeLayout != null) {
            mSwipeLayout.setColorSchemeResources(R.color.performance_grey);
        }

        // set the on refresh listener
        if (mSwipeLayout != null) {

            mSwipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    mPerformanceFragment.enableBarChartAnimation(true);
                    mPerformanceFragment.loadBarData();
                    // The spinner is hidden after a fixed 500 ms, whether or not loadBarData has
                    // finished.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mSwipeLayout.setRefreshing(false);
                        }
                    }, 500);
                }
            });

        }

        /**
         * SwipeRefreshLayout end
         */

        // get AppSettings for later decisions
        AppSettings appSettings = new AppSettings(getContext());

        // Mirrors the stored opt-in. onResume checks it again each time the screen comes back.
        if (!appSettings.getPassiveMonitoringEnabled()) {
            mPerformanceFragment.setPerformanceActivated(false);
        } else {
            mPerformanceFragment.setPerformanceActivated(true);
        }

        return (returnView);
    }

    @Override
    public void onResume() {
        super.onResume();

        AppSettings appSettings = new AppSettings(getContext());

        // Runs on every resume, so after a decline the opt-in dialog comes back each time the
        // screen is shown, unless it is still showing.
        if (!appSettings.getPassiveMonitoringEnabled()) {
            /*
            Passive Monitoring is not activated -> display dialog
             */
            if (mOptInDialog == null || !mOptInDialog.isShowing()) {
                showOptInDialog();
            }
            mPerformanceFragment.setPerformanceActivated(false);
        } else if (!appSettings.getPerformanceInitialized()) {
            /*
            Passive Monitoring is activated, but Performance not initialized
            -> start InfoActivity
             */
            initializeInfoActivity();
        } else {
            /*
            Passive Monitoring is activated, Performance is initialized
            -> load data
             */
            mPerformanceFragment.setPerformanceActivated(true);
            mPerformanceFragment.loadBarData();
        }
    }

    /**
     * The dialog is not cancelable, so only its two buttons close it. Cancel leaves monitoring
     * off. OK turns monitoring on and starts the one-time info flow if it has not run yet, else
     * activates the page and loads its data.
     */
    private void showOptInDialog() {

        final Dialog dialog = new Dialog(getActivity());
        mOptInDialog = dialog;
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_custom_message);
        dialog.setCancelable(false);

        TextView textViewTitle = (TextView) dialog.findViewById(R.id.textViewTitle);
        textViewTitle.setTypeface(TYPEFACE.RobotoLight(getActivity()));
        textViewTitle.setText(R.string.dialog_optin_title);

        TextView textViewContent = (TextView) dialog.findViewById(R.id.textViewContent);
        textViewContent.setTypeface(TYPEFACE.RobotoLight(getActivity()));
        textViewContent.setText(R.string.dialog_optin_message);

        Button buttonCancel = (Button) dialog.findViewById(R.id.buttonCancel);
        buttonCancel.setTypeface(TYPEFACE.RobotoLight(getActivity()));
        buttonCancel.setText(R.string.generic_cancel);
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        Button buttonOk = (Button) dialog.findViewById(R.id.buttonOk);
        buttonOk.setTypeface(TYPEFACE.RobotoLight(getActivity()));
        buttonOk.setText(R.string.enable_performance);
        buttonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();

                AppSettings appSettings = new AppSettings(getContext());
                appSettings.setPassiveMonitoringEnabled(true);

                if (!appSettings.getPerformanceInitialized()) {
                    initializeInfoActivity();
                } else {
                    mPerformanceFragment.setPerformanceActivated(true);
                    mPerformanceFragment.loadBarData();
                }
            }
        });

        dialog.show();
    }

    /**
     * Sets the flag before the delay, so when the user returns from InfoActivity, onResume takes
     * the load-data branch instead of starting this again.
     */
    private void initializeInfoActivity() {

        // only call this method once
        // -> set Initialized
        AppSettings appSettings = new AppSettings(getContext());
        appSettings.setPerformanceInitialized(true);

        // show a loading dialog for a few moments, delayed by a Handler

        mLoadingDialog = new ProgressDialog(getActivity());
        mLoadingDialog.setMessage(getString(R.string.info_loading_message));
        mLoadingDialog.setCancelable(false);
        mLoadingDialog.show();

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The fragment may be detached during the 5 s wait. Then the dialog's window went
                // with the destroyed activity, so the dialog is not dismissed and no activity is
                // started.
                if (getActivity() != null) {
                    mLoadingDialog.dismiss();
                    Intent intentInfo = new Intent(getActivity(), InfoActivity.class);
                    startActivity(intentInfo);
                }

            }
        }, INITIALIZING_TIME);
    }

    /**
     * Called by the host when the performance detail view opens, and requires onCreateView to have
     * run. Disabling the swipe keeps a pull gesture from reloading underneath. The saved scroll Y
     * is what the layout listener restores.
     */
    public void detailViewOpened() {
        // disable swipe layout function
        mSwipeLayout.setEnabled(false);
        mScrollPosition = mScrollView.getScrollY();
    }

    public void detailViewClosed() {
        // enable swipe layout function
        mSwipeLayout.setEnabled(true);
    }
}
