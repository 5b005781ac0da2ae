/*
 * Hosts a PerformanceOverviewFragment inside its own layout and collects the style and behaviour
 * settings meant for it. Values come from layout attributes read in onInflate and from the
 * setters. When onCreateView runs, initializeDefaultStyles puts resource defaults into any field
 * still 0 or empty. onCreateView then passes the one StyleData object and three flags to the
 * overview, and adds a new overview to R.id.perform_wrapper only when the child fragment manager
 * has none under the tag. Most setters only store values, which reach the overview at the next
 * onCreateView. enableBarChartAnimation, loadBarData and setPerformanceActivated call the overview
 * at once when it exists.
 */
package com.alvonia.insight.performancelibrary.fragments;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alvonia.insight.performancelibrary.R;
import com.alvonia.insight.performancelibrary.data.StyleData;

/**
 *
 * The main fragment of this module. Contains all parts
 *
 */
public class PerformanceFragment extends Fragment {

    /**
     * The same tag is used to find an existing overview and to add a new one, so both uses must
     * stay in step or a second overview would be added.
     */
    private static final String OVERVIEW_TAG = PerformanceOverviewFragment.class.getSimpleName();
    /**
     * Set on every onCreateView, to the overview this fragment's manager holds or to a new one. It
     * is null before the first one, and the forwarding methods check for that.
     */
    private PerformanceOverviewFragment mMainFragment;
    /**
     * Starts true and keeps the last value given, so a call made before any overview exists is
     * still applied in onCreateView.
     */
    private boolean mPerformanceActive = true;

    /**
     * Both flags stay false unless the layout attributes or the setters change them; they only
     * reach the overview in onCreateView.
     */
    private boolean mDetailViewEnabled;
    private boolean mReplaceDialogsWithCallback;

    // Theming
    private StyleData mStyleData = new StyleData();

