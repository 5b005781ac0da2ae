/*
 * Wraps the system ping command in an AsyncTask. Starting a test reports PING with an expected
 * duration. The background part fills a LatencyResult with device snapshots, the parsed round
 * trips and end snapshots, then writes it to the database. The main-thread part reports END or
 * ERROR. Location comes from the manager's own LocationController, which the caller starts and
 * stops around tests; the snapshots only read its last fix.
 */
package com.alvonia.insight.manager;

import android.content.Context;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.util.Log;

import com.alvonia.insight.InsightCore;
import com.alvonia.insight.controller.BatteryController;
import com.alvonia.insight.controller.DeviceController;
import com.alvonia.insight.controller.LocationController;
import com.alvonia.insight.enums.FileTypes;
import com.alvonia.insight.enums.IpVersions;
import com.alvonia.insight.enums.PingTypes;
import com.alvonia.insight.results.LatencyResult;
import com.alvonia.insight.results.speedtest.LatencyTestResult;
import com.alvonia.insight.results.speedtest.MeasurementPointLatency;
import com.alvonia.insight.speedtest.ISpeedtestListener;
import com.alvonia.insight.speedtest.SpeedtestEngineError;
import com.alvonia.insight.speedtest.SpeedtestEngineStatus;
import com.alvonia.insight.timeserver.TimeServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs an ICMP ping test through the system's ping, such as the one after a connectivity test,
 * stores it as a LatencyResult named by setTestName and tells the listener how it ended.
 */
public class BandwidthTestManager {

    private static final boolean DEBUG = false;
    private static final String TAG = BandwidthTestManager.class.getSimpleName();

    /**
     * A reply line of ping, "64 bytes from 127.0.0.1: icmp_seq=1 ttl=64 time=0.045 ms".
     */
    private static final Pattern REPLY = Pattern.compile("bytes from .*time=([\\d.]+)");

    /**
     * Hears PING on the caller's thread and END or ERROR on the main thread.
     */
    private ISpeedtestListener mListener;
    private Context mContext;
    /**
     * Read once from the config at construction.
     */
    private String mProjectId;
    private String mTestName = "";
    /**
     * This manager's own location source; startListening and stopListening drive it.
     */
    private LocationController mLocationController;
    private BatteryController mBatteryController;

    public BandwidthTestManager(ISpeedtestListener listener, Context context) {
        mListener = listener;
        mContext = context;
        mProjectId = InsightCore.getInsightConfig().PROJECT_ID();
        mLocationController = new LocationController(context);
        mBatteryController = new BatteryController(context);
    }

    public void setTestName(String testName) {
        mTestName = testName;
    }

    // Works before a test runs, so the first location fix can come in meanwhile
    public void startListening() {
        mLocationController.startListening(LocationController.ProviderMode.GpsAndNetwork);
    }

    public void stopListening() {
        mLocationController.stopListening();
    }

