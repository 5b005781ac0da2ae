/*
 * Adds a DbIceTripInfo field to the connectivity test result, and each instance starts with its
 * own new DbIceTripInfo object.
 */
package com.alvonia.insight.results;

import com.alvonia.insight.data.DbIceTripInfo;

public class ConnectivityTestDb extends ConnectivityTestResult {
	//The current ice train trip info
	public DbIceTripInfo DbIceTripInfo = new DbIceTripInfo();

	public ConnectivityTestDb(String projectId, String guid) {
		super(projectId, guid);
	}
}
