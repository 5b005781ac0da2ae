/*
 * Runs one speed test of TCP ping, download and upload, with an optional background traceroute,
 * through a P3SpeedTestClient, and builds a SpeedtestResult from the engine's callbacks.
 * startSpeedtest sets up the test descriptors, resets the per-run lists and counters, records the
 * start snapshots and starts the client. After that the engine drives everything through the four
 * callback interfaces, and each phase's state changes record its own start and end snapshots. A
 * phase's statistics and RAT shares are computed only when the next phase registers, or, for
 * upload, when the server-side data arrives. The sample counters, the mDelta time offset and the
 * interval fields are shared by all phases, so the order of the callbacks matters. On END or ERROR
 * the end snapshots and traceroute are added, the result is queued for storage and location
 * listening stops.
 */
package com.alvonia.insight.manager;

import android.content.Context;
import android.os.AsyncTask;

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
import com.alvonia.insight.enums.SpeedtestEndStates;
import com.alvonia.insight.geoip.GeoIpHelper;
import com.alvonia.insight.results.LatencyResult;
import com.alvonia.insight.results.SpeedtestResult;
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
import com.alvonia.insight.utils.StringUtils;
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
 * A single instance serves both as the engine's reporting target and as the callback target for
 * every test runner. Engine-level events and per-test events therefore all update the same fields
 * and the same result object.
 */
@SuppressWarnings("Duplicates")
public class SpeedtestManager implements EngineReportingInterface, TCPTestReporting, TCPPingReporting, TracerouteReporting {


    // Public constants
    public static final String TAG = SpeedtestManager.class.getSimpleName();

    /**
     * The port put into the client config as useTCPPort. The engine may later report a different
     * port through engineUpdateConfig.
     */
    private static final int CUSTOM_TCP_PORT = 20000;
    /**
     * When engineUpdateConfig reports this port, all three phases are relabelled as HTTP
     * measurements instead of TCP20000.
     */
    private static final int FALLBACK_TCP_PORT = 80;

    /**
     * Set to true at the start of each run and cleared by testReportError. At END it decides
     * whether the listener gets ERROR or END, and whether the end state becomes Finish.
     */
    private boolean mAllTestSuccessful = true;
    /**
     * Read both in startSpeedtest and in createClient, so it has to be set through
     * enableTracerouteTest before a run starts.
     */
    private boolean mTracerouteEnabled;
    /**
     * Overwritten by testReportError and by engineReportMessage, so the most recent message wins.
     * It is the reason passed to the listener with an ERROR status.
     */
    private SpeedtestEngineError mTestErrorReason;
    private P3SpeedTestClient mP3SpeedTestClient;
    private ISpeedtestListener mListener;
    private SpeedtestResult mSpeedtestResult;
    private InsightSettings mSettings;
    private String mProjectId;
    private Context mContext;
    private LocationController mLocationController;
    private BatteryController mBatteryController;
    private TestInterface mPingTest;
    private TestInterface mDownloadTest;
    private TestInterface mUploadTest;
    /**
     * Set by assignServerInfo from the control server's resolved address. getTestserverIP then
     * uses it to pick a server address of the same family.
     */
    private IpVersions mControlServerConnectionIpVersion = IpVersions.Unknown;
    /**
     * Counts local TCP reports to compute progress. It is reset whenever any test reports
     * FINISHED, so each TCP phase starts again from zero.
     */
    private int mCurrentTCPInterval;
    /**
     * These per-RAT counters, together with the total below, are shared by all phases.
     * calculateRatShare turns them into fractions and zeroes them between phases.
     */
    private int mNumberOfSamplesIn2G;
    private int mNumberOfSamplesIn3G;
    private int mNumberOfSamplesIn4G;
    private int mNumberOfSamplesInWifi;
    private int mNumberOfSamplesUnknown;
    private int mNumberOfSamples;
    /**
     * The pause between ping probes, in ms. It is added to mDelta for each ping point so that ping
     * offsets include the gaps between probes.
     */
    private int mPingPause;
    /**
     * For ping this is the probe count (4). For a TCP phase it is measureLength /
     * reportingInterval, 7000 / 200 = 35. It also sets how many samples the radio thread takes.
     */
    private int mOverallIntervals;
    /**
     * The reporting interval of the current TCP phase in ms (200 by default). It sets both the
     * mDelta step and the radio thread's sampling period.
     */
    private int mReportingInterval;
    /**
     * The phase length in ms passed to the listener when a phase starts running: 4 × 50 = 200 for
     * ping and 7000 for each TCP phase.
     */
    private long mExpectedDuration;
    /**
     * The duration passed to the listener for setup and state notices that have no measured
     * length.
     */
    private long mDefaultDuration = 1000;
    /**
     * Time offset in ms of the newest measurement point within the current phase. It is set to 0
     * at each TCP phase's SETUP_SOCKETS and seeded specially by the first ping.
     */
    private long mDelta;
    /**
     * True at the start of each run, so that the first ping reply seeds mDelta and its point lands
     * at offset 0.
     */
    private boolean mDeltaReset = true;
    /**
     * Created and started when the upload phase starts running. reportTcpRemoteStats joins it
     * before it reads the radio and WiFi lists.
     */
    private RadioMeasurementThread mRadioThread;

    /**
     * Holds only download points built from local reports. These feed the download statistics when
     * upload registers.
     */
    private ArrayList<MeasurementPointThroughput> mMeasurementPointsClientList;

    /**
     * Upload points rebuilt from the server's per-interval byte counts in reportTcpRemoteStats.
     */
    private ArrayList<MeasurementPointThroughput> mMeasurementPointsServerList;

    /**
     * One latency point per accepted ping reply. These feed the latency statistics when download
     * registers.
     */
    private ArrayList<MeasurementPointLatency> mMeasurementPointsLatencyList;

    /**
     * Radio snapshots taken by the radio thread during upload. Together with the WiFi list below,
     * they are matched to server-side points by time offset.
     */
    private ArrayList<RadioInfo> mRadioInfoList;

    /**
     * Filled by traceroute callbacks and copied into the result as an array at END or ERROR.
     */
    private ArrayList<RouteElement> mTracerouteElementList;

    private ArrayList<WifiInfo> mWifiInfoList;

    /**
     * Answers numbered from 1 in insertion order. They are copied into the result when it is
     * saved.
     */
    private ArrayList<QuestionAnswerPair> mQuestionAnswerPairList;



    /**
     * cancelSpeedtest cancels this task without interrupting it when the field is non-null.
     */
    private AsyncTask<Void, Void, LatencyResult> mIcmpTestAsyncTask;



