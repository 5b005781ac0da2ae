/*
 * Record of a whole speed test, with public mutable fields. clone rebuilds it by writing it to
 * JSON as an ST file and parsing that back, so every nested snapshot and test part in the copy is
 * a new object.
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
import com.alvonia.insight.enums.FileTypes;
import com.alvonia.insight.enums.SpeedtestEndStates;
import com.alvonia.insight.results.speedtest.LatencyTestResult;
import com.alvonia.insight.results.speedtest.ThroughputTestResult;
import com.alvonia.insight.results.speedtest.TracerouteTestResult;
import com.alvonia.insight.utils.JsonUtils;

/**
 * A speed test: the snapshots at its start and end, its latency, download, upload and traceroute
 * parts, and the answers of a questionnaire it belongs to.
 */
public class SpeedtestResult extends BaseResult {
	public TimeInfo TimeInfoOnStart = new TimeInfo();
	public TimeInfo TimeInfoOnEnd = new TimeInfo();
	/**
	 * The text timestamp is kept beside the two TimeInfo objects and filled separately from them.
	 */
	public String TestTimestamp = "";

	public DeviceInfo DeviceInfo = new DeviceInfo();
	public StorageInfo StorageInfo = new StorageInfo();

	/**
	 * The OnStart and OnEnd snapshots come in matching pairs for each kind of reading.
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
	 * An empty array rather than null when no questionnaire was answered.
	 */
	public QuestionAnswerPair[] QuestionAnswerList = new QuestionAnswerPair[0];

	public LatencyTestResult LatencyTest = new LatencyTestResult();
	public ThroughputTestResult DownloadTest = new ThroughputTestResult();
	public ThroughputTestResult UploadTest = new ThroughputTestResult();
	public TracerouteTestResult TraceRoute = new TracerouteTestResult();

	/**
	 * Stays null until the test's end state is set.
	 */
	public SpeedtestEndStates SpeedtestEndState;
	public String QuestionnaireName = "";

	public SpeedtestResult(String projectId, String guid) {
		super(projectId, guid);
	}

	/**
	 * A deep copy, made through the result's JSON, so that later changes to this result leave it
	 * as it is.
	 */
	@Override
	public SpeedtestResult clone() throws CloneNotSupportedException {
		// Only what the JSON carries is copied: fields it leaves out come back at their defaults,
		// and the copy is always a plain SpeedtestResult.
		SpeedtestResult copy = JsonUtils.fromJson(JsonUtils.toJson(FileTypes.ST, this), SpeedtestResult.class);
		// A null from fromJson becomes CloneNotSupportedException, so callers never get a null
		// copy.
		if (copy == null) {
			throw new CloneNotSupportedException("Could not copy the speedtest result");
		}
		return copy;
	}
}
