/*
 * Starts a speed test through SpeedtestManager against a local stub that refuses registration, and
 * checks the exact sequence of statuses and errors it reports. The test class is its own listener
 * and records each status callback as "status error" text. The transfer and ping progress
 * callbacks are ignored.
 */
package com.alvonia.insight.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alvonia.insight.speedtest.ISpeedtestListener;
import com.alvonia.insight.speedtest.SpeedtestEngineError;
import com.alvonia.insight.speedtest.SpeedtestEngineStatus;
import com.alvonia.stubs.SpeedtestServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SpeedtestManagerTest implements ISpeedtestListener {

    /**
     * Synchronized because the loop below reads the list while callbacks add to it.
     */
    private final List<String> mStatuses = Collections.synchronizedList(new ArrayList<String>());

    @Test
    public void refusedRegistrationEndsInErrorWithItsReason() throws Exception {
        SpeedtestServer server = new SpeedtestServer(SpeedtestServer.DEFAULT_PORT);
        server.refuseRegistration = true;
        try {
            new SpeedtestManager(this, RuntimeEnvironment.getApplication()).startSpeedtest();
            long end = System.currentTimeMillis() + 20000;
            // Waits up to 20 seconds for any entry containing ERROR; the assertion message shows
            // the statuses so far.
            while (!mStatuses.toString().contains("ERROR")) {
                assertTrue(mStatuses.toString(), System.currentTimeMillis() < end);
                Thread.sleep(20);
            }
        } finally {
            server.stop();
        }
        // Three steps succeed before ERROR arrives paired with the registration-refused reason.
        assertEquals("[CONNECT OK, CONNECT_CONTROL OK, REQUEST OK, ERROR REGISTRATION_REFUSED]", mStatuses.toString());
    }

    @Override
    public void onTestStatusChanged(SpeedtestEngineStatus status, SpeedtestEngineError error, long expectedDuration) {
        mStatuses.add(status + " " + error);
    }

    @Override
    public void onTransferProgress(float progress, int rate) {
    }

    @Override
    public void onPingProgress(float progress, int rtt) {
    }

    @Override
    public void onTransferProgressRemote(float progress, int rate) {
    }
}
