/*
 * Holds total and free internal storage of one reading.
 */
package com.alvonia.insight.data;

/**
 * A snapshot of the internal storage, in bytes.
 */
public class StorageInfo {

	public long StorageInternalSize;
	public long StorageInternalAvailable;
}
