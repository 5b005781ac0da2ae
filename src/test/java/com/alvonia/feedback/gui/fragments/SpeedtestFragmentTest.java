/*
 * Robolectric tests for the speedtest screen opened from MainActivity, run against a local
 * speedtest server that setUp starts and tearDown stops for each test. A click on the start button
 * runs ping, download and upload. The tests then poll the main looper until the button text
 * changes, and check the displayed values, the history rows in DatabaseHelper, and that the gauge
 * render threads end once the screen is left. A second click during a run cancels it.
 */
package com.alvonia.feedback.gui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.alvonia.feedback.R;
import com.alvonia.feedback.data.DatabaseHelper;
import com.alvonia.feedback.data.SpeedtestDbEntry;
import com.alvonia.feedback.gui.MainActivity;
import com.alvonia.insight.ui.SpeedGauge;
import com.alvonia.stubs.SpeedtestServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class SpeedtestFragmentTest {

    private SpeedtestServer mServer;

    private MainActivity mActivity;

    private Button mButton;

    @Before
    public void setUp() throws Exception {
        mServer = new SpeedtestServer(SpeedtestServer.DEFAULT_PORT);
        // Loopback answers within a millisecond, which a round-trip time in ms rounds to 0
        mServer.pingDelay = 5;
        mActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
        mActivity.onSpeedtestButtonClicked();
        // Runs the fragment transaction at once, so the start button exists for the findViewById
        // below.
        mActivity.getSupportFragmentManager().executePendingTransactions();
        mButton = (Button) mActivity.findViewById(R.id.buttonStart);
    }

    @After
    public void tearDown() throws Exception {
        mServer.stop();
    }

    /** Runs the main looper until the start button shows the given text. */
    private void waitForButton(int textId) throws InterruptedException {
        waitUntil(mActivity.getString(textId), R.id.buttonStart);
    }

    private void waitUntil(String text, int viewId) throws InterruptedException {
        // Each round sleeps 50 ms and then idles the main looper so posts from worker threads are
        // handled; the assertion fails the test after 60 s instead of looping forever.
        long end = System.currentTimeMillis() + 60000;
        while (!text.equals(text(viewId))) {
            assertTrue("waiting for " + text, System.currentTimeMillis() < end);
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private String text(int viewId) {
        return ((TextView) mActivity.findViewById(viewId)).getText().toString();
    }

    private int number(int viewId) {
        // Drops every non-digit before parsing, so "1,000 kbit/s" gives 1000; text without any
        // digit makes parseInt throw.
        return Integer.parseInt(text(viewId).replaceAll("\\D", ""));
    }

    private List<SpeedtestDbEntry> history() {
        return new DatabaseHelper(mActivity).readSpeedtestResults();
    }

    /** The threads running the render loop of a speed gauge. */
    private static Set<Thread> gaugeRenderLoops() {
        Set<Thread> loops = new HashSet<Thread>();
        // A thread counts as a render loop if any frame of its current stack belongs to SpeedGauge
        // or one of its nested classes, matched by class-name prefix.
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement frame : thread.getValue()) {
                if (frame.getClassName().startsWith(SpeedGauge.class.getName())) {
                    loops.add(thread.getKey());
                }
            }
        }
        return loops;
    }

    @Test
    public void runsPingDownloadAndUploadAndWritesTheHistoryRow() throws Exception {
        // Render loops that were already running before the click are remembered, so only the
        // loops started by this test are checked later.
        Set<Thread> earlierLoops = gaugeRenderLoops();
        mButton.performClick();
        waitForButton(R.string.speedtest_restart_test);

        // The ping is at least 5 because the server delays each answer by 5 ms.
        assertTrue(text(R.id.textViewPingValue), number(R.id.textViewPingValue) >= 5);
        assertTrue(text(R.id.textViewDownloadValue), number(R.id.textViewDownloadValue) > 0);
        assertTrue(text(R.id.textViewUploadValue), number(R.id.textViewUploadValue) > 0);
        List<SpeedtestDbEntry> rows = history();
        assertEquals(1, rows.size());
        // The history row stores the same ping that the screen shows.
        assertEquals(number(R.id.textViewPingValue), rows.get(0).ping);
        assertTrue(rows.get(0).download > 0 && rows.get(0).upload > 0);

        // leaving the screen stops the gauge's render loop
        Set<Thread> loops = gaugeRenderLoops();
        // Removing the earlier loops leaves the ones started for this run; at least one must
        // exist, or the join check below would prove nothing.
        loops.removeAll(earlierLoops);
        assertFalse(loops.isEmpty());
        mActivity.onBackPressed();
        for (Thread loop : loops) {
            // Each new loop gets up to one second to end after the screen is left.
            loop.join(1000);
            assertFalse(loop.isAlive());
        }
    }

    @Test
    public void cancelDuringDownloadAbortsWithoutHistoryRow() throws Exception {
        mButton.performClick();
        long end = System.currentTimeMillis() + 30000;
        // Polls for up to 30 s until the download progress bar shows, so the cancel click lands
        // during the download phase.
        while (mActivity.findViewById(R.id.progressBarDownload).getVisibility() != View.VISIBLE) {
            assertTrue("waiting for the download", System.currentTimeMillis() < end);
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // A second click on the same button while the test runs cancels it, and the button then
        // returns to its start text.
        mButton.performClick();
        waitForButton(R.string.speedtest_start_test);

        // Cancelling resets the download value to 0 and writes no history row.
        assertEquals("0", text(R.id.textViewDownloadValue));
        assertEquals(0, history().size());
    }
}
