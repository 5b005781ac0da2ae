/*
 * Holds one radio reading; StatsDatabase derives a generation from NetworkType and a signal level
 * from RXLevel, where 0 maps to unknown.
 */
package com.alvonia.insight.data;

import com.alvonia.insight.enums.ConnectionTypes;

/**
 * A snapshot of the data connection and the mobile network.
 */
public class RadioInfo {

	public ConnectionTypes ConnectionType = ConnectionTypes.Unknown;

	public boolean IsRoaming;

	public String MCC = "";
	public String MNC = "";

	// One of TelephonyManager.NETWORK_TYPE_*
	public int NetworkType;

	// Signal strength in dBm, 0 when not known
	public int RXLevel;
}