    /**
     * Requires a non-null listener. The project id is read from the global InsightCore config,
     * which must already be set up before this constructor runs.
     */
    public SpeedtestManager(ISpeedtestListener listener, Context context) {
        // Listener needs to be set
        if (listener == null) {
            // Failing early here lets the later callbacks treat the listener as present, although
            // they still null-check it.
            throw new IllegalArgumentException("ISpeedtestListener is NULL");
        }

        // Initialize member variables
        mListener = listener;
        mContext = context;
        InsightConfig config = InsightCore.getInsightConfig();
        mProjectId = config.PROJECT_ID();
        // Settings supply the GUID that startSpeedtest stamps into each new result.
        mSettings = new InsightSettings(mContext);

        // Init data collection
        init();
    }

    // Method for getting the result after test has been finished
    public SpeedtestResult getResult() {
        // At first, we quickly clone the result to preserve a consistent state
        SpeedtestResult result = null;
        // Cloning hands the caller a snapshot that later engine callbacks will not change. If
        // cloning is refused, the caller gets the live object instead.
        try {
            result = (SpeedtestResult)mSpeedtestResult.clone();
        }
        catch (CloneNotSupportedException e) {
            e.printStackTrace();
            result = mSpeedtestResult;
        }

        // Returning the result
        return result;
    }

    /**
     * Creates the controllers and empty lists, so that addAnswer and the listening methods work
     * before the first run. startSpeedtest replaces the lists on every run.
     */
    private void init() {
        // Initialize location and battery controllers
        mLocationController = new LocationController(mContext);
        mBatteryController = new BatteryController(mContext);

        // Initialize lists
        mQuestionAnswerPairList = new ArrayList<>();
        mMeasurementPointsLatencyList = new ArrayList<>();
        mMeasurementPointsClientList = new ArrayList<>();
        mMeasurementPointsServerList = new ArrayList<>();
        mRadioInfoList = new ArrayList<>();
        mWifiInfoList = new ArrayList<>();
        mTracerouteElementList = new ArrayList<>();

    }

    /**
     * Stops location updates. It is called on ABORTED, ERROR and END, and can also be called
     * directly.
     */
    public void stopListening() {
        // Stop location listener
        if (mLocationController != null) {
            mLocationController.stopListening();
        }
    }

    /**
     * Does nothing unless a run is in progress. The location provider mode is chosen from the
     * current WiFi SSID: one specific SSID selects RailNet mode, and any other selects GPS and
     * network.
     */
    public void startListening() {
        if (mIsRunning) {
            if (mLocationController != null) {
                WifiInfo wifiInfo = InsightCore.getWifiController().getWifiInfo();
                if (wifiInfo.WifiSSID.equals("Telekom_ICE")) {
                    mLocationController.startListening(LocationController.ProviderMode.RailNet);
                }
                else {
                    mLocationController.startListening(LocationController.ProviderMode.GpsAndNetwork);
                }
            }
        }
    }


    /**
     * The name is cleaned and stored as QuestionnaireName when the result is saved. startSpeedtest
     * does not reset it, so it carries over to later runs.
     */
    public void setSpeedtestName(String questionnaireName) {
        mQuestionnaireName = questionnaireName;
    }

    /**
     * Each answer is numbered from the current list size, so the third answer gets 3.
     * startSpeedtest replaces this list, so only answers added after the run starts reach the
     * saved result.
     */
    public void addAnswer(String answer) {
        mQuestionAnswerPairList.add(new QuestionAnswerPair(mQuestionAnswerPairList.size() + 1, answer));
    }

    // Starts the speedtest
    public void startSpeedtest() {

        // Create ping, down-, and upload test
        TestTCPPing pingTest = new TestTCPPing();
        // Four probes, 50 ms apart. These values set the ping phase's expected duration and
        // interval count below.
        pingTest.count = 4;
        pingTest.sleep = 50;

        // TCP for the test
        TestTCPDownload downTest = new TestTCPDownload();
        // Three sockets, 7000 ms of measurement and a report every 200 ms, which gives 35 progress
        // intervals. Upload below uses the same settings.
        downTest.testSockets = 3;
        downTest.measureLength = 7000;
        downTest.reportingInterval = 200;

        // TCP for the test
        TestTCPUpload upTest = new TestTCPUpload();
        upTest.testSockets = 3;
        upTest.measureLength = 7000;
        upTest.reportingInterval = 200;

        // Create the tests array
        TestInterface[] tests;
        // The traceroute descriptor goes fourth. createClient's loop only places ping, download
        // and upload types, and it builds its own traceroute runner for the background slot.
        if (mTracerouteEnabled) {
            tests = new TestInterface[] { pingTest, downTest, upTest, new TestTraceroute() };
        } else {
            tests = new TestInterface[] { pingTest, downTest, upTest };
        }

        // Initialize lists
        mMeasurementPointsClientList = new ArrayList<>();
        mMeasurementPointsLatencyList = new ArrayList<>();
        mMeasurementPointsServerList = new ArrayList<>();
        mTracerouteElementList = new ArrayList<>();
        mRadioInfoList = new ArrayList<>();
        mWifiInfoList = new ArrayList<>();

        // Initialize values
        mAllTestSuccessful = true;
        mTestErrorReason = SpeedtestEngineError.OK;
        // Makes the first ping reply seed mDelta instead of adding to the previous run's offset.
        mDeltaReset = true;
        mDelta = 0;

        // Assign the test, e.g. for getting the reporting interval
        mPingTest = tests[0];
        mDownloadTest = tests[1];
        mUploadTest = tests[2];

        // Calculate expected duration and overall intervals
        if (mPingTest instanceof TestTCPPing) {
            // With the defaults this gives 4 × 50 = 200 ms and 4 intervals.
            mExpectedDuration = ((TestTCPPing) mPingTest).count * ((TestTCPPing) mPingTest).sleep;
            mOverallIntervals = ((TestTCPPing) mPingTest).count;
            mPingPause = ((TestTCPPing) mPingTest).sleep;
        }
        // Keeps both values at least 1, so the progress division in reportPingTime never divides
        // by zero.
        if (mExpectedDuration < 1) {
            mExpectedDuration = 1;
        }
        if (mOverallIntervals < 1) {
            mOverallIntervals = 1;
        }

        // Init result
        // ---------------------------------------------------

        // Init question answer list
        mQuestionAnswerPairList = new ArrayList<>();

        // Set is running, start listening for GPS updates etc.
        mIsRunning = true;
        startListening();

        // Init the result object, fill it with the initial information
        mSpeedtestResult = new SpeedtestResult(mProjectId, mSettings.getGuid());

        // Initially set time info
        mSpeedtestResult.TimeInfoOnStart = TimeServer.getTimeInfo();
        mSpeedtestResult.TestTimestamp = mSpeedtestResult.TimeInfoOnStart.TimestampTableau;

        // Initially set device and storage info
        mSpeedtestResult.DeviceInfo = DeviceController.getDeviceInfo(mContext);
        mSpeedtestResult.StorageInfo = DeviceController.getStorageInfo(mContext);

        // Set battery info
        mSpeedtestResult.BatteryInfoOnStart = mBatteryController.getBatteryInfo();

        // Set location info
        mSpeedtestResult.LocationInfoOnStart = mLocationController.getLastLocationInfo();

        // Set memory info
        mSpeedtestResult.MemoryInfoOnStart = DeviceController.getMemoryInfo(mContext);

        // Set radio info
        mSpeedtestResult.RadioInfoOnStart = InsightCore.getRadioController().getRadioInfo();

        // Set traffic info
        mSpeedtestResult.TrafficInfoOnStart = DeviceController.getTrafficInfo();

        // Set wifi info
        mSpeedtestResult.WifiInfoOnStart = InsightCore.getWifiController().getWifiInfo();

        // Try to load ISP information
        if (mSpeedtestResult.RadioInfoOnStart.ConnectionType == ConnectionTypes.WiFi) {
            // Wifi: Synchronous ISP lookup
            mSpeedtestResult.IspInfo = GeoIpHelper.getInstance().getCachedIspInfo(mSpeedtestResult.WifiInfoOnStart, true);
        }
        else if (InsightCore.getInsightConfig().GEOIP_MOBILE_ENABLED() && mSpeedtestResult.RadioInfoOnStart.ConnectionType == ConnectionTypes.Mobile) {
            // Mobile: Synchronous ISP lookup
            mSpeedtestResult.IspInfo = GeoIpHelper.getInstance().getCachedMobileIspInfo(true, true);
        }

        // Set measurement type
        mSpeedtestResult.LatencyTest.MeasurementType = MeasurementTypes.TCP20000;
        mSpeedtestResult.DownloadTest.MeasurementType = MeasurementTypes.TCP20000;
        mSpeedtestResult.UploadTest.MeasurementType = MeasurementTypes.TCP20000;

        // Set initial end state
        mSpeedtestResult.SpeedtestEndState = SpeedtestEndStates.ConnectingToControlServer;


        // Create and start the client
        mP3SpeedTestClient = createClient(mContext, tests, this);
        if (mP3SpeedTestClient != null) {
            mP3SpeedTestClient.start();
        }
    }