    /**
     * Pings ip count times, intervalMs apart, with payloadBytes of data, for timeoutMs at most. The
     * listener gets PING now and, once the result is stored, END if a reply came or ERROR if none
     * did.
     */
    public void startIcmpPingTest(final String ip, final int count, final int intervalMs, final int timeoutMs, final int payloadBytes) {
        // The last argument is the expected duration in ms; the cast to long keeps count *
        // intervalMs from overflowing int, e.g. 10 pings 1000 ms apart give 10000.
        mListener.onTestStatusChanged(SpeedtestEngineStatus.PING, SpeedtestEngineError.OK, (long) count * intervalMs);

        // The thread pool executor below lets several tests run at once instead of queuing on the
        // serial default, and they all share the test name and controllers.
        new AsyncTask<Void, Void, LatencyResult>() {
            @Override
            protected LatencyResult doInBackground(Void... params) {
                LatencyResult result = new LatencyResult(mProjectId, InsightCore.getGUID());
                // Read when the task runs, not when it is started, so a setTestName in between
                // changes it.
                result.TestName = mTestName;
                LatencyTestResult test = result.LatencyTest;
                test.PingType = PingTypes.ICMP;
                test.Server = ip;
                // Any colon marks an IPv6 literal, e.g. "::1"; a host name always counts as IPv4.
                test.IpVersion = ip.contains(":") ? IpVersions.IPv6 : IpVersions.IPv4;

                test.TimeInfoOnStart = TimeServer.getTimeInfo();
                // The text timestamp comes from the same TimeInfo, so the two start fields agree.
                test.TimestampOnStart = test.TimeInfoOnStart.TimestampTableau;
                test.BatteryInfoOnStart = mBatteryController.getBatteryInfo();
                test.LocationInfoOnStart = mLocationController.getLastLocationInfo();
                test.MemoryInfoOnStart = DeviceController.getMemoryInfo(mContext);
                test.RadioInfoOnStart = InsightCore.getRadioController().getRadioInfo();
                test.TrafficInfoOnStart = DeviceController.getTrafficInfo();
                test.WifiInfoOnStart = InsightCore.getWifiController().getWifiInfo();

                ArrayList<MeasurementPointLatency> points = new ArrayList<>();
                // elapsedRealtime is monotonic and counts deep sleep, so the Delta values are not
                // thrown off by clock changes.
                long start = SystemClock.elapsedRealtime();
                try {
                    // ping's -i takes seconds with a fraction, so 500 ms becomes "0.5". -w takes
                    // whole seconds, and the integer division drops the rest: 2500 ms gives 2, and
                    // anything under 1000 gives 0. -n skips name lookups of the replies. stderr is
                    // merged, so the loop below drains both streams.
                    Process process = new ProcessBuilder("ping", "-n", "-c", String.valueOf(count), "-i", String.valueOf(intervalMs / 1000.0),
                            "-s", String.valueOf(payloadBytes), "-w", String.valueOf(timeoutMs / 1000), ip).redirectErrorStream(true).start();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                    // readLine returns null only once ping closes its output, so the loop lasts as
                    // long as ping does.
                    for (String line; (line = reader.readLine()) != null; ) {
                        Matcher matcher = REPLY.matcher(line);
                        // find rather than matches, because the pattern sits inside the line;
                        // header and summary lines have no "bytes from" and are skipped.
                        if (matcher.find()) {
                            MeasurementPointLatency point = new MeasurementPointLatency();
                            // Rounded to whole ms: 0.045 gives 0, 12.6 gives 13.
                            point.Rtt = Math.round(Double.parseDouble(matcher.group(1)));
                            // Time from starting the process until this reply line was read.
                            point.Delta = SystemClock.elapsedRealtime() - start;
                            point.RadioInfo = InsightCore.getRadioController().getRadioInfo();
                            points.add(point);
                        } else if (DEBUG) {
                            Log.d(TAG, line);
                        }
                    }
                    reader.close();
                    process.waitFor();
                } catch (IOException | InterruptedException e) {
                    if (DEBUG) Log.d(TAG, "ping failed: " + e);
                }
                test.calculateStats(points);
                // Success means only that at least one reply line was parsed, and onPostExecute
                // picks END or ERROR by it.
                test.Success = !points.isEmpty();

                test.TimeInfoOnEnd = TimeServer.getTimeInfo();
                test.TimestampOnEnd = test.TimeInfoOnEnd.TimestampTableau;
                test.BatteryInfoOnEnd = mBatteryController.getBatteryInfo();
                test.LocationInfoOnEnd = mLocationController.getLastLocationInfo();
                test.MemoryInfoOnEnd = DeviceController.getMemoryInfo(mContext);
                test.RadioInfoOnEnd = InsightCore.getRadioController().getRadioInfo();
                test.TrafficInfoOnEnd = DeviceController.getTrafficInfo();
                test.WifiInfoOnEnd = InsightCore.getWifiController().getWifiInfo();

                // Stored before the listener hears of the end, so an upload it starts takes it along
                InsightCore.getDatabaseHelper().insertResult(FileTypes.LAT, result, test.TimeInfoOnEnd.TimestampMillis);
                return result;
            }

            @Override
            protected void onPostExecute(LatencyResult result) {
                // Runs on the main thread after doInBackground has inserted the result.
                if (result.LatencyTest.Success) {
                    mListener.onTestStatusChanged(SpeedtestEngineStatus.END, SpeedtestEngineError.OK, 0);
                } else {
                    mListener.onTestStatusChanged(SpeedtestEngineStatus.ERROR, SpeedtestEngineError.CONNECTION_FAILED, 0);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
