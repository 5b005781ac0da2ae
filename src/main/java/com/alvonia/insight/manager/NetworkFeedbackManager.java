/*
 * Collects one network feedback record. startFeedback creates the result object and fills it with
 * start snapshots of time, device, battery, location, memory, radio, traffic and Wi-Fi state;
 * addAnswer queues numbered answers; endFeedback adds end snapshots and the answers and stores the
 * result. In between, startSpeedtest can run a TCP ping, download and upload, plus an optional
 * traceroute, through the speed test client, whose callbacks come back here and fill per-test
 * snapshots, measurement points, statistics and RAT shares. Those callbacks share progress fields,
 * a running time offset and sample counters, which each phase resets or consumes in turn.
 * startFeedback must be called first.
 */
package com.alvonia.insight.manager;

import android.content.Context;

import com.alvonia.insight.InsightConfig;
import com.alvonia.insight.InsightCore;
import com.alvonia.insight.InsightSettings;
import com.alvonia.insight.controller.BatteryController;
import com.alvonia.insight.controller.DeviceController;
import com.alvonia.insight.controller.LocationController;
import com.alvonia.insight.controller.RadioController;
import com.alvonia.insight.data.QuestionAnswerPair;
import com.alvonia.insight.data.RadioInfo;
import com.alvonia.insight.data.WifiInfo;
import com.alvonia.insight.enums.ConnectionTypes;
import com.alvonia.insight.enums.FileTypes;
import com.alvonia.insight.enums.IpVersions;
import com.alvonia.insight.enums.MeasurementTypes;
import com.alvonia.insight.enums.NetworkGenerations;
import com.alvonia.insight.enums.PingTypes;
import com.alvonia.insight.geoip.GeoIpHelper;
import com.alvonia.insight.results.NetworkFeedbackSpeedtestResult;
import com.alvonia.insight.results.speedtest.MeasurementPointLatency;
import com.alvonia.insight.results.speedtest.MeasurementPointThroughput;
import com.alvonia.insight.results.speedtest.RouteElement;
import com.alvonia.insight.speedtest.ISpeedtestListener;
import com.alvonia.insight.speedtest.SpeedtestEngineError;
import com.alvonia.insight.speedtest.SpeedtestEngineStatus;
import com.alvonia.insight.speedtest.SpeedtestHelper;
import com.alvonia.insight.speedtest.common.test.TestEnum;
import com.alvonia.insight.speedtest.common.test.TestInterface;
import com.alvonia.insight.speedtest.common.test.TestServer;
import com.alvonia.insight.speedtest.common.test.TestTCPDownload;
import com.alvonia.insight.speedtest.common.test.TestTCPGeneric;
import com.alvonia.insight.speedtest.common.test.TestTCPPing;
import com.alvonia.insight.speedtest.common.test.TestTCPUpload;
import com.alvonia.insight.speedtest.common.test.traceroute.TestTraceroute;
import com.alvonia.insight.timeserver.TimeServer;
import com.alvonia.speedtestengine.EngineReportingInterface;
import com.alvonia.speedtestengine.MessageReason;
import com.alvonia.speedtestengine.P3SpeedTestClient;
import com.alvonia.speedtestengine.P3SpeedTestClientConfig;
import com.alvonia.speedtestengine.enums.DetailedEngineState;
import com.alvonia.speedtestengine.enums.EngineState;
import com.alvonia.speedtestengine.enums.TestState;
import com.alvonia.speedtestengine.tests.TestLibInterface;
import com.alvonia.speedtestengine.tests.ping.TCPPingReporting;
import com.alvonia.speedtestengine.tests.ping.TCPPingTestRunner;
import com.alvonia.speedtestengine.tests.tcp.TCPTestReporting;
import com.alvonia.speedtestengine.tests.tcp.TCPTestRunner;
import com.alvonia.speedtestengine.tests.traceroute.TracerouteReporting;
import com.alvonia.speedtestengine.tests.traceroute.TracerouteTestRunner;
import com.alvonia.speedtestengine.util.Hop;
import com.alvonia.speedtestengine.util.TracerouteMessage;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;

/**
 * One instance is both the engine reporter and the reporter for every test runner created in
 * createClient, so engine states, ping times, TCP statistics and traceroute hops all arrive here
 * and write into the same result object and shared fields.
 */
