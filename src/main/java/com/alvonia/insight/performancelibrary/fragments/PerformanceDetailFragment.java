/*
 * Shows the detail screen for one of five network metrics: a chart of the last mDays of aggregates
 * above a list of the same data. onCreateView reads the fragment arguments, fills exactly one
 * aggregate array from the stats database and builds the list adapter. onViewCreated then turns
 * that array into an AChartEngine view inside mGraphContainer and adds a list header, which either
 * moves and fades the chart on scroll or only pads the list. Activity callbacks are captured in
 * onAttach, used by the info icon and told of closing in onDestroy. setTransitionNameSuffix must
 * be called before the view is created for its suffix to apply.
 */
package com.alvonia.insight.performancelibrary.fragments;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v7.widget.CardView;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alvonia.insight.InsightCore;
import com.alvonia.insight.database.Granularity;
import com.alvonia.insight.database.SortOrder;
import com.alvonia.insight.database.metrics.CTSuccessAgg;
import com.alvonia.insight.database.metrics.MpaSignalStrengthAgg;
import com.alvonia.insight.database.metrics.RatShareAgg;
import com.alvonia.insight.database.metrics.TTRDataSpeedAgg;
import com.alvonia.insight.database.metrics.VcDropAgg;
import com.alvonia.insight.performancelibrary.R;
import com.alvonia.insight.performancelibrary.adapters.DetailAdapter;
import com.alvonia.insight.performancelibrary.data.StyleData;
import com.alvonia.insight.performancelibrary.data.Types;
import com.alvonia.insight.performancelibrary.interfaces.OnDetailViewListener;
import com.alvonia.insight.performancelibrary.interfaces.OnInfoIconClickedListener;
import com.alvonia.insight.performancelibrary.ui.SingleLineTextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.BarChart;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;
import org.achartengine.tools.PanListener;
import org.achartengine.tools.ZoomEvent;
import org.achartengine.tools.ZoomListener;
import org.achartengine.util.MathHelper;

/**
 * List fragment whose whole behaviour is chosen by mType, one of the TYPE_* codes below; a value
 * outside 1..5 gives no title, no data, no adapter and no chart.
 */
public class PerformanceDetailFragment extends ListFragment implements View.OnClickListener {

    /**
     * Log tag taken from the class name, used when the host does not implement a callback
     * interface.
     */
    private static final String TAG = PerformanceDetailFragment.class.getSimpleName();

    /**
     * Metric codes passed in the TYPE argument; onCreateView, onViewCreated, onClick and onDestroy
     * each switch on them, so adding a metric means adding a case to all four.
     */
    public static final int TYPE_TECHNOLOGY_SHARE = 1;
    public static final int TYPE_DROPPED_CALLS = 2;
    public static final int TYPE_DATA_SPEED = 3;
    public static final int TYPE_NETWORK_AVAILABILITY = 4;
    public static final int TYPE_SIGNAL_STRENGTHS = 5;

    /**
     * Argument keys read in onCreateView: STYLE holds a Parcelable StyleData, TYPE and DAYS hold
     * ints, and DIALOGCALLBACKS holds a boolean.
     */
    protected static final String STYLE = "STYLE";
    protected static final String TYPE = "TYPE";
    protected static final String DAYS = "DAYS";
    protected static final String DIALOGCALLBACKS = "DIALOGCALLBACKS";

    /**
     * Appended to the layout's transition names on Lollipop and newer; it is only read in
     * onCreateView, so a value set later has no effect on the current view.
     */
    private String mTransitionNameSuffix;

    /**
     * Quarter-granularity data speed aggregates used only for the line chart; the list for this
     * type uses a separate day-granularity query.
     */
    private TTRDataSpeedAgg[] mTTRDataSpeedAggQuarters;

    /**
     * Per-day voice call aggregates; they feed both the list adapter and the drop percentage
     * chart.
     */
    private VcDropAgg[] mVcDropAggs;

    private CTSuccessAgg[] mCTSuccessAgg;

    private RatShareAgg[] mRatShareAgg;

    private MpaSignalStrengthAgg[] mMpaSignalStrengthShareAgg;

    /**
     * Colours for the header text and for every chart series, read from the STYLE argument; the
     * chart builders read it directly, so it must be set before onViewCreated runs.
     */
    private StyleData mStyleData;

    private DetailAdapter mDetailAdapter;

    private int mType;

    /**
     * Number of days requested from the database; the bar charts and the drop chart also use it to
     * size the X axis, independently of how many aggregates came back.
     */
    int mDays;

    /**
     * Both callbacks stay null when the host does not implement the interface, and every use
     * checks for null first.
     */
    private OnDetailViewListener mOnDetailViewCallback;
    private OnInfoIconClickedListener mOnInfoIconClickedCallback;
    /**
     * When true, the info icon hands its header and text to mOnInfoIconClickedCallback instead of
     * showing the built-in dialog.
     */
    private boolean mReplaceDialogsWithCallback;

    /**
     * Holds at most one chart view; onViewCreated adds one only while it has no children, and the
     * scroll listener moves and fades it.
     */
    private LinearLayout mGraphContainer;

    @Override
    public void onAttach(Context context) {
        // Each interface is tried on its own, so a host that implements only one of them still
        // receives that one.
        super.onAttach(context);

        // Check whether the container activity has implemented
        // the callback interfaces. If not, only log it
        try {
            // A failed cast is logged at info level and leaves the field null rather than failing
            // the attach.
            mOnInfoIconClickedCallback = (OnInfoIconClickedListener) context;
        } catch (ClassCastException e) {
            Log.i(TAG, context.toString()
                    + " has not implemented OnInfoIconClickedListener");
        }
        try {
            mOnDetailViewCallback = (OnDetailViewListener) context;
        } catch (ClassCastException e) {
            Log.i(TAG, context.toString()
                    + " has not implemented OnDetailViewListener");
        }
    }

