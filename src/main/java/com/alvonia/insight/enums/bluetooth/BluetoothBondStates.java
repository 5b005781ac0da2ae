/*
 * Three bond states, with no Unknown.
 */
package com.alvonia.insight.enums.bluetooth;

/**
 * A Bluetooth device's bond state.
 */
public enum BluetoothBondStates {
	None, Bonding, Bonded
}
