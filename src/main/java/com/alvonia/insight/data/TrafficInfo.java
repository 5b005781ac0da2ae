/*
 * Four counters: received and sent bytes, each over all networks and over mobile only.
 */
package com.alvonia.insight.data;

/**
 * The device's byte counters since boot, in total and over mobile.
 */
public class TrafficInfo {

	public long TrafficBytesRx;
	public long TrafficBytesTx;
	public long TrafficBytesRxMobile;
	public long TrafficBytesTxMobile;
}
