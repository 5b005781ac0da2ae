package com.alvonia.speedtestengine.util;

public class Hop {

	
	/**
	 * Empty by default; the two-argument constructor can replace it with null.
	 */
	public String host = "";
	
	public double latency;

	
	public Hop() {
		
	}
	
	public Hop(String Host, double Latency) {
		
		this.host = Host;
		this.latency = Latency;
		
	}
	
	public void setHost(String host) { this.host = host; }
	
	public void setLatency(double latency) { this.latency = latency; }
	
}
