/*
 * Reads the current Wi-Fi connection from WifiManager and derives Wi-Fi traffic by subtracting the
 * mobile counters from the totals; nothing is cached.
 */
package com.alvonia.insight.controller;

import android.content.Context;
import android.net.TrafficStats;
import android.net.wifi.WifiManager;

import com.alvonia.insight.data.WifiInfo;

/**
 * Reads the connected Wi-Fi network and the Wi-Fi byte counters. Safe to call from any thread;
 * each call returns a new WifiInfo.
 */
public class WifiController {

	private WifiManager mWifiManager;

	public WifiController(Context context) {
		// Going through the application context keeps the manager from holding a shorter-lived
		// context.
		mWifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	}

	public WifiInfo getWifiInfo() {
		WifiInfo wifiInfo = new WifiInfo();
		android.net.wifi.WifiInfo connectionInfo = mWifiManager.getConnectionInfo();
		// Network id -1 means no network is connected, which leaves every field at its default.
		if (connectionInfo != null && connectionInfo.getNetworkId() != -1) {
			String ssid = connectionInfo.getSSID();
			if (ssid != null && !ssid.equals(WifiManager.UNKNOWN_SSID)) {
				// getSSID wraps UTF-8 names in double quotes; the regex strips one leading and one
				// trailing quote.
				wifiInfo.WifiSSID = ssid.replaceAll("^\"|\"$", "");
			}
			if (connectionInfo.getBSSID() != null) {
				wifiInfo.WifiBSSID = connectionInfo.getBSSID();
			}
			// Mbps to bit/s
			wifiInfo.WifiLinkSpeedBps = connectionInfo.getLinkSpeed() * 1000000L;
		}
		return wifiInfo;
	}

	/**
	 * Bytes received since boot on the interfaces that are not mobile.
	 */
	public long getWifiRxBytes() {
		// The mobile counter returns -1 when unsupported, and max(0, ...) keeps that from adding a
		// byte; for example, a total of 5000 and a mobile count of 2000 give 3000.
		return TrafficStats.getTotalRxBytes() - Math.max(0, TrafficStats.getMobileRxBytes());
	}

	public long getWifiTxBytes() {
		return TrafficStats.getTotalTxBytes() - Math.max(0, TrafficStats.getMobileTxBytes());
	}
}
