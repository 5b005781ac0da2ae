/*
 * Robolectric tests for the map of speedtest history rows, which groups nearby markers into
 * clusters and shows a popover with the values of a tapped row. setUp makes AsyncTask work run
 * inline, inserts the four rows from SpeedtestHistoryFragmentTest, builds the map activity and
 * settles the main looper. It then keeps the GoogleMap and its view for the gesture helpers. tap,
 * tapMarker and pinchOut feed synthetic touch events to that view, each followed by settle so the
 * map reacts before the next assertion.
 */
package com.alvonia.feedback.gui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alvonia.feedback.R;
import com.alvonia.feedback.gui.SpeedtestHistoryMapActivity;
import com.alvonia.insight.clustering.MarkerManager;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SpeedtestHistoryMapFragmentTest {

    private SpeedtestHistoryMapActivity mActivity;

    private GoogleMap mMap;

    private ViewGroup mMapView;

    @Before
    public void setUp() {
        // Inline execution makes AsyncTask work finish on the calling thread, so marker loading is
        // done by the time settle returns.
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        SpeedtestHistoryFragmentTest.insertRows(RuntimeEnvironment.getApplication());
        mActivity = Robolectric.buildActivity(SpeedtestHistoryMapActivity.class).setup().get();
        settle();
        SupportMapFragment mapFragment = (SupportMapFragment) mActivity.getSupportFragmentManager()
                .findFragmentById(R.id.fragmentSpeedtestHistoryMap).getChildFragmentManager()
                .findFragmentById(R.id.map_speedtest);
        mMap = mapFragment.getMap();
        mMapView = (ViewGroup) mapFragment.getView();
    }

    private void settle() {
        // Advances the main looper by one second of virtual time, so delayed posts such as camera
        // moves and marker updates run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private void tap(int x, int y) {
        // Down and up share one timestamp and one position, so the map sees a tap rather than a
        // drag.
        long now = SystemClock.uptimeMillis();
        mMapView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        mMapView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        settle();
    }

    /** Taps just above the point of the pin at this position. */
    private void tapMarker(double latitude, double longitude) {
        // Projects the row's position to screen pixels using the current camera.
        Point point = mMap.getProjection().toScreenLocation(new LatLng(latitude, longitude));
        tap(point.x, point.y - 4);
    }

    /** Spreads two fingers apart across the middle of the map. */
    private void pinchOut() {
        int x = mMapView.getWidth() / 2;
        int y = mMapView.getHeight() / 2;
        MotionEvent.PointerProperties[] pointers = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        // Pointer 0 keeps the default id 0 and pointer 1 gets id 1, so the two fingers can be told
        // apart.
        pointers[1].id = 1;
        MotionEvent.PointerCoords[] near = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        MotionEvent.PointerCoords[] far = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        for (int i = 0; i < 2; i++) {
            // The fingers start 20 px apart (±10 around the centre) and end 200 px apart (±100), a
            // tenfold spread.
            near[i].x = x + (i == 0 ? -10 : 10);
            far[i].x = x + (i == 0 ? -100 : 100);
            near[i].y = far[i].y = y;
        }
        // The sequence is: first finger down, second finger down at index 1, both move apart,
        // second finger up, first finger up. The index shift puts pointer index 1 into the action.
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                MotionEvent.ACTION_MOVE, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                MotionEvent.ACTION_UP};
        long now = SystemClock.uptimeMillis();
        for (int i = 0; i < actions.length; i++) {
            // Only the first and last events carry a single pointer; the first two events use the
            // near positions and the rest use the far ones.
            int count = (i == 0 || i == 4) ? 1 : 2;
            // The trailing arguments set meta and button state to 0, x and y precision to 1, and
            // device id, edge flags, source and flags to 0.
            mMapView.dispatchTouchEvent(MotionEvent.obtain(now, now, actions[i], count, pointers, i < 2 ? near : far,
                    0, 0, 1, 1, 0, 0, 0, 0));
        }
        settle();
    }

    private String text(int id) {
        return ((TextView) mActivity.findViewById(id)).getText().toString();
    }

    @Test
    public void clustersCloseMarkersAndShowsTappedRow() {
        // Berlin's two rows share one cluster at the zoom that shows Munich too; the row without
        // location has no marker
        assertEquals(2, mMapView.getChildCount());

        tapMarker(52.52, 13.40);
        // Tapping the cluster adds a third child and leaves the popover invisible.
        assertEquals(3, mMapView.getChildCount());
        assertEquals(View.INVISIBLE, mActivity.findViewById(R.id.layoutPopOver).getVisibility());

        tapMarker(52.5205, 13.401);
        // Tapping the Mobile row's marker shows the popover with that row's values, thousands
        // grouped with a comma.
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.layoutPopOver).getVisibility());
        assertEquals("8,000", text(R.id.textViewDownloadValue));
        assertEquals("1,000", text(R.id.textViewUploadValue));
        assertEquals("20", text(R.id.textViewPingValue));
        assertEquals("Mobile", text(R.id.textViewConnectionTypeValue));

        // A tap near the bottom-left corner, away from the markers, hides the popover again.
        tap(4, mMapView.getHeight() - 4);
        assertEquals(View.INVISIBLE, mActivity.findViewById(R.id.layoutPopOver).getVisibility());
    }

    @Test
    public void pinchZoomsAgainAfterClusteringIsCancelled() {
        // A second MarkerManager on the same map is started and cancelled straight away; after
        // that, a pinch must still raise the zoom.
        MarkerManager markerManager = new MarkerManager(mMap);
        markerManager.clusterMarkers();
        markerManager.cancel();
        settle();

        float zoom = mMap.getCameraPosition().zoom;
        pinchOut();
        assertTrue(mMap.getCameraPosition().zoom > zoom);
    }
}
