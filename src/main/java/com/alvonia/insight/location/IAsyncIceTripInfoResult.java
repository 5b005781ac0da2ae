/*
 * Callback for the trip read in the background; its argument may be null.
 */
package com.alvonia.insight.location;

import com.alvonia.insight.data.DbIceTripInfo;

public interface IAsyncIceTripInfoResult {
	void onAsyncIceTripInfo(DbIceTripInfo tripInfo);
}