    /**
     * Order matters. Defaults are filled before the style object and flags go to the overview, and
     * a new overview is set up before the transaction puts it into the wrapper.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the returned view is attached by the fragment framework
        // itself.
        View view = inflater.inflate(R.layout.fragment_performance, container, false);

        // Needed for a fragment built in code, where onInflate never runs or gets null attributes
        // and every field would otherwise stay 0 or empty.
        initializeDefaultStyles();

        // The overview and the details it opens live in this fragment's own manager, which keeps
        // or restores them with this fragment. An overview found there is set up again and kept.
        FragmentManager fragmentManger = getChildFragmentManager();
        // A restored overview comes back from the child manager under OVERVIEW_TAG; null means
        // none exists yet.
        mMainFragment = (PerformanceOverviewFragment) fragmentManger.findFragmentByTag(OVERVIEW_TAG);
        boolean isNewOverview = mMainFragment == null;
        if (isNewOverview) mMainFragment = new PerformanceOverviewFragment();
        // These four calls run for a found overview too, so values changed through the setters
        // since the last onCreateView reach it.
        mMainFragment.setStyleData(mStyleData);
        mMainFragment.setDetailViewEnabled(mDetailViewEnabled);
        mMainFragment.setPerformanceActivated(mPerformanceActive);
        mMainFragment.replaceDialogsWithCallback(mReplaceDialogsWithCallback);
        if (isNewOverview) {
            // Only a new overview is added, so one restored with this fragment is not replaced or
            // duplicated. commit() schedules the transaction rather than running it at once.
            fragmentManger.beginTransaction().replace(R.id.perform_wrapper, mMainFragment, OVERVIEW_TAG).commit();
        }

        return view;
    }

    /**
     * Runs when the fragment is declared in a layout file, before onCreateView. Each style field
     * gets the attribute's value or, if the attribute is absent, the matching resource default.
     */
    @Override
    public void onInflate(Context context, AttributeSet attrs, Bundle savedInstanceState) {
        super.onInflate(context, attrs, savedInstanceState);

        // With no attributes nothing is read, and initializeDefaultStyles fills the defaults later
        // in onCreateView.
        if (attrs != null) {
            TypedArray a = getContext().obtainStyledAttributes(attrs,
                    R.styleable.PerformanceFragment, 0, 0);

            // The finally block recycles the TypedArray even if a lookup throws; after recycle it
            // must not be read.
            try {
                // getColor returns the attribute's color or the given fallback. A color of 0 given
                // in the layout, such as fully transparent black, is later replaced because
                // initializeDefaultStyles treats 0 as unset.
                mStyleData.iconColor = a.getColor(R.styleable.PerformanceFragment_colorIcon,
                        getResources().getColor(R.color.tile_icon));
                mStyleData.infoIconColor = a.getColor(R.styleable.PerformanceFragment_colorInfoIcon,
                        getResources().getColor(R.color.tile_info_icon));
                mStyleData.backgroundColor = a.getColor(R.styleable.PerformanceFragment_colorBackground,
                        getResources().getColor(R.color.card_background));
                mStyleData.headerTextColor = a.getColor(R.styleable.PerformanceFragment_colorHeaderText,
                        getResources().getColor(R.color.tile_header));

                // Both flags default to false when the layout does not set them.
                mDetailViewEnabled = a.getBoolean(R.styleable.PerformanceFragment_enableDetailView, false);
                mReplaceDialogsWithCallback = a.getBoolean(R.styleable.PerformanceFragment_replaceDialogsWithCallback, false);

                // Bar chart
                mStyleData.colorBarLegend = a.getColor(R.styleable.PerformanceFragment_colorBarLegend, getResources().getColor(R.color.barchart_bar_legend));
                mStyleData.colorBarChart = a.getColor(R.styleable.PerformanceFragment_colorBarChart, getResources().getColor(R.color.barchart_bar));
                mStyleData.colorBarChartValue = a.getColor(R.styleable.PerformanceFragment_colorBarChartValue, getResources().getColor(R.color.barchart_text));
                mStyleData.colorBarChartValueOutside = a.getColor(R.styleable.PerformanceFragment_colorBarChartValueOutside, getResources().getColor(R.color.barchart_text_outside));
                mStyleData.colorChartLegend = a.getColor(R.styleable.PerformanceFragment_colorChartLegend, getResources().getColor(R.color.barchart_chart_legend));
                mStyleData.backgroundColorBarChart = a.getColor(R.styleable.PerformanceFragment_backgroundColorBarChart, getResources().getColor(R.color.barchart_bar_background));
                // Defaults to 0, which means no nine-patch; initializeDefaultStyles leaves this
                // field alone.
                mStyleData.shadow9PatchId = a.getResourceId(R.styleable.PerformanceFragment_backgroundNinePatchBarChart, 0);

                // getString returns null when the attribute is absent, which selects the short
                // string resource.
                String notEnoughData = a.getString(R.styleable.PerformanceFragment_notEnoughDataText);
                if (notEnoughData != null) {
                    mStyleData.notEnoughDataBarText = notEnoughData;
                } else {
                    mStyleData.notEnoughDataBarText = getString(R.string.not_enough_data_short);
                }

                // Defaults to false; initializeDefaultStyles never touches this flag, since false
                // is a valid choice.
                mStyleData.multiColored = a.getBoolean(R.styleable.PerformanceFragment_multicolored, false);
                mStyleData.colorBarChartDataSpeed2G = a.getColor(R.styleable.PerformanceFragment_colorBarChartDataSpeed2G, getResources().getColor(R.color.colorBarChartDataSpeed2G));
                mStyleData.colorBarChartDataSpeed3G = a.getColor(R.styleable.PerformanceFragment_colorBarChartDataSpeed3G, getResources().getColor(R.color.colorBarChartDataSpeed3G));
                mStyleData.colorBarChartDataSpeed4G = a.getColor(R.styleable.PerformanceFragment_colorBarChartDataSpeed4G, getResources().getColor(R.color.colorBarChartDataSpeed4G));
                mStyleData.colorBarChartDataSpeedWifi = a.getColor(R.styleable.PerformanceFragment_colorBarChartDataSpeedWifi, getResources().getColor(R.color.colorBarChartDataSpeedWifi));

                mStyleData.colorBarChartSignalStrengthExcellent = a.getColor(R.styleable.PerformanceFragment_colorBarChartSignalStrengthExcellent, getResources().getColor(R.color.colorBarChartSignalStrengthExcellent));
                mStyleData.colorBarChartSignalStrengthGood = a.getColor(R.styleable.PerformanceFragment_colorBarChartSignalStrengthGood, getResources().getColor(R.color.colorBarChartSignalStrengthGood));
                mStyleData.colorBarChartSignalStrengthFair = a.getColor(R.styleable.PerformanceFragment_colorBarChartSignalStrengthFair, getResources().getColor(R.color.colorBarChartSignalStrengthFair));
                mStyleData.colorBarChartSignalStrengthPoor = a.getColor(R.styleable.PerformanceFragment_colorBarChartSignalStrengthPoor, getResources().getColor(R.color.colorBarChartSignalStrengthPoor));
                mStyleData.colorBarChartSignalStrengthBad = a.getColor(R.styleable.PerformanceFragment_colorBarChartSignalStrengthBad, getResources().getColor(R.color.colorBarChartSignalStrengthBad));

                mStyleData.colorBarChartDroppedCalls = a.getColor(R.styleable.PerformanceFragment_colorBarChartDroppedCalls, getResources().getColor(R.color.colorBarChartDroppedCalls));
                mStyleData.colorBarChartTechnologyShare2G = a.getColor(R.styleable.PerformanceFragment_colorBarChartTechnologyShare2G, getResources().getColor(R.color.colorBarChartTechnologyShare2G));
                mStyleData.colorBarChartTechnologyShare3G = a.getColor(R.styleable.PerformanceFragment_colorBarChartTechnologyShare3G, getResources().getColor(R.color.colorBarChartTechnologyShare3G));
                mStyleData.colorBarChartTechnologyShare4G = a.getColor(R.styleable.PerformanceFragment_colorBarChartTechnologyShare4G, getResources().getColor(R.color.colorBarChartTechnologyShare4G));
                mStyleData.colorBarChartTechnologyShareWifi = a.getColor(R.styleable.PerformanceFragment_colorBarChartTechnologyShareWifi, getResources().getColor(R.color.colorBarChartTechnologyShareWifi));

                mStyleData.colorBarChartDataAvailabilityMobile = a.getColor(R.styleable.PerformanceFragment_colorBarChartDataAvailabilityMobile, getResources().getColor(R.color.colorBarChartDataAvailabilityMobile));
                mStyleData.colorBarChartDataAvailabilityWifi = a.getColor(R.styleable.PerformanceFragment_colorBarChartDataAvailabilityWifi, getResources().getColor(R.color.colorBarChartDataAvailabilityWifi));
            } finally {
                // Returns the TypedArray's storage for reuse.
                a.recycle();
            }
        }
    }