    /**
     * Only requests cancellation. Saving the result and stopping location updates are left to the
     * engine's later state callbacks.
     */
    public void cancelSpeedtest() {
        if (mP3SpeedTestClient != null) {
            mP3SpeedTestClient.cancelTests();
        }

        if (mIcmpTestAsyncTask != null) {
            mIcmpTestAsyncTask.cancel(false);
        }
    }

    /**
     * Needs at least three tests in the order ping, download, upload, which matches the slot order
     * built in createClient. All three phases get the control server's IP version, and each
     * phase's server address is picked to match that family.
     */
    private void assignServerInfo(TestInterface[] tests) {
        if (tests != null && tests.length > 2) {
            TestServer pingServer = tests[0].getTestServer();
            TestServer downServer = tests[1].getTestServer();
            TestServer upServer = tests[2].getTestServer();

            // The control server connection with IPv4/IPv6
            String controlServerName = InsightCore.getInsightConfig().P3ST_CONTROL_SERVER();
            // A name lookup that may block the calling thread. It returns Unknown if the name
            // cannot be resolved.
            mControlServerConnectionIpVersion = determineIpVersion(controlServerName);

            // The ip versions of the servers
            mSpeedtestResult.LatencyTest.IpVersion = mControlServerConnectionIpVersion;
            mSpeedtestResult.DownloadTest.IpVersion = mControlServerConnectionIpVersion;
            mSpeedtestResult.UploadTest.IpVersion = mControlServerConnectionIpVersion;

            // Determine the server ip
            if (pingServer != null) {
                mSpeedtestResult.LatencyTest.Server = getTestserverIP(pingServer.ips);
            }
            if (downServer != null) {
                mSpeedtestResult.DownloadTest.Server = getTestserverIP(downServer.ips);
            }
            if (upServer != null) {
                mSpeedtestResult.UploadTest.Server = getTestserverIP(upServer.ips);
            }
        }
    }


    /**
     * Resolves the host and checks the class of the address returned. An IPv6 address gives IPv6,
     * any other resolved address gives IPv4, and a failed lookup gives Unknown.
     */
    private IpVersions determineIpVersion(String controlServerAddress) {
        IpVersions ret = IpVersions.Unknown;

        InetAddress addr;
        try {
            addr = InetAddress.getByName(controlServerAddress);
        } catch (UnknownHostException e) {
            return ret;
        }
        if (addr instanceof Inet6Address) {
            ret = IpVersions.IPv6;
        }
        else {
            ret = IpVersions.IPv4;
        }

        return ret;
    }


    /**
     * Returns the first entry whose resolved family matches the control connection: IPv6 needs an
     * IPv6 address, while IPv4 or Unknown needs an IPv4 one. For example, with an IPv4 control
     * connection and a list of an IPv6 literal followed by an IPv4 literal, the second entry is
     * returned. Unresolvable entries are skipped, and an empty string is returned when nothing
     * matches or the list is null.
     */
    private String getTestserverIP(String[] ips) {
        if (ips == null) {
            return "";
        }

        String returnStr = "";
        for (String ip : ips) {
            InetAddress addr;
            try {
                addr = InetAddress.getByName(ip);
            } catch (UnknownHostException e) {
                e.printStackTrace();
                continue;
            }
            // IPv6 control connection needs an IPv6 server, anything else an IPv4 server
            if (mControlServerConnectionIpVersion == IpVersions.IPv6 ? addr instanceof Inet6Address : addr instanceof Inet4Address) {
                return ip;
            }
        }
        return returnStr;
    }


    /**
     * Called from the ERROR and END branches. The answers and the cleaned questionnaire name are
     * copied into the result just before it is queued for an asynchronous database insert.
     */
    private void saveResult() {
        if (mSpeedtestResult != null) {
            mSpeedtestResult.QuestionAnswerList = mQuestionAnswerPairList.toArray(new QuestionAnswerPair[mQuestionAnswerPairList.size()]);
            mSpeedtestResult.QuestionnaireName = StringUtils.getCleanString(mQuestionnaireName);

            InsightCore.getDatabaseHelper().insertResultAsync(FileTypes.ST, mSpeedtestResult);

            // The legacy stats database gets the same result object only when the config enables
            // it.
            if (InsightCore.getInsightConfig().STATSMANAGER_LEGACY_ENABLED()) {
                // Also save to legacy stats database
                InsightCore.getStatsDatabase().addSpeedTestResult(mSpeedtestResult);
            }
        }
    }

