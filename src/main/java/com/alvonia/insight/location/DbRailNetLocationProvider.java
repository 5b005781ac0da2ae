/*
 * Fetches the train's position on the calling thread and its trip on a new thread, both through
 * one generic helper that returns the parsed JSON or null. Any status other than 200, a null parse
 * or an exception ends in null, so callers check for null instead of catching.
 */
package com.alvonia.insight.location;

import com.alvonia.insight.InsightCore;
import com.alvonia.insight.data.DbIceTripInfo;
import com.alvonia.insight.data.LocationInfo;
import com.alvonia.insight.net.WebApiClient;
import com.alvonia.insight.net.WebApiResponse;
import com.alvonia.insight.utils.JsonUtils;

import java.net.HttpURLConnection;

/**
 * Reads the train's on-board portal (RAILNET_PORTAL_URL): its position at /status and the trip
 * at /trip, each a JSON object with the fields of LocationInfo or DbIceTripInfo.
 */
public class DbRailNetLocationProvider {

	/**
	 * The train's position, or null when the portal can't be read. Blocks; call off the main
	 * thread.
	 */
	public static LocationInfo getDbRailNetLocationInfo() {
		return get("/status", LocationInfo.class);
	}

	/**
	 * Reads the trip in the background and hands it, or null, to the callback.
	 */
	public void asyncGetDbIceTripInfo(final IAsyncIceTripInfoResult callback) {
		// A new thread is started for each call, and the callback runs on that thread, not the
		// caller's.
		new Thread(new Runnable() {
			@Override
			public void run() {
				callback.onAsyncIceTripInfo(get("/trip", DbIceTripInfo.class));
			}
		}).start();
	}

	private static <T> T get(String path, Class<T> type) {
		try {
			WebApiResponse response = WebApiClient.sendJsonRequest(WebApiClient.RequestMethod.GET,
					InsightCore.getInsightConfig().RAILNET_PORTAL_URL() + path, null);
			return response.responseCode == HttpURLConnection.HTTP_OK ? JsonUtils.fromJson(response.content, type) : null;
		} catch (Exception e) {
			return null;
		}
	}
}