    /**
     * Sets all styles that were not set
     */
    private void initializeDefaultStyles() {
        // Each check replaces only a field still at 0. For example, a fragment made in code with
        // setIconColor never called has iconColor 0 and gets R.color.tile_icon, while one given a
        // nonzero color keeps it. multiColored and shadow9PatchId are not checked here.
        if (mStyleData.iconColor == 0) {
            mStyleData.iconColor = getResources().getColor(R.color.tile_icon);
        }
        if (mStyleData.infoIconColor == 0) {
            mStyleData.infoIconColor = getResources().getColor(R.color.tile_info_icon);
        }
        if (mStyleData.backgroundColor == 0) {
            mStyleData.backgroundColor = getResources().getColor(R.color.card_background);
        }
        if (mStyleData.headerTextColor == 0) {
            mStyleData.headerTextColor = getResources().getColor(R.color.tile_header);
        }
        if (mStyleData.colorBarLegend == 0) {
            mStyleData.colorBarLegend = getResources().getColor(R.color.barchart_bar_legend);
        }
        if (mStyleData.colorBarChart == 0) {
            mStyleData.colorBarChart = getResources().getColor(R.color.barchart_bar);
        }
        if (mStyleData.colorBarChartValue == 0) {
            mStyleData.colorBarChartValue = getResources().getColor(R.color.barchart_text);
        }
        if (mStyleData.colorBarChartValueOutside == 0) {
            mStyleData.colorBarChartValueOutside = getResources().getColor(R.color.barchart_text_outside);
        }
        if (mStyleData.colorChartLegend == 0) {
            mStyleData.colorChartLegend = getResources().getColor(R.color.barchart_chart_legend);
        }
        if (mStyleData.backgroundColorBarChart == 0) {
            mStyleData.backgroundColorBarChart = getResources().getColor(R.color.barchart_bar_background);
        }
        // An empty text counts as unset, the same test the empty-string start value in StyleData
        // relies on.
        if (mStyleData.notEnoughDataBarText.length() == 0) {
            mStyleData.notEnoughDataBarText = getString(R.string.not_enough_data_short);
        }
        if (mStyleData.colorBarChartDataSpeed2G == 0) {
            mStyleData.colorBarChartDataSpeed2G = getResources().getColor(R.color.colorBarChartDataSpeed2G);
        }
        if (mStyleData.colorBarChartDataSpeed3G == 0) {
            mStyleData.colorBarChartDataSpeed3G = getResources().getColor(R.color.colorBarChartDataSpeed3G);
        }
        if (mStyleData.colorBarChartDataSpeed4G == 0) {
            mStyleData.colorBarChartDataSpeed4G = getResources().getColor(R.color.colorBarChartDataSpeed4G);
        }
        if (mStyleData.colorBarChartDataSpeedWifi == 0) {
            mStyleData.colorBarChartDataSpeedWifi = getResources().getColor(R.color.colorBarChartDataSpeedWifi);
        }
        if (mStyleData.colorBarChartSignalStrengthExcellent == 0) {
            mStyleData.colorBarChartSignalStrengthExcellent = getResources().getColor(R.color.colorBarChartSignalStrengthExcellent);
        }
        if (mStyleData.colorBarChartSignalStrengthGood == 0) {
            mStyleData.colorBarChartSignalStrengthGood = getResources().getColor(R.color.colorBarChartSignalStrengthGood);
        }
        if (mStyleData.colorBarChartSignalStrengthFair == 0) {
            mStyleData.colorBarChartSignalStrengthFair = getResources().getColor(R.color.colorBarChartSignalStrengthFair);
        }
        if (mStyleData.colorBarChartSignalStrengthPoor == 0) {
            mStyleData.colorBarChartSignalStrengthPoor = getResources().getColor(R.color.colorBarChartSignalStrengthPoor);
        }
        if (mStyleData.colorBarChartSignalStrengthBad == 0) {
            mStyleData.colorBarChartSignalStrengthBad = getResources().getColor(R.color.colorBarChartSignalStrengthBad);
        }
        if (mStyleData.colorBarChartDroppedCalls == 0) {
            mStyleData.colorBarChartDroppedCalls = getResources().getColor(R.color.colorBarChartDroppedCalls);
        }
        if (mStyleData.colorBarChartTechnologyShare2G == 0) {
            mStyleData.colorBarChartTechnologyShare2G = getResources().getColor(R.color.colorBarChartTechnologyShare2G);
        }
        if (mStyleData.colorBarChartTechnologyShare3G == 0) {
            mStyleData.colorBarChartTechnologyShare3G = getResources().getColor(R.color.colorBarChartTechnologyShare3G);
        }
        if (mStyleData.colorBarChartTechnologyShare4G == 0) {
            mStyleData.colorBarChartTechnologyShare4G = getResources().getColor(R.color.colorBarChartTechnologyShare4G);
        }
        if (mStyleData.colorBarChartTechnologyShareWifi == 0) {
            mStyleData.colorBarChartTechnologyShareWifi = getResources().getColor(R.color.colorBarChartTechnologyShareWifi);
        }
        if (mStyleData.colorBarChartDataAvailabilityMobile == 0) {
            mStyleData.colorBarChartDataAvailabilityMobile = getResources().getColor(R.color.colorBarChartDataAvailabilityMobile);
        }
        if (mStyleData.colorBarChartDataAvailabilityWifi == 0) {
            mStyleData.colorBarChartDataAvailabilityWifi = getResources().getColor(R.color.colorBarChartDataAvailabilityWifi);
        }
    }

