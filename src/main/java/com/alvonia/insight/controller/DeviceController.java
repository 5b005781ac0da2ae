/*
 * Static helpers that read device state from Android system services and copy it into the app's
 * data objects: power-save mode, memory, internal storage, traffic counters, and screen and Doze
 * state. Nothing is cached or shared between calls; every value is read at call time.
 */
package com.alvonia.insight.controller;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.net.TrafficStats;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.os.StatFs;

import com.alvonia.insight.data.DeviceInfo;
import com.alvonia.insight.data.MemoryInfo;
import com.alvonia.insight.data.StorageInfo;
import com.alvonia.insight.data.TrafficInfo;
import com.alvonia.insight.enums.ScreenStates;
import com.alvonia.insight.enums.ThreeState;

/**
 * Snapshots of the device's state; each call returns a new object.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class DeviceController {

	/**
	 * Only PowerSaveMode is filled; below LOLLIPOP it keeps the default DeviceInfo gives it.
	 */
	public static DeviceInfo getDeviceInfo(Context context) {
		DeviceInfo deviceInfo = new DeviceInfo();
		// isPowerSaveMode exists only from LOLLIPOP, hence the runtime check despite the
		// class-level TargetApi.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			deviceInfo.PowerSaveMode = powerManager.isPowerSaveMode() ? ThreeState.Enabled : ThreeState.Disabled;
		}
		return deviceInfo;
	}

	/**
	 * getMemoryInfo fills the passed object in place; totalMem and availMem are bytes, and
	 * lowMemory is the system's own low-memory flag.
	 */
	public static MemoryInfo getMemoryInfo(Context context) {
		ActivityManager.MemoryInfo systemMemoryInfo = new ActivityManager.MemoryInfo();
		((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(systemMemoryInfo);
		MemoryInfo memoryInfo = new MemoryInfo();
		memoryInfo.MemoryTotal = systemMemoryInfo.totalMem;
		memoryInfo.MemoryAvailable = systemMemoryInfo.availMem;
		memoryInfo.MemoryLow = systemMemoryInfo.lowMemory;
		return memoryInfo;
	}

	public static StorageInfo getStorageInfo(Context context) {
		// StatFs on the data directory measures internal storage, and each size is a block count
		// times the block size.
		StatFs statFs = new StatFs(Environment.getDataDirectory().getPath());
		StorageInfo storageInfo = new StorageInfo();
		// Casting to long before multiplying keeps the product from overflowing int; for example,
		// 4,000,000 blocks of 4096 bytes gives 16,384,000,000, beyond the int range.
		storageInfo.StorageInternalSize = (long) statFs.getBlockCount() * statFs.getBlockSize();
		storageInfo.StorageInternalAvailable = (long) statFs.getAvailableBlocks() * statFs.getBlockSize();
		return storageInfo;
	}

	/**
	 * Bytes since boot over all interfaces and over the mobile ones.
	 */
	public static TrafficInfo getTrafficInfo() {
		TrafficInfo trafficInfo = new TrafficInfo();
		// TrafficStats returns UNSUPPORTED (-1) when a counter is unavailable, and that value is
		// stored as is.
		trafficInfo.TrafficBytesRx = TrafficStats.getTotalRxBytes();
		trafficInfo.TrafficBytesTx = TrafficStats.getTotalTxBytes();
		trafficInfo.TrafficBytesRxMobile = TrafficStats.getMobileRxBytes();
		trafficInfo.TrafficBytesTxMobile = TrafficStats.getMobileTxBytes();
		return trafficInfo;
	}

	@SuppressWarnings("deprecation")
	public static ScreenStates getScreenState(Context context) {
		PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		// isInteractive replaces isScreenOn from KITKAT_WATCH; the deprecated call stays for older
		// devices, which the SuppressWarnings covers.
		boolean on = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH ? powerManager.isInteractive() : powerManager.isScreenOn();
		return on ? ScreenStates.On : ScreenStates.Off;
	}

	/**
	 * Whether the device is in Doze (API 23+); Unknown below that.
	 */
	@TargetApi(Build.VERSION_CODES.M)
	public static ThreeState getIdleState(Context context) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return ThreeState.Unknown;
		}
		PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		return powerManager.isDeviceIdleMode() ? ThreeState.Enabled : ThreeState.Disabled;
	}
}