public class NetworkFeedbackManager implements EngineReportingInterface,
        TCPTestReporting, TCPPingReporting, TracerouteReporting {
    private static final String TAG = NetworkFeedbackManager.class.getSimpleName();
    // ##############################################################################
    // # PRIVATE VARIABLES
    // ##############################################################################
    private static final boolean DEBUG = false;
    // IDs
    private String mFeedbackName;
    private String mProjectId;
    // Global
    private Context mContext;
    // Measurement Data
    private NetworkFeedbackSpeedtestResult mNetworkFeedbackResult;
    // Controller
    private LocationController mLocationController;
    private BatteryController mBatteryController;
    // Callback
    private ISpeedtestListener mSpeedtestCallback;
    /**
     * Guards startListening so a second call does not start the location controller again;
     * stopListening clears it.
     */
    private boolean mIsListening;
    // Results for Answers
    private ArrayList<QuestionAnswerPair> mQuestionAnswerPairList;
    // Managers & Helpers
    private InsightSettings mSettings;
    // Results
    private ArrayList<MeasurementPointLatency> mMeasurementPointsLatencyList;
    /**
     * Download points come from the local TCP reports made while the test runs, whereas upload
     * points are built afterwards from the per-interval values passed to reportTcpRemoteStats.
     */
    private ArrayList<MeasurementPointThroughput> mMeasurementPointsDownloadList;
    private ArrayList<MeasurementPointThroughput> mMeasurementPointsUploadList;
    // Traceroute list & settings
    private ArrayList<RouteElement> mTracerouteElementList;
    /**
     * Read by both startSpeedtest and createClient, so it has to be set through
     * enableTracerouteTest before startSpeedtest to take effect.
     */
    private boolean mTracerouteEnabled;
    // Infos during measurements
    private ArrayList<RadioInfo> mRadioInfoList;
    /**
     * Filled by RadioMeasurementThread during the upload, together with the radio list above;
     * reportTcpRemoteStats joins that thread before reading either list.
     */
    private ArrayList<WifiInfo> mWifiInfoList;
    // Progress
    private int mOverallIntervals;
    /**
     * Spacing in milliseconds between TCP measurement points and between radio samples; set from
     * the download or upload test on SETUP_SOCKETS, 200 with the defaults.
     */
    private int mReportingInterval;
    /**
     * Counts TCP progress reports within the current test for the progress fraction; set back to 0
     * whenever any test reports FINISHED.
     */
    private int mCurrentTCPInterval;
    /**
     * Duration in milliseconds sent to the listener with the PING, DOWN and UP states: 4 pings ×
     * 50 ms = 200 for the ping, and measureLength, 7000, for download and upload.
     */
    private long mExpectedDuration;
    /**
     * Running time offset in milliseconds stamped on each ping and download point; primed by
     * reportPingTime for the ping and set back to 0 on SETUP_SOCKETS of each TCP test.
     */
    private long mDelta;
    /**
     * Started when the upload reaches RUNNING and joined in reportTcpRemoteStats, so its radio and
     * Wi-Fi lists are complete before the upload points are built.
     */
    private RadioMeasurementThread mRadioThread;
    private TestInterface mPingTest;
    private TestInterface mDownloadTest;
    private TestInterface mUploadTest;
    // Status
    private int mNumberOfSamples;
    /**
     * Sample counters shared by ping and local TCP reports: every stored point increments
     * mNumberOfSamples and exactly one of the five per-RAT counters, so the shares computed from
     * them add up to 1.
     */
    private int mNumberOfSamplesUnknown;
    private int mNumberOfSamplesIn2G;
    private int mNumberOfSamplesIn3G;
    private int mNumberOfSamplesIn4G;
    private int mNumberOfSamplesInWifi;
    /**
     * Last error reason reported by the engine or a test; it is sent with the ERROR status, and a
     * later message overwrites an earlier one.
     */
    private SpeedtestEngineError mTestErrorReason;
    /**
     * True until the first ping report of a speed test, which uses it to prime mDelta so the first
     * latency point lands at offset 0.
     */
    private boolean mDeltaReset;
    // Enums
    private IpVersions mControlServerConnectionIpVersion = IpVersions.Unknown;
    // Client
    private P3SpeedTestClient mP3SpeedTestClient;
    // Pause between pings
    private int mPingPause;
    // Default duration for Status
    private long mDefaultDuration = 1000;
    // Speedtest was run
    private boolean mHasSpeedtest = false;
    // Test successful
    private boolean mAllTestSuccessful = true;
    // Default TCP port
    private static final int CUSTOM_TCP_PORT = 20000;
    /**
     * When the engine's updated config carries this port, engineUpdateConfig relabels all three
     * tests as HTTP measurements instead of TCP20000.
     */
    private static final int FALLBACK_TCP_PORT = 80;

    // ##############################################################################
    // # CONSTRUCTORS
    // ##############################################################################

    public NetworkFeedbackManager(Context context, String feedbackName) {
        // The feedback name is required; null or empty fails before any settings or controller
        // object is created.
        if ((feedbackName == null) || (feedbackName.length() == 0)) {
            throw new IllegalArgumentException("feedbackName is NULL or empty");
        }

        mContext = context;

        mFeedbackName = feedbackName;

        // Init config
        InsightConfig config = InsightCore.getInsightConfig();
        // The project id is read once here and reused for every result this instance creates.
        mProjectId = config.PROJECT_ID();

        // Init settings
        mSettings = new InsightSettings(mContext);

        // Init class
        init();
    }

    // ##############################################################################
    // # PRIVATE METHODS
    // ##############################################################################
    private void init() {
        // Create objects
        mLocationController = new LocationController(mContext);
        mBatteryController = new BatteryController(mContext);

        // Init some lists
        mQuestionAnswerPairList = new ArrayList<>();
        // Lists start empty so addAnswer and the report callbacks can append without null checks;
        // startSpeedtest later replaces all of them except the answer list.
        mMeasurementPointsLatencyList = new ArrayList<>();
        mMeasurementPointsDownloadList = new ArrayList<>();
        mMeasurementPointsUploadList = new ArrayList<>();
        mRadioInfoList = new ArrayList<>();
        mWifiInfoList = new ArrayList<>();
        mTracerouteElementList = new ArrayList<>();
    }

    // ##############################################################################
    // # PUBLIC METHODS
    // ##############################################################################
    public void startFeedback() {
        // Start listening
        startListening();

        // Create the NetworkFeedback Object
        mNetworkFeedbackResult = new NetworkFeedbackSpeedtestResult(mProjectId, mSettings.getGuid());

        // Get the times
        mNetworkFeedbackResult.TimeInfoOnStart = TimeServer.getTimeInfo();
        // The start timestamp is taken from the same time info object, so both fields describe one
        // instant.
        mNetworkFeedbackResult.TimestampOnStart = mNetworkFeedbackResult.TimeInfoOnStart.TimestampTableau;

        // Initialize all required fields
        mNetworkFeedbackResult.ProjectId = mProjectId;
        mNetworkFeedbackResult.GUID = new InsightSettings(mContext).getGuid();
        mNetworkFeedbackResult.FeedbackName = mFeedbackName;

        // Get device info
        mNetworkFeedbackResult.DeviceInfo = DeviceController.getDeviceInfo(mContext);

        // Storage Info
        mNetworkFeedbackResult.StorageInfo = DeviceController.getStorageInfo(mContext);

        // Get start infos
        mNetworkFeedbackResult.BatteryInfoOnStart = mBatteryController.getBatteryInfo();
        // Start snapshots for the whole feedback; endFeedback records the matching end values on
        // the same result.
        mNetworkFeedbackResult.LocationInfoOnStart = mLocationController.getLastLocationInfo();
        mNetworkFeedbackResult.MemoryInfoOnStart = DeviceController.getMemoryInfo(mContext);
        mNetworkFeedbackResult.RadioInfoOnStart = InsightCore.getRadioController().getRadioInfo();
        mNetworkFeedbackResult.TrafficInfoOnStart = DeviceController.getTrafficInfo();
        mNetworkFeedbackResult.WifiInfoOnStart = InsightCore.getWifiController().getWifiInfo();
    }

    /**
     * Answers are numbered by position starting at 1, so the first call stores pair 1 and the
     * third stores pair 3; throws if startFeedback has not yet created the result.
     */
    public void addAnswer(String answer) {
        // Check if startFeedback has been called
        if (mNetworkFeedbackResult == null) {
            throw new IllegalStateException("Trying to add Answer before the NetworkFeedback was started");
        }

        // Add Answer to queue
        mQuestionAnswerPairList.add(new QuestionAnswerPair(mQuestionAnswerPairList.size() + 1, answer));
    }

    /**
     * Only stops location listening: no result is stored and a running speed test client is not
     * stopped here.
     */
    public void cancelFeedback() {
        // Stop listening to the managers
        stopListening();
    }

    /**
     * Stops the location controller if there is one and clears the flag, so a later startListening
     * can start it again.
     */
    public void stopListening() {
        // Abort listening for locations
        if (mLocationController != null) {
            mLocationController.stopListening();
        }
        mIsListening = false;
    }

    public void startListening() {
        // Does nothing if already listening; otherwise picks the location provider mode from the
        // current Wi-Fi SSID and starts the location controller.
        if (mIsListening == false) {
            // Start Location listener
            if (mLocationController != null) {
                // Check if Train
                if (InsightCore.getWifiController().getWifiInfo().WifiSSID.equals("Telekom_ICE")) {
                    // A match on this one fixed SSID selects the RailNet provider mode; any other
                    // network uses GPS and network providers.
                    mLocationController.startListening(LocationController.ProviderMode.RailNet);
                } else {
                    mLocationController.startListening(LocationController.ProviderMode.GpsAndNetwork);
                }
            }

            mIsListening = true;
        }
    }

    public boolean isListening() {
        return mIsListening;
    }

    /**
     * Returns a live reading from the radio controller, not the snapshot stored in the result.
     */
    public RadioInfo getRadioInfo() {
        return InsightCore.getRadioController().getRadioInfo();
    }

    /**
     * Null until startFeedback runs; afterwards the same object keeps being filled by speed test
     * callbacks and endFeedback.
     */
    public NetworkFeedbackSpeedtestResult getResult() {
        return mNetworkFeedbackResult;
    }

    /**
     * Requires startFeedback first, since every line here writes to the result; location listening
     * is stopped before the result is stored.
     */
    public void endFeedback() {
        // Get end infos
        mNetworkFeedbackResult.TimeInfoOnEnd = TimeServer.getTimeInfo();
        mNetworkFeedbackResult.TimestampOnEnd = mNetworkFeedbackResult.TimeInfoOnEnd.TimestampTableau;
        mNetworkFeedbackResult.BatteryInfoOnEnd = mBatteryController.getBatteryInfo();
        mNetworkFeedbackResult.LocationInfoOnEnd = mLocationController.getLastLocationInfo();
        mNetworkFeedbackResult.MemoryInfoOnEnd = DeviceController.getMemoryInfo(mContext);
        mNetworkFeedbackResult.RadioInfoOnEnd = InsightCore.getRadioController().getRadioInfo();
        mNetworkFeedbackResult.TrafficInfoOnEnd = DeviceController.getTrafficInfo();
        mNetworkFeedbackResult.WifiInfoOnEnd = InsightCore.getWifiController().getWifiInfo();

        // Convert Question&Answer queue into array
        mNetworkFeedbackResult.QuestionAnswerList = mQuestionAnswerPairList.toArray(new QuestionAnswerPair[mQuestionAnswerPairList.size()]);

        // Stop listening
        stopListening();

        // The file type depends on whether startSpeedtest ran on this instance: NFST with a speed
        // test, NF without; the insert itself runs asynchronously.
        if (mHasSpeedtest) {
            // Call database helper if not null and write NetworkFeedbackSpeedtest
            if (mNetworkFeedbackResult != null) {
                InsightCore.getDatabaseHelper().insertResultAsync(FileTypes.NFST, mNetworkFeedbackResult);
            }
        } else {
            // Call database helper if not null and write NetworkFeedback
            if (mNetworkFeedbackResult != null) {
                InsightCore.getDatabaseHelper().insertResultAsync(FileTypes.NF, mNetworkFeedbackResult);
            }
        }

        // Check if Stats is enabled
        if (InsightCore.getInsightConfig().STATSMANAGER_LEGACY_ENABLED()) {
            // Add to stats
            InsightCore.getStatsDatabase().addNetworkFeedbackResult(mNetworkFeedbackResult);
        }
    }

    // ##############################################################################
    // # SPEEDTEST FUNCTIONS
    // ##############################################################################
    public void startSpeedtest(ISpeedtestListener speedtestListener) {
        // Init listener
        mSpeedtestCallback = speedtestListener;

        // Define tests
        TestTCPPing tcpLatencyTest = new TestTCPPing();
        // Four pings 50 ms apart; these two values give the ping phase its expected duration (4 ×
        // 50 = 200 ms) and its interval count (4) further down.
        tcpLatencyTest.count = 4;
        tcpLatencyTest.sleep = 50;

        TestTCPDownload tcpDownloadTest = new TestTCPDownload();
        // Three sockets measured for 7000 ms with a report every 200 ms, which gives 7000 / 200 =
        // 35 progress intervals once the test reaches SETUP_SOCKETS.
        tcpDownloadTest.testSockets = 3;
        tcpDownloadTest.measureLength = 7000;
        tcpDownloadTest.reportingInterval = 200;

        // Upload uses the same socket count, length and interval, so its progress and its radio
        // sampling also run over 35 intervals of 200 ms.
        TestTCPUpload tcpUploadTest = new TestTCPUpload();
        tcpUploadTest.testSockets = 3;
        tcpUploadTest.measureLength = 7000;
        tcpUploadTest.reportingInterval = 200;

        // Init tests
        TestInterface[] tests;

        // Check if traceroute is enabled
        if (mTracerouteEnabled) {
            // Init traceroute test
            TestTraceroute traceRouteTest = new TestTraceroute();
            // Only indexes 0 to 2 of this array are read below; createClient creates the
            // traceroute runner that the client uses.
            tests = new TestInterface[]{tcpLatencyTest, tcpDownloadTest, tcpUploadTest, traceRouteTest};
        } else {
            // Assign tests to test interface array
            tests = new TestInterface[]{tcpLatencyTest, tcpDownloadTest, tcpUploadTest};
        }

        // Init results lists
        mMeasurementPointsDownloadList = new ArrayList<>();
        // Fresh lists so a repeated speed test on the same instance does not mix points from an
        // earlier run.
        mMeasurementPointsLatencyList = new ArrayList<>();
        mMeasurementPointsUploadList = new ArrayList<>();
        mTracerouteElementList = new ArrayList<>();
        mRadioInfoList = new ArrayList<>();
        mWifiInfoList = new ArrayList<>();

        // Reset test status
        mAllTestSuccessful = true;
        // Starts as success; testReportError clears the flag, and the END handler then reports
        // ERROR instead of END.
        mTestErrorReason = SpeedtestEngineError.OK;

        // Reset delta
        mDeltaReset = true;
        // Tells reportPingTime to prime mDelta on the first ping of this run.
        mDelta = 0;

        // Assign test from array
        mPingTest = tests[0];
        // Index order matters here: ping, download, upload, matching the array built above.
        mDownloadTest = tests[1];
        mUploadTest = tests[2];

        // Get expected execution duration
        mExpectedDuration = ((TestTCPPing) mPingTest).count * ((TestTCPPing) mPingTest).sleep;
        // Ping phase values: expected duration 4 × 50 = 200 ms, 4 intervals for the progress
        // fraction, and 50 ms as the pause added to each ping offset.
        mOverallIntervals = ((TestTCPPing) mPingTest).count;
        mPingPause = ((TestTCPPing) mPingTest).sleep;

        // Prevent division by 0
        if (mExpectedDuration < 1) {
            // Keep both values at least 1; mOverallIntervals is the divisor of the ping progress
            // fraction in reportPingTime.
            mExpectedDuration = 1;
        }
        if (mOverallIntervals < 1) {
            mOverallIntervals = 1;
        }

        // Differentiate connection for GeoIP
        if (mNetworkFeedbackResult.RadioInfoOnStart.ConnectionType == ConnectionTypes.WiFi) {
            // Call WiFi Cache API
            mNetworkFeedbackResult.IspInfo = GeoIpHelper.getInstance().getCachedIspInfo(mNetworkFeedbackResult.WifiInfoOnStart, true);
        } else if (InsightCore.getInsightConfig().GEOIP_MOBILE_ENABLED()) {
            // ISP lookup at start: Wi-Fi uses the Wi-Fi start snapshot, mobile is looked up only
            // when mobile GeoIP is enabled, and other connection types leave IspInfo as it is. END
            // and ERROR repeat the lookup with false flags if this one did not succeed.
            if (mNetworkFeedbackResult.RadioInfoOnStart.ConnectionType == ConnectionTypes.Mobile) {
                // Call Mobile Cache API
                mNetworkFeedbackResult.IspInfo = GeoIpHelper.getInstance().getCachedMobileIspInfo(true, true);
            }
        }

        // Set standard TCP 20000 as test type
        mNetworkFeedbackResult.LatencyTest.MeasurementType = MeasurementTypes.TCP20000;
        // TCP20000 is the default label; engineUpdateConfig switches all three to HTTP if the
        // engine moves to port 80.
        mNetworkFeedbackResult.DownloadTest.MeasurementType = MeasurementTypes.TCP20000;
        mNetworkFeedbackResult.UploadTest.MeasurementType = MeasurementTypes.TCP20000;

        // Create client for the tests
        mP3SpeedTestClient = createClient(mContext, tests, this);

        // createClient returns a newly constructed client, so start is called and the engine's
        // callbacks begin arriving on this instance.
        if (mP3SpeedTestClient != null) {
            // Start client
            mP3SpeedTestClient.start();
        }

        // Has Speedtest
        mHasSpeedtest = true;
    }

    /**
     * Builds the client config: control server from the Insight config, TCP port 20000 with
     * fallback allowed, no waiting for background tests, and a three-slot foreground array filled
     * by test type.
     */
    private P3SpeedTestClient createClient(Context ctxt, TestInterface[] tests, EngineReportingInterface engineReporting) {
        boolean waitForBackground = false;
        boolean tcpFallback = true;

        // Create Client Config
        P3SpeedTestClientConfig config = new P3SpeedTestClientConfig();

        // Set server from configuration
        config.controlServer = InsightCore.getInsightConfig().P3ST_CONTROL_SERVER();
        // With fallback enabled the engine may switch ports; engineUpdateConfig watches for port
        // 80 to relabel the results.
        config.tcpFallback = tcpFallback;

        // Set TCP port
        config.useTCPPort = CUSTOM_TCP_PORT;

        // Set background execution
        config.waitForBackgroundTests = waitForBackground;

        // Create runners
        config.foregroundTests = new TestLibInterface[3];

        // Slots are fixed by type (0 ping, 1 download, 2 upload) whatever the array order; a type
        // missing from tests leaves its slot null, and any other type, such as traceroute, is
        // skipped.
        for (TestInterface t : tests) {
            if (t.getType() == TestEnum.TEST_TCPPING)
                config.foregroundTests[0] = new TCPPingTestRunner((TestTCPPing) t, this);
            else if (t.getType() == TestEnum.TEST_TCPDOWNLOAD)
                config.foregroundTests[1] = new TCPTestRunner((TestTCPDownload) t, this);
            else if (t.getType() == TestEnum.TEST_TCPUPLOAD)
                config.foregroundTests[2] = new TCPTestRunner((TestTCPUpload) t, this);
        }

        // Check if traceroute is enabled
        if (mTracerouteEnabled) {
            // Create traceroute test
            TestTraceroute tracerouteTest = new TestTraceroute();

            // Add runner
            TracerouteTestRunner tracerouteTestRunner = new TracerouteTestRunner(tracerouteTest, this);

            // When enabled, traceroute is the only background test; its hops come back through
            // reportTracerouteResult.
            config.backgroundTests = new TestLibInterface[]{tracerouteTestRunner};
        }

        // The engine reporter is the passed argument, while all runners report to this instance
        // directly.
        return new P3SpeedTestClient(config, engineReporting);
    }

    /**
     * Expects at least three tests in ping, download, upload order; null or fewer leaves the
     * result untouched.
     */
    private void assignServerInfo(TestInterface[] tests) {
        if (tests != null)
            if (tests.length > 2) {
                TestServer pingTestServer = tests[0].getTestServer();
                TestServer downloadTestServer = tests[1].getTestServer();
                TestServer uploadTestServer = tests[2].getTestServer();

                // Get control server connection IP version from config
                String controlServer = InsightCore.getInsightConfig().P3ST_CONTROL_SERVER();
                // All three tests get the IP version of the control server, which also decides
                // which address family getTestserverIP looks for.
                mControlServerConnectionIpVersion = determineIpVersion(controlServer);

                // Set ip version of test
                mNetworkFeedbackResult.LatencyTest.IpVersion = mControlServerConnectionIpVersion;
                mNetworkFeedbackResult.DownloadTest.IpVersion = mControlServerConnectionIpVersion;
                mNetworkFeedbackResult.UploadTest.IpVersion = mControlServerConnectionIpVersion;

                // A test without a server keeps its previous Server value; otherwise the first
                // listed IP of the matching family is stored, or an empty string.
                if (pingTestServer != null)
                    mNetworkFeedbackResult.LatencyTest.Server = getTestserverIP(pingTestServer.ips);

                if (downloadTestServer != null)
                    mNetworkFeedbackResult.DownloadTest.Server = getTestserverIP(downloadTestServer.ips);

                if (uploadTestServer != null)
                    mNetworkFeedbackResult.UploadTest.Server = getTestserverIP(uploadTestServer.ips);
            }
    }

    /**
     * Resolves the control server name with InetAddress.getByName, which may do a DNS lookup, and
     * classifies the address it returns: IPv6 for an Inet6Address, IPv4 for anything else.
     */
    private IpVersions determineIpVersion(String controlServer) {
        // Init address
        InetAddress address;

        // An unresolvable name returns Unknown, which getTestserverIP handles the same way as
        // IPv4.
        try {
            // Try parsing address
            address = InetAddress.getByName(controlServer);
        } catch (UnknownHostException e) {
            // Unknown host
            return IpVersions.Unknown;
        }

        // Check if any address at all could be determined
        if (address != null) {
            // Differentiate between v6 and v4
            if (address instanceof Inet6Address) {
                return IpVersions.IPv6;
            } else {
                // Inet4Address
                return IpVersions.IPv4;
            }
        } else {
            // Address class returned null
            return IpVersions.Unknown;
        }
    }

    /**
     * Returns the first entry whose resolved family matches the control server's: IPv6 only for
     * IPv6, IPv4 for both IPv4 and Unknown. With an IPv6 literal listed before an IPv4 literal and
     * an IPv4 control server, the IPv4 literal is returned; null, empty or no match gives an empty
     * string.
     */
    private String getTestserverIP(String[] ips) {
        // Save result
        String resultIp = "";

        // Check if any test server information is available
        if (ips != null) {
            // Check all servers
            for (String ip : ips) {
                // Init address
                InetAddress address;

                // Try converting string to inet address
                try {
                    // Try parsing address
                    address = InetAddress.getByName(ip);
                } catch (UnknownHostException e) {
                    // An unresolvable entry is skipped so the remaining servers can still match.
                    e.printStackTrace();
                    // Continue with other ping test servers
                    continue;
                }

                // Check IP type

                if (mControlServerConnectionIpVersion == IpVersions.IPv6) {
                    // Check if IPv6
                    if (address instanceof Inet6Address) {
                        // Found matching IP. Set to result and break
                        resultIp = ip;
                        // Stop at the first match; list order decides which server is reported.
                        break;
                    }

                } else {
                    // Assuming IPv4
                    // Check if IPv4
                    if (address instanceof Inet4Address) {
                        // Found matching IP. Set to result and break
                        resultIp = ip;
                        break;
                    }
                }
            }
        }

        return resultIp;
    }

    /**
     * Writes the five RAT shares for one test as counter / total, then zeroes the counters for the
     * next phase; for example 35 samples with 28 in 4G and 7 in Wi-Fi give RatShare4G 0.8 and
     * RatShareWiFi 0.2.
     */
    private void calculateRatShare(TestEnum measurementType) {
        // With no samples nothing is written, so the test keeps its previous share values and the
        // counters stay at zero.
        if (mNumberOfSamples > 0) {
            if (measurementType == TestEnum.TEST_TCPPING) {
                // Calculate RAT share for ping + duration
                mNetworkFeedbackResult.LatencyTest.RatShareUnknown = (double) mNumberOfSamplesUnknown / (double) mNumberOfSamples;
                mNetworkFeedbackResult.LatencyTest.RatShare2G = (double) mNumberOfSamplesIn2G / (double) mNumberOfSamples;
                mNetworkFeedbackResult.LatencyTest.RatShare3G = (double) mNumberOfSamplesIn3G / (double) mNumberOfSamples;
                mNetworkFeedbackResult.LatencyTest.RatShare4G = (double) mNumberOfSamplesIn4G / (double) mNumberOfSamples;
                mNetworkFeedbackResult.LatencyTest.RatShareWiFi = (double) mNumberOfSamplesInWifi / (double) mNumberOfSamples;
            } else if (measurementType == TestEnum.TEST_TCPDOWNLOAD) {
                // Calculate RAT share for download + duration
                mNetworkFeedbackResult.DownloadTest.RatShareUnknown = (double) mNumberOfSamplesUnknown / (double) mNumberOfSamples;
                mNetworkFeedbackResult.DownloadTest.RatShare2G = (double) mNumberOfSamplesIn2G / (double) mNumberOfSamples;
                mNetworkFeedbackResult.DownloadTest.RatShare3G = (double) mNumberOfSamplesIn3G / (double) mNumberOfSamples;
                mNetworkFeedbackResult.DownloadTest.RatShare4G = (double) mNumberOfSamplesIn4G / (double) mNumberOfSamples;
                mNetworkFeedbackResult.DownloadTest.RatShareWiFi = (double) mNumberOfSamplesInWifi / (double) mNumberOfSamples;
            } else if (measurementType == TestEnum.TEST_TCPUPLOAD) {
                // Calclate RAT share for upload + duration
                mNetworkFeedbackResult.UploadTest.RatShareUnknown = (double) mNumberOfSamplesUnknown / (double) mNumberOfSamples;
                mNetworkFeedbackResult.UploadTest.RatShare2G = (double) mNumberOfSamplesIn2G / (double) mNumberOfSamples;
                mNetworkFeedbackResult.UploadTest.RatShare3G = (double) mNumberOfSamplesIn3G / (double) mNumberOfSamples;
                mNetworkFeedbackResult.UploadTest.RatShare4G = (double) mNumberOfSamplesIn4G / (double) mNumberOfSamples;
                mNetworkFeedbackResult.UploadTest.RatShareWiFi = (double) mNumberOfSamplesInWifi / (double) mNumberOfSamples;
            }

            // Reset counters
            mNumberOfSamples = 0;
            // Zeroed here so counts from this phase do not flow into the next test's shares.
            mNumberOfSamplesUnknown = 0;
            mNumberOfSamplesIn2G = 0;
            mNumberOfSamplesIn3G = 0;
            mNumberOfSamplesIn4G = 0;
            mNumberOfSamplesInWifi = 0;
        }
    }

    /**
     * Must be set before startSpeedtest; changing it during a run does not add or remove the
     * traceroute already configured in createClient.
     */
    public void enableTracerouteTest(boolean enabled) {
        mTracerouteEnabled = enabled;
    }

    public boolean isTracerouteTestEnabled() {
        return mTracerouteEnabled;
    }

    // ##############################################################################
    // # EXERNAL CALLBACK FUNCTIONS
    // ##############################################################################
    @Override
    public void testReportError(TestInterface test, MessageReason msg, String message) {
        // Get engine error
        mTestErrorReason = SpeedtestHelper.getTestErrorReason(msg);

        // Set speedtest status to false
        mAllTestSuccessful = false;
    }

    /**
     * Drives the per-test lifecycle: REGISTER of a later test finalizes the previous test's
     * statistics, SETUP_SOCKETS sets up progress and takes start snapshots for TCP tests, RUNNING
     * starts progress reporting, and FINISHED marks success and takes end snapshots. Latency stats
     * are therefore computed only once the download registers, and download stats once the upload
     * registers; upload stats come from reportTcpRemoteStats.
     */
    @Override
    public void testReportState(TestInterface test, TestState state) {
        // Extract test type
        TestEnum type = test.getType();

        // Check test state
        if (state == TestState.FINISHED) {
            // Reset TCP interval on finishing test
            mCurrentTCPInterval = 0;
        }

        // For ping test
        if (type == TestEnum.TEST_TCPPING) {
            // Register ping
            if (state == TestState.REGISTER) {
                // Callback
                if (mSpeedtestCallback != null)
                    mSpeedtestCallback.onTestStatusChanged(SpeedtestEngineStatus.REGISTER_PING, SpeedtestEngineError.OK, mDefaultDuration);

            }
            // Start ping
            else if (state == TestState.RUNNING) {
                // Get the times
                mNetworkFeedbackResult.LatencyTest.TimeInfoOnStart = TimeServer.getTimeInfo();
                // For the ping the start snapshot is taken on RUNNING, whereas download and upload
                // take theirs on SETUP_SOCKETS.
                mNetworkFeedbackResult.LatencyTest.TimestampOnStart = mNetworkFeedbackResult.LatencyTest.TimeInfoOnStart.TimestampTableau;

                // Get status data
                mNetworkFeedbackResult.LatencyTest.BatteryInfoOnStart = mBatteryController.getBatteryInfo();
                mNetworkFeedbackResult.LatencyTest.LocationInfoOnStart = mLocationController.getLastLocationInfo();
                mNetworkFeedbackResult.LatencyTest.MemoryInfoOnStart = DeviceController.getMemoryInfo(mContext);
                mNetworkFeedbackResult.LatencyTest.RadioInfoOnStart = InsightCore.getRadioController().getRadioInfo();
                mNetworkFeedbackResult.LatencyTest.TrafficInfoOnStart = DeviceController.getTrafficInfo();
                mNetworkFeedbackResult.LatencyTest.WifiInfoOnStart = InsightCore.getWifiController().getWifiInfo();

                // Handling of TCP ping
                mNetworkFeedbackResult.LatencyTest.PingType = PingTypes.TPing;

                // Reports the ping phase with its expected duration, 200 ms with the defaults set
                // in startSpeedtest.
                if (mSpeedtestCallback != null)
                    mSpeedtestCallback.onTestStatusChanged(SpeedtestEngineStatus.PING, SpeedtestEngineError.OK, mExpectedDuration);
            }
            // Finish ping
            else if (state == TestState.FINISHED) {
                // Set success
                mNetworkFeedbackResult.LatencyTest.Success = true;

                // Get the times
                mNetworkFeedbackResult.LatencyTest.TimeInfoOnEnd = TimeServer.getTimeInfo();
                // Success is set only on FINISHED; a ping that does not finish leaves Success
                // untouched and gets no end snapshot.
                mNetworkFeedbackResult.LatencyTest.TimestampOnEnd = mNetworkFeedbackResult.LatencyTest.TimeInfoOnEnd.TimestampTableau;

                // Get status data
                mNetworkFeedbackResult.LatencyTest.BatteryInfoOnEnd = mBatteryController.getBatteryInfo();
                mNetworkFeedbackResult.LatencyTest.LocationInfoOnEnd = mLocationController.getLastLocationInfo();
                mNetworkFeedbackResult.LatencyTest.MemoryInfoOnEnd = DeviceController.getMemoryInfo(mContext);
                mNetworkFeedbackResult.LatencyTest.RadioInfoOnEnd = InsightCore.getRadioController().getRadioInfo();
                mNetworkFeedbackResult.LatencyTest.TrafficInfoOnEnd = DeviceController.getTrafficInfo();
                mNetworkFeedbackResult.LatencyTest.WifiInfoOnEnd = InsightCore.getWifiController().getWifiInfo();
            }
        }
        // For download test
        else if (type == TestEnum.TEST_TCPDOWNLOAD) {
            // Register download
            if (state == TestState.REGISTER) {

                // Calculate LAtency stats
                mNetworkFeedbackResult.LatencyTest.calculateStats(mMeasurementPointsLatencyList);

                // Calculate RAT share
                calculateRatShare(TestEnum.TEST_TCPPING);

                // Callback
                if (mSpeedtestCallback != null) {
                    // The statistics and RAT share above consume the ping points and counters
                    // gathered so far, before the download adds its own.
                    mSpeedtestCallback.onTestStatusChanged(SpeedtestEngineStatus.REGISTER_DOWN, SpeedtestEngineError.OK, mDefaultDuration);
                }
            }
            // Sockets
            else if (state == TestState.SETUP_SOCKETS) {
                // Update expected duration
                mExpectedDuration = ((TestTCPGeneric) mDownloadTest).measureLength;
                // Switches progress to the download: 7000 / 200 = 35 intervals of 200 ms with the
                // defaults.
                mOverallIntervals = (int) (((TestTCPGeneric) mDownloadTest).measureLength / ((TestTCPGeneric) mDownloadTest).reportingInterval);
                // Update reporting interval
                mReportingInterval = (int) ((TestTCPGeneric) mDownloadTest).reportingInterval;

                // Reset delta
                mDelta = 0;

                // Get the times
                mNetworkFeedbackResult.DownloadTest.TimeInfoOnStart = TimeServer.getTimeInfo();
                // mDelta was just zeroed, so the first download point gets offset 200 ms.
                mNetworkFeedbackResult.DownloadTest.TimestampOnStart = mNetworkFeedbackResult.DownloadTest.TimeInfoOnStart.TimestampTableau;

                // Get status data
                mNetworkFeedbackResult.DownloadTest.BatteryInfoOnStart = mBatteryController.getBatteryInfo();
                mNetworkFeedbackResult.DownloadTest.LocationInfoOnStart = mLocationController.getLastLocationInfo();
                mNetworkFeedbackResult.DownloadTest.MemoryInfoOnStart = DeviceController.getMemoryInfo(mContext);
                mNetworkFeedbackResult.DownloadTest.RadioInfoOnStart = InsightCore.getRadioController().getRadioInfo();
                mNetworkFeedbackResult.DownloadTest.TrafficInfoOnStart = DeviceController.getTrafficInfo();
                mNetworkFeedbackResult.DownloadTest.WifiInfoOnStart = InsightCore.getWifiController().getWifiInfo();

                // INIT_DOWN and the other setup states are reported with the fixed 1000 ms default
                // duration.
                if (mSpeedtestCallback != null)
                    mSpeedtestCallback.onTestStatusChanged(SpeedtestEngineStatus.INIT_DOWN, SpeedtestEngineError.OK, mDefaultDuration);
            }
            // Download start
            else if (state == TestState.RUNNING) {
                // Callback
                if (mSpeedtestCallback != null)
                    mSpeedtestCallback.onTestStatusChanged(SpeedtestEngineStatus.DOWN, SpeedtestEngineError.OK, mExpectedDuration);
            }
            // Finish download
            else if (state == TestState.FINISHED) {
                // Set success
                mNetworkFeedbackResult.DownloadTest.Success = true;

                // Get the times
                mNetworkFeedbackResult.DownloadTest.TimeInfoOnEnd = TimeServer.getTimeInfo();
                // Download end snapshot; the download statistics wait until the upload registers.
                mNetworkFeedbackResult.DownloadTest.TimestampOnEnd = mNetworkFeedbackResult.DownloadTest.TimeInfoOnEnd.TimestampTableau;

                // Get status data
                mNetworkFeedbackResult.DownloadTest.BatteryInfoOnEnd = mBatteryController.getBatteryInfo();
                mNetworkFeedbackResult.DownloadTest.LocationInfoOnEnd = mLocationController.getLastLocationInfo();
                mNetworkFeedbackResult.DownloadTest.MemoryInfoOnEnd = DeviceController.getMemoryInfo(mContext);
                mNetworkFeedbackResult.DownloadTest.RadioInfoOnEnd = InsightCore.getRadioController().getRadioInfo();
                mNetworkFeedbackResult.DownloadTest.TrafficInfoOnEnd = DeviceController.getTrafficInfo();
                mNetworkFeedbackResult.DownloadTest.WifiInfoOnEnd = InsightCore.getWifiController().getWifiInfo();
            }
        }
        // For upload test
        else if (type == TestEnum.TEST_TCPUPLOAD) {
            // Register upload
            if (state == TestState.REGISTER) {

                // Calculate readings
                mNetworkFeedbackResult.DownloadTest.calculateStats(mMeasurementPointsDownloadList);

                // Calculate RAT share
                calculateRatShare(TestEnum.TEST_TCPDOWNLOAD);

                // Callback
                if (mSpeedtestCallback != null)
                    mSpeedtestCallback.onTestStatusChanged(SpeedtestEngineStatus.REGISTER_UP, SpeedtestEngineError.OK, mDefaultDuration);
            }
            // Sockets
            else if (state == TestState.SETUP_SOCKETS) {
                // Update expected duration
                mExpectedDuration = ((TestTCPGeneric) mUploadTest).measureLength;
                // Same progress setup as the download, read from the upload test: 35 intervals of
                // 200 ms with the defaults.
                mOverallIntervals = (int) (((TestTCPGeneric) mUploadTest).measureLength / ((TestTCPGeneric) mUploadTest).reportingInterval);
                // Update reporting interval
                mReportingInterval = (int) ((TestTCPGeneric) mUploadTest).reportingInterval;

                // Reset delta
                mDelta = 0;

                // Get the times
                mNetworkFeedbackResult.UploadTest.TimeInfoOnStart = TimeServer.getTimeInfo();
                // Upload start snapshot; mDelta is zeroed as well, though upload points use their
                // own offset in reportTcpRemoteStats.
                mNetworkFeedbackResult.UploadTest.TimestampOnStart = mNetworkFeedbackResult.UploadTest.TimeInfoOnStart.TimestampTableau;

                // Get status data
                mNetworkFeedbackResult.UploadTest.BatteryInfoOnStart = mBatteryController.getBatteryInfo();
                mNetworkFeedbackResult.UploadTest.LocationInfoOnStart = mLocationController.getLastLocationInfo();
                mNetworkFeedbackResult.UploadTest.MemoryInfoOnStart = DeviceController.getMemoryInfo(mContext);
                mNetworkFeedbackResult.UploadTest.RadioInfoOnStart = InsightCore.getRadioController().getRadioInfo();
                mNetworkFeedbackResult.UploadTest.TrafficInfoOnStart = DeviceController.getTrafficInfo();
                mNetworkFeedbackResult.UploadTest.WifiInfoOnStart = InsightCore.getWifiController().getWifiInfo();

                // Callback
                if (mSpeedtestCallback != null) {
                    mSpeedtestCallback.onTestStatusChanged(SpeedtestEngineStatus.INIT_UP, SpeedtestEngineError.OK, mDefaultDuration);
                }
            }
            // Start upload
            else if (state == TestState.RUNNING) {
                // Start radio thread here for upload
                mRadioThread = new RadioMeasurementThread();
                // The thread reads mOverallIntervals and mReportingInterval set on SETUP_SOCKETS,
                // so with the defaults it samples 35 times at 200 ms; each upload run creates a
                // new thread.
                mRadioThread.start();

                // Callback
                if (mSpeedtestCallback != null)
                    mSpeedtestCallback.onTestStatusChanged(SpeedtestEngineStatus.UP, SpeedtestEngineError.OK, mExpectedDuration);
            }
            // Finish
            else if (state == TestState.FINISHED) {
                // Set success
                mNetworkFeedbackResult.UploadTest.Success = true;

                // Get the times
                mNetworkFeedbackResult.UploadTest.TimeInfoOnEnd = TimeServer.getTimeInfo();
                // Upload end snapshot; its statistics and RAT share are computed in
                // reportTcpRemoteStats, not here.
                mNetworkFeedbackResult.UploadTest.TimestampOnEnd = mNetworkFeedbackResult.UploadTest.TimeInfoOnEnd.TimestampTableau;

                // Get status data
                mNetworkFeedbackResult.UploadTest.BatteryInfoOnEnd = mBatteryController.getBatteryInfo();
                mNetworkFeedbackResult.UploadTest.LocationInfoOnEnd = mLocationController.getLastLocationInfo();
                mNetworkFeedbackResult.UploadTest.MemoryInfoOnEnd = DeviceController.getMemoryInfo(mContext);
                mNetworkFeedbackResult.UploadTest.RadioInfoOnEnd = InsightCore.getRadioController().getRadioInfo();
                mNetworkFeedbackResult.UploadTest.TrafficInfoOnEnd = DeviceController.getTrafficInfo();
                mNetworkFeedbackResult.UploadTest.WifiInfoOnEnd = InsightCore.getWifiController().getWifiInfo();
            }
        }
    }

    // ##############################################################################
    // # REPORTING CALLBACKS
    // ##############################################################################

    @Override
    public void reportTcpStarttime(TestTCPGeneric test, long startTime) {
    }

    /**
     * Start and end times from the TCP runners are not used; points are timed from mDelta and the
     * reporting interval instead.
     */
    @Override
    public void reportTcpEndtime(TestTCPGeneric test, long endTime) {
    }

    /**
     * Called per traceroute TTL; the collected route is copied into the result when the engine
     * reaches END or ERROR, so hops arriving afterwards are not stored.
     */
    @Override
    public void reportTracerouteResult(TestInterface test, TracerouteMessage msg) {
        // Create new traceroute element
        RouteElement routeElement = new RouteElement();

        // Get hop number
        routeElement.Hop = msg.tracerouteElement.hopNumber;

        // Get hop. Will be null if none has been found
        Hop currentHop = msg.tracerouteElement.hops.isEmpty() ? null : msg.tracerouteElement.hops.get(0);

        // Only the first hop of each TTL is used. A TTL without hops or whose first hop is null is
        // left out, so hop numbers in the route can have gaps.
        if (currentHop != null) {
            routeElement.Host = currentHop.host;
            routeElement.Latency = currentHop.latency;

            // Add to array list
            mTracerouteElementList.add(routeElement);
        }
    }

    /**
     * Turns one ping time into a latency point, reports progress and counts the sample by RAT.
     * Progress is (interval + 1) / mOverallIntervals capped at 1, so with 4 pings the intervals 0
     * to 3 give 0.25, 0.5, 0.75 and 1.0.
     */
    @Override
    public void reportPingTime(TestTCPPing test, int interval, long time) {
        // Get radio info
        RadioInfo currentRadioInfo = InsightCore.getRadioController().getRadioInfo();

        // Get correct percentage
        float percentage = ((float) (interval + 1)) / ((float) mOverallIntervals);
        // Prevent > 1
        if (percentage > 1.0f) {
            percentage = 1.0f;
        }

        // Check if ping has been reset
        if (mDeltaReset == true) {
            // Reset delta
            mDelta = (-mPingPause) - time;
            // Priming with -pause - time makes the first offset 0 after the addition below; pings
            // of 30 and 40 ms get offsets 0 and 0 + 50 + 40 = 90.
            mDeltaReset = false;
        }

        // Create measurement point and update delta
        MeasurementPointLatency ml = SpeedtestHelper.createMeasurementPointLatencyFixedDelta(time, currentRadioInfo, mDelta += mPingPause + time);

        // If the helper returns no point, the ping is neither stored, reported nor counted, though
        // mDelta has already advanced.
        if (ml != null) {
            mMeasurementPointsLatencyList.add(ml);

            // Callback with progress
            if (mSpeedtestCallback != null) {
                mSpeedtestCallback.onPingProgress(percentage, (int) time);
            }

            // Count samples
            mNumberOfSamples++;

            // A Wi-Fi sample counts as Wi-Fi whatever its network type; other samples are grouped
            // by the generation of their network type, and anything outside 2G, 3G and 4G counts
            // as unknown.
            if (currentRadioInfo.ConnectionType == ConnectionTypes.WiFi) {
                // Save no. of wifi samples
                mNumberOfSamplesInWifi++;
            } else {
                // Handle RAT Share
                switch (RadioController.getNetworkGeneration(currentRadioInfo.NetworkType)) {
                    case Gen2:
                        mNumberOfSamplesIn2G++;
                        break;
                    case Gen3:
                        mNumberOfSamplesIn3G++;
                        break;
                    case Gen4:
                        mNumberOfSamplesIn4G++;
                        break;
                    default:
                        mNumberOfSamplesUnknown++;
                        break;
                }
            }
        }
    }

    /**
     * Called per reporting interval of a TCP test. Progress uses the counter before incrementing,
     * so with 35 intervals the reports give 0, 1/35, 2/35 and so on, capped at 1; each point's
     * offset advances by the interval: 200, 400, 600 ms.
     */
    @Override
    public void reportTcpLocalStats(TestTCPGeneric test, int interval, long traffic) {
        // Get radio info
        RadioInfo currentRadioInfo = InsightCore.getRadioController().getRadioInfo();

        // Get wifi info
        WifiInfo currentWifiInfo = InsightCore.getWifiController().getWifiInfo();

        // Get correct percentage
        float percentage = ((float) (mCurrentTCPInterval++)) / ((float) mOverallIntervals);
        // Prevent > 1
        if (percentage > 1.0f) {
            percentage = 1.0f;
        }

        // Create measurement point
        MeasurementPointThroughput mt = SpeedtestHelper.createMeasurementPointThroughputFixedDelta(traffic, mReportingInterval, currentRadioInfo, currentWifiInfo, mDelta += mReportingInterval);

        // Check if measurement point has been created
        if (mt != null) {
            // Check test type
            if (test.getType() == TestEnum.TEST_TCPDOWNLOAD) {
                // Only download points are kept here; upload local reports still drive progress
                // and the RAT counters, but upload points come from reportTcpRemoteStats.
                mMeasurementPointsDownloadList.add(mt);
            }

            // Callback with progress
            if (mSpeedtestCallback != null) {
                // Progress reports pass the point's throughput rate together with the fraction.
                mSpeedtestCallback.onTransferProgress(percentage, mt.ThroughputRate);
            }

            // Count samples
            mNumberOfSamples++;

            // Check connection type
            if (currentRadioInfo.ConnectionType == ConnectionTypes.WiFi) {
                // Save no. of wifi samples
                mNumberOfSamplesInWifi++;
            } else {
                // Handle RAT Share
                switch (RadioController.getNetworkGeneration(currentRadioInfo.NetworkType)) {
                    case Gen2:
                        mNumberOfSamplesIn2G++;
                        break;
                    case Gen3:
                        mNumberOfSamplesIn3G++;
                        break;
                    case Gen4:
                        mNumberOfSamplesIn4G++;
                        break;
                    default:
                        mNumberOfSamplesUnknown++;
                        break;
                }
            }
        }
    }

    /**
     * Builds the upload points from the per-interval values reported for the upload, then computes
     * upload statistics and RAT share; the share uses the counters filled by the upload's local
     * reports. Fewer than two values, or a non-upload test, leaves everything as it is.
     */
    @Override
    public void reportTcpRemoteStats(TestTCPGeneric test, int offset, long startTime, long endTime, long[] deltas) {

        // Sanity check
        // Measurement points
        if ((deltas == null) || (deltas.length < 2)) {
            // Not enough measurement points.
            return;
        }

        // Only the upload test is handled here
        if (test.getType() == TestEnum.TEST_TCPUPLOAD) {
            // Check if radio thread is running
            if (mRadioThread != null) {
                // Join waits for the radio thread's full run, 35 × 200 ms with the defaults, so
                // both info lists are complete before correlation; an interrupt only prints and
                // continues with what was collected.
                try {
                    // Wait for thread to finish
                    mRadioThread.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();

                }
            }

            // Value i is matched against radio and Wi-Fi samples at offset i × interval, while its
            // point is stamped one interval later: value 0 uses samples near 0 ms and gets offset
            // 200, value 1 uses 200 ms and gets 400.
            int currentDelta = 0;

            // Check every traffic measurement
            for (int i = 0; i < deltas.length; i++) {
                // Find matching RadioInfo
                RadioInfo availableInfoRadio = SpeedtestHelper.correlateRadioInfo(currentDelta, mReportingInterval, mRadioInfoList);
                // Find matching WifiInfo
                WifiInfo availableInfoWifi = SpeedtestHelper.correlateWifiInfo(currentDelta, mReportingInterval, mWifiInfoList);

                // Create measurement point
                mMeasurementPointsUploadList.add(SpeedtestHelper.createMeasurementPointThroughputFixedDelta(deltas[i], mReportingInterval, availableInfoRadio, availableInfoWifi, currentDelta += mReportingInterval));
            }

            // Calculate stats
            mNetworkFeedbackResult.UploadTest.calculateStats(mMeasurementPointsUploadList);

            // Calculate RAT share
            calculateRatShare(TestEnum.TEST_TCPUPLOAD);
        }

    }

    /**
     * Only the control-server connect and request steps are forwarded; other detailed states are
     * ignored.
     */
    @Override
    public void engineReportDetailedState(DetailedEngineState state) {
        // Check status
        // Connecting to control server
        if (state == DetailedEngineState.CONTROL_CONNECTING) {
            if (mSpeedtestCallback != null)
                mSpeedtestCallback.onTestStatusChanged(SpeedtestEngineStatus.CONNECT_CONTROL, SpeedtestEngineError.OK, mDefaultDuration);
        } else if (state == DetailedEngineState.CONTROL_REQUEST) {
            if (mSpeedtestCallback != null)
                mSpeedtestCallback.onTestStatusChanged(SpeedtestEngineStatus.REQUEST, SpeedtestEngineError.OK, mDefaultDuration);
        }
    }

    /**
     * Records the reason without marking the tests as failed, so at END it is sent only if a test
     * error also occurred, while an ERROR state sends it directly.
     */
    @Override
    public void engineReportMessage(MessageReason msg, String message) {
        // Get engine error
        mTestErrorReason = SpeedtestHelper.getTestErrorReason(msg);
    }

    /**
     * INIT_TEST maps to CONNECT; ERROR, END and ABORTED are the closing states. ERROR and END both
     * retry a failed ISP lookup and copy the traceroute into the result; ABORTED only notifies the
     * listener.
     */
    @Override
    public void engineStateChanged(EngineState status) {
        // Check status
        if (status == EngineState.INIT_TEST) {
            if (mSpeedtestCallback != null)
                mSpeedtestCallback.onTestStatusChanged(SpeedtestEngineStatus.CONNECT, SpeedtestEngineError.OK, mDefaultDuration);
        }

        // The ERROR branch does the same ISP retry and traceroute copy as END below, then reports
        // ERROR with the last recorded reason.
        if (status == EngineState.ERROR) {
            // Update ISPInfo
            // Differentiate connection for GeoIP
            if (mNetworkFeedbackResult.RadioInfoOnStart.ConnectionType == ConnectionTypes.WiFi) {
                // Retried only when the start lookup failed; this time both flags are false.
                if (!mNetworkFeedbackResult.IspInfo.SuccessfulIspLookup)
                    // Call WiFi Cache API
                    mNetworkFeedbackResult.IspInfo = GeoIpHelper.getInstance().getCachedIspInfo(mNetworkFeedbackResult.WifiInfoOnStart, false);
            } else if (InsightCore.getInsightConfig().GEOIP_MOBILE_ENABLED()) {
                if (mNetworkFeedbackResult.RadioInfoOnStart.ConnectionType == ConnectionTypes.Mobile) {
                    if (!mNetworkFeedbackResult.IspInfo.SuccessfulIspLookup)
                        // Call Mobile Cache API
                        mNetworkFeedbackResult.IspInfo = GeoIpHelper.getInstance().getCachedMobileIspInfo(false, false);
                }
            }

            // Assign all accumulated traceroute data
            mNetworkFeedbackResult.TraceRoute.Route = mTracerouteElementList.toArray(new RouteElement[mTracerouteElementList.size()]);

            // Callback
            if (mSpeedtestCallback != null)
                mSpeedtestCallback.onTestStatusChanged(SpeedtestEngineStatus.ERROR, mTestErrorReason, mDefaultDuration);
        } else if (status == EngineState.END) {
            // Update ISPInfo
            // Differentiate connection for GeoIP
            if (mNetworkFeedbackResult.RadioInfoOnStart.ConnectionType == ConnectionTypes.WiFi) {
                if (!mNetworkFeedbackResult.IspInfo.SuccessfulIspLookup)
                    // Call WiFi Cache API
                    mNetworkFeedbackResult.IspInfo = GeoIpHelper.getInstance().getCachedIspInfo(mNetworkFeedbackResult.WifiInfoOnStart, false);
            } else if (InsightCore.getInsightConfig().GEOIP_MOBILE_ENABLED()) {
                if (mNetworkFeedbackResult.RadioInfoOnStart.ConnectionType == ConnectionTypes.Mobile) {
                    if (!mNetworkFeedbackResult.IspInfo.SuccessfulIspLookup)
                        // Call Mobile Cache API
                        mNetworkFeedbackResult.IspInfo = GeoIpHelper.getInstance().getCachedMobileIspInfo(false, false);
                }
            }

            // Assign all accumulated traceroute data
            mNetworkFeedbackResult.TraceRoute.Route = mTracerouteElementList.toArray(new RouteElement[mTracerouteElementList.size()]);

            // Callback
            if (mAllTestSuccessful == false) {
                // Report error
                if (mSpeedtestCallback != null)
                    mSpeedtestCallback.onTestStatusChanged(SpeedtestEngineStatus.ERROR, mTestErrorReason, mDefaultDuration);
            } else {
                // Report final status
                if (mSpeedtestCallback != null) {
                    // END is reported only when no test reported an error; otherwise ERROR with
                    // the last reason is sent, so a download error followed by a normal engine end
                    // still yields ERROR.
                    mSpeedtestCallback.onTestStatusChanged(SpeedtestEngineStatus.END, SpeedtestEngineError.OK, mDefaultDuration);
                }
            }
        } else if (status == EngineState.ABORTED) {
            // ABORTED leaves the ISP info and the traceroute in the result unchanged.
            if (mSpeedtestCallback != null)
                mSpeedtestCallback.onTestStatusChanged(SpeedtestEngineStatus.ABORTED, SpeedtestEngineError.OK, mDefaultDuration);
        }
    }

    /**
     * Only port 80 changes anything: all three tests are relabelled HTTP; any other port keeps the
     * TCP20000 label set in startSpeedtest.
     */
    @Override
    public void engineUpdateConfig(P3SpeedTestClientConfig config) {
        if (config.useTCPPort == FALLBACK_TCP_PORT) {
            // Old tcp port, using http
            // Set test type to HTTP for all components
            mNetworkFeedbackResult.LatencyTest.MeasurementType = MeasurementTypes.HTTP;
            mNetworkFeedbackResult.DownloadTest.MeasurementType = MeasurementTypes.HTTP;
            mNetworkFeedbackResult.UploadTest.MeasurementType = MeasurementTypes.HTTP;
        }
    }

    /**
     * Returns true without inspecting the background runners.
     */
    public boolean runBackgroundTests(TestLibInterface[] tests) {
        // Not required
        return true;
    }

    /**
     * Unwraps each runner to its test and passes them to assignServerInfo, which reads indexes 0
     * to 2 as ping, download and upload, the order in which createClient fills the foreground
     * slots.
     */
    public boolean runForegroundTests(TestLibInterface[] tests) {
        // Pass all tests to assignServerInfo in order to be able to extract server information for transmission
        TestInterface[] t = new TestInterface[tests.length];

        for (int i = 0; i < tests.length; i++) t[i] = tests[i].getTestInterface();

        // Assign
        assignServerInfo(t);

        // All OK. Continue
        return true;
    }

    // ##############################################################################
    // # HELPER THREAD
    // ##############################################################################
    class RadioMeasurementThread extends Thread {
        /**
         * Samples radio and Wi-Fi info once per reporting interval for mOverallIntervals rounds,
         * appending to the lists that reportTcpRemoteStats reads after joining; both fields are
         * read again at each loop step.
         */
        public void run() {

            for (int i = 0; i < mOverallIntervals; i++) {

                // Get and add radio info
                mRadioInfoList.add(InsightCore.getRadioController().getRadioInfo());
                // Get and add wifi info
                mWifiInfoList.add(InsightCore.getWifiController().getWifiInfo());

                try {
                    // An interrupt only cuts the current sleep short; the loop carries on and
                    // still takes all its samples.
                    sleep(mReportingInterval);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