    /**
     * Builds the engine config with TCP fallback on and port 20000. There are three foreground
     * slots, chosen by test type: 0 for ping, 1 for download and 2 for upload, so a type that is
     * absent leaves its slot null. The runners report test-level events to this class, while the
     * reporting argument receives engine-level events.
     */
    private P3SpeedTestClient createClient(Context context, TestInterface[] tests, EngineReportingInterface reporting) {

        P3SpeedTestClientConfig config = new P3SpeedTestClientConfig();
        config.controlServer = InsightCore.getInsightConfig().P3ST_CONTROL_SERVER();
        config.tcpFallback = true;
        config.useTCPPort = CUSTOM_TCP_PORT;

        config.foregroundTests = new TestLibInterface[3];

        for (TestInterface t : tests) {
            if (t.getType() == TestEnum.TEST_TCPPING) {
                config.foregroundTests[0] = new TCPPingTestRunner((TestTCPPing)t, this);
            } else if (t.getType() == TestEnum.TEST_TCPDOWNLOAD) {
                config.foregroundTests[1] = new TCPTestRunner((TestTCPDownload)t, this);
            } else if (t.getType() == TestEnum.TEST_TCPUPLOAD) {
                config.foregroundTests[2] = new TCPTestRunner((TestTCPUpload)t, this);
            }
        }

        if (mTracerouteEnabled) {
            // A new traceroute descriptor is created here, so the one appended to the tests array
            // in startSpeedtest is not the one that runs.
            TestTraceroute tracerouteTest = new TestTraceroute();
            TracerouteTestRunner traceroute = new TracerouteTestRunner(tracerouteTest, this);
            config.backgroundTests = new TestLibInterface[] {traceroute};
        }

        return new P3SpeedTestClient(config, reporting);
    }

    // Helper
    public boolean hasDataConnection() {
        // Delegates to the global radio controller and works whether or not a run is in progress.
        RadioController radioController = InsightCore.getRadioController();
        return radioController.hasDataConnection();
    }

    /**
     * Turns the shared sample counters into fractions for one phase and then zeroes them for the
     * next phase. For example, 4 ping samples with 3 on 4G and 1 on WiFi give 0.75 and 0.25. With
     * no samples, nothing is written and the counters stay at zero.
     */
    private void calculateRatShare(TestEnum type) {
        if (mNumberOfSamples > 0) {
            if (type == TestEnum.TEST_TCPPING) {
                mSpeedtestResult.LatencyTest.RatShareUnknown = (double) mNumberOfSamplesUnknown / mNumberOfSamples;
                mSpeedtestResult.LatencyTest.RatShare2G = (double) mNumberOfSamplesIn2G / mNumberOfSamples;
                mSpeedtestResult.LatencyTest.RatShare3G = (double) mNumberOfSamplesIn3G / mNumberOfSamples;
                mSpeedtestResult.LatencyTest.RatShare4G = (double) mNumberOfSamplesIn4G / mNumberOfSamples;
                mSpeedtestResult.LatencyTest.RatShareWiFi = (double) mNumberOfSamplesInWifi / mNumberOfSamples;
            } else if (type == TestEnum.TEST_TCPDOWNLOAD) {
                mSpeedtestResult.DownloadTest.RatShareUnknown = (double) mNumberOfSamplesUnknown / mNumberOfSamples;
                mSpeedtestResult.DownloadTest.RatShare2G = (double) mNumberOfSamplesIn2G / mNumberOfSamples;
                mSpeedtestResult.DownloadTest.RatShare3G = (double) mNumberOfSamplesIn3G / mNumberOfSamples;
                mSpeedtestResult.DownloadTest.RatShare4G = (double) mNumberOfSamplesIn4G / mNumberOfSamples;
                mSpeedtestResult.DownloadTest.RatShareWiFi = (double) mNumberOfSamplesInWifi / mNumberOfSamples;
            } else if (type == TestEnum.TEST_TCPUPLOAD) {
                mSpeedtestResult.UploadTest.RatShareUnknown = (double) mNumberOfSamplesUnknown / mNumberOfSamples;
                mSpeedtestResult.UploadTest.RatShare2G = (double) mNumberOfSamplesIn2G / mNumberOfSamples;
                mSpeedtestResult.UploadTest.RatShare3G = (double) mNumberOfSamplesIn3G / mNumberOfSamples;
                mSpeedtestResult.UploadTest.RatShare4G = (double) mNumberOfSamplesIn4G / mNumberOfSamples;
                mSpeedtestResult.UploadTest.RatShareWiFi = (double) mNumberOfSamplesInWifi / mNumberOfSamples;
            }
            // Zeroing here is what keeps one phase's samples out of the next phase's shares.
            mNumberOfSamples = 0;
            mNumberOfSamplesUnknown = 0;
            mNumberOfSamplesIn2G = 0;
            mNumberOfSamplesIn3G = 0;
            mNumberOfSamplesIn4G = 0;
            mNumberOfSamplesInWifi = 0;
        }
    }

    /**
     * Takes effect only on the next startSpeedtest call, because both the tests array and the
     * client config read it there.
     */
    public void enableTracerouteTest(boolean enable) {
        mTracerouteEnabled = enable;
    }

    public boolean isTracerouteTestEnabled() {
        return mTracerouteEnabled;
    }

    /**
     * TCP test interface implementation
     */

    @Override
    public void testReportError(TestInterface test, MessageReason msg, String message) {
        // Any test error marks the run unsuccessful, so END will report ERROR with this reason. A
        // later error replaces the reason.
        mTestErrorReason = SpeedtestHelper.getTestErrorReason(msg);
        mAllTestSuccessful = false;
    }

