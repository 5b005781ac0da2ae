/*
 * Shows a seven-day performance summary as five tiles: network availability, dropped calls, radio
 * technology share, peak data speed per technology, and mobile signal-strength share. onCreateView
 * builds and styles the views once and keeps them in mView. onResume then calls loadBarData, whose
 * loaders each query StatsDatabase, turn the aggregates into percentages or peak speeds, and
 * either fill a BarChartView or show the tile's no-data layout. Tapping a card opens
 * PerformanceDetailFragment only if detail view is enabled and the data checks pass. Info icons
 * open a dialog or call a listener found on the attached Context. The protected setters change the
 * shared StyleData and flags, so they must run before the views are created or before the next
 * load to have effect.
 */
package com.alvonia.insight.performancelibrary.fragments;

import android.app.Dialog;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.CardView;
import android.transition.Transition;
import android.transition.TransitionInflater;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alvonia.insight.InsightCore;
import com.alvonia.insight.controller.DeviceController;
import com.alvonia.insight.database.Granularity;
import com.alvonia.insight.database.SortOrder;
import com.alvonia.insight.database.StatsDatabase;
import com.alvonia.insight.database.metrics.CTSuccessAgg;
import com.alvonia.insight.database.metrics.MpaSignalStrengthAgg;
import com.alvonia.insight.database.metrics.RatShareAgg;
import com.alvonia.insight.database.metrics.TTRDataSpeedAgg;
import com.alvonia.insight.database.metrics.VcDropAgg;
import com.alvonia.insight.enums.ThreeState;
import com.alvonia.insight.performancelibrary.R;
import com.alvonia.insight.performancelibrary.data.StyleData;
import com.alvonia.insight.performancelibrary.data.Types;
import com.alvonia.insight.performancelibrary.interfaces.OnDetailViewListener;
import com.alvonia.insight.performancelibrary.interfaces.OnInfoIconClickedListener;
import com.alvonia.insight.performancelibrary.ui.barchartview.BarChartView;
import com.alvonia.insight.performancelibrary.ui.barchartview.BarData;
import com.alvonia.insight.performancelibrary.ui.barchartview.BarItem;
import com.alvonia.insight.performancelibrary.ui.barchartview.ZeroValueEnum;
import com.alvonia.insight.performancelibrary.utils.SortUtils;

import java.util.HashMap;
import java.util.Map;

/* The PerformanceOverviewFragment  class displays a small overview of the
    performance data.
*/
public class PerformanceOverviewFragment extends Fragment implements View.OnClickListener {

    /**
     * Converts the millimetre sizes below to pixels, using the display's vertical dots per inch
     * divided by the millimetres in an inch.
     */
    private static final double MILLIMETER_PER_INCH = 25.4;
    /**
     * Physical sizes in millimetres so the bar-text margin, legend margin and no-data padding keep
     * the same size across screen densities; onCreateView turns them into pixels.
     */
    private static final double WIDTH_BAR_TEXT_MM = 14;
    private static final double HEIGHT_LEGEND_MM = 3;
    private static final double WIDTH_PADDING_BAR_TEXT_MM = 1;
    private static final String TAG = PerformanceOverviewFragment.class.getSimpleName();
    /**
     * Stays null until the end of the first onCreateView; the loaders and the card click handlers
     * read it, so they must not run before the view is created.
     */
    private StatsDatabase mStatsDatabase;
    /**
     * Length of the query window in days; it is also passed to the detail fragment so both views
     * cover the same period.
     */
    private static final int DAYS = 7;

    // UI references.
    private TextView mTextViewRadio;
    private TextView mTextViewData;
    private TextView mTextViewDrop;
    private TextView mTextViewSpeed;
    private TextView mTextViewSignalStrengthShare;
    private TextView mTextViewRatShareNoData;
    private TextView mTextViewDataSpeedNoData;
    private TextView mTextViewSignalStrengthNoData;
    private TextView mTextViewAvailabilityNoData;
    private ImageView mImageViewRadio;
    private ImageView mImageViewData;
    private ImageView mImageViewDrop;
    private ImageView mImageViewSpeed;
    private ImageView mImageViewSignalStrengthShare;
    private ImageButton mImageViewInfoRadio;
    private ImageButton mImageViewInfoData;
    private ImageButton mImageViewInfoDrop;
    private ImageButton mImageViewInfoSpeed;
    private ImageButton mImageViewInfoSignalStrengthShare;
    private BarChartView mBarChartAvailability;
    private BarChartView mBarChartDataSpeed;
    private BarChartView mBarChartDropCall;
    private BarChartView mBarChartRatShare;
    private BarChartView mBarChartSignalStrengthShare;
    private CardView mCardViewData;
    private CardView mCardViewDrop;
    private CardView mCardViewRadio;
    private CardView mCardViewSpeed;
    private CardView mCardViewSignalStrengthShare;
    private LinearLayout mLinearLayoutDataSpeed;
    private LinearLayout mLinearLayoutAvailability;
    private LinearLayout mLinearLayoutDropCalls;
    private LinearLayout mLinearLayoutRatShare;
    private LinearLayout mLinearLayoutSignalStrengthShare;

    private View mView;
    /**
     * Null when the host Context does not implement the interface; every use checks for null
     * first.
     */
    private OnInfoIconClickedListener mOnInfoIconClickedCallback;
    private OnDetailViewListener mOnDetailViewCallback;
    /**
     * False by default, so card taps open nothing until setDetailViewEnabled(true) is called.
     */
    private boolean mDetailViewEnabled;
    /**
     * When true, info icons call mOnInfoIconClickedCallback instead of showing a dialog, and the
     * detail fragment gets the same setting.
     */
    private boolean mReplaceDialogsWithCallback;

    /**
     * Written by loadRatShareAndDataSpeeds and read by the radio card's click handler, so a tap
     * uses the result of the last load, not a fresh count.
     */
    private boolean mEnoughDataRatShare;
    /**
     * Set by loadSignalStrengthShare to true only when the known-sample total is above zero; the
     * signal card needs it to open.
     */
    private boolean mEnoughDataSignalStrengthShare;
    /**
     * This one object is read by onCreateView, handed to every bar chart and put in the detail
     * fragment's arguments; the setters below change its fields.
     */
    private StyleData mStyleData = new StyleData();
    /**
     * Read by loadBarData and loadDroppedCalls, so a change takes effect on the next load, which
     * onResume triggers.
     */
    private boolean mPerformanceActivated = true;