    @Override
    public void onDestroy() {
        // Maps the metric code to its Types constant so the host learns which detail view closed;
        // for an unknown code or a missing listener nothing is sent.
        super.onDestroy();

        // Notify containing activity of detail view being closed
        if (mOnDetailViewCallback != null) {
            switch (mType) {
                case TYPE_TECHNOLOGY_SHARE:
                    mOnDetailViewCallback.onDetailViewClosed(Types.RATSHARE);
                    break;
                case TYPE_DATA_SPEED:
                    mOnDetailViewCallback.onDetailViewClosed(Types.DATASPEED);
                    break;
                case TYPE_DROPPED_CALLS:
                    mOnDetailViewCallback.onDetailViewClosed(Types.DROPPEDCALLS);
                    break;
                case TYPE_NETWORK_AVAILABILITY:
                    mOnDetailViewCallback.onDetailViewClosed(Types.DATAAVAILABILITY);
                    break;
                case TYPE_SIGNAL_STRENGTHS:
                    mOnDetailViewCallback.onDetailViewClosed(Types.SIGNALSTRENGTHSHARE);
                    break;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated first because the arguments are read afterwards and every view
        // lookup below depends on it.
        View view = inflater.inflate(R.layout.fragment_performance_detail, container, false);

        // getArguments() must be non-null and carry STYLE, since mStyleData is dereferenced a few
        // lines later for the title colour.
        mStyleData = getArguments().getParcelable(STYLE);
        // A missing TYPE or DAYS key reads as 0, which matches no case in the switch and leaves
        // the adapter null.
        mType = getArguments().getInt(TYPE);
        mDays = getArguments().getInt(DAYS);
        mReplaceDialogsWithCallback = getArguments().getBoolean(DIALOGCALLBACKS);

        // Get interface items
        ImageView imageViewIcon = (ImageView) view.findViewById(R.id.imageViewIcon);
        ImageView imageViewInfo = (ImageView) view.findViewById(R.id.imageViewInfo);
        // The fragment handles the info click itself; onClick filters on this view's id.
        imageViewInfo.setOnClickListener(this);
        SingleLineTextView textViewTitle = (SingleLineTextView) view.findViewById(R.id.textViewTitle);
        textViewTitle.setTextColor(mStyleData.headerTextColor);
        CardView cardViewHeader = (CardView) view.findViewById(R.id.cardViewHeader);

        //Get the graph container view
        mGraphContainer = (LinearLayout) view.findViewById(R.id.graphContainer);

        // Set transition names
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Appending the suffix keeps these names distinct, which matters when several detail
            // fragments share one layout and take part in the same shared-element transition.
            imageViewIcon.setTransitionName(imageViewIcon.getTransitionName() + mTransitionNameSuffix);
            imageViewInfo.setTransitionName(imageViewInfo.getTransitionName() + mTransitionNameSuffix);
            textViewTitle.setTransitionName(textViewTitle.getTransitionName() + mTransitionNameSuffix);
            cardViewHeader.setTransitionName(cardViewHeader.getTransitionName() + mTransitionNameSuffix);
        }

        // Get data and fill UI according to type
        switch (mType) {
            case TYPE_TECHNOLOGY_SHARE:
                textViewTitle.setText(getText(R.string.tile_radio_header));
                // Every query asks for SortOrder.DESC; the chart builders rely on this order by
                // putting array element 0 at the largest X position.
                mRatShareAgg = InsightCore.getStatsDatabase().getMpaRatShareAggForLastDays(mDays, SortOrder.DESC);
                // The array is copied into an ArrayList so the adapter gets its own list, while
                // the original array stays in the field for the chart.
                mDetailAdapter = new DetailAdapter(getContext(), new ArrayList<>(Arrays.asList(mRatShareAgg)), mType, mStyleData);
                break;
            case TYPE_DATA_SPEED:
                textViewTitle.setText(getText(R.string.tile_data_header));
                // The quarter series feeds the chart, which can be panned and zoomed through many
                // points, while the coarser day series below feeds the list.
                mTTRDataSpeedAggQuarters = InsightCore.getStatsDatabase().getTTRDataSpeedAggForLastDays(mDays, SortOrder.DESC, Granularity.QUARTERS);
                TTRDataSpeedAgg[] ttrDataSpeedAggDays = InsightCore.getStatsDatabase().getTTRDataSpeedAggForLastDays(mDays, SortOrder.DESC, Granularity.DAYS);
                mDetailAdapter = new DetailAdapter(getContext(), new ArrayList<>(Arrays.asList(ttrDataSpeedAggDays)), mType, mStyleData);
                break;
            case TYPE_DROPPED_CALLS:
                textViewTitle.setText(getText(R.string.tile_drop_header));
                mVcDropAggs = InsightCore.getStatsDatabase().getVcDropAggForLastDays(mDays, SortOrder.DESC);
                mDetailAdapter = new DetailAdapter(getContext(), new ArrayList<>(Arrays.asList(mVcDropAggs)), mType, mStyleData);
                break;
            case TYPE_NETWORK_AVAILABILITY:
                textViewTitle.setText(getText(R.string.tile_availability_header));
                mCTSuccessAgg = InsightCore.getStatsDatabase().getCTSuccessAggForLastDays(mDays, SortOrder.DESC);
                mDetailAdapter = new DetailAdapter(getContext(), new ArrayList<>(Arrays.asList(mCTSuccessAgg)), mType, mStyleData);
                break;
            case TYPE_SIGNAL_STRENGTHS:
                textViewTitle.setText(getText(R.string.tile_signal_strengths_header));
                mMpaSignalStrengthShareAgg = InsightCore.getStatsDatabase().getMpaSignalStrengthAggForLastDays(mDays, SortOrder.DESC);
                mDetailAdapter = new DetailAdapter(getContext(), new ArrayList<>(Arrays.asList(mMpaSignalStrengthShareAgg)), mType, mStyleData);
                break;
        }

        // Return to layout inflater
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Kept outside the branches because only the data speed chart needs touch forwarding
        // through the list header later on.
        GraphicalView graphicalViewSpeed = null;
        boolean showGraph = false;

        //Add graphs
        if (mType == TYPE_DATA_SPEED && mTTRDataSpeedAggQuarters != null && mTTRDataSpeedAggQuarters.length > 1 && mGraphContainer.getChildCount() < 1) {
            // The builder can return null, for example when its own validity count is too low, and
            // in that case the padding header is used instead.
            graphicalViewSpeed = calculateChartViewDataSpeed(mTTRDataSpeedAggQuarters);
            if (graphicalViewSpeed != null) {
                mGraphContainer.addView(graphicalViewSpeed);
                showGraph = true;
            }
        } else if (mType == TYPE_TECHNOLOGY_SHARE && mRatShareAgg != null && mRatShareAgg.length > 1 && mGraphContainer.getChildCount() < 1) {
            // Returns null unless at least two days have a non-zero sample sum, even though length
            // > 1 already holds here.
            GraphicalView graphicalView = calculateChartViewRatShare(mRatShareAgg);
            if (graphicalView != null) {
                mGraphContainer.addView(graphicalView);
                showGraph = true;
            }
        } else if (mType == TYPE_SIGNAL_STRENGTHS && mMpaSignalStrengthShareAgg != null && mMpaSignalStrengthShareAgg.length > 1 && mGraphContainer.getChildCount() < 1) {
            // Returns null when no day has a positive known-sample total, so all-unknown data
            // shows no chart.
            GraphicalView graphicalView = calculateChartViewSignalStrengthShare(mMpaSignalStrengthShareAgg);
            if (graphicalView != null) {
                mGraphContainer.addView(graphicalView);
                showGraph = true;
            }
        } else if (mType == TYPE_NETWORK_AVAILABILITY && mCTSuccessAgg != null && mCTSuccessAgg.length > 1 && mGraphContainer.getChildCount() < 1) {
            GraphicalView graphicalView = calculateChartViewCTSuccess(mCTSuccessAgg);
            if (graphicalView != null) {
                mGraphContainer.addView(graphicalView);
                showGraph = true;
            }
        } else if (mType == TYPE_DROPPED_CALLS && mVcDropAggs != null && mVcDropAggs.length > 1 && mGraphContainer.getChildCount() < 1) {
            GraphicalView graphicalView = calculateChartViewVcDrop(mVcDropAggs);
            if (graphicalView != null) {
                mGraphContainer.addView(graphicalView);
                showGraph = true;
            }
        }

        // Either an empty header that reveals the chart behind the list or a padding header;
        // exactly one of them is inflated below.
        ViewGroup header;

        //Set up listview based on whether there is a chart generated
        if (showGraph) {

            // Show header with chart
            getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                }

                @Override
                public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    // Index 0 is the header added below, so this branch runs only while part of
                    // the header is still on screen.
                    if (firstVisibleItem == 0) {

                        // Animate header of chart when moving
                        mGraphContainer.setVisibility(View.VISIBLE);
                        // Before layout there is no child, so offset and alpha stay 0 and the
                        // chart is drawn fully transparent at Y 0 until the first real scroll
                        // callback.
                        View v = absListView.getChildAt(0);
                        int offset = 0;
                        float alpha = 0;
                        if (v != null) {
                            offset = v.getTop();
                            // Alpha falls linearly as the header scrolls up; for a 400 px header
                            // with top at -100 px, alpha is 1 + (-100 / 400) = 0.75.
                            alpha = (1.0f + (float) offset / (float) v.getMeasuredHeight());
                        }

                        // Moving the chart by half the offset makes it scroll at half the list's
                        // speed; the same -100 px top puts the chart at Y -50.
                        mGraphContainer.setY(offset * 0.5f);
                        mGraphContainer.setAlpha(alpha);
                    } else {
                        mGraphContainer.setVisibility(View.INVISIBLE);
                    }
                }
            });

            // Inflated with the list as parent but not attached, so the header gets the list's
            // layout params and addHeaderView below attaches it.
            header = (ViewGroup) getLayoutInflater(savedInstanceState).inflate(
                    R.layout.list_item_empty_header, getListView(), false);

            // Copied into a final local so the anonymous listener can capture it; it stays null
            // for every type except data speed.
            final GraphicalView finalGraphicalViewSpeed = graphicalViewSpeed;
            header.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {

                    // For types other than data speed the event is not consumed and goes through
                    // normal list handling.
                    boolean result = false;

                    // Use list header for handling data speed chart interactions
                    if (finalGraphicalViewSpeed != null) {
                        // The header row covers the chart area, so its touches are passed to the
                        // speed chart, which is the only chart with pan and zoom enabled.
                        finalGraphicalViewSpeed.onTouchEvent(motionEvent);
                        result = true;
                    }

                    return result;
                }
            });
        } else {
            // Without a chart the header only adds padding above the list and has no touch or
            // scroll handling.
            header = (ViewGroup) getLayoutInflater(savedInstanceState).inflate(
                    R.layout.list_item_padding_header, getListView(), false);
        }

        // Add the header to list view
        if (getListView().getHeaderViewsCount() == 0 && header != null) {
            // The header is added as not selectable (isSelectable false) with no data object, so
            // it never counts as a list item for clicks.
            getListView().addHeaderView(header, null, false);
        }

        //Finalize the list view
        getListView().setSelector(android.R.color.transparent);
        // The adapter is set after the header is added; for an unknown type it is null and the
        // list stays empty.
        setListAdapter(mDetailAdapter);
    }

    @Override
    public void onClick(View view) {
        // Only the info icon is registered with this listener, but the id check keeps other views
        // from triggering the info action.
        if (view.getId() == R.id.imageViewInfo) {
            // Display custom info message based on type
            switch (mType) {
                case TYPE_TECHNOLOGY_SHARE:
                    // In callback mode nothing is shown when the host has no
                    // OnInfoIconClickedListener; the dialog is not used as a fallback.
                    if (mReplaceDialogsWithCallback) {
                        if (mOnInfoIconClickedCallback != null) {
                            // The header and body are resolved to strings here, so the host
                            // receives ready text together with the metric's Types constant.
                            mOnInfoIconClickedCallback.onInfoIconClicked(Types.RATSHARE,
                                    getString(R.string.tile_radio_header),
                                    getString(R.string.tile_radio));
                        }
                    } else {
                        showExplanationDialog(R.string.tile_radio_header, R.string.tile_radio);
                    }
                    break;
                case TYPE_DATA_SPEED:
                    if (mReplaceDialogsWithCallback) {
                        if (mOnInfoIconClickedCallback != null) {
                            mOnInfoIconClickedCallback.onInfoIconClicked(Types.DATASPEED,
                                    getString(R.string.tile_data_header),
                                    getString(R.string.tile_data));
                        }
                    } else {
                        showExplanationDialog(R.string.tile_data_header, R.string.tile_data);
                    }
                    break;
                case TYPE_DROPPED_CALLS:
                    if (mReplaceDialogsWithCallback) {
                        if (mOnInfoIconClickedCallback != null) {
                            mOnInfoIconClickedCallback.onInfoIconClicked(Types.DROPPEDCALLS,
                                    getString(R.string.tile_drop_header),
                                    getString(R.string.tile_drop));
                        }
                    } else {
                        showExplanationDialog(R.string.tile_drop_header, R.string.tile_drop);
                    }
                    break;
                case TYPE_NETWORK_AVAILABILITY:
                    if (mReplaceDialogsWithCallback) {
                        if (mOnInfoIconClickedCallback != null) {
                            mOnInfoIconClickedCallback.onInfoIconClicked(Types.DATAAVAILABILITY,
                                    getString(R.string.tile_availability_header),
                                    getString(R.string.tile_availability));
                        }
                    } else {
                        showExplanationDialog(R.string.tile_availability_header, R.string.tile_availability);
                    }
                    break;
                case TYPE_SIGNAL_STRENGTHS:
                    if (mReplaceDialogsWithCallback) {
                        if (mOnInfoIconClickedCallback != null) {
                            mOnInfoIconClickedCallback.onInfoIconClicked(Types.SIGNALSTRENGTHSHARE,
                                    getString(R.string.tile_signal_strengths_header),
                                    getString(R.string.tile_signals));
                        }
                    } else {
                        showExplanationDialog(R.string.tile_signal_strengths_header, R.string.tile_signals);
                    }
                    break;
            }
        }
    }

    private void showExplanationDialog(int headerResource, int textResource){
        // Uses the activity as context, so this must only run while the fragment is attached.
        final Dialog dialog = new Dialog(getActivity());
        // The title bar is removed before setContentView, because window features must be
        // requested before content is set; the layout's own title view takes its place.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_custom_message_single);
        TextView textViewTitle = (TextView) dialog.findViewById(R.id.textViewTitle);
        textViewTitle.setText(headerResource);
        TextView textViewContent = (TextView) dialog.findViewById(R.id.textViewContent);
        textViewContent.setText(textResource);
        Button buttonOk = (Button) dialog.findViewById(R.id.buttonOk);
        buttonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancelling both closes the dialog and fires any cancel listener, though none is
                // set here.
                dialog.cancel();
            }
        });

        dialog.show();
    }

    /**
     * Must be called before onCreateView runs; otherwise the suffix is null and is appended as
     * text to the transition names.
     */
    protected void setTransitionNameSuffix(String suffix) {
        mTransitionNameSuffix = suffix;
    }

    /**
     * Builds a grouped bar chart of daily call setup success rates in percent, one bar for mobile
     * and one for WiFi at each day position, or returns null for a null array.
     */
    private GraphicalView calculateChartViewCTSuccess(CTSuccessAgg[] ctSuccessAggs) {
        GraphicalView graphicalView;

        if (ctSuccessAggs == null) {
            graphicalView = null;
        } else {
            // Create the chart and prepare the renderer
            XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer();
            // Margins in AChartEngine's top, left, bottom, right order, converted from dp so the
            // chart keeps the same spacing on every screen density.
            renderer.setMargins(new int[]{convertDpToPx(12), convertDpToPx(16), convertDpToPx(16), convertDpToPx(16)});
            // Alpha 0 makes the margin colour fully transparent, so the card behind shows through
            // around the plot.
            renderer.setMarginsColor(Color.argb(0, 153, 153, 0));
            renderer.setBackgroundColor(Color.TRANSPARENT);
            // Panning and zooming are off on both axes, which keeps this static bar chart from
            // being moved by touches.
            renderer.setPanEnabled(false, false);
            renderer.setZoomEnabled(false, false);
            renderer.setYAxisMin(0d);
            renderer.setGridColor(Color.argb(119, 0, 0, 0));
            renderer.setShowGridX(true);
            renderer.setShowGridY(true);
            renderer.setLegendTextSize(convertDpToPx(14));
            renderer.setFitLegend(true);
            // Zero numeric X labels turns off automatic labels, so only the date text labels added
            // in the loop appear.
            renderer.setXLabels(0);
            renderer.setYLabels(5);
            renderer.setLabelsTextSize(convertDpToPx(10));

            // Create two series
            XYSeries mobilePoints = new XYSeries(getString(R.string.technology_mobile));
            XYSeries wifiPoints = new XYSeries(getString(R.string.technology_wifi));

            //Add samples
            int flags = DateUtils.FORMAT_NUMERIC_DATE | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR;

            // For all days
            for (int i = 0; i < ctSuccessAggs.length; i++) {
                // Element 0 is drawn at the right end: with 7 entries, i = 0 maps to X 6 and i = 6
                // to X 0.
                int reverseSampleNumber = ctSuccessAggs.length - 1 - i;

                // Calculate mobile percentage
                double mobilePercentage;
                // A zero call count counts as 0 percent instead of dividing by zero; for example
                // 45 successes out of 50 attempts gives 45 / 50 * 100 = 90.
                if (ctSuccessAggs[i].mobileCount > 0) {
                    mobilePercentage = ((double) ctSuccessAggs[i].mobileSuccess / (double) ctSuccessAggs[i].mobileCount) * 100.0;
                } else {
                    mobilePercentage = 0.0;
                }

                // Calculate wifi percentage
                double wifiPercentage;
                if (ctSuccessAggs[i].wifiCount > 0) {
                    wifiPercentage = ((double) ctSuccessAggs[i].wifiSuccess / (double) ctSuccessAggs[i].wifiCount) * 100.0;
                } else {
                    wifiPercentage = 0.0;
                }

                //Add the values to the series
                mobilePoints.add(reverseSampleNumber,mobilePercentage);
                wifiPoints.add(reverseSampleNumber,wifiPercentage);

                //Get the date
                Date date = new Date((ctSuccessAggs[i].year - 1900), (ctSuccessAggs[i].month - 1), ctSuccessAggs[i].day);

                //Create the x axis text labels
                String monthAndDayText = DateUtils.formatDateTime(getContext(), date.getTime(), flags);
                // One numeric month and day label per bar position, without the year, placed at
                // the same X as the bars.
                renderer.addXTextLabel(reverseSampleNumber, monthAndDayText);
            }

            //Add the series to the renderer
            XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
            // Series are added in the same order as their renderers below; AChartEngine pairs them
            // by index, so mobile gets the mobile colour only while both orders match.
            dataset.addSeries(mobilePoints);
            dataset.addSeries(wifiPoints);

            // Add the series renderer objects to have the styling
            XYSeriesRenderer rendererMobile = new XYSeriesRenderer();
            rendererMobile.setColor(mStyleData.colorBarChartDataAvailabilityMobile);
            XYSeriesRenderer rendererWifi = new XYSeriesRenderer();
            rendererWifi.setColor(mStyleData.colorBarChartDataAvailabilityWifi);

            // Add series renderers
            renderer.addSeriesRenderer(rendererMobile);
            renderer.addSeriesRenderer(rendererWifi);
            // A fixed 15 dp bar width, narrower than the 30 dp used by the stacked charts, since
            // two bars share each position here.
            renderer.setBarWidth(convertDpToPx(15));

            // Use number in place of dates
            renderer.setXAxisMin(-0.5d);
            renderer.setXAxisMax(mDays - 0.5d);

            // Limit the maximum Y axis value to 100 percent
            renderer.setYAxisMax(100);
            renderer.setYLabelsAlign(Paint.Align.RIGHT);
            renderer.setYLabelsPadding(convertDpToPx(2));
            renderer.setShowCustomTextGridX(false);

            // Create the chart view object
            graphicalView = ChartFactory.getBarChartView(getActivity(), dataset, renderer, BarChart.Type.DEFAULT);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            graphicalView.setLayoutParams(layoutParams);
        }
        return graphicalView;
    }

    /**
     * Builds a stacked bar chart of the mobile signal level mix per day in percent, leaving out
     * samples of unknown level, or returns null when the array is null or no day has a positive
     * known-sample total.
     */
    private GraphicalView calculateChartViewSignalStrengthShare(MpaSignalStrengthAgg[] mpaSignalStrengthAgg) {
        GraphicalView graphicalView;

        if (mpaSignalStrengthAgg == null) {
            graphicalView = null;
        } else {

            // Create the chart and prepare the renderer
            XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer();
            renderer.setMargins(new int[]{convertDpToPx(12), convertDpToPx(16), convertDpToPx(16), convertDpToPx(16)});
            renderer.setMarginsColor(Color.argb(0, 153, 153, 0));
            renderer.setBackgroundColor(Color.TRANSPARENT);
            renderer.setPanEnabled(false, false);
            renderer.setZoomEnabled(false, false);
            renderer.setYAxisMin(0d);
            renderer.setGridColor(Color.argb(119, 0, 0, 0));
            renderer.setShowGridX(true);
            renderer.setShowGridY(true);
            renderer.setLegendTextSize(convertDpToPx(14));
            renderer.setFitLegend(true);
            renderer.setXLabels(0);
            renderer.setYLabels(5);
            renderer.setLabelsTextSize(convertDpToPx(10));

            // Create 5 series
            XYSeries badPoints = new XYSeries(getString(R.string.signal_level_bad));
            XYSeries poorPoints = new XYSeries(getString(R.string.signal_level_poor));
            XYSeries fairPoints = new XYSeries(getString(R.string.signal_level_fair));
            XYSeries goodPoints = new XYSeries(getString(R.string.signal_level_good));
            XYSeries excellentPoints = new XYSeries(getString(R.string.signal_level_excellent));

            // Pre calculate percentage values
            double[] mobileSamplesBadPercentage = new double[mpaSignalStrengthAgg.length];
            double[] mobileSamplesExcellentPercentage = new double[mpaSignalStrengthAgg.length];
            double[] mobileSamplesFairPercentage = new double[mpaSignalStrengthAgg.length];
            double[] mobileSamplesGoodPercentage = new double[mpaSignalStrengthAgg.length];
            double[] mobileSamplesPoorPercentage = new double[mpaSignalStrengthAgg.length];
            int validEntries = 0;

            // Calculate sums
            long[] mobileSamplesTotal = new long[mpaSignalStrengthAgg.length];
            long[] mobileSamplesBad = new long[mpaSignalStrengthAgg.length];
            long[] mobileSamplesExcellent = new long[mpaSignalStrengthAgg.length];
            long[] mobileSamplesFair = new long[mpaSignalStrengthAgg.length];
            long[] mobileSamplesGood = new long[mpaSignalStrengthAgg.length];
            long[] mobileSamplesPoor = new long[mpaSignalStrengthAgg.length];

            for (int i = 0; i < mpaSignalStrengthAgg.length; i++) {
                // Each day's arrays start at zero, so these additions simply store the day's own
                // counts.
                mobileSamplesTotal[i] += mpaSignalStrengthAgg[i].signalStrengthShareMobile.getSamplesTotal();
                mobileSamplesBad[i] += mpaSignalStrengthAgg[i].signalStrengthShareMobile.getSamplesBad();
                mobileSamplesExcellent[i] += mpaSignalStrengthAgg[i].signalStrengthShareMobile.getSamplesExcellent();
                mobileSamplesFair[i] += mpaSignalStrengthAgg[i].signalStrengthShareMobile.getSamplesFair();
                mobileSamplesGood[i] += mpaSignalStrengthAgg[i].signalStrengthShareMobile.getSamplesGood();
                mobileSamplesPoor[i] += mpaSignalStrengthAgg[i].signalStrengthShareMobile.getSamplesPoor();
                // Unknown samples are taken off the total, so the five levels are shares of the
                // samples with a known level.
                mobileSamplesTotal[i] -= mpaSignalStrengthAgg[i].signalStrengthShareMobile.getSamplesUnknown();

                // A day with no known samples keeps the arrays' default 0.0 percentages and is
                // still plotted, but does not count as valid.
                if (mobileSamplesTotal[i] > 0) {
                    // Example: total 100 with 20 unknown leaves 80, so 8 bad samples give 8 / 80 *
                    // 100 = 10 percent.
                    mobileSamplesBadPercentage[i] = ((double) mobileSamplesBad[i] / (double) mobileSamplesTotal[i]) * 100;
                    mobileSamplesExcellentPercentage[i] = ((double) mobileSamplesExcellent[i] / (double) mobileSamplesTotal[i]) * 100;
                    mobileSamplesFairPercentage[i] = ((double) mobileSamplesFair[i] / (double) mobileSamplesTotal[i]) * 100;
                    mobileSamplesGoodPercentage[i] = ((double) mobileSamplesGood[i] / (double) mobileSamplesTotal[i]) * 100;
                    mobileSamplesPoorPercentage[i] = ((double) mobileSamplesPoor[i] / (double) mobileSamplesTotal[i]) * 100;
                    validEntries++;
                }
            }

            // One valid day is enough here, unlike the technology share chart, which needs two.
            if (validEntries < 1) {
                graphicalView = null;
            } else {
                //Add samples
                int flags = DateUtils.FORMAT_NUMERIC_DATE | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR;

                // For all days
                for (int i = 0; i < mpaSignalStrengthAgg.length; i++) {
                    // Same reversal as the other charts: element 0 is drawn at the largest X
                    // position.
                    int reverseSampleNumber = mpaSignalStrengthAgg.length - 1 - i;

                    badPoints.add(reverseSampleNumber, mobileSamplesBadPercentage[i]);
                    poorPoints.add(reverseSampleNumber, mobileSamplesPoorPercentage[i]);
                    fairPoints.add(reverseSampleNumber, mobileSamplesFairPercentage[i]);
                    goodPoints.add(reverseSampleNumber, mobileSamplesGoodPercentage[i]);
                    excellentPoints.add(reverseSampleNumber, mobileSamplesExcellentPercentage[i]);

                    //Get the date
                    Date date = new Date((mpaSignalStrengthAgg[i].year - 1900), (mpaSignalStrengthAgg[i].month - 1), mpaSignalStrengthAgg[i].day);

                    //Create the x axis text labels
                    String monthAndDayText = DateUtils.formatDateTime(getContext(), date.getTime(), flags);
                    renderer.addXTextLabel(reverseSampleNumber, monthAndDayText);
                }

                //Add the series to the renderer
                XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
                // Series order runs from bad to excellent, which sets the order of the stacked
                // segments, and the renderers below are added in the same order so each level gets
                // its own colour.
                dataset.addSeries(badPoints);
                dataset.addSeries(poorPoints);
                dataset.addSeries(fairPoints);
                dataset.addSeries(goodPoints);
                dataset.addSeries(excellentPoints);

                // Add the series renderer objects to have the styling
                XYSeriesRenderer rendererBad = new XYSeriesRenderer();
                rendererBad.setColor(mStyleData.colorBarChartSignalStrengthBad);
                XYSeriesRenderer rendererPoor = new XYSeriesRenderer();
                rendererPoor.setColor(mStyleData.colorBarChartSignalStrengthPoor);
                XYSeriesRenderer rendererFair = new XYSeriesRenderer();
                rendererFair.setColor(mStyleData.colorBarChartSignalStrengthFair);
                XYSeriesRenderer rendererGood = new XYSeriesRenderer();
                rendererGood.setColor(mStyleData.colorBarChartSignalStrengthGood);
                XYSeriesRenderer rendererExcellent = new XYSeriesRenderer();
                rendererExcellent.setColor(mStyleData.colorBarChartSignalStrengthExcellent);

                // Add series renderers
                renderer.addSeriesRenderer(rendererBad);
                renderer.addSeriesRenderer(rendererPoor);
                renderer.addSeriesRenderer(rendererFair);
                renderer.addSeriesRenderer(rendererGood);
                renderer.addSeriesRenderer(rendererExcellent);
                renderer.setBarWidth(convertDpToPx(30));

                // Use number in place of dates
                renderer.setXAxisMin(-0.5d);
                renderer.setXAxisMax(mDays - 0.5d);

                // Limit the maximum Y axis value to 100 percent
                renderer.setYAxisMax(100);
                renderer.setYLabelsAlign(Paint.Align.RIGHT);
                renderer.setYLabelsPadding(convertDpToPx(2));
                renderer.setShowCustomTextGridX(false);

                // Create the chart view object
                graphicalView = ChartFactory.getBarChartView(getActivity(), dataset, renderer, BarChart.Type.HEAPED);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                graphicalView.setLayoutParams(layoutParams);
            }
        }

        return graphicalView;
    }

    /**
     * Builds a stacked bar chart of each day's sample share for 2G, 3G, 4G and WiFi, or returns
     * null when the array is null or fewer than two days have any samples.
     */
    private GraphicalView calculateChartViewRatShare(RatShareAgg[] ratShareAgg) {
        GraphicalView graphicalView;

        if (ratShareAgg == null) {
            graphicalView = null;
        } else {
            // Create the chart and prepare the renderer
            XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer();
            renderer.setMargins(new int[]{convertDpToPx(12), convertDpToPx(16), convertDpToPx(16), convertDpToPx(16)});
            renderer.setMarginsColor(Color.argb(0, 153, 153, 0));
            renderer.setBackgroundColor(Color.TRANSPARENT);
            renderer.setPanEnabled(false, false);
            renderer.setZoomEnabled(false, false);
            renderer.setYAxisMin(0d);
            renderer.setGridColor(Color.argb(119, 0, 0, 0));
            renderer.setShowGridX(true);
            renderer.setShowGridY(true);
            renderer.setLegendTextSize(convertDpToPx(14));
            renderer.setFitLegend(true);
            renderer.setXLabels(0);
            renderer.setYLabels(5);
            renderer.setLabelsTextSize(convertDpToPx(10));

            // Create 4 series
            XYSeries gen2Points = new XYSeries("2G");
            XYSeries gen3Points = new XYSeries("3G");
            XYSeries gen4Points = new XYSeries("4G");
            XYSeries wifiPoints = new XYSeries("WiFi");

            //Add samples
            int flags = DateUtils.FORMAT_NUMERIC_DATE | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR;
            int validEntries = 0;

            // For all days
            for (int i = 0; i < ratShareAgg.length; i++) {
                int reverseSampleNumber = ratShareAgg.length - 1 - i;

                // Dividing the sum by 100 makes each count divided by it a percentage; with 10,
                // 30, 50 and 10 samples the sum is 1.0 and the shares are 10, 30, 50 and 10.
                double sampleSum = (ratShareAgg[i].samples2g + ratShareAgg[i].samples3g + ratShareAgg[i].samples4g + ratShareAgg[i].samplesWifi) / 100f;

                // Days with no samples get no points and no date label at all, leaving a gap at
                // their X position rather than a zero bar.
                if (sampleSum > 0.0) {
                    //Add the values to the series
                    gen2Points.add(reverseSampleNumber, ratShareAgg[i].samples2g / (sampleSum));
                    gen3Points.add(reverseSampleNumber, ratShareAgg[i].samples3g / (sampleSum));
                    gen4Points.add(reverseSampleNumber, ratShareAgg[i].samples4g / (sampleSum));
                    wifiPoints.add(reverseSampleNumber, ratShareAgg[i].samplesWifi / (sampleSum));

                    //Get the date
                    Date date = new Date((ratShareAgg[i].year - 1900), (ratShareAgg[i].month - 1), ratShareAgg[i].day);

                    //Create the x axis text labels
                    String monthAndDayText = DateUtils.formatDateTime(getContext(), date.getTime(), flags);
                    renderer.addXTextLabel(reverseSampleNumber, monthAndDayText);

                    //Increase the counter
                    validEntries++;
                }
            }

            // At least two days with samples are needed, otherwise null is returned and
            // onViewCreated uses the padding header.
            if (validEntries < 2) {
                graphicalView = null;
            } else {
                //Add the series to the renderer
                XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
                dataset.addSeries(gen2Points);
                dataset.addSeries(gen3Points);
                dataset.addSeries(gen4Points);
                dataset.addSeries(wifiPoints);

                // Add the series renderer objects to have the styling
                XYSeriesRenderer renderer2G = new XYSeriesRenderer();
                renderer2G.setColor(mStyleData.colorBarChartTechnologyShare2G);
                XYSeriesRenderer renderer3G = new XYSeriesRenderer();
                renderer3G.setColor(mStyleData.colorBarChartTechnologyShare3G);
                XYSeriesRenderer renderer4G = new XYSeriesRenderer();
                renderer4G.setColor(mStyleData.colorBarChartTechnologyShare4G);
                XYSeriesRenderer rendererWifi = new XYSeriesRenderer();
                rendererWifi.setColor(mStyleData.colorBarChartTechnologyShareWifi);

                // Add series renderers
                renderer.addSeriesRenderer(renderer2G);
                renderer.addSeriesRenderer(renderer3G);
                renderer.addSeriesRenderer(renderer4G);
                renderer.addSeriesRenderer(rendererWifi);
                renderer.setBarWidth(convertDpToPx(30));

                // Use number in place of dates
                renderer.setXAxisMin(-0.5d);
                renderer.setXAxisMax(mDays - 0.5d);

                // Limit the maximum Y axis value to 100 percent
                renderer.setYAxisMax(100);
                renderer.setYLabelsAlign(Paint.Align.RIGHT);
                renderer.setYLabelsPadding(convertDpToPx(2));
                renderer.setShowCustomTextGridX(false);

                // Create the chart view object
                graphicalView = ChartFactory.getBarChartView(getActivity(), dataset, renderer, BarChart.Type.HEAPED);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                graphicalView.setLayoutParams(layoutParams);
            }
        }

        return graphicalView;
    }

    /**
     * Builds a pannable, zoomable line chart of the per-quarter maximum data speed for 2G, 3G, 4G
     * and WiFi, with date labels that are rebuilt after each zoom or pan, or returns null for a
     * null array; the parameter is final because both listeners read it.
     */
    private GraphicalView calculateChartViewDataSpeed(final TTRDataSpeedAgg[] tTRDataSpeedAggQuarter) {
        GraphicalView graphicalView;

        if (tTRDataSpeedAggQuarter == null) {
            graphicalView = null;
        } else {

            // Create the chart and prepare the renderer
            final XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer();
            renderer.setMargins(new int[]{convertDpToPx(12), convertDpToPx(16), convertDpToPx(16), convertDpToPx(16)});
            renderer.setMarginsColor(Color.argb(0, 153, 153, 0));
            renderer.setBackgroundColor(Color.TRANSPARENT);
            // Only horizontal panning is allowed, limited to X 0 through the last index so the
            // view cannot leave the data.
            renderer.setPanEnabled(true, false);
            renderer.setPanLimits(new double[]{0d, tTRDataSpeedAggQuarter.length - 1, 0d, Double.MAX_VALUE});
            renderer.setZoomEnabled(true, false);
            // Zoom is horizontal only and bounded to the same X range as panning; the X zoom-in
            // limit of 6 caps how far the axis can be zoomed in.
            renderer.setZoomLimits(new double[]{0d, tTRDataSpeedAggQuarter.length - 1, 0d, 0d});
            renderer.setZoomInLimitX(6d);
            renderer.setYAxisMin(0d);
            renderer.setXAxisMin(0d);
            renderer.setGridColor(Color.argb(119, 0, 0, 0));
            renderer.setShowGridX(true);
            renderer.setShowGridY(true);
            renderer.setLegendTextSize(convertDpToPx(14));
            renderer.setFitLegend(true);
            renderer.setXLabels(0);
            renderer.setYLabels(5);
            renderer.setLabelsTextSize(convertDpToPx(10));

            // Create series
            XYSeries gen2Points = new XYSeries("2G");
            XYSeries gen3Points = new XYSeries("3G");
            XYSeries gen4Points = new XYSeries("4G");
            XYSeries wifiPoints = new XYSeries("WiFi");

            //Add samples
            int flags = DateUtils.FORMAT_NUMERIC_DATE | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR;

            // For all quarters
            for (int i = 0; i < tTRDataSpeedAggQuarter.length; i++) {
                int reverseSampleNumber = tTRDataSpeedAggQuarter.length - 1 - i;

                //Add the values to the series
                gen2Points.add(reverseSampleNumber, tTRDataSpeedAggQuarter[i].maxDataSpeed2G / 1000L);
                gen3Points.add(reverseSampleNumber, tTRDataSpeedAggQuarter[i].maxDataSpeed3G / 1000L);
                gen4Points.add(reverseSampleNumber, tTRDataSpeedAggQuarter[i].maxDataSpeed4G / 1000L);
                wifiPoints.add(reverseSampleNumber, tTRDataSpeedAggQuarter[i].maxDataSpeedWifi / 1000L);

                //Get the date
                Date date = new Date((tTRDataSpeedAggQuarter[i].year - 1900), (tTRDataSpeedAggQuarter[i].month - 1), tTRDataSpeedAggQuarter[i].day);
                // The last element has no successor, so nextDate stays null and equals returns
                // false, which always labels that element.
                Date nextDate = null;
                if ((i + 1) < tTRDataSpeedAggQuarter.length) {
                    //Use the next date for reference to check if we are still in the same day (preventing repetitive date labels)
                    nextDate = new Date((tTRDataSpeedAggQuarter[i + 1].year - 1900), (tTRDataSpeedAggQuarter[i + 1].month - 1), tTRDataSpeedAggQuarter[i + 1].day);
                }

                // A day label is added only where the next element's date differs, so each run of
                // quarters from one day gets a single label, placed at the smallest X of that run.
                if (!date.equals(nextDate)) {
                    //Create the x axis text labels
                    String monthAndDayText = DateUtils.formatDateTime(getContext(), date.getTime(), flags);
                    renderer.addXTextLabel(reverseSampleNumber, monthAndDayText);
                }
            }

            XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
            dataset.addSeries(gen2Points);
            dataset.addSeries(gen3Points);
            dataset.addSeries(gen4Points);
            dataset.addSeries(wifiPoints);

            // Add the series renderer objects to have the styling
            XYSeriesRenderer renderer2G = new XYSeriesRenderer();
            // Line width and circle point stroke are set in pixels converted from dp, so lines
            // look the same on every density.
            renderer2G.setLineWidth(convertDpToPx(2));
            renderer2G.setColor(mStyleData.colorBarChartDataSpeed2G);
            renderer2G.setPointStyle(PointStyle.CIRCLE);
            renderer2G.setPointStrokeWidth(convertDpToPx(2));
            XYSeriesRenderer renderer3G = new XYSeriesRenderer();
            renderer3G.setLineWidth(convertDpToPx(2));
            renderer3G.setColor(mStyleData.colorBarChartDataSpeed3G);
            renderer3G.setPointStyle(PointStyle.CIRCLE);
            renderer3G.setPointStrokeWidth(convertDpToPx(2));
            XYSeriesRenderer renderer4G = new XYSeriesRenderer();
            renderer4G.setLineWidth(convertDpToPx(2));
            renderer4G.setColor(mStyleData.colorBarChartDataSpeed4G);
            renderer4G.setPointStyle(PointStyle.CIRCLE);
            renderer4G.setPointStrokeWidth(convertDpToPx(2));
            XYSeriesRenderer rendererWifi = new XYSeriesRenderer();
            rendererWifi.setLineWidth(convertDpToPx(2));
            rendererWifi.setColor(mStyleData.colorBarChartDataSpeedWifi);
            rendererWifi.setPointStyle(PointStyle.CIRCLE);
            rendererWifi.setPointStrokeWidth(convertDpToPx(2));

            // Add series renderers
            renderer.addSeriesRenderer(renderer2G);
            renderer.addSeriesRenderer(renderer3G);
            renderer.addSeriesRenderer(renderer4G);
            renderer.addSeriesRenderer(rendererWifi);
            // The X range initially shows every quarter from 0 to length - 1, unlike the bar
            // charts, which size the axis from mDays.
            renderer.setXAxisMax(tTRDataSpeedAggQuarter.length - 1);
            // Y labels are drawn left aligned with a negative padding, unlike the bar charts,
            // which align them right with positive padding.
            renderer.setYLabelsAlign(Paint.Align.LEFT);
            renderer.setYLabelsPadding(convertDpToPx(-2));
            // Vertical grid lines are drawn at the custom text labels, so each day label also
            // marks a grid line.
            renderer.setShowCustomTextGridX(true);

            // Create the chart view object
            graphicalView = ChartFactory.getLineChartView(getActivity(), dataset, renderer);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            graphicalView.setLayoutParams(layoutParams);

            // Create zoom listener
            graphicalView.addZoomListener(new ZoomListener() {
                @Override
                public void zoomApplied(ZoomEvent zoomEvent) {

                    // Labels are rebuilt from scratch after each zoom so they match the newly
                    // visible range instead of the initial per-day set.
                    renderer.clearXTextLabels();

                    // The start is rounded up and the end truncated, so both lie inside the
                    // visible range and map to existing array elements.
                    int startIndex = (int) Math.ceil(renderer.getXAxisMin());
                    int endIndex = (int) renderer.getXAxisMax();

                    // MathHelper.getLabels picks about five evenly spaced values between start and
                    // end to use as label positions.
                    List<Double> list = MathHelper.getLabels(startIndex, endIndex, 5);

                    for (Double value : list) {
                        // X position n maps back to element length - 1 - n, undoing the reversal
                        // used when plotting; with 96 quarters, X 20 reads element 75.
                        int intValue = value.intValue();

                        Calendar cal = Calendar.getInstance();
                        cal.set(Calendar.YEAR, tTRDataSpeedAggQuarter[(tTRDataSpeedAggQuarter.length - 1 - intValue)].year);
                        cal.set(Calendar.MONTH, tTRDataSpeedAggQuarter[(tTRDataSpeedAggQuarter.length - 1 - intValue)].month - 1);
                        cal.set(Calendar.DAY_OF_MONTH, tTRDataSpeedAggQuarter[(tTRDataSpeedAggQuarter.length - 1 - intValue)].day);
                        cal.set(Calendar.HOUR_OF_DAY, tTRDataSpeedAggQuarter[(tTRDataSpeedAggQuarter.length - 1 - intValue)].hour);
                        // Quarters are numbered from 1, so quarter 1 starts at minute 0 and
                        // quarter 4 at minute 45.
                        cal.set(Calendar.MINUTE, (tTRDataSpeedAggQuarter[(tTRDataSpeedAggQuarter.length - 1 - intValue)].quarter - 1) * 15);
                        cal.set(Calendar.SECOND, 0);
                        Date date = cal.getTime();

                        String monthAndDayText = DateUtils.formatDateTime(getContext(), date.getTime(), DateUtils.FORMAT_NUMERIC_DATE | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR);
                        String timeText = DateUtils.formatDateTime(getContext(), date.getTime(), DateUtils.FORMAT_SHOW_TIME);
                        // Each label shows the date and the quarter's start time on two lines.
                        renderer.addXTextLabel(intValue, monthAndDayText + "\n" + timeText);
                        // Automatic numeric X labels are turned off again so only the rebuilt text
                        // labels appear.
                        renderer.setXLabels(0);
                    }
                }

                @Override
                public void zoomReset() {
                    //Reset is not needed here
                }

            }, true, true);

            // Create pan listener
            graphicalView.addPanListener(new PanListener() {
                @Override
                public void panApplied() {
                    // Same label rebuild as after a zoom, since panning changes which quarters are
                    // visible.
                    renderer.clearXTextLabels();

                    int startIndex = (int) Math.ceil(renderer.getXAxisMin());
                    int endIndex = (int) renderer.getXAxisMax();

                    List<Double> list = MathHelper.getLabels(startIndex, endIndex, 5);

                    for (Double value : list) {
                        int intValue = value.intValue();

                        Calendar cal = Calendar.getInstance();
                        cal.set(Calendar.YEAR, tTRDataSpeedAggQuarter[(tTRDataSpeedAggQuarter.length - 1 - intValue)].year);
                        cal.set(Calendar.MONTH, tTRDataSpeedAggQuarter[(tTRDataSpeedAggQuarter.length - 1 - intValue)].month - 1);
                        cal.set(Calendar.DAY_OF_MONTH, tTRDataSpeedAggQuarter[(tTRDataSpeedAggQuarter.length - 1 - intValue)].day);
                        cal.set(Calendar.HOUR_OF_DAY, tTRDataSpeedAggQuarter[(tTRDataSpeedAggQuarter.length - 1 - intValue)].hour);
                        cal.set(Calendar.MINUTE, (tTRDataSpeedAggQuarter[(tTRDataSpeedAggQuarter.length - 1 - intValue)].quarter - 1) * 15);
                        cal.set(Calendar.SECOND, 0);
                        Date date = cal.getTime();

                        String monthAndDayText = DateUtils.formatDateTime(getContext(), date.getTime(), DateUtils.FORMAT_NUMERIC_DATE | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR);
                        String timeText = DateUtils.formatDateTime(getContext(), date.getTime(), DateUtils.FORMAT_SHOW_TIME);
                        renderer.addXTextLabel(intValue, monthAndDayText + "\n" + timeText);
                        renderer.setXLabels(0);
                    }
                }
            });
        }

        return graphicalView;
    }

    /**
     * Builds a filled line chart of the daily voice call drop rate in percent across 2G, 3G and
     * 4G, or returns null for a null array.
     */
    private GraphicalView calculateChartViewVcDrop(VcDropAgg[] vcDropAggs) {
        GraphicalView graphicalView;

        if (vcDropAggs == null) {
            graphicalView = null;
        } else {
            //Create the chart and prepare the renderer
            XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer();
            renderer.setMargins(new int[]{convertDpToPx(12), convertDpToPx(16), convertDpToPx(16), convertDpToPx(16)});
            renderer.setMarginsColor(Color.argb(0, 153, 153, 0));
            renderer.setBackgroundColor(Color.TRANSPARENT);
            renderer.setPanEnabled(false, false);
            renderer.setZoomEnabled(false, false);
            renderer.setYAxisMin(0d);
            renderer.setXAxisMin(0d);
            renderer.setGridColor(Color.argb(119, 0, 0, 0));
            renderer.setShowGridX(true);
            renderer.setShowGridY(true);
            renderer.setLegendTextSize(convertDpToPx(14));
            renderer.setFitLegend(true);
            renderer.setXLabels(0);
            renderer.setYLabels(5);
            renderer.setLabelsTextSize(convertDpToPx(10));

            // Create series
            XYSeries dropPoints = new XYSeries("");

            //Add samples
            int flags = DateUtils.FORMAT_NUMERIC_DATE | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR;

            // For all days
            for (int i = 0; i < vcDropAggs.length; i++) {
                int reverseSampleNumber = vcDropAggs.length - 1 - i;

                double dailyCalls2g, dailyCalls3g, dailyCalls4g, dailyDrops2g, dailyDrops3g, dailyDrops4g, dailyCalls, dailyDrops;

                //Add the values to the series
                dailyCalls2g = (double) vcDropAggs[i].voiceCalls2g;
                dailyCalls3g = (double) vcDropAggs[i].voiceCalls3g;
                dailyCalls4g = (double) vcDropAggs[i].voiceCalls4g;
                dailyDrops2g = (double) vcDropAggs[i].drops2g;
                dailyDrops3g = (double) vcDropAggs[i].drops3g;
                dailyDrops4g = (double) vcDropAggs[i].drops4g;
                // Calls and drops are summed over the three technologies first, so the rate is
                // weighted by call count; 20 calls with 1 drop give 1 / 20 * 100 = 5 percent.
                dailyCalls = dailyCalls2g + dailyCalls3g + dailyCalls4g;
                dailyDrops = dailyDrops2g + dailyDrops3g + dailyDrops4g;

                // Days without calls count as no drops
                double dropPercentage = 0.0;
                if (dailyCalls > 0) {
                    dropPercentage = (dailyDrops / dailyCalls) * 100;
                }
                // Plotted at the reversed position, so element 0 is the rightmost point.
                dropPoints.add(reverseSampleNumber, dropPercentage);

                //Get the date
                Date date = new Date((vcDropAggs[i].year - 1900), (vcDropAggs[i].month - 1), vcDropAggs[i].day);

                //Create the x axis text labels
                String monthAndDayText = DateUtils.formatDateTime(getContext(), date.getTime(), flags);
                renderer.addXTextLabel(reverseSampleNumber, monthAndDayText);
            }

            XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
            dataset.addSeries(dropPoints);

            // Add the series renderer objects to have the styling
            XYSeriesRenderer rendererDrop = new XYSeriesRenderer();
            rendererDrop.setLineWidth(convertDpToPx(2));
            rendererDrop.setColor(mStyleData.colorBarChartDroppedCalls);
            rendererDrop.setPointStyle(PointStyle.CIRCLE);
            rendererDrop.setPointStrokeWidth(convertDpToPx(2));
            // BOUNDS_ALL fills the area between the line and the axis across the whole series,
            // shaded in semi-transparent grey.
            XYSeriesRenderer.FillOutsideLine fill = new XYSeriesRenderer.FillOutsideLine(
                    XYSeriesRenderer.FillOutsideLine.Type.BOUNDS_ALL);
            fill.setColor(Color.argb(102, 102, 102, 102));
            rendererDrop.addFillOutsideLine(fill);

            renderer.addSeriesRenderer(rendererDrop);
            // The X axis ends at mDays - 1, matching positions 0 to mDays - 1 without the
            // half-slot padding the bar charts use.
            renderer.setXAxisMax(mDays - 1);
            renderer.setYLabelsAlign(Paint.Align.RIGHT);
            renderer.setYLabelsPadding(convertDpToPx(2));
            renderer.setShowCustomTextGridX(true);
            // With one series the legend would add nothing, so it is hidden.
            renderer.setShowLegend(false);

            // Create the chart view objects
            graphicalView = ChartFactory.getLineChartView(getActivity(), dataset, renderer);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            graphicalView.setLayoutParams(layoutParams);
        }
        return graphicalView;
    }

    /**
     * Converts dp to pixels with scaledDensity, which also follows the user's font scale, and
     * rounds to the nearest pixel; 16 dp at a scaledDensity of 2.0 becomes 32 px.
     */
    private int convertDpToPx(int pDP) {
        return Math.round((float) pDP * getResources().getDisplayMetrics().scaledDensity);
    }
}