    /**
     * Routes each test's state changes by type. REGISTER of the next phase closes the previous
     * one: download REGISTER computes the ping statistics and upload REGISTER computes the
     * download statistics. Each phase records its own start and end snapshots into its sub-result.
     */
    @Override
    public void testReportState(TestInterface test, TestState state) {
        TestEnum type = test.getType();
        // Reset tcp interval
        if (state == TestState.FINISHED) {
            mCurrentTCPInterval = 0;
        }

        if (type == TestEnum.TEST_TCPPING) {
            if (state == TestState.REGISTER) {
                // Report registration
                if (mListener != null) {
                    mListener.onTestStatusChanged(SpeedtestEngineStatus.REGISTER_PING, SpeedtestEngineError.OK, mDefaultDuration);
                }
            } else if (state == TestState.RUNNING) {

                // Save start information of the speedtest
                mSpeedtestResult.LatencyTest.TimeInfoOnStart = TimeServer.getTimeInfo();
                mSpeedtestResult.LatencyTest.TimestampOnStart = mSpeedtestResult.LatencyTest.TimeInfoOnStart.TimestampTableau;
                mSpeedtestResult.LatencyTest.BatteryInfoOnStart = mBatteryController.getBatteryInfo();
                mSpeedtestResult.LatencyTest.LocationInfoOnStart = mLocationController.getLastLocationInfo();
                mSpeedtestResult.LatencyTest.MemoryInfoOnStart = DeviceController.getMemoryInfo(mContext);
                mSpeedtestResult.LatencyTest.RadioInfoOnStart = InsightCore.getRadioController().getRadioInfo();
                mSpeedtestResult.LatencyTest.TrafficInfoOnStart = DeviceController.getTrafficInfo();
                mSpeedtestResult.LatencyTest.WifiInfoOnStart = InsightCore.getWifiController().getWifiInfo();
                // Marks the latency sub-result as coming from the TCP ping used in this flow.
                mSpeedtestResult.LatencyTest.PingType = PingTypes.TPing;
                mSpeedtestResult.SpeedtestEndState = SpeedtestEndStates.LatencyTestStart;

                if (mListener != null) {
                    // The ping phase's expected length, 200 ms by default, is passed so the
                    // listener can scale its progress display.
                    mListener.onTestStatusChanged(SpeedtestEngineStatus.PING, SpeedtestEngineError.OK, mExpectedDuration);
                }
            } else if (state == TestState.FINISHED) {

                // Save end information of the speedtest
                mSpeedtestResult.LatencyTest.Success = true;
                mSpeedtestResult.LatencyTest.TimeInfoOnEnd = TimeServer.getTimeInfo();
                mSpeedtestResult.LatencyTest.TimestampOnEnd = mSpeedtestResult.LatencyTest.TimeInfoOnEnd.TimestampTableau;
                mSpeedtestResult.LatencyTest.BatteryInfoOnEnd = mBatteryController.getBatteryInfo();
                mSpeedtestResult.LatencyTest.LocationInfoOnEnd = mLocationController.getLastLocationInfo();
                mSpeedtestResult.LatencyTest.MemoryInfoOnEnd = DeviceController.getMemoryInfo(mContext);
                mSpeedtestResult.LatencyTest.RadioInfoOnEnd = InsightCore.getRadioController().getRadioInfo();
                mSpeedtestResult.LatencyTest.TrafficInfoOnEnd = DeviceController.getTrafficInfo();
                mSpeedtestResult.LatencyTest.WifiInfoOnEnd = InsightCore.getWifiController().getWifiInfo();
                mSpeedtestResult.SpeedtestEndState = SpeedtestEndStates.LatencyTestEnd;
            }
        } else if (type == TestEnum.TEST_TCPDOWNLOAD) {
            if (state == TestState.REGISTER) {
                // The ping statistics and RAT share must be computed here, before any download
                // report adds to the shared counters. Otherwise download samples would be counted
                // in the ping shares.
                mSpeedtestResult.LatencyTest.calculateStats(mMeasurementPointsLatencyList);
                calculateRatShare(TestEnum.TEST_TCPPING);

                if (mListener != null) {
                    mListener.onTestStatusChanged(SpeedtestEngineStatus.REGISTER_DOWN, SpeedtestEngineError.OK, mDefaultDuration);
                }
            } else if (state == TestState.SETUP_SOCKETS) {
                // The download phase lasts 7000 ms and has 7000 / 200 = 35 intervals. mDelta
                // restarts at 0, so the first download point lands at offset 200.
                mExpectedDuration = ((TestTCPGeneric) mDownloadTest).measureLength;
                mOverallIntervals = (int) (((TestTCPGeneric) mDownloadTest).measureLength / ((TestTCPGeneric) mDownloadTest).reportingInterval);
                mReportingInterval = (int) ((TestTCPGeneric) mDownloadTest).reportingInterval;
                mDelta = 0;

                // Save start information of the speedtest
                mSpeedtestResult.DownloadTest.TimeInfoOnStart = TimeServer.getTimeInfo();
                mSpeedtestResult.DownloadTest.TimestampOnStart = mSpeedtestResult.DownloadTest.TimeInfoOnStart.TimestampTableau;
                mSpeedtestResult.DownloadTest.BatteryInfoOnStart = mBatteryController.getBatteryInfo();
                mSpeedtestResult.DownloadTest.LocationInfoOnStart = mLocationController.getLastLocationInfo();
                mSpeedtestResult.DownloadTest.MemoryInfoOnStart = DeviceController.getMemoryInfo(mContext);
                mSpeedtestResult.DownloadTest.RadioInfoOnStart = InsightCore.getRadioController().getRadioInfo();
                mSpeedtestResult.DownloadTest.TrafficInfoOnStart = DeviceController.getTrafficInfo();
                mSpeedtestResult.DownloadTest.WifiInfoOnStart = InsightCore.getWifiController().getWifiInfo();

                if (mListener != null) {
                    mListener.onTestStatusChanged(SpeedtestEngineStatus.INIT_DOWN, SpeedtestEngineError.OK, mDefaultDuration);
                }
            } else if (state == TestState.RUNNING) {
                mSpeedtestResult.SpeedtestEndState = SpeedtestEndStates.DownloadTestStart;
                if (mListener != null) {
                    mListener.onTestStatusChanged(SpeedtestEngineStatus.DOWN, SpeedtestEngineError.OK, mExpectedDuration);
                }
            } else if (state == TestState.FINISHED) {
                // Save end information of the speedtest
                mSpeedtestResult.DownloadTest.Success = true;
                mSpeedtestResult.DownloadTest.TimeInfoOnEnd = TimeServer.getTimeInfo();
                mSpeedtestResult.DownloadTest.TimestampOnEnd = mSpeedtestResult.DownloadTest.TimeInfoOnEnd.TimestampTableau;
                mSpeedtestResult.DownloadTest.BatteryInfoOnEnd = mBatteryController.getBatteryInfo();
                mSpeedtestResult.DownloadTest.LocationInfoOnEnd = mLocationController.getLastLocationInfo();
                mSpeedtestResult.DownloadTest.MemoryInfoOnEnd = DeviceController.getMemoryInfo(mContext);
                mSpeedtestResult.DownloadTest.RadioInfoOnEnd = InsightCore.getRadioController().getRadioInfo();
                mSpeedtestResult.DownloadTest.TrafficInfoOnEnd = DeviceController.getTrafficInfo();
                mSpeedtestResult.DownloadTest.WifiInfoOnEnd = InsightCore.getWifiController().getWifiInfo();
                mSpeedtestResult.SpeedtestEndState = SpeedtestEndStates.DownloadTestEnd;
            }
        } else if (type == TestEnum.TEST_TCPUPLOAD) {
            if (state == TestState.REGISTER) {
                // The download statistics use only the client list of local reports, and its RAT
                // share is computed before upload samples start to count.
                mSpeedtestResult.DownloadTest.calculateStats(mMeasurementPointsClientList);
                calculateRatShare(TestEnum.TEST_TCPDOWNLOAD);
                if (mListener != null) {
                    mListener.onTestStatusChanged(SpeedtestEngineStatus.REGISTER_UP, SpeedtestEngineError.OK, mDefaultDuration);
                }
            } else if (state == TestState.SETUP_SOCKETS) {
                mExpectedDuration = ((TestTCPGeneric) mUploadTest).measureLength;
                // Same arithmetic as download: 35 intervals of 200 ms, with mDelta restarting at 0
                // for the upload offsets.
                mOverallIntervals = (int) (((TestTCPGeneric) mUploadTest).measureLength / ((TestTCPGeneric) mUploadTest).reportingInterval);
                mReportingInterval = (int) ((TestTCPGeneric) mUploadTest).reportingInterval;
                mDelta = 0;

                // Save start information of the speedtest
                mSpeedtestResult.UploadTest.TimeInfoOnStart = TimeServer.getTimeInfo();
                mSpeedtestResult.UploadTest.TimestampOnStart = mSpeedtestResult.UploadTest.TimeInfoOnStart.TimestampTableau;
                mSpeedtestResult.UploadTest.BatteryInfoOnStart = mBatteryController.getBatteryInfo();
                mSpeedtestResult.UploadTest.LocationInfoOnStart = mLocationController.getLastLocationInfo();
                mSpeedtestResult.UploadTest.MemoryInfoOnStart = DeviceController.getMemoryInfo(mContext);
                mSpeedtestResult.UploadTest.RadioInfoOnStart = InsightCore.getRadioController().getRadioInfo();
                mSpeedtestResult.UploadTest.TrafficInfoOnStart = DeviceController.getTrafficInfo();
                mSpeedtestResult.UploadTest.WifiInfoOnStart = InsightCore.getWifiController().getWifiInfo();

                if (mListener != null) {
                    mListener.onTestStatusChanged(SpeedtestEngineStatus.INIT_UP, SpeedtestEngineError.OK, mDefaultDuration);
                }
            } else if (state == TestState.RUNNING) {
                mSpeedtestResult.SpeedtestEndState = SpeedtestEndStates.UploadTestStart;

                // Start radio info request thread
                mRadioThread = new RadioMeasurementThread();
                mRadioThread.start();
                if (mListener != null) {
                    mListener.onTestStatusChanged(SpeedtestEngineStatus.UP, SpeedtestEngineError.OK, mExpectedDuration);
                }
            } else if (state == TestState.FINISHED) {
                // Save end information of the speedtest
                mSpeedtestResult.UploadTest.Success = true;
                mSpeedtestResult.UploadTest.TimeInfoOnEnd = TimeServer.getTimeInfo();
                mSpeedtestResult.UploadTest.TimestampOnEnd = mSpeedtestResult.UploadTest.TimeInfoOnEnd.TimestampTableau;
                mSpeedtestResult.UploadTest.BatteryInfoOnEnd = mBatteryController.getBatteryInfo();
                mSpeedtestResult.UploadTest.LocationInfoOnEnd = mLocationController.getLastLocationInfo();
                mSpeedtestResult.UploadTest.MemoryInfoOnEnd = DeviceController.getMemoryInfo(mContext);
                mSpeedtestResult.UploadTest.RadioInfoOnEnd = InsightCore.getRadioController().getRadioInfo();
                mSpeedtestResult.UploadTest.TrafficInfoOnEnd = DeviceController.getTrafficInfo();
                mSpeedtestResult.UploadTest.WifiInfoOnEnd = InsightCore.getWifiController().getWifiInfo();

                mSpeedtestResult.SpeedtestEndState = SpeedtestEndStates.UploadTestEnd;
            }
        }
    }

