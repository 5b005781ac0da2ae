/*
 * Looks up the connection's ISP and caches it, through one shared instance. getIspInfo asks the
 * web API and marks a parsed answer as successful. It stores the answer under a key built from the
 * Wi-Fi BSSID and SSID, or from the current MCC and MNC, and returns a copy. The cached getters
 * read that map first and fall back to getIspInfo or to an empty IspInfo. The map is guarded by
 * synchronizing on itself, and callers only ever get copies, so their changes never reach the
 * cache.
 */
package com.alvonia.insight.geoip;

import com.alvonia.insight.InsightCore;
import com.alvonia.insight.data.IspInfo;
import com.alvonia.insight.data.RadioInfo;
import com.alvonia.insight.data.WifiInfo;
import com.alvonia.insight.net.WebApiClient;
import com.alvonia.insight.net.WebApiResponse;
import com.alvonia.insight.utils.JsonUtils;

import java.net.HttpURLConnection;
import java.util.HashMap;

/**
 * Looks up the ISP of the current connection at GEOIP_URL, which answers a JSON object with the
 * fields of IspInfo. The answers are cached per Wi-Fi network, or per mobile network (MCC/MNC).
 * Never returns null: a failed lookup gives an IspInfo with SuccessfulIspLookup false.
 */
public class GeoIpHelper {

	private static final GeoIpHelper sInstance = new GeoIpHelper();

	private final HashMap<String, IspInfo> mCache = new HashMap<String, IspInfo>();

	public static GeoIpHelper getInstance() {
		return sInstance;
	}

	/**
	 * Looks up now, for the given Wi-Fi network or, with null, for the mobile network. Blocks.
	 */
	public IspInfo getIspInfo(WifiInfo wifiInfo) {
		IspInfo ispInfo = null;
		try {
			WebApiResponse response = WebApiClient.sendJsonRequest(WebApiClient.RequestMethod.GET, InsightCore.getInsightConfig().GEOIP_URL(), null);
			// Any status other than 200, a parse that gives null, or an exception leaves ispInfo
			// null, so nothing is cached and the caller gets an empty IspInfo.
			if (response.responseCode == HttpURLConnection.HTTP_OK) {
				ispInfo = JsonUtils.fromJson(response.content, IspInfo.class);
			}
		} catch (Exception e) {
			ispInfo = null;
		}
		if (ispInfo == null) {
			return new IspInfo();
		}
		// Set here whatever the JSON held, so every cached entry counts as a successful lookup.
		ispInfo.SuccessfulIspLookup = true;
		synchronized (mCache) {
			mCache.put(cacheKey(wifiInfo), ispInfo);
		}
		return copy(ispInfo);
	}

	/**
	 * The cached answer for the Wi-Fi network; with lookup, one is looked up when none is cached.
	 */
	public IspInfo getCachedIspInfo(WifiInfo wifiInfo, boolean lookup) {
		IspInfo cached;
		synchronized (mCache) {
			cached = mCache.get(cacheKey(wifiInfo));
		}
		if (cached != null) {
			return copy(cached);
		}
		return lookup ? getIspInfo(wifiInfo) : new IspInfo();
	}

	/**
	 * The cached answer for the mobile network; with lookup, one is looked up when none is
	 * cached, and with refresh also when one is.
	 */
	public IspInfo getCachedMobileIspInfo(boolean lookup, boolean refresh) {
		if (refresh) {
			return getIspInfo(null);
		}
		return getCachedIspInfo(null, lookup);
	}

	private static String cacheKey(WifiInfo wifiInfo) {
		if (wifiInfo != null) {
			// BSSID and SSID are joined with no separator between them.
			return "wifi:" + wifiInfo.WifiBSSID + wifiInfo.WifiSSID;
		}
		// With no Wi-Fi, the key follows the radio's current MCC and MNC, so after a change of
		// operator the old entry is no longer found.
		RadioInfo radioInfo = InsightCore.getRadioController().getRadioInfo();
		return "mobile:" + radioInfo.MCC + radioInfo.MNC;
	}

	private static IspInfo copy(IspInfo ispInfo) {
		IspInfo copy = new IspInfo();
		copy.SuccessfulIspLookup = ispInfo.SuccessfulIspLookup;
		copy.IspName = ispInfo.IspName;
		copy.IspOrganisation = ispInfo.IspOrganisation;
		copy.IspIpAddress = ispInfo.IspIpAddress;
		return copy;
	}
}