    // Setup overridden styles

    /**
     * Replaces the set colors of the icons
     *
     * @param iconColor The color to be used
     */
    public void setIconColor (int iconColor) {
        // Stored only; the overview receives it when the next onCreateView passes mStyleData on.
        // Passing 0 means the resource default is used at that point.
        mStyleData.iconColor = iconColor;
    }

    /**
     * Replaces the set colors of the info-icons
     *
     * @param infoIconColor The color to be used
     */
    public void setInfoIconColor (int infoIconColor) {
        // Same rule as setIconColor: stored only, and 0 means the resource default.
        mStyleData.infoIconColor = infoIconColor;
    }

    /**
     * Replaces the set colors of all backgrounds
     *
     * @param backgroundColor The color to be used
     */
    public void setBackgroundColor (int backgroundColor) {
        // Stored only; 0 is replaced by R.color.card_background in onCreateView.
        mStyleData.backgroundColor = backgroundColor;
    }

    /**
     * Replaces the set colors of all headers
     *
     * @param headerTextColor The color to be used
     */
    public void setHeaderTextColor (int headerTextColor) {
        mStyleData.headerTextColor = headerTextColor;
    }

    /**
     * Replaces the set color of the bar legend
     *
     * @param colorBarLegend The color to be used
     */
    public void setColorBarLegend (int colorBarLegend) {
        // Stored only; 0 selects R.color.barchart_bar_legend at the next onCreateView.
        mStyleData.colorBarLegend = colorBarLegend;
    }

