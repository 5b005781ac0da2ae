/*
 * Robolectric tests for the speedtest history list, its detail screen and its export and share
 * actions. insertRows writes four known rows before MainActivity is built, so the list order,
 * sorting, detail view, export text and map button can be checked against fixed numbers.
 * sharedText reads back the ACTION_SEND text wrapped in the chooser that the share and export
 * paths start. setUp opens the history through the options menu and idles the main looper so the
 * list gets filled.
 */
package com.alvonia.feedback.gui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.alvonia.feedback.R;
import com.alvonia.feedback.data.DatabaseHelper;
import com.alvonia.feedback.data.SpeedtestDbEntry;
import com.alvonia.feedback.gui.MainActivity;
import com.alvonia.feedback.gui.SpeedtestDetailActivity;
import com.alvonia.feedback.gui.SpeedtestHistoryMapActivity;

import com.google.android.gms.maps.SupportMapFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SpeedtestHistoryFragmentTest {

    private MainActivity mActivity;

    private ListView mList;

    /**
     * Four rows, oldest first: WiFi and Mobile about 100 m apart in Berlin, Ethernet in Munich,
     * Bluetooth without location.
     */
    static void insertRows(Context context) {
        // Each row holds download, upload, ping, connection type, latitude and longitude, read
        // back below with casts that match the boxed Integer and Double literals.
        Object[][] rows = { { 2000, 500, 30, "WiFi", 52.52, 13.40 }, { 8000, 1000, 20, "Mobile", 52.5205, 13.401 },
                { 5000, 700, 40, "Ethernet", 48.137, 11.575 }, { 1000, 300, 50, "Bluetooth", 0.0, 0.0 } };
        DatabaseHelper db = new DatabaseHelper(context);
        for (int i = 0; i < rows.length; i++) {
            SpeedtestDbEntry entry = new SpeedtestDbEntry();
            // Timestamps lie one minute apart from a fixed start, so ordering by date equals
            // insertion order.
            entry.timestamp = 1500000000000L + i * 60000L;
            entry.download = (Integer) rows[i][0];
            entry.upload = (Integer) rows[i][1];
            entry.ping = (Integer) rows[i][2];
            entry.connectionType = (String) rows[i][3];
            entry.latitude = (Double) rows[i][4];
            entry.longitude = (Double) rows[i][5];
            db.insertIntoSpeedtest(entry);
        }
    }

    static String sharedText(Activity activity) {
        // Takes and removes the next started intent, so each call consumes one share or export; it
        // must be a chooser wrapping ACTION_SEND.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Before
    public void setUp() {
        // The rows go in before the activity is built, so the history shows them when it is first
        // opened.
        insertRows(RuntimeEnvironment.getApplication());
        mActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Idling before and after the menu click lets the activity finish starting and then lets
        // the history fragment load its rows.
        shadowOf(mActivity).clickMenuItem(R.id.itemSpeedtestHistory);
        shadowOf(Looper.getMainLooper()).idle();
        mList = (ListView) mActivity.findViewById(R.id.listViewHistory);
    }

    private List<Integer> downloads() {
        List<Integer> downloads = new ArrayList<Integer>();
        for (int i = 0; i < mList.getAdapter().getCount(); i++) {
            // Reads download values in adapter order, which is also display order.
            downloads.add(((SpeedtestDbEntry) mList.getAdapter().getItem(i)).download);
        }
        return downloads;
    }

    private void tapHeader(int id) {
        mActivity.findViewById(id).performClick();
    }

    @Test
    public void listsNewestFirstAndSortsByTappedHeader() {
        // Newest first puts the last inserted row on top: Bluetooth 1000, Ethernet 5000, Mobile
        // 8000, WiFi 2000.
        assertEquals(Arrays.asList(1000, 5000, 8000, 2000), downloads());
        TextView firstDownload = (TextView) mList.getChildAt(0).findViewById(R.id.textViewSpeedtestDownlink);
        // The list cell groups thousands with a comma and puts the unit on a second line.
        assertEquals("1,000\nkbit/s", firstDownload.getText().toString());

        // Tapping the date header flips the list to oldest first; tapping the download header
        // sorts ascending, and tapping it again sorts descending.
        tapHeader(R.id.textViewSpeedtestHeaderDate);
        assertEquals(Arrays.asList(2000, 8000, 5000, 1000), downloads());
        tapHeader(R.id.textViewSpeedtestHeaderDownlink);
        assertEquals(Arrays.asList(1000, 2000, 5000, 8000), downloads());
        tapHeader(R.id.textViewSpeedtestHeaderDownlink);
        assertEquals(Arrays.asList(8000, 5000, 2000, 1000), downloads());
    }

    @Test
    public void rowOpensDetailWhichSharesAndExportsThatRow() {
        // In newest-first order position 2 is the Mobile row, so the detail screen must show 8000,
        // 1000, 20 and Mobile.
        mList.performItemClick(mList.getChildAt(2), 2, 2);
        Intent intent = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(SpeedtestDetailActivity.class.getName(), intent.getComponent().getClassName());

        SpeedtestDetailActivity detail = Robolectric.buildActivity(SpeedtestDetailActivity.class, intent).setup().get();
        assertEquals("8,000 kbit/s", ((TextView) detail.findViewById(R.id.textViewDownload)).getText().toString());
        assertEquals("1,000 kbit/s", ((TextView) detail.findViewById(R.id.textViewUpload)).getText().toString());
        assertEquals("20 ms", ((TextView) detail.findViewById(R.id.textViewPing)).getText().toString());
        assertEquals("Mobile", ((TextView) detail.findViewById(R.id.textViewConnectionType)).getText().toString());
        SupportMapFragment map = (SupportMapFragment) detail.getSupportFragmentManager()
                .findFragmentById(R.id.fragmentSpeedtestDetail).getChildFragmentManager().findFragmentById(R.id.map_speedtest_detail);
        // One second of virtual time lets the map fragment finish its set-up and move the camera.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The camera centres on the row's own location at zoom 15, and the map view holds a single
        // child.
        assertEquals(15f, map.getMap().getCameraPosition().zoom, 0);
        assertEquals(52.5205, map.getMap().getCameraPosition().target.latitude, 0);
        assertEquals(1, ((ViewGroup) map.getView()).getChildCount());

        shadowOf(detail).clickMenuItem(R.id.itemExportOrShareSpeedtest);
        // In the export-or-share dialog, OK leads to a share text that holds the row's values.
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonOk).performClick();
        String shared = sharedText(detail);
        assertTrue(shared, shared.contains("8000") && shared.contains("1000") && shared.contains("20"));

        shadowOf(detail).clickMenuItem(R.id.itemExportOrShareSpeedtest);
        // Cancel leads to the semicolon-separated export of this row alone, so other rows such as
        // WiFi must not appear.
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonCancel).performClick();
        String exported = sharedText(detail);
        assertTrue(exported, exported.contains(";8000;1000;20;Mobile;52.5205;13.401"));
        assertFalse(exported, exported.contains("WiFi"));
    }

    @Test
    public void exportsAllRowsAndOpensMap() {
        shadowOf(mActivity).clickMenuItem(R.id.itemExportSpeedtests);
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonOk).performClick();
        String exported = sharedText(mActivity);
        // The four rows plus one more line give five lines; split drops a trailing empty piece.
        assertEquals(5, exported.split("\n").length);
        // The stored 13.40 appears as 13.4 in the export.
        assertTrue(exported, exported.contains(";2000;500;30;WiFi;52.52;13.4"));

        // The map button on the history screen starts the history map activity.
        mActivity.findViewById(R.id.layoutButtonMap).performClick();
        Intent intent = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(SpeedtestHistoryMapActivity.class.getName(), intent.getComponent().getClassName());
    }
}
