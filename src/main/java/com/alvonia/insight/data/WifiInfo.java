/*
 * Holds one Wi-Fi reading; the strings start empty and the link speed at 0.
 */
package com.alvonia.insight.data;

/**
 * A snapshot of the Wi-Fi connection; the SSID without quotes.
 */
public class WifiInfo {

	public String WifiSSID = "";
	public String WifiBSSID = "";

	// Link speed in bit/s
	public long WifiLinkSpeedBps;
}
