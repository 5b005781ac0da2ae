/*
 * Flat record of one connectivity test with no logic of its own. Strings start empty and the info
 * objects start new, so a test that stops early still yields a complete record.
 */
package com.alvonia.insight.results;

import com.alvonia.insight.data.BatteryInfo;
import com.alvonia.insight.data.DeviceInfo;
import com.alvonia.insight.data.IspInfo;
import com.alvonia.insight.data.LocationInfo;
import com.alvonia.insight.data.MemoryInfo;
import com.alvonia.insight.data.RadioInfo;
import com.alvonia.insight.data.StorageInfo;
import com.alvonia.insight.data.TimeInfo;
import com.alvonia.insight.data.TrafficInfo;
import com.alvonia.insight.data.WifiInfo;
import com.alvonia.insight.enums.CtTestTypes;
import com.alvonia.insight.enums.ScreenStates;
import com.alvonia.insight.enums.ThreeState;

/**
 * A connectivity test: DNS lookup, TLS connect and an HTTP GET of a file, with their durations in ms
 * and the device's state around them.
 */
public class ConnectivityTestResult extends BaseResult {

	public String CtId = "";
	public String ServerHostname = "";
	public String ServerFilename = "";
	public String ServerIp = "";
	public String ErrorReason = "";
	public String SslException = "";
	public String AmazonId = "";
	public String TestTimestamp = "";

	public long DurationDNS;
	public long DurationTcpConnect;
	public long DurationSSL;
	public long DurationHttpGetCommand;
	public long DurationHttpReceive;
	public long DurationOverall;
	public long DurationOverallNoSleep;
	public long HeaderBytesRead;
	public long BytesRead;
	public long TruststoreTimestamp;

	public int HTTPStatus;
	/**
	 * Both flags default to false, so a test that never sets them reads as failed.
	 */
	public boolean Success;
	public boolean LocalhostPingSuccess;

	/**
	 * The three-state and test type fields default to Unknown; ScreenState alone stays null until
	 * it is set.
	 */
	public CtTestTypes TestType = CtTestTypes.Unknown;
	public ScreenStates ScreenState;
	public ThreeState IdleStateOnStart = ThreeState.Unknown;
	public ThreeState IdleStateOnEnd = ThreeState.Unknown;

	/**
	 * Each snapshot is a single reading, not a start and end pair as in the speed test results.
	 */
	public BatteryInfo BatteryInfo = new BatteryInfo();
	public DeviceInfo DeviceInfo = new DeviceInfo();
	public MemoryInfo MemoryInfo = new MemoryInfo();
	public RadioInfo RadioInfo = new RadioInfo();
	public StorageInfo StorageInfo = new StorageInfo();
	public WifiInfo WifiInfo = new WifiInfo();
	public TrafficInfo TrafficInfo = new TrafficInfo();
	public LocationInfo LocationInfo = new LocationInfo();
	public TimeInfo TimeInfo = new TimeInfo();
	public IspInfo IspInfo = new IspInfo();

	/**
	 * Both ids go to BaseResult; every other field is set by whoever runs the test.
	 */
	public ConnectivityTestResult(String projectId, String guid) {
		super(projectId, guid);
	}
}
