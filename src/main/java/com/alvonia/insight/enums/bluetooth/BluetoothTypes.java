/*
 * Three values with no Unknown constant, unlike the major device classes.
 */
package com.alvonia.insight.enums.bluetooth;

/**
 * A Bluetooth device's type.
 */
public enum BluetoothTypes {
	Classic, LowEnergy, DualMode
}