	@Override
	public void reportTracerouteResult(TestInterface test, TracerouteMessage msg) {
		RouteElement routeElement = new RouteElement();
		// The hop number is taken from the step itself, while host and latency come from the first
		// reported hop.
		routeElement.Hop = msg.tracerouteElement.hopNumber;
		// Only the first hop of each traceroute step is recorded; no hop or a null first hop drops
		// the step.
		Hop h = msg.tracerouteElement.hops.isEmpty() ? null : msg.tracerouteElement.hops.get(0);
		if(h != null) {
			routeElement.Host = h.host;
			routeElement.Latency = h.latency;
			mTracerouteElementList.add(routeElement);
		}
	}

    @Override
    public void reportPingTime(TestTCPPing test, int interval, long rttMs) {
        // The radio info is read when each reply arrives, and it decides both the point's radio
        // context and which RAT counter is incremented.
        RadioInfo radioInfo = InsightCore.getRadioController().getRadioInfo();
        // Interval numbers start at 0, so the first of 4 probes gives (0 + 1) / 4 = 0.25. The
        // value is capped at 1 if more replies arrive than expected.
        float progress = (float) (interval+1) / mOverallIntervals;
        if (progress > 1) {
            progress = 1;
        }

        // Assign correlation stuff
        if (mDeltaReset) {
            // Seeding to -pause - rtt makes the first point's offset exactly 0 after the addition
            // below. For example, with a pause of 50 and an rtt of 30, -80 + 80 = 0; a second
            // reply with an rtt of 40 then gives 0 + 50 + 40 = 90.
            mDelta = (-1) * mPingPause - rttMs;
            mDeltaReset = false;
        }

        // Create measurement point
        mDelta += mPingPause + rttMs;
        MeasurementPointLatency measurementPoint = SpeedtestHelper.createMeasurementPointLatencyFixedDelta(rttMs, radioInfo, mDelta);

        // A null point is dropped completely: no progress is reported and no RAT sample is
        // counted.
        if (measurementPoint != null) {
            mMeasurementPointsLatencyList.add(measurementPoint);

            if (mListener != null) {
                mListener.onPingProgress(progress, (int)rttMs);
            }

            mNumberOfSamples++;
            // WiFi is counted by connection type. Otherwise the network type's generation picks
            // the counter, and any generation other than 2G, 3G or 4G counts as unknown.
            if (radioInfo.ConnectionType == ConnectionTypes.WiFi) {
                mNumberOfSamplesInWifi++;
            } else {
                NetworkGenerations g = RadioController.getNetworkGeneration(radioInfo.NetworkType);
                switch (g) {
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
     * Called once per reporting interval for both TCP phases. Progress uses the counter before it
     * is incremented, so the first report gives 0 / 35 and the capped value reaches 1 at the 35th
     * interval.
     */
    @Override
    public void reportTcpLocalStats(TestTCPGeneric test, int interval, long bytes) {
        // Determine info objects at the moment of creation of the measurement point

        RadioInfo radioInfo = InsightCore.getRadioController().getRadioInfo();
        WifiInfo wifiInfo = InsightCore.getWifiController().getWifiInfo();
        float progress = (float) mCurrentTCPInterval++ / mOverallIntervals;
        if (progress > 1) {
            progress = 1;
        }

        // Get reporting interval and advance correlation delta
        long reportingInterval = mReportingInterval;

        // mDelta is advanced before the point is created, so the first point of a phase has offset
        // 200, not 0.
        mDelta += mReportingInterval;

        // Create the measurement point
        MeasurementPointThroughput measurementPoint = SpeedtestHelper.createMeasurementPointThroughputFixedDelta(bytes, reportingInterval, radioInfo, wifiInfo, mDelta);

        if (measurementPoint != null) {
            // Only download points are stored here. Upload reports still drive progress and the
            // RAT counters, but the upload statistics come from the server's data in
            // reportTcpRemoteStats.
            if (test.getType() == TestEnum.TEST_TCPDOWNLOAD) {
                mMeasurementPointsClientList.add(measurementPoint);
            }

            if (mListener != null) {
                mListener.onTransferProgress(progress, measurementPoint.ThroughputRate);
            }

            mNumberOfSamples++;
            if (radioInfo.ConnectionType == ConnectionTypes.WiFi) {
                mNumberOfSamplesInWifi++;
            } else {
                NetworkGenerations g = RadioController.getNetworkGeneration(radioInfo.NetworkType);
                switch (g) {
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

    @Override
    public void reportTcpRemoteStats(TestTCPGeneric test, int offset, long startTime, long endTime, long[] transmissionData) {
        // Fewer than two entries are ignored, which leaves the upload statistics and its RAT share
        // uncomputed for this run.
        if (transmissionData == null || transmissionData.length < 2) {
            return; // Nothing to do here
        }

        if (test.getType() == TestEnum.TEST_TCPUPLOAD) {
            // Wait for the radio measurement thread
            if (mRadioThread != null) {
                try {
                    // Joining waits until all radio samples are taken, about 35 × 200 ms with the
                    // defaults. This makes sure the lists are complete before they are correlated;
                    // an interrupt is only logged and the lists are used as they stand.
                    mRadioThread.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // Create a measurement point per reporting interval
            int delta = 0;
            // For each entry i, the radio and WiFi lookups use the offset before the step and the
            // point uses the offset after it. So i = 0 correlates at 0 and stores offset 200, and
            // i = 1 correlates at 200 and stores offset 400.
            for (int i = 0; i < transmissionData.length; i++) {
                RadioInfo radioInfo = SpeedtestHelper.correlateRadioInfo(delta, mReportingInterval, mRadioInfoList);
                WifiInfo wifiInfo = SpeedtestHelper.correlateWifiInfo(delta, mReportingInterval, mWifiInfoList);
                mMeasurementPointsServerList.add(SpeedtestHelper.createMeasurementPointThroughputFixedDelta(transmissionData[i], mReportingInterval, radioInfo, wifiInfo, delta += mReportingInterval));
            }

            // Unlike ping and download, the upload statistics and RAT share are finished here,
            // because no later phase registers to trigger them.
            mSpeedtestResult.UploadTest.calculateStats(mMeasurementPointsServerList);
            calculateRatShare(TestEnum.TEST_TCPUPLOAD);
        }
    }

    /**
     * Required by the interface; start and end times are not recorded in this flow.
     */
    @Override
    public void reportTcpStarttime(TestTCPGeneric test, long startTime) {

    }

    @Override
    public void reportTcpEndtime(TestTCPGeneric test, long endTime) {

    }

    /**
     * Only the two control-server steps are handled. Both update the end state and forward a
     * status to the listener, and other detailed states are ignored.
     */
    @Override
    public void engineReportDetailedState(DetailedEngineState state) {
        if (state == DetailedEngineState.CONTROL_CONNECTING) {
            mSpeedtestResult.SpeedtestEndState = SpeedtestEndStates.ConnectingToControlServer;
            if (mListener != null) {
                mListener.onTestStatusChanged(SpeedtestEngineStatus.CONNECT_CONTROL, SpeedtestEngineError.OK, mDefaultDuration);
            }
        } else if (state == DetailedEngineState.CONTROL_REQUEST) {
            mSpeedtestResult.SpeedtestEndState = SpeedtestEndStates.ConnectedToControlServer;
            if (mListener != null) {
                mListener.onTestStatusChanged(SpeedtestEngineStatus.REQUEST, SpeedtestEngineError.OK, mDefaultDuration);
            }
        }
    }

    @Override
    public void engineReportMessage(MessageReason msg, String message) {
        // Replaces the error reason but leaves the success flag unchanged. It affects what an
        // ERROR reports, not whether END turns into ERROR.
        mTestErrorReason = SpeedtestHelper.getTestErrorReason(msg);
    }

    /**
     * Locks on the current result, so these state changes are serialized with any other code that
     * synchronizes on the same object. It assumes startSpeedtest has already created the result.
     * ABORTED only stops listening and notifies; it does not save the result.
     */
    @Override
    public void engineStateChanged(EngineState state) {
        synchronized (mSpeedtestResult) {
            if (state == EngineState.INIT_TEST) {
                if (mListener != null) {
                    mListener.onTestStatusChanged(SpeedtestEngineStatus.CONNECT, SpeedtestEngineError.OK, mDefaultDuration);
                }
            } else if (state == EngineState.ABORTED) {
                stopListening();
                mIsRunning = false;
                if (mListener != null) {
                    mListener.onTestStatusChanged(SpeedtestEngineStatus.ABORTED, SpeedtestEngineError.OK, mDefaultDuration);
                }
            } else if (state == EngineState.ERROR) {
                // Get ISP data failsafe ways
                if (mSpeedtestResult.RadioInfoOnStart.ConnectionType == ConnectionTypes.WiFi && !mSpeedtestResult.IspInfo.SuccessfulIspLookup) {
                    // Try to load ISP information from cache only
                    mSpeedtestResult.IspInfo = GeoIpHelper.getInstance().getCachedIspInfo(mSpeedtestResult.WifiInfoOnStart, false);
                }
                else if (InsightCore.getInsightConfig().GEOIP_MOBILE_ENABLED() && mSpeedtestResult.RadioInfoOnStart.ConnectionType == ConnectionTypes.Mobile && !mSpeedtestResult.IspInfo.SuccessfulIspLookup) {
                    // Try to load ISP information from cache only
                    mSpeedtestResult.IspInfo = GeoIpHelper.getInstance().getCachedMobileIspInfo(false, false);
                }

                // Set end information
                mSpeedtestResult.BatteryInfoOnEnd = mBatteryController.getBatteryInfo();
                // The end snapshots are taken before saving, so the stored result contains the
                // error-time device state.
                mSpeedtestResult.LocationInfoOnEnd = mLocationController.getLastLocationInfo();
                mSpeedtestResult.MemoryInfoOnEnd = DeviceController.getMemoryInfo(mContext);
                mSpeedtestResult.RadioInfoOnEnd = InsightCore.getRadioController().getRadioInfo();
                mSpeedtestResult.TimeInfoOnEnd = TimeServer.getTimeInfo();
                mSpeedtestResult.TrafficInfoOnEnd = DeviceController.getTrafficInfo();
                mSpeedtestResult.WifiInfoOnEnd = InsightCore.getWifiController().getWifiInfo();

                // The traceroute list is copied here. Route elements that arrive after this point
                // do not reach the saved result.
                mSpeedtestResult.TraceRoute.Route = mTracerouteElementList.toArray(new RouteElement[mTracerouteElementList.size()]);

                // Save and stop listening
                saveResult();
                // The ERROR branch saves before it notifies the listener, and the listener
                // receives the last recorded error reason.
                stopListening();
                mIsRunning = false;

                // Notify the test status listener
                if (mListener != null) {
                    mListener.onTestStatusChanged(SpeedtestEngineStatus.ERROR, mTestErrorReason, mDefaultDuration);
                }
            } else if (state == EngineState.END) {
                // Get ISP data failsafe ways
                if (mSpeedtestResult.RadioInfoOnStart.ConnectionType == ConnectionTypes.WiFi && !mSpeedtestResult.IspInfo.SuccessfulIspLookup) {
                    // Try to load ISP information from cache only
                    mSpeedtestResult.IspInfo = GeoIpHelper.getInstance().getCachedIspInfo(mSpeedtestResult.WifiInfoOnStart, false);
                }
                else if (InsightCore.getInsightConfig().GEOIP_MOBILE_ENABLED() && mSpeedtestResult.RadioInfoOnStart.ConnectionType == ConnectionTypes.Mobile && !mSpeedtestResult.IspInfo.SuccessfulIspLookup) {
                    // Try to load ISP information from cache only
                    mSpeedtestResult.IspInfo = GeoIpHelper.getInstance().getCachedMobileIspInfo(false, false);
                }

                // Set end information
                mSpeedtestResult.BatteryInfoOnEnd = mBatteryController.getBatteryInfo();
                mSpeedtestResult.LocationInfoOnEnd = mLocationController.getLastLocationInfo();
                mSpeedtestResult.MemoryInfoOnEnd = DeviceController.getMemoryInfo(mContext);
                mSpeedtestResult.RadioInfoOnEnd = InsightCore.getRadioController().getRadioInfo();
                mSpeedtestResult.TimeInfoOnEnd = TimeServer.getTimeInfo();
                mSpeedtestResult.TrafficInfoOnEnd = DeviceController.getTrafficInfo();
                mSpeedtestResult.WifiInfoOnEnd = InsightCore.getWifiController().getWifiInfo();

                // Same closing sequence as ERROR. Here the success flag decides whether the run
                // counts as finished.
                mSpeedtestResult.TraceRoute.Route = mTracerouteElementList.toArray(new RouteElement[mTracerouteElementList.size()]);

                // On an unsuccessful run the end state keeps the last phase marker it reached
                // instead of becoming Finish.
                if (!mAllTestSuccessful) {
                    if (mListener != null) {
                        mListener.onTestStatusChanged(SpeedtestEngineStatus.ERROR, mTestErrorReason, mDefaultDuration);
                    }
                } else {
                    mSpeedtestResult.SpeedtestEndState = SpeedtestEndStates.Finish;
                    if (mListener != null) {
                        mListener.onTestStatusChanged(SpeedtestEngineStatus.END, SpeedtestEngineError.OK, mDefaultDuration);
                    }
                }

                // The result is saved in both outcomes, here after the listener has been notified.
                saveResult();
                stopListening();
                mIsRunning = false;
            }
        }
    }

    /**
     * A reported port equal to the fallback port relabels all three phases as HTTP. Any other port
     * leaves the TCP20000 label that startSpeedtest set.
     */
    @Override
    public void engineUpdateConfig(P3SpeedTestClientConfig config) {
        // If we havent used the native ports, this was a fallback
        if (config.useTCPPort == FALLBACK_TCP_PORT) {
            mSpeedtestResult.LatencyTest.MeasurementType = MeasurementTypes.HTTP;
            mSpeedtestResult.DownloadTest.MeasurementType = MeasurementTypes.HTTP;
            mSpeedtestResult.UploadTest.MeasurementType = MeasurementTypes.HTTP;
        }
    }

    /**
     * Always lets the engine run its background tests, such as the traceroute.
     */
    @Override
    public boolean runBackgroundTests(TestLibInterface[] tests) {
        return true;
    }

    /**
     * Collects each runner's test descriptor and assigns server addresses before allowing the
     * foreground tests to run. This includes the name lookups done in assignServerInfo.
     */
    @Override
    public boolean runForegroundTests(TestLibInterface[] tests) {
        // Collect the test interfaces to assign the server info
        TestInterface[] testInterfaces = new TestInterface[tests.length];
        for (int i = 0; i < tests.length; i++) {
            testInterfaces[i] = tests[i].getTestInterface();
        }
        assignServerInfo(testInterfaces);

        return true;
    }


    // Is running
    private boolean mIsRunning;
    /**
     * Kept across runs because startSpeedtest does not clear it. saveResult cleans it before
     * storing.
     */
    private String mQuestionnaireName;

    /**
     * An inner thread that reads the outer mOverallIntervals and mReportingInterval and appends to
     * lists shared with reportTcpRemoteStats. Those lists are read only after the join.
     */
    class RadioMeasurementThread extends Thread {
        @Override
        public void run() {
            // With the default upload settings this loop runs 35 times.
            for (int i = 0; i < mOverallIntervals; i++) {
                mRadioInfoList.add(InsightCore.getRadioController().getRadioInfo());
                mWifiInfoList.add(InsightCore.getWifiController().getWifiInfo());
                try {
                    // Sleeping one reporting interval between samples places sample i at roughly
                    // offset i × 200 ms, which matches the offsets used when correlating. An
                    // interrupt is logged and sampling continues.
                    sleep(mReportingInterval);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
