/*
 * Thin wrappers over TrafficStats, which returns TrafficStats.UNSUPPORTED when the device does not
 * count mobile traffic.
 */
package com.alvonia.insight.utils;

import android.net.TrafficStats;

/**
 * Byte counters of the mobile interfaces since boot.
 */
public class TrafficUtils {

	public static long getMobileRxBytes() {
		return TrafficStats.getMobileRxBytes();
	}

	public static long getMobileTxBytes() {
		return TrafficStats.getMobileTxBytes();
	}
}
