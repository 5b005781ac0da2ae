/*
 * Drives the performance page of MainActivity through Robolectric. Each test seeds InsightCore's
 * stats database and opens the page from the menu. It then checks what the tile charts draw, how a
 * tile opens a per-day detail list, and how back navigation, rotation and row recycling behave.
 * Chart output is captured by drawing onto a Canvas subclass that records each drawText call.
 * Every interaction is followed by idle() before anything is read.
 */
package com.alvonia.insight.performancelibrary.fragments;

import static com.alvonia.insight.InsightCoreTest.idleParts;
import static com.alvonia.insight.database.StatsDatabaseTest.ct;
import static com.alvonia.insight.database.StatsDatabaseTest.ttr;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import com.alvonia.feedback.AppSettings;
import com.alvonia.feedback.gui.MainActivity;
import com.alvonia.insight.InsightCore;
import com.alvonia.insight.database.StatsDatabase;
import com.alvonia.insight.enums.ConnectionTypes;
import com.alvonia.insight.results.ConnectivityTestResult;
import com.alvonia.insight.performancelibrary.R;
import com.alvonia.insight.performancelibrary.ui.barchartview.BarChartView;
import com.alvonia.insight.performancelibrary.ui.barchartview.BarData;
import com.alvonia.insight.performancelibrary.ui.barchartview.BarItem;
import com.alvonia.insight.performancelibrary.ui.barchartview.ZeroValueEnum;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PerformanceOverviewFragmentTest {

    private ActivityController<MainActivity> mController;
    private MainActivity mActivity;
    private StatsDatabase mDatabase;

    /**
     * Builds and resumes a fresh MainActivity for each test and marks performance as initialized
     * in its settings. The database is the one InsightCore shares, so rows added in a test are the
     * ones the tiles read.
     */
    @Before
    public void setUp() {
        mController = Robolectric.buildActivity(MainActivity.class).setup();
        mActivity = mController.get();
        new AppSettings(mActivity).setPerformanceInitialized(true);
        mDatabase = InsightCore.getStatsDatabase();
    }

    /**
     * Opens the page from the activity's menu and settles fragments and looper before returning.
     */
    private void openPerformance() {
        Shadows.shadowOf(mActivity).clickMenuItem(com.alvonia.feedback.R.id.itemPerformance);
        idle();
    }

    private void idle() {
        // Pending fragment transactions are applied first, so the looper work then runs against
        // the fragments they add.
        mActivity.getSupportFragmentManager().executePendingTransactions();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** The overview, or the detail it opened, in the performance page's wrapper. */
    private Fragment shown() {
        // The page's own fragment sits in perform_container; overview and detail take turns in its
        // child manager's perform_wrapper.
        Fragment performance = mActivity.getSupportFragmentManager().findFragmentById(R.id.perform_container);
        return performance.getChildFragmentManager().findFragmentById(R.id.perform_wrapper);
    }

    /**
     * The texts a bar chart draws once its bars stand at their values.
     */
    private List<String> drawnTexts(int chartId) {
        BarChartView chart = (BarChartView) mActivity.findViewById(chartId);
        // Fails unless the chart is visible, so a hidden tile cannot pass as one that drew no
        // texts.
        assertEquals(View.VISIBLE, chart.getVisibility());
        return drawnTexts(chart);
    }

    private List<String> drawnTexts(BarChartView chart) {
        final List<String> texts = new ArrayList<String>();
        // Only drawText is intercepted; all other drawing goes into the 600×300 bitmap as usual.
        Canvas canvas = new Canvas(Bitmap.createBitmap(600, 300, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                texts.add(text);
            }
        };
        // With animation off, this single draw shows the bars at their final values.
        chart.disableAnimation(true);
        chart.draw(canvas);
        return texts;
    }

    @Test
    public void tilesShowWhatTheStatisticsHold() {
        // Availability: today one of two mobile tests succeeds, 50 %; yesterday one Wi-Fi test of
        // one succeeds, 100 %.
        mDatabase.addCT(ct(0, ConnectionTypes.Mobile, true, 40));
        mDatabase.addCT(ct(0, ConnectionTypes.Mobile, false, 0));
        mDatabase.addCT(ct(1, ConnectionTypes.WiFi, true, 20));
        // Data speed: today's 30000000 is drawn as "30,000 kbps", a thousandth of the stored
        // value. Yesterday's Wi-Fi 45000000 gives "45,000 kbps".
        mDatabase.addTTR(ttr(0, 9, 1, 30000000, 0));
        mDatabase.addTTR(ttr(1, 9, 1, 12000000, 45000000));
        openPerformance();

        List<String> availability = drawnTexts(R.id.barChartAvailability);
        assertTrue(availability.toString(), availability.contains("50 %"));
        assertTrue(availability.toString(), availability.contains("100 %"));
        List<String> speed = drawnTexts(R.id.barChartDataSpeed);
        assertTrue(speed.toString(), speed.contains("30,000 kbps"));
        assertTrue(speed.toString(), speed.contains("45,000 kbps"));

        // No radio readings were stored, so the signal-strength chart is gone and its no-data
        // layout shows the not-enough-data text instead.
        assertEquals(View.GONE, mActivity.findViewById(R.id.barChartSignalStrengthShare).getVisibility());
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.linearLayoutSignalStrengthShare).getVisibility());
        assertEquals(mActivity.getString(R.string.not_enough_data),
                ((TextView) mActivity.findViewById(R.id.textViewSignalStrengthShareNoData)).getText().toString());
    }

    @Test
    public void tileTapOpensItsDetailWithOneRowPerDay() {
        // Four samples on days 0, 1 and 3, two of them today, give three detail rows, one per day.
        mDatabase.addTTR(ttr(0, 9, 1, 30000000, 0));
        mDatabase.addTTR(ttr(0, 10, 3, 20000000, 0));
        mDatabase.addTTR(ttr(1, 9, 1, 12000000, 45000000));
        mDatabase.addTTR(ttr(3, 9, 1, 12000000, 0));
        openPerformance();
        View swipeLayout = mActivity.findViewById(com.alvonia.feedback.R.id.swipeLayout);

        mActivity.findViewById(R.id.cardViewSpeed).performClick();
        idle();
        PerformanceDetailFragment detail = (PerformanceDetailFragment) shown();
        assertEquals(3, detail.getListAdapter().getCount());
        // The swipe layout is disabled while a detail is shown and enabled again once back returns
        // to the overview.
        assertFalse(swipeLayout.isEnabled());

        mActivity.onBackPressed();
        idle();
        assertTrue(shown() instanceof PerformanceOverviewFragment);
        assertTrue(swipeLayout.isEnabled());
    }

    /** A call on the phone; one that loses service while off-hook gets it back before it ends. */
    private static void call(ShadowTelephonyManager telephony, boolean losesService) {
        telephony.setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        if (losesService) {
            ServiceState serviceState = new ServiceState();
            serviceState.setState(ServiceState.STATE_OUT_OF_SERVICE);
            telephony.setServiceState(serviceState);
            serviceState = new ServiceState();
            serviceState.setState(ServiceState.STATE_IN_SERVICE);
            telephony.setServiceState(serviceState);
        }
        // Only service-state changes fall between off-hook and idle, and idleParts() runs after
        // every call.
        telephony.setCallState(TelephonyManager.CALL_STATE_IDLE);
        idleParts();
    }

    @Test
    public void droppedCallsTileCountsThePhonesCallsWhilePassiveIsOn() {
        idleParts();
        ShadowTelephonyManager telephony = Shadows.shadowOf((TelephonyManager) mActivity.getSystemService(Context.TELEPHONY_SERVICE));
        telephony.setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        // Three calls are made before the settings switch, one of them losing service; one more
        // lost call follows the switch.
        call(telephony, false);
        call(telephony, true);
        call(telephony, false);
        Shadows.shadowOf(mActivity).clickMenuItem(com.alvonia.feedback.R.id.itemSettings);
        idle();
        mActivity.findViewById(com.alvonia.feedback.R.id.switchPassive).performClick();
        idleParts();
        call(telephony, true);
        openPerformance();

        List<String> drops = drawnTexts(R.id.barChartDropCall);
        // 33.3 % is one lost call of three, so the calls before the switch are counted and the
        // lost call after it is not. Counting it would give 2 of 4, 50 %.
        assertTrue(drops.toString(), drops.contains("33.3 %"));
        mActivity.findViewById(R.id.cardViewDrop).performClick();
        idle();
        PerformanceDetailFragment detail = (PerformanceDetailFragment) shown();
        // All calls fall on today, giving one detail row.
        assertEquals(1, detail.getListAdapter().getCount());
    }

    @Test
    public void pageComesBackAfterRotationWhileAnotherSectionIsShown() {
        mDatabase.addTTR(ttr(0, 9, 1, 30000000, 0));
        openPerformance();
        Shadows.shadowOf(mActivity).clickMenuItem(com.alvonia.feedback.R.id.itemSettings);
        idle();
        // The settings section is shown when the activity is recreated. Back must then bring the
        // performance page back with its data and with working tile navigation.
        mController.recreate();
        mActivity = mController.get();
        mActivity.onBackPressed();
        idle();

        List<String> speed = drawnTexts(R.id.barChartDataSpeed);
        assertTrue(speed.toString(), speed.contains("30,000 kbps"));
        mActivity.findViewById(R.id.cardViewSpeed).performClick();
        idle();
        assertTrue(shown() instanceof PerformanceDetailFragment);
        mActivity.onBackPressed();
        idle();
        assertTrue(shown() instanceof PerformanceOverviewFragment);
    }

    @Test
    public void detailRowBoundAgainToADayWithoutDataDropsTheBarsOfTheDayBefore() {
        mDatabase.addTTR(ttr(0, 9, 1, 30000000, 0));
        // Yesterday has a zero speed and a test on an unknown network type, so its row has nothing
        // to draw the texts today's row shows.
        mDatabase.addTTR(ttr(1, 9, 1, 0, 0));
        mDatabase.addConnectivityTestResult(ct(0, ConnectionTypes.Mobile, true, 40));
        ConnectivityTestResult unknownNetwork = ct(1, ConnectionTypes.Mobile, true, 40);
        unknownNetwork.RadioInfo.NetworkType = TelephonyManager.NETWORK_TYPE_UNKNOWN;
        mDatabase.addConnectivityTestResult(unknownNetwork);
        openPerformance();

        assertRecycledRowDropsTodaysText(R.id.cardViewSpeed, "30,000 kbps");
        mActivity.onBackPressed();
        idle();
        assertRecycledRowDropsTodaysText(R.id.cardViewRadio, "100 %");
    }

    /** Opens the tile's detail; today's row view, bound again to yesterday, no longer draws the text. */
    private void assertRecycledRowDropsTodaysText(int tileId, String text) {
        mActivity.findViewById(tileId).performClick();
        idle();
        PerformanceDetailFragment detail = (PerformanceDetailFragment) shown();
        // Row 0 is today, inflated from no previous view.
        View row = detail.getListAdapter().getView(0, null, detail.getListView());
        assertTrue(drawnTexts((BarChartView) row.findViewById(R.id.barChart)).contains(text));
        // Passing the old view makes the adapter bind it again, to yesterday; any text left over
        // from today's bars would still be drawn here.
        row = detail.getListAdapter().getView(1, row, detail.getListView());
        List<String> texts = drawnTexts((BarChartView) row.findViewById(R.id.barChart));
        assertFalse(texts.toString(), texts.contains(text));
    }

    @Test
    public void chartBuiltInCodeDrawsWhiteAndEachItemsOwnNoDataText() {
        BarChartView chart = new BarChartView(mActivity);
        chart.setNotEnoughDataText("n/a");
        chart.disableAnimation(true);
        BarData data = new BarData();
        data.maxValue = 100;
        // A zero value shows as "< 1 %" with LessThanOne and as the chart's not-enough-data text
        // with NotEnoughData. 50 on a maximum of 100 shows "50 %". The axis labels "0" and "100"
        // are drawn after the items.
        data.items = new BarItem[]{new BarItem("2G", 0, "%", true, ZeroValueEnum.LessThanOne, 0),
                new BarItem("3G", 0, "%", true, ZeroValueEnum.NotEnoughData, 0), new BarItem("4G", 50, "%")};
        chart.setData(data);

        final List<String> texts = new ArrayList<String>();
        final Set<Integer> colors = new HashSet<Integer>();
        // Colors are collected from text and rectangle draws alike, so bars and texts are both
        // checked.
        chart.draw(new Canvas(Bitmap.createBitmap(600, 300, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                texts.add(text);
                colors.add(paint.getColor());
            }

            @Override
            public void drawRect(float left, float top, float right, float bottom, Paint paint) {
                colors.add(paint.getColor());
            }
        });
        assertEquals(Arrays.asList("2G", "< 1 %", "3G", "n/a", "4G", "50 %", "0", "100"), texts);
        // white bars and texts on the transparent track
        assertEquals(new HashSet<Integer>(Arrays.asList(Color.WHITE, Color.TRANSPARENT)), colors);
    }

    @Test
    public void infoIconShowsTheHostsDialog() {
        openPerformance();

        // The availability tile's info icon opens a dialog whose title and content come from that
        // tile's header and explanation strings.
        mActivity.findViewById(R.id.imageViewInfoData).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(mActivity.getString(R.string.tile_availability_header),
                ((TextView) dialog.findViewById(R.id.textViewTitle)).getText().toString());
        assertEquals(mActivity.getString(R.string.tile_availability),
                ((TextView) dialog.findViewById(R.id.textViewContent)).getText().toString());
    }
}
