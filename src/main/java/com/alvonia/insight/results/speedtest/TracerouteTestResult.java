/*
 * Holds a traceroute's hops; Route starts as an empty array, not null.
 */
package com.alvonia.insight.results.speedtest;

/**
 * The traceroute part of a speed test: its hops in order.
 */
public class TracerouteTestResult {

	public RouteElement[] Route = new RouteElement[0];
}
