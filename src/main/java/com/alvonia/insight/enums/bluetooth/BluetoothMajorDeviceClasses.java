/*
 * Twelve values; Unknown and Uncategorized are separate constants.
 */
package com.alvonia.insight.enums.bluetooth;

/**
 * A Bluetooth device's major class.
 */
public enum BluetoothMajorDeviceClasses {
	AudioVideo, Computer, Health, Imaging, Misc, Networking, Peripheral, Phone, Toy, Uncategorized, Wearable, Unknown
}
