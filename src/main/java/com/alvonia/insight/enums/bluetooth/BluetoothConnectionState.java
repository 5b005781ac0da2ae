/*
 * BluetoothInfo starts each profile's state at Unknown.
 */
package com.alvonia.insight.enums.bluetooth;

/**
 * The connection state of a Bluetooth profile.
 */
public enum BluetoothConnectionState {
	Connected, Connecting, Disconnected, Disconnecting, Unknown
}
