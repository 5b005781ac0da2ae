/*
 * Holds a feedback with the same field names as SpeedtestResult, but with FeedbackName instead of
 * QuestionnaireName and no end state. Every field starts non-null, so a feedback without a speed
 * test still carries empty test parts.
 */
package com.alvonia.insight.results;

import com.alvonia.insight.data.BatteryInfo;
import com.alvonia.insight.data.DeviceInfo;
import com.alvonia.insight.data.IspInfo;
import com.alvonia.insight.data.LocationInfo;
import com.alvonia.insight.data.MemoryInfo;
import com.alvonia.insight.data.QuestionAnswerPair;
import com.alvonia.insight.data.RadioInfo;
import com.alvonia.insight.data.StorageInfo;
import com.alvonia.insight.data.TimeInfo;
import com.alvonia.insight.data.TrafficInfo;
import com.alvonia.insight.data.WifiInfo;
import com.alvonia.insight.results.speedtest.LatencyTestResult;
import com.alvonia.insight.results.speedtest.ThroughputTestResult;
import com.alvonia.insight.results.speedtest.TracerouteTestResult;

/**
 * A network feedback: its answers, the snapshots at its start and end and, if one ran, its speed
 * test.
 */
public class NetworkFeedbackSpeedtestResult extends BaseResult {
	public TimeInfo TimeInfoOnStart = new TimeInfo();
	public TimeInfo TimeInfoOnEnd = new TimeInfo();
	public String TimestampOnStart = "";
	public String TimestampOnEnd = "";
	public String FeedbackName = "";

	/**
	 * Device and storage are read once, not at both start and end.
	 */
	public DeviceInfo DeviceInfo = new DeviceInfo();
	public StorageInfo StorageInfo = new StorageInfo();

	/**
	 * The OnStart and OnEnd snapshots come in matching pairs, so each reading can be compared
	 * across the feedback.
	 */
	public BatteryInfo BatteryInfoOnStart = new BatteryInfo();
	public LocationInfo LocationInfoOnStart = new LocationInfo();
	public MemoryInfo MemoryInfoOnStart = new MemoryInfo();
	public RadioInfo RadioInfoOnStart = new RadioInfo();
	public TrafficInfo TrafficInfoOnStart = new TrafficInfo();
	public WifiInfo WifiInfoOnStart = new WifiInfo();
	public BatteryInfo BatteryInfoOnEnd = new BatteryInfo();
	public LocationInfo LocationInfoOnEnd = new LocationInfo();
	public MemoryInfo MemoryInfoOnEnd = new MemoryInfo();
	public RadioInfo RadioInfoOnEnd = new RadioInfo();
	public TrafficInfo TrafficInfoOnEnd = new TrafficInfo();
	public WifiInfo WifiInfoOnEnd = new WifiInfo();

	public IspInfo IspInfo = new IspInfo();

	/**
	 * An empty array rather than null when no question was answered.
	 */
	public QuestionAnswerPair[] QuestionAnswerList = new QuestionAnswerPair[0];

	/**
	 * Created up front, so readers need no null check even when no speed test ran.
	 */
	public LatencyTestResult LatencyTest = new LatencyTestResult();
	public ThroughputTestResult DownloadTest = new ThroughputTestResult();
	public ThroughputTestResult UploadTest = new ThroughputTestResult();
	public TracerouteTestResult TraceRoute = new TracerouteTestResult();

	public NetworkFeedbackSpeedtestResult(String projectId, String guid) {
		super(projectId, guid);
	}
}