    /**
     * Replaces the set color of the bar chart bars
     *
     * @param colorBarChart The color to be used
     */
    public void setColorBarChart (int colorBarChart) {
        mStyleData.colorBarChart = colorBarChart;
    }

    /**
     * Replaces the set color of the bar chart value inside of bars
     *
     * @param colorBarChartValue The color to be used
     */
    public void setColorBarChartValue (int colorBarChartValue) {
        mStyleData.colorBarChartValue = colorBarChartValue;
    }

    /**
     * Replaces the set color of the chart legend
     *
     * @param colorChartLegend The color to be used
     */
    public void setColorChartLegend (int colorChartLegend) {
        mStyleData.colorChartLegend = colorChartLegend;
    }

    /**
     * Replaces the set color of the bar chart value outside of bars
     *
     * @param colorBarChartValueOutside The color to be used
     */
    public void setColorBarChartValueOutside (int colorBarChartValueOutside) {
        mStyleData.colorBarChartValueOutside = colorBarChartValueOutside;
    }

    /**
     * Replaces the set color of the bar chart background
     *
     * @param backgroundColorBarChart The color to be used
     */
    public void setBackgroundColorBarChart (int backgroundColorBarChart) {
        // Stored only; 0 selects R.color.barchart_bar_background at the next onCreateView.
        mStyleData.backgroundColorBarChart = backgroundColorBarChart;
    }

    /**
     * Replaces the bar chart "not enough data" text
     *
     * @param notEnoughDataText The text to be used
     */
    public void setNotEnoughDataBarText(String notEnoughDataText) {
        // An empty text means the short string resource is used at the next onCreateView.
        mStyleData.notEnoughDataBarText = notEnoughDataText;
    }

    /**
     * Sets the (optional) 9patch to be used as "shadow" of the bar charts
     *
     * @param shadow9PatchId (optional) ID of the 9patch that will be used as shadow
     */
    public void setShadow9Patch (int shadow9PatchId) {
        // 0 means no nine-patch and is kept as it is, because initializeDefaultStyles does not
        // check this field.
        mStyleData.shadow9PatchId = shadow9PatchId;
    }

    /**
     * Enables or disables the detail view
     *
     * @param enabled If the detail view should be enabled or not
     */
    public void setDetailViewEnabled(boolean enabled) {
        // Stored only; passed to the overview in onCreateView.
        mDetailViewEnabled = enabled;
    }

    /**
     * Sets whether dialogs are replaced with a callback
     *
     * @param replaceDialogsWithCallback If callback should be used or not
     */
    public void replaceDialogsWithCallback(boolean replaceDialogsWithCallback) {
        // Stored only; passed to the overview in onCreateView.
        this.mReplaceDialogsWithCallback = replaceDialogsWithCallback;
    }

    /**
     * Not stored here: with no overview yet the call has no effect, and a later onCreateView does
     * not apply it.
     */
    public void enableBarChartAnimation (boolean animation) {
        if (mMainFragment != null) {
            mMainFragment.enableBarChartAnimation(animation);
        }
    }

    /**
     * Stored only; false is kept as a real value and is not replaced by a default.
     */
    public void setMultiColored (boolean multiColored) {
        mStyleData.multiColored = multiColored;
    }

    /**
     * This setter and the per-category color setters below store the value only. 0 means the
     * resource color of the same name is used at the next onCreateView.
     */
    public void setColorBarChartDataSpeed2G (int colorBarChartDataSpeed2G) {
        mStyleData.colorBarChartDataSpeed2G = colorBarChartDataSpeed2G;
    }

