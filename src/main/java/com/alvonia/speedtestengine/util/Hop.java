/*
 * Holds one hop's host and latency, filled through the two-argument constructor, the setters, or
 * the public fields directly.
 */
package com.alvonia.speedtestengine.util;

public class Hop {

	
	/**
	 * Defaults to an empty string, so a hop built with the no-argument constructor starts with a
	 * non-null host.
	 */
	public String host = "";
	
	public double latency;

	
	public Hop() {
		
	}
	
	public Hop(String host, double latency) {
		
		this.host = host;
		this.latency = latency;
		
	}
	
	public void setHost(String host) { this.host = host; }
	
	public void setLatency(double latency) { this.latency = latency; }
	
}
