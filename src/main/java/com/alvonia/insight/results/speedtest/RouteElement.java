/*
 * A plain data record for one traceroute hop; Host starts empty, not null.
 */
package com.alvonia.insight.results.speedtest;

/**
 * One hop of a traceroute: its number, the host that answered and its latency in ms.
 */
public class RouteElement {

	public int Hop;
	public String Host = "";
	public double Latency;
}
