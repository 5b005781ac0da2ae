/*
 * A plain record for one probe; host has no default and stays null until it is set.
 */
package com.alvonia.insight.speedtest.common.progress;

/**
 * One probe of a traceroute hop: the host that answered and its latency in ms.
 */
public class TracerouteElementValue {

	public String host;
	public double latency;
}
