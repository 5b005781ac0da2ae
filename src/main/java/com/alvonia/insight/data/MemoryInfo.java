/*
 * Holds total and available memory and the system's low-memory flag.
 */
package com.alvonia.insight.data;

/**
 * A snapshot of the device's memory, in bytes.
 */
public class MemoryInfo {

	public long MemoryTotal;
	public long MemoryAvailable;
	public boolean MemoryLow;
}