    public void setColorBarChartDataSpeed3G (int colorBarChartDataSpeed3G) {
        mStyleData.colorBarChartDataSpeed3G = colorBarChartDataSpeed3G;
    }

    public void setColorBarChartDataSpeed4G (int colorBarChartDataSpeed4G) {
        mStyleData.colorBarChartDataSpeed4G = colorBarChartDataSpeed4G;
    }

    public void setColorBarChartDataSpeedWifi (int colorBarChartDataSpeedWifi) {
        mStyleData.colorBarChartDataSpeedWifi = colorBarChartDataSpeedWifi;
    }

    /**
     * The five signal-strength setters follow the same store-only rule, with 0 meaning the
     * default.
     */
    public void setColorBarChartSignalStrengthExcellent (int colorBarChartSignalStrengthExcellent) {
        mStyleData.colorBarChartSignalStrengthExcellent = colorBarChartSignalStrengthExcellent;
    }

    public void setColorBarChartSignalStrengthGood (int colorBarChartSignalStrengthGood) {
        mStyleData.colorBarChartSignalStrengthGood = colorBarChartSignalStrengthGood;
    }

    public void setColorBarChartSignalStrengthFair (int colorBarChartSignalStrengthFair) {
        mStyleData.colorBarChartSignalStrengthFair = colorBarChartSignalStrengthFair;
    }

    public void setColorBarChartSignalStrengthPoor (int colorBarChartSignalStrengthPoor) {
        mStyleData.colorBarChartSignalStrengthPoor = colorBarChartSignalStrengthPoor;
    }

    public void setColorBarChartSignalStrengthBad (int colorBarChartSignalStrengthBad) {
        mStyleData.colorBarChartSignalStrengthBad = colorBarChartSignalStrengthBad;
    }

    /**
     * Stored only; 0 selects R.color.colorBarChartDroppedCalls in onCreateView.
     */
    public void setColorBarChartDroppedCalls (int colorBarChartDroppedCalls) {
        mStyleData.colorBarChartDroppedCalls = colorBarChartDroppedCalls;
    }

    /**
     * The technology-share setters follow the same store-only rule, with 0 meaning the default.
     */
    public void setColorBarChartTechnologyShare2G (int colorBarChartTechnologyShare2G) {
        mStyleData.colorBarChartTechnologyShare2G = colorBarChartTechnologyShare2G;
    }

    public void setColorBarChartTechnologyShare3G (int colorBarChartTechnologyShare3G) {
        mStyleData.colorBarChartTechnologyShare3G = colorBarChartTechnologyShare3G;
    }

    public void setColorBarChartTechnologyShare4G (int colorBarChartTechnologyShare4G) {
        mStyleData.colorBarChartTechnologyShare4G = colorBarChartTechnologyShare4G;
    }

    public void setColorBarChartTechnologyShareWifi (int colorBarChartTechnologyShareWifi) {
        mStyleData.colorBarChartTechnologyShareWifi = colorBarChartTechnologyShareWifi;
    }

    /**
     * The data-availability setters follow the same store-only rule, with 0 meaning the default.
     */
    public void setColorBarChartDataAvailabilityMobile (int colorBarChartDataAvailabilityMobile) {
        mStyleData.colorBarChartDataAvailabilityMobile = colorBarChartDataAvailabilityMobile;
    }

    public void setColorBarChartDataAvailabilityWifi (int colorBarChartDataAvailabilityWifi) {
        mStyleData.colorBarChartDataAvailabilityWifi = colorBarChartDataAvailabilityWifi;
    }

    /**
     * Forwarded only when an overview exists; before the first onCreateView the call does nothing.
     */
    public void loadBarData() {
        if (mMainFragment != null) {
            mMainFragment.loadBarData();
        }
    }

    /**
     * Unlike enableBarChartAnimation, the value is stored first, so it also reaches an overview
     * created or set up again by a later onCreateView.
     */
    public void setPerformanceActivated(boolean performanceActivated) {
        mPerformanceActive = performanceActivated;
        if (mMainFragment != null) {
            mMainFragment.setPerformanceActivated(performanceActivated);
        }
    }
}
