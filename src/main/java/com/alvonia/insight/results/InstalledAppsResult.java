package com.alvonia.insight.results;

import com.alvonia.insight.data.DeviceInfo;
import com.alvonia.insight.data.TimeInfo;
import com.alvonia.insight.enums.FileTypes;
import com.alvonia.insight.results.appusage.InstalledApp;
import com.alvonia.insight.utils.JsonUtils;

/**
 * A root class to represent a snapshot of the currently installed apps
 * 
 */
public class InstalledAppsResult extends BaseResult {
		
	// Timestamp of the app snapshot
	public String TimestampSnapshot = "";
	
	// General information about the device
	public DeviceInfo DeviceInfo = new DeviceInfo();
	
	// Timestamp info
	public TimeInfo TimeInfo = new TimeInfo();
	
	// The list of installed apps
	public InstalledApp[] InstalledApps =  new InstalledApp[0];
	
	/**
	 * InstalledApps starts as an empty array, not null, so readers need no null check until it is
	 * replaced.
	 */
	public InstalledAppsResult(String projectId, String guid) {
		super(projectId, guid);
	} 
	
	// Returns the current result as a json string
	public String toJson() {
		// The FileTypes value passed here is IA; other result classes pass their own type.
		return JsonUtils.toJson(FileTypes.IA, this);
	}

}
