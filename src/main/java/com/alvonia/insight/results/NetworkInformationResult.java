/*
 * Snapshot of location, radio, Wi-Fi and time, together with the trigger and screen state, both of
 * which start null.
 */
package com.alvonia.insight.results;

import com.alvonia.insight.data.LocationInfo;
import com.alvonia.insight.data.RadioInfo;
import com.alvonia.insight.data.TimeInfo;
import com.alvonia.insight.data.WifiInfo;
import com.alvonia.insight.enums.ScreenStates;
import com.alvonia.insight.enums.TriggerEvents;

/**
 * The network at one place and time, taken on a location update or periodically.
 */
public class NetworkInformationResult extends BaseResult {

	// Only the time the record is stored under, not part of it
	public transient long timestampMillis;

	public LocationInfo LocationInfo = new LocationInfo();
	public RadioInfo RadioInfo = new RadioInfo();
	public WifiInfo WifiInfo = new WifiInfo();
	public TimeInfo TimeInfo = new TimeInfo();
	/**
	 * Text form of the time, kept beside TimeInfo and filled separately from it.
	 */
	public String Timestamp = "";
	public TriggerEvents TriggerEvent;
	public ScreenStates ScreenState;

	public NetworkInformationResult(String projectId, String guid) {
		super(projectId, guid);
	}
}
