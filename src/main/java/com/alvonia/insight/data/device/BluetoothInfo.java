/*
 * Gathers the Bluetooth state in one object: the enabled flag, the paired devices and, per
 * profile, the connected devices and that profile's connection state. Every array starts empty and
 * every state Unknown, so a reader can loop and switch without null checks even when nothing was
 * filled in.
 */
package com.alvonia.insight.data.device;

import com.alvonia.insight.enums.bluetooth.BluetoothConnectionState;

/**
 * The Bluetooth state: paired devices and the connections of the A2DP, headset and health profiles.
 */
public class BluetoothInfo {

	public boolean MissingPermission;
	public boolean BluetoothEnabled;

	public BluetoothDevice[] PairedBluetoothDevices = new BluetoothDevice[0];
	public BluetoothDevice[] ConnectedHealthBluetoothDevices = new BluetoothDevice[0];
	public BluetoothDevice[] ConnectedHeadsetBluetoothDevices = new BluetoothDevice[0];
	public BluetoothDevice[] ConnectedA2DPBluetoothDevices = new BluetoothDevice[0];

	public BluetoothConnectionState HealthConnectionState = BluetoothConnectionState.Unknown;
	public BluetoothConnectionState HeadsetConnectionState = BluetoothConnectionState.Unknown;
	public BluetoothConnectionState A2DPConnectionState = BluetoothConnectionState.Unknown;
}
