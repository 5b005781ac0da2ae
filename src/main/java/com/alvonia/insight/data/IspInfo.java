/*
 * Holds a lookup's outcome; SuccessfulIspLookup is false and the strings empty until set.
 */
package com.alvonia.insight.data;

/**
 * The ISP behind the current connection, from a GeoIP lookup.
 */
public class IspInfo {

	public boolean SuccessfulIspLookup;

	public String IspName = "";
	public String IspOrganisation = "";
	public String IspIpAddress = "";
}