    /**
     * Each cast is tried separately, so the host can implement either listener, both or neither. A
     * failed cast is only logged and leaves that callback null.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            mOnInfoIconClickedCallback = (OnInfoIconClickedListener) context;
        } catch (ClassCastException e) {
            Log.i(TAG, context.toString() + " has not implemented OnInfoIconClickedListener");
        }
        try {
            mOnDetailViewCallback = (OnDetailViewListener) context;
        } catch (ClassCastException e) {
            Log.i(TAG, context.toString() + " has not implemented OnDetailViewListener");
        }
    }

    /**
     * Builds and styles the tile views on the first call only. A later call, for example when the
     * fragment comes back from the back stack, returns the cached mView unchanged, so style
     * changes made after the first call do not reach the headers, icons, cards or layout margins.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Drawable drawable;
        if (mView != null) {
            return mView;
        }
        // Inflate the layout for this fragment
        mView = inflater.inflate(R.layout.fragment_performance_main, container, false);
        // Header colours are read from mStyleData here and nowhere else in this class, so
        // setHeaderTextColor must be called before the first view creation.
        mTextViewRadio = (TextView) mView.findViewById(R.id.textViewRadio);
        mTextViewRadio.setTextColor(mStyleData.headerTextColor);
        mTextViewData = (TextView) mView.findViewById(R.id.textViewData);
        mTextViewData.setTextColor(mStyleData.headerTextColor);
        mTextViewDrop = (TextView) mView.findViewById(R.id.textViewDrop);
        mTextViewDrop.setTextColor(mStyleData.headerTextColor);
        mTextViewSpeed = (TextView) mView.findViewById(R.id.textViewSpeed);
        mTextViewSpeed.setTextColor(mStyleData.headerTextColor);
        mTextViewSignalStrengthShare = (TextView) mView.findViewById(R.id.textViewSignalStrengthShare);
        mTextViewSignalStrengthShare.setTextColor(mStyleData.headerTextColor);

        // Tints each header icon with iconColor through a SRC_IN colour filter. This assumes the
        // ImageView has a drawable in the layout; a null drawable would throw here.
        mImageViewRadio = (ImageView) mView.findViewById(R.id.imageViewRadio);
        drawable = mImageViewRadio.getDrawable();
        drawable.setColorFilter(mStyleData.iconColor, PorterDuff.Mode.SRC_IN);

        mImageViewData = (ImageView) mView.findViewById(R.id.imageViewData);
        drawable = mImageViewData.getDrawable();
        drawable.setColorFilter(mStyleData.iconColor, PorterDuff.Mode.SRC_IN);

        mImageViewDrop = (ImageView) mView.findViewById(R.id.imageViewDrop);
        drawable = mImageViewDrop.getDrawable();
        drawable.setColorFilter(mStyleData.iconColor, PorterDuff.Mode.SRC_IN);

        mImageViewSpeed = (ImageView) mView.findViewById(R.id.imageViewSpeed);
        drawable = mImageViewSpeed.getDrawable();
        drawable.setColorFilter(mStyleData.iconColor, PorterDuff.Mode.SRC_IN);

        mImageViewSignalStrengthShare = (ImageView) mView.findViewById(R.id.imageViewSignalStrengthShare);
        drawable = mImageViewSignalStrengthShare.getDrawable();
        drawable.setColorFilter(mStyleData.iconColor, PorterDuff.Mode.SRC_IN);

        // Each info button routes to this fragment's onClick(View), which tells the icons apart by
        // view id.
        mImageViewInfoRadio = (ImageButton) mView.findViewById(R.id.imageViewInfoRadio);
        mImageViewInfoRadio.setOnClickListener(this);
        drawable = mImageViewInfoRadio.getDrawable();
        drawable.setColorFilter(mStyleData.infoIconColor, PorterDuff.Mode.SRC_IN);

        mImageViewInfoData = (ImageButton) mView.findViewById(R.id.imageViewInfoData);
        mImageViewInfoData.setOnClickListener(this);
        drawable = mImageViewInfoData.getDrawable();
        drawable.setColorFilter(mStyleData.infoIconColor, PorterDuff.Mode.SRC_IN);

        mImageViewInfoDrop = (ImageButton) mView.findViewById(R.id.imageViewInfoDrop);
        mImageViewInfoDrop.setOnClickListener(this);
        drawable = mImageViewInfoDrop.getDrawable();
        drawable.setColorFilter(mStyleData.infoIconColor, PorterDuff.Mode.SRC_IN);

        mImageViewInfoSpeed = (ImageButton) mView.findViewById(R.id.imageViewInfoSpeed);
        mImageViewInfoSpeed.setOnClickListener(this);
        drawable = mImageViewInfoSpeed.getDrawable();
        drawable.setColorFilter(mStyleData.infoIconColor, PorterDuff.Mode.SRC_IN);

        mImageViewInfoSignalStrengthShare = (ImageButton) mView.findViewById(R.id.imageViewInfoSignalStrengthShare);
        mImageViewInfoSignalStrengthShare.setOnClickListener(this);
        drawable = mImageViewInfoSignalStrengthShare.getDrawable();
        drawable.setColorFilter(mStyleData.infoIconColor, PorterDuff.Mode.SRC_IN);

        // Each chart receives the style object before any data; data arrives later from the load
        // methods.
        mBarChartAvailability = (BarChartView) mView.findViewById(R.id.barChartAvailability);
        mBarChartAvailability.setBarChartStyle(mStyleData);

        mBarChartDropCall = (BarChartView) mView.findViewById(R.id.barChartDropCall);
        mBarChartDropCall.setBarChartStyle(mStyleData);

        mBarChartDataSpeed = (BarChartView) mView.findViewById(R.id.barChartDataSpeed);
        mBarChartDataSpeed.setBarChartStyle(mStyleData);

        mBarChartRatShare = (BarChartView) mView.findViewById(R.id.barChartRatShare);
        mBarChartRatShare.setBarChartStyle(mStyleData);

        mBarChartSignalStrengthShare = (BarChartView) mView.findViewById(R.id.barChartSignalStrengthShare);
        mBarChartSignalStrengthShare.setBarChartStyle(mStyleData);

        // These layouts hold the no-data messages; a loader shows either one of them or its chart,
        // never both.
        mLinearLayoutDataSpeed = (LinearLayout) mView.findViewById(R.id.linearLayoutDataSpeed);
        mLinearLayoutDataSpeed.setBackgroundColor(mStyleData.backgroundColorBarChart);

        mLinearLayoutAvailability = (LinearLayout) mView.findViewById(R.id.linearLayoutAvailability);
        mLinearLayoutAvailability.setBackgroundColor(mStyleData.backgroundColorBarChart);

        mLinearLayoutRatShare = (LinearLayout) mView.findViewById(R.id.linearLayoutRatShare);
        mLinearLayoutRatShare.setBackgroundColor(mStyleData.backgroundColorBarChart);

        mLinearLayoutSignalStrengthShare = (LinearLayout) mView.findViewById(R.id.linearLayoutSignalStrengthShare);
        mLinearLayoutSignalStrengthShare.setBackgroundColor(mStyleData.backgroundColorBarChart);

        mLinearLayoutDropCalls = (LinearLayout) mView.findViewById(R.id.linearLayoutDropCall);
        mLinearLayoutDropCalls.setBackgroundColor(mStyleData.backgroundColorBarChart);

        // Each card's click handler runs a new database query on the UI thread before calling
        // goToDetailFragment, which has its own checks.
        mCardViewSpeed = (CardView) mView.findViewById(R.id.cardViewSpeed);
        mCardViewSpeed.setCardBackgroundColor(mStyleData.backgroundColor);
        mCardViewSpeed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The database is queried again on every click, so the detail view opens only if
                // the 7-day window currently holds rows.
                TTRDataSpeedAgg[] rs = mStatsDatabase.getTTRDataSpeedAggForLastDays(DAYS, SortOrder.ASC, Granularity.DAYS);
                if (rs != null && rs.length > 0) {
                    goToDetailFragment(PerformanceDetailFragment.TYPE, PerformanceDetailFragment.TYPE_DATA_SPEED);
                }
            }
        });

        // The signal card needs both stored rows and the flag from the last load, because rows
        // with only unknown samples give no usable share.
        mCardViewSignalStrengthShare = (CardView) mView.findViewById(R.id.cardViewSignalStrengthShare);
        mCardViewSignalStrengthShare.setCardBackgroundColor(mStyleData.backgroundColor);
        mCardViewSignalStrengthShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MpaSignalStrengthAgg[] rs = mStatsDatabase.getMpaSignalStrengthAggForLastDays(DAYS, SortOrder.ASC);
                if (rs != null && rs.length > 0) {
                    // Opens only if rows exist and the last loadSignalStrengthShare found a
                    // known-sample total above zero.
                    if (mEnoughDataSignalStrengthShare) {
                        goToDetailFragment(PerformanceDetailFragment.TYPE, PerformanceDetailFragment.TYPE_SIGNAL_STRENGTHS);
                    }
                }
            }
        });

        // Opens when any drop rows exist, even if they contain no calls, unlike the radio and
        // signal cards, which also check a flag.
        mCardViewDrop = (CardView) mView.findViewById(R.id.cardViewDrop);
        mCardViewDrop.setCardBackgroundColor(mStyleData.backgroundColor);
        mCardViewDrop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                VcDropAgg[] rs = mStatsDatabase.getVcDropAggForLastDays(DAYS, SortOrder.ASC);
                if (rs != null && rs.length > 0) {
                    goToDetailFragment(PerformanceDetailFragment.TYPE, PerformanceDetailFragment.TYPE_DROPPED_CALLS);
                }
            }
        });

        mCardViewRadio = (CardView) mView.findViewById(R.id.cardViewRadio);
        mCardViewRadio.setCardBackgroundColor(mStyleData.backgroundColor);
        mCardViewRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RatShareAgg[] rs = mStatsDatabase.getMpaRatShareAggForLastDays(DAYS, SortOrder.ASC);
                if (rs != null && rs.length > 0) {
                    // Opens only if rows exist and the last loadRatShareAndDataSpeeds found at
                    // least one sample.
                    if (mEnoughDataRatShare) {
                        goToDetailFragment(PerformanceDetailFragment.TYPE, PerformanceDetailFragment.TYPE_TECHNOLOGY_SHARE);
                    }
                }
            }
        });

        // Opens the availability detail when connectivity-test rows exist for the window.
        mCardViewData = (CardView) mView.findViewById(R.id.cardViewData);
        mCardViewData.setCardBackgroundColor(mStyleData.backgroundColor);
        mCardViewData.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view){
                CTSuccessAgg[] rs = mStatsDatabase.getCTSuccessAggForLastDays(DAYS, SortOrder.ASC);
                if (rs != null && rs.length > 0) {
                    goToDetailFragment(PerformanceDetailFragment.TYPE, PerformanceDetailFragment.TYPE_NETWORK_AVAILABILITY);
                }
            }
        });

        // Example: with ydpi 254, pixelPerMm is 10, so width is 140 px, heightLegend 30 px and
        // widthPadding 10 px; each is truncated to int.
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        double pixelPerMm = metrics.ydpi/MILLIMETER_PER_INCH;
        int width = (int)(WIDTH_BAR_TEXT_MM * pixelPerMm);
        int heightLegend = (int)(HEIGHT_LEGEND_MM * pixelPerMm);
        int widthPadding = (int)(WIDTH_PADDING_BAR_TEXT_MM * pixelPerMm);

        // The casts assume each no-data layout sits directly in a FrameLayout; another parent type
        // would throw ClassCastException. The left margin leaves room for the bar labels and the
        // bottom margin for the legend.
        FrameLayout.LayoutParams mBarParams = (FrameLayout.LayoutParams) mLinearLayoutDataSpeed.getLayoutParams();
        mBarParams.setMargins(width, 0, 0, heightLegend);
        mLinearLayoutDataSpeed.setLayoutParams(mBarParams);

        FrameLayout.LayoutParams mBarParamsAvailability = (FrameLayout.LayoutParams) mLinearLayoutAvailability.getLayoutParams();
        mBarParamsAvailability.setMargins(width, 0, 0, heightLegend);
        mLinearLayoutAvailability.setLayoutParams(mBarParamsAvailability);

        FrameLayout.LayoutParams barParametersRatShare = (FrameLayout.LayoutParams) mLinearLayoutRatShare.getLayoutParams();
        barParametersRatShare.setMargins(width, 0, 0, heightLegend);
        mLinearLayoutRatShare.setLayoutParams(barParametersRatShare);

        FrameLayout.LayoutParams barParametersSignalStrengthShare = (FrameLayout.LayoutParams) mLinearLayoutSignalStrengthShare.getLayoutParams();
        barParametersSignalStrengthShare.setMargins(width, 0, 0, heightLegend);
        mLinearLayoutSignalStrengthShare.setLayoutParams(barParametersSignalStrengthShare);

        FrameLayout.LayoutParams barParametersDrop = (FrameLayout.LayoutParams) mLinearLayoutDropCalls.getLayoutParams();
        barParametersDrop.setMargins(width, 0, 0, heightLegend);
        mLinearLayoutDropCalls.setLayoutParams(barParametersDrop);

        // The padding lines the no-data text up with the bar area; the text itself is set later by
        // loadBarData.
        mTextViewDataSpeedNoData = (TextView) mView.findViewById(R.id.textViewDataSpeedNoData);
        mTextViewDataSpeedNoData.setPadding(widthPadding, 0, 0, 0);
        mTextViewDataSpeedNoData.setTextColor(mStyleData.colorBarChartValueOutside);

        mTextViewAvailabilityNoData = (TextView) mView.findViewById(R.id.textViewAvailabilityNoData);
        mTextViewAvailabilityNoData.setPadding(widthPadding, 0, 0, 0);
        mTextViewAvailabilityNoData.setTextColor(mStyleData.colorBarChartValueOutside);

        mTextViewRatShareNoData = (TextView) mView.findViewById(R.id.textViewRatShareNoData);
        mTextViewRatShareNoData.setPadding(widthPadding, 0, 0, 0);
        mTextViewRatShareNoData.setTextColor(mStyleData.colorBarChartValueOutside);

        mTextViewSignalStrengthNoData = (TextView) mView.findViewById(R.id.textViewSignalStrengthShareNoData);
        mTextViewSignalStrengthNoData.setPadding(widthPadding, 0, 0, 0);
        mTextViewSignalStrengthNoData.setTextColor(mStyleData.colorBarChartValueOutside);

        // Kept only as a local: loadBarData never changes its text, so it keeps the text from the
        // layout.
        TextView textViewDropCallNoData = (TextView) mView.findViewById(R.id.textViewDropCallNoData);
        textViewDropCallNoData.setPadding(widthPadding, 0, 0, 0);
        textViewDropCallNoData.setTextColor(mStyleData.colorBarChartValueOutside);

        // Assigned last, so mStatsDatabase is set before onResume calls loadBarData.
        mStatsDatabase = InsightCore.getStatsDatabase();

        return mView;
    }


    /**
     * Opens the detail view for one metric. It builds a PerformanceDetailFragment whose arguments
     * hold the metric code under key, the style, the day window and the dialog setting, swaps it
     * into this fragment's container and then tells the detail-view listener which metric was
     * opened.
     */
    private void goToDetailFragment(String key, int value) {
        // Does nothing unless detail view is enabled and the root view is attached, because the
        // parent's id is needed as the container to replace.
        if (mDetailViewEnabled && mView.getParent() != null) {
            Fragment fragment = new PerformanceDetailFragment();
            Bundle bundle = new Bundle();
            bundle.putInt(key, value);
            // StyleData goes in as a Parcelable, so the detail fragment uses the style as it is at
            // the moment of the tap.
            bundle.putParcelable(PerformanceDetailFragment.STYLE, mStyleData);
            bundle.putInt(PerformanceDetailFragment.DAYS, DAYS);
            bundle.putBoolean(PerformanceDetailFragment.DIALOGCALLBACKS, mReplaceDialogsWithCallback);
            fragment.setArguments(bundle);

            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();

            // On Lollipop and later, Transition objects are set on the fragments themselves;
            // earlier versions use the fragment transaction's custom animations instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Transition fadeTransform = TransitionInflater.from(getContext()).inflateTransition(android.R.transition.fade);
                // The fade-in on return starts 300 ms late, so the detail view can leave before
                // the overview reappears.
                Transition fadeTransformDelay = TransitionInflater.from(getContext()).inflateTransition(android.R.transition.fade)
                        .setStartDelay(300);
                Transition slideTransform = TransitionInflater.from(getContext()).inflateTransition(android.R.transition.slide_top);
                setExitTransition(fadeTransform);              // old Fragment fade out
                setReenterTransition(fadeTransformDelay); // old Fragment fade in
                fragment.setEnterTransition(slideTransform);
            } else {
                // The four resources are the enter, exit, pop-enter and pop-exit animations, in
                // that order.
                fragmentTransaction.setCustomAnimations(R.anim.in_top, R.anim.out_bottom,
                        R.anim.in_bottom, R.anim.out_top);
            }

            // Replaces whatever fragment occupies the parent container, which is expected to be
            // this one.
            fragmentTransaction.replace(((View) mView.getParent()).getId(), fragment);
            // Adding to the back stack lets Back restore this fragment; its onCreateView then
            // returns the cached view, and onResume reloads the data.
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commit();

            // Maps the detail-fragment type code to the matching Types value; a code not listed
            // here opens the view but notifies nobody.
            if (mOnDetailViewCallback != null) {
                switch (value) {
                    case PerformanceDetailFragment.TYPE_TECHNOLOGY_SHARE:
                        mOnDetailViewCallback.onDetailViewOpened(Types.RATSHARE);
                        break;
                    case PerformanceDetailFragment.TYPE_DROPPED_CALLS:
                        mOnDetailViewCallback.onDetailViewOpened(Types.DROPPEDCALLS);
                        break;
                    case PerformanceDetailFragment.TYPE_DATA_SPEED:
                        mOnDetailViewCallback.onDetailViewOpened(Types.DATASPEED);
                        break;
                    case PerformanceDetailFragment.TYPE_NETWORK_AVAILABILITY:
                        mOnDetailViewCallback.onDetailViewOpened(Types.DATAAVAILABILITY);
                        break;
                    case PerformanceDetailFragment.TYPE_SIGNAL_STRENGTHS:
                        mOnDetailViewCallback.onDetailViewOpened(Types.SIGNALSTRENGTHSHARE);
                        break;
                }
            }
        }
    }

    /**
     * Sets the no-data messages for the current state, then refreshes all five tiles from the
     * database. Called from onResume and open to subclasses; it needs onCreateView to have run,
     * since it uses the views and mStatsDatabase.
     */
    protected void loadBarData() {

        // Default message for the speed, radio and signal tiles; replaced by the inactive message
        // when performance collection is off.
        String notEnoughData = getString(R.string.not_enough_data);

        if (mPerformanceActivated) {
            // Availability gets its own message, so power-save mode can be named as the reason for
            // missing data.
            if (DeviceController.getDeviceInfo(getContext()).PowerSaveMode == ThreeState.Enabled) {
                mTextViewAvailabilityNoData.setText(R.string.no_reliable_data_power_saving);
            } else {
                mTextViewAvailabilityNoData.setText(R.string.not_enough_data);
            }
        } else {
            mTextViewAvailabilityNoData.setText(R.string.performance_inactive);
            notEnoughData = getString(R.string.performance_inactive);
        }
        mTextViewDataSpeedNoData.setText(notEnoughData);
        mTextViewRatShareNoData.setText(notEnoughData);
        mTextViewSignalStrengthNoData.setText(notEnoughData);

        // Each loader runs its own query and writes only its own tiles and flag, so the order only
        // sets the order of the queries.
        loadDroppedCalls();
        loadRatShareAndDataSpeeds();
        loadDataAvailability();
        loadSignalStrengthShare();
    }

    /**
     * Builds the availability tile from connectivity-test aggregates: for mobile and Wi-Fi
     * separately, successes over attempts across the window, as a percentage. There is one bar per
     * network type with at least one attempt, mobile first.
     */
    private void loadDataAvailability() {
        boolean enoughData = false;
        int barsCount = 0;

        double dataConnectivitySuccessRateMobile = 0;
        double dataConnectivitySuccessRateNonCellular = 0;

        int totalDataMobileConnectivityCount = 0;
        int totalDataNonCellularConnectivityCount = 0;

        int latencyMobileMin = Integer.MAX_VALUE;
        int latency2GMin = Integer.MAX_VALUE;
        int latency3GMin = Integer.MAX_VALUE;
        int latency4GMin = Integer.MAX_VALUE;
        int latencyNonCellularMin = Integer.MAX_VALUE;

        // A null result leaves every count at zero, so the tile shows the no-data layout.
        CTSuccessAgg[] ctSuccessAggs = mStatsDatabase.getCTSuccessAggForLastDays(DAYS, SortOrder.ASC);

        if (ctSuccessAggs != null) {
            int totalDataMobileConnectivitySuccessful = 0;
            int totalDataNonCellularConnectivitySuccessful = 0;

            // Sums attempts and successes per network type over all rows, so busy days weigh more
            // than quiet ones.
            for (CTSuccessAgg ctSuccessAgg : ctSuccessAggs) {
                totalDataMobileConnectivityCount += ctSuccessAgg.mobileCount;
                totalDataMobileConnectivitySuccessful += ctSuccessAgg.mobileSuccess;
                totalDataNonCellularConnectivityCount += ctSuccessAgg.wifiCount;
                totalDataNonCellularConnectivitySuccessful += ctSuccessAgg.wifiSuccess;

                if (ctSuccessAgg.mobileMinLatency > 0) {
                    latencyMobileMin = Math.min(ctSuccessAgg.mobileMinLatency,latencyMobileMin);
                }
                if (ctSuccessAgg.mobileMinLatency2G> 0) {
                    latency2GMin = Math.min(ctSuccessAgg.mobileMinLatency2G,latency2GMin);
                }
                if (ctSuccessAgg.mobileMinLatency3G> 0) {
                    latency3GMin = Math.min(ctSuccessAgg.mobileMinLatency3G,latency3GMin);
                }
                if (ctSuccessAgg.mobileMinLatency4G> 0) {
                    latency4GMin = Math.min(ctSuccessAgg.mobileMinLatency4G,latency4GMin);
                }
                if (ctSuccessAgg.wifiMinLatency > 0) {
                    latencyNonCellularMin = Math.min(ctSuccessAgg.wifiMinLatency,latencyNonCellularMin);
                }
            }

            // Example: 45 successes in 50 mobile attempts give 90.0. The division is done in
            // double so integer division cannot truncate it to 0.
            if (totalDataMobileConnectivityCount > 0) {
                enoughData = true;
                barsCount += 1;
                dataConnectivitySuccessRateMobile = ((double)totalDataMobileConnectivitySuccessful / (double)totalDataMobileConnectivityCount) * 100;
            }
            if (totalDataNonCellularConnectivityCount > 0) {
                enoughData = true;
                barsCount += 1;
                dataConnectivitySuccessRateNonCellular = ((double)totalDataNonCellularConnectivitySuccessful / (double)totalDataNonCellularConnectivityCount) * 100;
            }
        }
        BarData barDataAvailability = new BarData();
        barDataAvailability.minValue = 0;
        barDataAvailability.maxValue = 100;
        barDataAvailability.numberOfDecimals = 0;
        // The array length equals the number of network types with attempts, from 0 to 2; when it
        // is 0 the chart still gets empty data but is hidden below.
        barDataAvailability.items = new BarItem[barsCount];

        int barIndex = 0;
        if (totalDataMobileConnectivityCount > 0) {
            barDataAvailability.items[barIndex++] = new BarItem(getString(R.string.technology_mobile), dataConnectivitySuccessRateMobile, "%");
        }
        if (totalDataNonCellularConnectivityCount > 0) {
            // The Wi-Fi bar takes index 1 when a mobile bar exists, otherwise index 0, which
            // barIndex already holds.
            barDataAvailability.items[barIndex] = new BarItem(getString(R.string.technology_wifi), dataConnectivitySuccessRateNonCellular, "%");
        }
        mBarChartAvailability.setData(barDataAvailability);
        
        if (!enoughData) {
            mLinearLayoutAvailability.setVisibility(View.VISIBLE);
            mBarChartAvailability.setVisibility(View.GONE);
        } else {
            mLinearLayoutAvailability.setVisibility(View.GONE);
            mBarChartAvailability.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Fills the radio-share and data-speed tiles together because they share one bar layout. A
     * technology gets a bar in both charts when it has a rounded share of at least 1% or any peak
     * speed, so equal indices in the two charts always stand for the same technology.
     */
    private void loadRatShareAndDataSpeeds() {
        // Reset first, so that a null or empty query leaves the radio card unable to open.
        mEnoughDataRatShare = false;
        RatShareAgg[] ratShareAggs = mStatsDatabase.getMpaRatShareAggForLastDays(DAYS, SortOrder.ASC);

        long totalRatShareSamples = 0;
        long totalRatShareSamples2G = 0;
        long totalRatShareSamples3G = 0;
        long totalRatShareSamples4G = 0;
        long totalRatShareSamplesWifi = 0;
        double ratShare2G = 0;
        double ratShare3G = 0;
        double ratShare4G = 0;
        double ratShareWifi = 0;

        if (ratShareAggs != null) {
            for (RatShareAgg ratShareAgg : ratShareAggs) {
                totalRatShareSamples2G = totalRatShareSamples2G + ratShareAgg.samples2g;
                totalRatShareSamples3G = totalRatShareSamples3G + ratShareAgg.samples3g;
                totalRatShareSamples4G = totalRatShareSamples4G + ratShareAgg.samples4g;
                totalRatShareSamplesWifi = totalRatShareSamplesWifi + ratShareAgg.samplesWifi;
            }
            // The share denominator counts all four technologies, Wi-Fi included, so the four
            // shares add up to 100.
            totalRatShareSamples = totalRatShareSamples2G + totalRatShareSamples3G + totalRatShareSamples4G + totalRatShareSamplesWifi;

            if (totalRatShareSamples > 0) {
                if (totalRatShareSamples2G > 0) {
                    // Example: 30 2G samples out of 200 give 15.0; a technology with no samples
                    // keeps 0.
                    ratShare2G = ((double) totalRatShareSamples2G / (double) totalRatShareSamples) * 100;
                }
                if (totalRatShareSamples3G > 0) {
                    ratShare3G = ((double) totalRatShareSamples3G / (double) totalRatShareSamples) * 100;
                }
                if (totalRatShareSamples4G > 0) {
                    ratShare4G = ((double) totalRatShareSamples4G / (double) totalRatShareSamples) * 100;
                }
                if (totalRatShareSamplesWifi > 0) {
                    ratShareWifi = ((double) totalRatShareSamplesWifi / (double) totalRatShareSamples) * 100;
                }
                mEnoughDataRatShare = true;
            }
        }

        double maxDataSpeed2G = 0;
        double maxDataSpeed3G = 0;
        double maxDataSpeed4G = 0;
        double maxDataSpeedWifi = 0;

        TTRDataSpeedAgg[] ttrDataSpeedAggs = mStatsDatabase.getTTRDataSpeedAggForLastDays(DAYS, SortOrder.ASC, Granularity.DAYS);
        if (ttrDataSpeedAggs != null) {

            for (TTRDataSpeedAgg ttrDataSpeedAgg : ttrDataSpeedAggs) {
                // Keeps the highest value per technology over all rows, so one good day decides
                // the bar.
                maxDataSpeed2G = Math.max(ttrDataSpeedAgg.maxDataSpeed2G, maxDataSpeed2G);
                maxDataSpeed3G = Math.max(ttrDataSpeedAgg.maxDataSpeed3G, maxDataSpeed3G);
                maxDataSpeed4G = Math.max(ttrDataSpeedAgg.maxDataSpeed4G, maxDataSpeed4G);
                maxDataSpeedWifi = Math.max(ttrDataSpeedAgg.maxDataSpeedWifi, maxDataSpeedWifi);
            }
            // Divides by 1000 before the value is labelled kbps; a zero peak stays zero, so the
            // zero flags below still work.
            if (maxDataSpeed2G > 0) {
                maxDataSpeed2G = maxDataSpeed2G/1000;
            }
            if (maxDataSpeed3G > 0) {
                maxDataSpeed3G = maxDataSpeed3G/1000;
            }
            if (maxDataSpeed4G > 0) {
                maxDataSpeed4G = maxDataSpeed4G/1000;
            }
            if (maxDataSpeedWifi > 0) {
                maxDataSpeedWifi = maxDataSpeedWifi / 1000;
            }
        }

        BarData barDataSpeed = new BarData();
        barDataSpeed.numberOfDecimals = 0;
        barDataSpeed.minValue = 0;
        // The axis maximum doubles from 50000 to 100000 when the 4G or Wi-Fi peak goes past 50000;
        // 2G and 3G are not checked. Example: a 4G peak of 62000 after division gives an axis of
        // 100000.
        if (maxDataSpeed4G > 50000 || maxDataSpeedWifi > 50000) {
            barDataSpeed.maxValue = 100000;
        } else {
            barDataSpeed.maxValue = 50000;
        }

        BarData barDataRatShare = new BarData();
        barDataRatShare.minValue = 0;
        barDataRatShare.maxValue = 100;
        barDataRatShare.numberOfDecimals = 0;

        int roundedPercent2G = 0;
        int roundedPercent3G = 0;
        int roundedPercent4G = 0;
        int roundedPercentWifi = 0;

        // Rounds the four shares to whole numbers that add up to 100, in the order
        // SortUtils.sortByValue returns them.
        if (totalRatShareSamples > 0) {
            HashMap<Integer, Double> unsortMapPercent = new HashMap<Integer, Double>();
            unsortMapPercent.put(1, ratShareWifi);
            unsortMapPercent.put(2, ratShare2G);
            unsortMapPercent.put(3, ratShare3G);
            unsortMapPercent.put(4, ratShare4G);

            // sort the map; the last entry takes the remainder so the rounded shares add up to 100
            int percentInSum = 0;
            Map<Integer, Double> sortedMapPercent = SortUtils.sortByValue(unsortMapPercent);
            // Equals the number of entries put in the map, so the fourth entry visited is the one
            // that takes the remainder.
            int number = 4;
            int mapNr = 0;
            for (Map.Entry<Integer, Double> entry : sortedMapPercent.entrySet()) {
                mapNr += 1;
                switch (entry.getKey()) {
                    case 1:
                        if (mapNr < number) {
                            roundedPercentWifi = (int) Math.round(entry.getValue());
                            percentInSum = percentInSum + roundedPercentWifi;
                        } else roundedPercentWifi = 100 - percentInSum;
                        break;
                    case 2:
                        if (mapNr < number) {
                            roundedPercent2G = (int) Math.round(entry.getValue());
                            percentInSum = percentInSum + roundedPercent2G;
                        } else roundedPercent2G = 100 - percentInSum;
                        break;
                    case 3:
                        if (mapNr < number) {
                            roundedPercent3G = (int) Math.round(entry.getValue());
                            percentInSum = percentInSum + roundedPercent3G;
                        } else roundedPercent3G = 100 - percentInSum;
                        break;
                    case 4:
                        if (mapNr < number) {
                            roundedPercent4G = (int) Math.round(entry.getValue());
                            percentInSum = percentInSum + roundedPercent4G;
                        } else roundedPercent4G = 100 - percentInSum;
                        break;
                }
            }
        }

        int barsCount = 0;
        // A technology with a peak speed but a share that rounds to 0 still gets a bar in both
        // charts.
        boolean hasSamples2G = (roundedPercent2G >= 1 || maxDataSpeed2G > 0);
        boolean hasSamples3G = (roundedPercent3G >= 1 || maxDataSpeed3G > 0);
        boolean hasSamples4G = (roundedPercent4G >= 1 || maxDataSpeed4G > 0);
        boolean hasSamplesWifi = (roundedPercentWifi >= 1 || maxDataSpeedWifi > 0);

        if (hasSamples2G) {
            barsCount += 1;
        }
        if (hasSamples3G) {
            barsCount += 1;
        }
        if (hasSamples4G) {
            barsCount += 1;
        }
        if (hasSamplesWifi) {
            barsCount += 1;
        }


        // The charts get new data only when at least one bar exists; otherwise they keep their old
        // data and are hidden below.
        if (barsCount > 0) {
            barDataRatShare.items = new BarItem[barsCount];
            barDataSpeed.items = new BarItem[barsCount];
            int i = 0;

            if (hasSamples2G == true) {
                // The last argument is true exactly when the value is zero, which happens when the
                // bar exists only because of the other chart.
                barDataSpeed.items[i] = new BarItem("2G", maxDataSpeed2G, "kbps", maxDataSpeed2G == 0);
                // Passes ZeroValueEnum.LessThanOne with the zero flag, so a share that rounded to
                // 0 is handled by the chart rather than treated as missing.
                barDataRatShare.items[i] = new BarItem("2G", roundedPercent2G, "%", roundedPercent2G == 0, ZeroValueEnum.LessThanOne);
                i += 1;
            }
            if (hasSamples3G == true) {
                barDataSpeed.items[i] = new BarItem("3G", maxDataSpeed3G, "kbps", maxDataSpeed3G == 0);
                barDataRatShare.items[i] = new BarItem("3G", roundedPercent3G, "%", roundedPercent3G == 0, ZeroValueEnum.LessThanOne);
                i += 1;
            }
            if (hasSamples4G == true) {
                barDataSpeed.items[i] = new BarItem("4G", maxDataSpeed4G, "kbps", maxDataSpeed4G == 0);
                barDataRatShare.items[i] = new BarItem("4G", roundedPercent4G, "%", roundedPercent4G == 0, ZeroValueEnum.LessThanOne);
                i += 1;
            }
            // Wi-Fi is always last, so no index step is needed after it.
            if (hasSamplesWifi == true) {
                barDataSpeed.items[i] = new BarItem(getString(R.string.technology_wifi), maxDataSpeedWifi, "kbps", maxDataSpeedWifi == 0);
                barDataRatShare.items[i] = new BarItem(getString(R.string.technology_wifi), roundedPercentWifi, "%", roundedPercentWifi == 0, ZeroValueEnum.LessThanOne);
            }
            mBarChartDataSpeed.setData(barDataSpeed);
            mBarChartRatShare.setData(barDataRatShare);
        }
        // Both tiles switch together, since they share the same bar set.
        if (barsCount == 0) {
            mLinearLayoutRatShare.setVisibility(View.VISIBLE);
            mBarChartRatShare.setVisibility(View.GONE);
            mLinearLayoutDataSpeed.setVisibility(View.VISIBLE);
            mBarChartDataSpeed.setVisibility(View.GONE);
        } else {
            mLinearLayoutRatShare.setVisibility(View.GONE);
            mBarChartRatShare.setVisibility(View.VISIBLE);
            mLinearLayoutDataSpeed.setVisibility(View.GONE);
            mBarChartDataSpeed.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds the single-bar dropped-call tile: drops over voice calls for 2G, 3G and 4G together
     * across the window, as a percentage.
     */
    private void loadDroppedCalls() {
        VcDropAgg[] vcDropAggs = mStatsDatabase.getVcDropAggForLastDays(DAYS, SortOrder.ASC);
        double droppedCallsPercentage = 0;

        if (vcDropAggs != null) {
            int drops = 0;
            int voiceCalls = 0;
            for (VcDropAgg vcDropAgg : vcDropAggs) {
                // Each row adds its calls and drops of all three technologies, so the result is
                // one overall rate, not one per technology.
                voiceCalls += vcDropAgg.voiceCalls2g + vcDropAgg.voiceCalls3g + vcDropAgg.voiceCalls4g;
                drops += vcDropAgg.drops2g + vcDropAgg.drops3g + vcDropAgg.drops4g;
            }
            if (voiceCalls > 0) {
                // Example: 3 drops in 200 calls give 1.5, shown with one decimal. With no calls
                // the rate stays 0.
                droppedCallsPercentage = ((double) drops / (double) voiceCalls) * 100.0;
            }
        }
        BarData barDataDroppedCalls = new BarData();
        barDataDroppedCalls.minValue = 0;
        // A cap of 10 is set next to the 100 maximum; how the chart uses it is up to BarChartView.
        barDataDroppedCalls.capValue = 10;
        barDataDroppedCalls.maxValue = 100;
        barDataDroppedCalls.numberOfDecimals = 1;
        barDataDroppedCalls.items = new BarItem[1];
        barDataDroppedCalls.items[0] = new BarItem("", droppedCallsPercentage, "%");

        mBarChartDropCall.setData(barDataDroppedCalls);

        // Visibility depends only on whether performance is active, not on data, so an active tile
        // with no calls shows a 0% bar.
        if (mPerformanceActivated) {
            mLinearLayoutDropCalls.setVisibility(View.GONE);
            mBarChartDropCall.setVisibility(View.VISIBLE);
        } else {
            mLinearLayoutDropCalls.setVisibility(View.VISIBLE);
            mBarChartDropCall.setVisibility(View.GONE);
        }
    }

    /**
     * Builds the five-bar signal tile from mobile signal-level samples. Each level's share is its
     * count over the known samples, meaning the total minus the unknown samples, rounded so the
     * five bars add up to 100.
     */
    private void loadSignalStrengthShare() {
        mEnoughDataSignalStrengthShare = false;
        MpaSignalStrengthAgg[] mpaSignalStrengthShareAggs = mStatsDatabase.getMpaSignalStrengthAggForLastDays(DAYS, SortOrder.ASC);

        long totalsignalStrengthShareSamples = 0;
        long totalsignalStrengthShareSamplesBad = 0;
        long totalsignalStrengthShareSamplesExcellent = 0;
        long totalsignalStrengthShareSamplesFair = 0;
        long totalsignalStrengthShareSamplesGood = 0;
        long totalsignalStrengthShareSamplesPoor = 0;
        double signalStrengthShareBad = 0;
        double signalStrengthShareExcellent = 0;
        double signalStrengthShareFair = 0;
        double signalStrengthShareGood = 0;
        double signalStrengthSharePoor = 0;

        if (mpaSignalStrengthShareAggs != null) {
            for (MpaSignalStrengthAgg mpaSignalStrengthShareAgg : mpaSignalStrengthShareAggs) {
                // The total is added and the unknown count subtracted for each row, so after the
                // loop it holds known samples only.
                totalsignalStrengthShareSamples = totalsignalStrengthShareSamples + mpaSignalStrengthShareAgg.signalStrengthShareMobile.getSamplesTotal();
                totalsignalStrengthShareSamplesBad = totalsignalStrengthShareSamplesBad + mpaSignalStrengthShareAgg.signalStrengthShareMobile.getSamplesBad();
                totalsignalStrengthShareSamplesExcellent = totalsignalStrengthShareSamplesExcellent + mpaSignalStrengthShareAgg.signalStrengthShareMobile.getSamplesExcellent();
                totalsignalStrengthShareSamplesFair = totalsignalStrengthShareSamplesFair + mpaSignalStrengthShareAgg.signalStrengthShareMobile.getSamplesFair();
                totalsignalStrengthShareSamplesGood = totalsignalStrengthShareSamplesGood + mpaSignalStrengthShareAgg.signalStrengthShareMobile.getSamplesGood();
                totalsignalStrengthShareSamplesPoor = totalsignalStrengthShareSamplesPoor + mpaSignalStrengthShareAgg.signalStrengthShareMobile.getSamplesPoor();
                totalsignalStrengthShareSamples = totalsignalStrengthShareSamples - mpaSignalStrengthShareAgg.signalStrengthShareMobile.getSamplesUnknown();
            }

            // Example: 100 samples with 20 unknown leave 80 known; 40 excellent samples then give
            // 50.0.
            if (totalsignalStrengthShareSamples > 0) {
                signalStrengthShareBad = ((double) totalsignalStrengthShareSamplesBad / (double) totalsignalStrengthShareSamples) * 100;
                signalStrengthShareExcellent = ((double) totalsignalStrengthShareSamplesExcellent / (double) totalsignalStrengthShareSamples) * 100;
                signalStrengthShareFair = ((double) totalsignalStrengthShareSamplesFair / (double) totalsignalStrengthShareSamples) * 100;
                signalStrengthShareGood = ((double) totalsignalStrengthShareSamplesGood / (double) totalsignalStrengthShareSamples) * 100;
                signalStrengthSharePoor = ((double) totalsignalStrengthShareSamplesPoor / (double) totalsignalStrengthShareSamples) * 100;

                mEnoughDataSignalStrengthShare = true;
            }
        }

        int roundedExcellentPercent = 0;
        int roundedGoodPercent = 0;
        int roundedFairPercent = 0;
        int roundedPoorPercent = 0;
        int roundedBadPercent = 0;

        // Same remainder rounding as the radio share, over five entries, so the fifth entry
        // visited takes 100 minus the sum of the others.
        if (totalsignalStrengthShareSamples > 0) {

            HashMap<Integer, Double> unsortMapPercent = new HashMap<Integer, Double>();
            unsortMapPercent.put(1, signalStrengthShareExcellent);
            unsortMapPercent.put(2, signalStrengthShareGood);
            unsortMapPercent.put(3, signalStrengthShareFair);
            unsortMapPercent.put(4, signalStrengthSharePoor);
            unsortMapPercent.put(5, signalStrengthShareBad);

            // sort the map; the last entry takes the remainder so the rounded shares add up to 100
            int percentInSum = 0;
            Map<Integer, Double> sortedMapPercent = SortUtils.sortByValue(unsortMapPercent);
            int number = 5;
            int mapNr = 0;
            for (Map.Entry<Integer, Double> entry : sortedMapPercent.entrySet()) {
                mapNr += 1;
                switch (entry.getKey()) {
                    case 1:
                        if (mapNr < number) {
                            roundedExcellentPercent = (int) Math.round(entry.getValue());
                            percentInSum = percentInSum + roundedExcellentPercent;
                        } else roundedExcellentPercent = 100 - percentInSum;
                        break;
                    case 2:
                        if (mapNr < number) {
                            roundedGoodPercent = (int) Math.round(entry.getValue());
                            percentInSum = percentInSum + roundedGoodPercent;
                        } else roundedGoodPercent = 100 - percentInSum;
                        break;
                    case 3:
                        if (mapNr < number) {
                            roundedFairPercent = (int) Math.round(entry.getValue());
                            percentInSum = percentInSum + roundedFairPercent;
                        } else roundedFairPercent = 100 - percentInSum;
                        break;
                    case 4:
                        if (mapNr < number) {
                            roundedPoorPercent = (int) Math.round(entry.getValue());
                            percentInSum = percentInSum + roundedPoorPercent;
                        } else roundedPoorPercent = 100 - percentInSum;
                        break;
                    case 5:
                        if (mapNr < number) {
                            roundedBadPercent = (int) Math.round(entry.getValue());
                            percentInSum = percentInSum + roundedBadPercent;
                        } else roundedBadPercent = 100 - percentInSum;
                        break;
                }
            }
        }

        BarData barDataSignalStrengthShare = new BarData();
        barDataSignalStrengthShare.minValue = 0;
        barDataSignalStrengthShare.maxValue = 100;
        barDataSignalStrengthShare.numberOfDecimals = 0;

        // There are always exactly five bars in fixed order from excellent to bad, even when a
        // share is 0, unlike the other tiles.
        barDataSignalStrengthShare.items = new BarItem[5];
        int i = 0;

        barDataSignalStrengthShare.items[i++]= new BarItem(getString(R.string.signal_level_excellent), roundedExcellentPercent, "%");
        barDataSignalStrengthShare.items[i++] = new BarItem(getString(R.string.signal_level_good), roundedGoodPercent, "%");
        barDataSignalStrengthShare.items[i++] = new BarItem(getString(R.string.signal_level_fair), roundedFairPercent, "%");
        barDataSignalStrengthShare.items[i++] = new BarItem(getString(R.string.signal_level_poor), roundedPoorPercent, "%");
        barDataSignalStrengthShare.items[i++] = new BarItem(getString(R.string.signal_level_bad), roundedBadPercent, "%");
        mBarChartSignalStrengthShare.setData(barDataSignalStrengthShare);

        // With no known samples the chart holds five zero bars but is hidden behind the no-data
        // layout.
        if (!mEnoughDataSignalStrengthShare) {
            mLinearLayoutSignalStrengthShare.setVisibility(View.VISIBLE);
            mBarChartSignalStrengthShare.setVisibility(View.GONE);
        } else {
            mLinearLayoutSignalStrengthShare.setVisibility(View.GONE);
            mBarChartSignalStrengthShare.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Handles the five info buttons registered in onCreateView. Each one sends its Types value
     * with resolved header and text strings to the listener, or shows the same strings in a
     * dialog, depending on mReplaceDialogsWithCallback.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.imageViewInfoData) {
            // If callbacks are chosen but the host does not implement the listener, the tap does
            // nothing; no dialog is shown as a fallback.
            if (mReplaceDialogsWithCallback) {
                if (mOnInfoIconClickedCallback != null) {
                    mOnInfoIconClickedCallback.onInfoIconClicked(Types.DATAAVAILABILITY, getString(R.string.tile_availability_header), getString(R.string.tile_availability));
                }
            } else {
                showExplanationDialog(R.string.tile_availability_header, R.string.tile_availability);
            }
        } else if (view.getId() == R.id.imageViewInfoDrop) {
            if (mReplaceDialogsWithCallback) {
                if (mOnInfoIconClickedCallback != null) {
                    mOnInfoIconClickedCallback.onInfoIconClicked(Types.DROPPEDCALLS, getString(R.string.tile_drop_header), getString(R.string.tile_drop));
                }
            } else {
                showExplanationDialog(R.string.tile_drop_header, R.string.tile_drop);
            }
        } else if (view.getId() == R.id.imageViewInfoRadio) {
            if (mReplaceDialogsWithCallback) {
                if (mOnInfoIconClickedCallback != null) {
                    mOnInfoIconClickedCallback.onInfoIconClicked(Types.RATSHARE, getString(R.string.tile_radio_header), getString(R.string.tile_radio));
                }
            } else {
                showExplanationDialog(R.string.tile_radio_header, R.string.tile_radio);
            }
        } else if (view.getId() == R.id.imageViewInfoSpeed) {
            if (mReplaceDialogsWithCallback) {
                if (mOnInfoIconClickedCallback != null) {
                    mOnInfoIconClickedCallback.onInfoIconClicked(Types.DATASPEED, getString(R.string.tile_data_header), getString(R.string.tile_data));
                }
            } else {
                showExplanationDialog(R.string.tile_data_header, R.string.tile_data);
            }
        } else if (view.getId() == R.id.imageViewInfoSignalStrengthShare) {
            if (mReplaceDialogsWithCallback) {
                if (mOnInfoIconClickedCallback != null) {
                    mOnInfoIconClickedCallback.onInfoIconClicked(Types.SIGNALSTRENGTHSHARE, getString(R.string.tile_signal_strengths_header), getString(R.string.tile_signals));
                }
            } else {
                showExplanationDialog(R.string.tile_signal_strengths_header, R.string.tile_signals);
            }
        }
    }

    /**
     * Shows a title-less dialog with the given header and text resources from the
     * dialog_custom_message_single layout; its OK button closes it. It needs getActivity() to be
     * non-null, that is, the fragment must be attached.
     */
    private void showExplanationDialog(int headerTextId, int explanationTextId) {

        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_custom_message_single);

        TextView textViewTitle = (TextView) dialog.findViewById(R.id.textViewTitle);
        textViewTitle.setText(headerTextId);

        TextView textViewContent = (TextView) dialog.findViewById(R.id.textViewContent);
        textViewContent.setText(explanationTextId);

        Button buttonOk = (Button) dialog.findViewById(R.id.buttonOk);
        buttonOk.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // cancel() closes the dialog and also triggers any cancel listener, though none is
                // set here.
                dialog.cancel();
            }
        });
        dialog.show();
    }

    @Override
    public void onResume() {
        super.onResume();
        loadBarData();
    }

    @Override
    public void onPause() {
        super.onPause();

        enableBarChartAnimation(false);
    }

    /**
     * disableAnimation gets the inverse, so true turns animation on for all five charts and false
     * turns it off.
     */
    protected void enableBarChartAnimation(boolean animated) {
        mBarChartAvailability.disableAnimation(!animated);
        mBarChartSignalStrengthShare.disableAnimation(!animated);
        mBarChartDataSpeed.disableAnimation(!animated);
        mBarChartDropCall.disableAnimation(!animated);
        mBarChartRatShare.disableAnimation(!animated);
    }



    /**
     * These colour setters only change the shared StyleData. Header, icon, card and layout colours
     * are applied in the first onCreateView, so they must be set before it; the charts and any
     * later detail fragment read the same object.
     */
    protected void setIconColor(int iconColor) {
        mStyleData.iconColor = iconColor;
    }

    protected void setInfoIconColor(int infoIconColor) {
        mStyleData.infoIconColor = infoIconColor;
    }

    protected void setBackgroundColor(int backgroundColor) {
        mStyleData.backgroundColor = backgroundColor;
    }

    protected void setHeaderTextColor(int headerTextColor) {
        mStyleData.headerTextColor = headerTextColor;
    }

    protected void setColorBarLegend(int colorBarLegend) {

        mStyleData.colorBarLegend = colorBarLegend;
    }



    protected void setColorBarChart(int colorBarChart) {
        mStyleData.colorBarChart = colorBarChart;
    }

    protected void setColorBarChartValue(int colorBarChartValue) {
        mStyleData.colorBarChartValue = colorBarChartValue;
    }

    protected void setColorChartLegend(int colorChartLegend) {
        mStyleData.colorChartLegend = colorChartLegend;
    }

    protected void setColorBarChartValueOutside(int colorBarChartValueOutside){
        mStyleData.colorBarChartValueOutside = colorBarChartValueOutside;
    }

    protected void setBackgroundColorBarChart(int backgroundColorBarChart){
        mStyleData.backgroundColorBarChart = backgroundColorBarChart;
    }

    /**
     * Stored in StyleData for the charts and the detail fragment; the no-data text views here get
     * their text from string resources in loadBarData.
     */
    protected void setNotEnoughDataBarText(String notEnoughDataText){
        mStyleData.notEnoughDataBarText = notEnoughDataText;
    }

    protected void setShadow9Patch(int shadow9PatchId){
        mStyleData.shadow9PatchId = shadow9PatchId;
    }

    /**
     * Read by goToDetailFragment on each card tap, so it can be changed at any time.
     */
    protected void setDetailViewEnabled(boolean enabled) {
        mDetailViewEnabled = enabled;
    }

    /**
     * Read on each info tap and copied into the detail fragment's arguments when it opens.
     */
    protected void replaceDialogsWithCallback(boolean replaceDialogsWithCallback) {
        mReplaceDialogsWithCallback = replaceDialogsWithCallback;
    }

    /**
     * Replaces the whole style object. Views already styled in onCreateView and charts given the
     * old object keep it; later detail fragments get the new one.
     */
    protected void setStyleData(StyleData styleData) {
        mStyleData = styleData;
    }

    /**
     * Takes effect on the next loadBarData, which switches the no-data messages and the
     * dropped-call tile's visibility.
     */
    protected void setPerformanceActivated(boolean active) { mPerformanceActivated = active; }
}
