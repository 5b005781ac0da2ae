/*
 * Describes one device for BluetoothInfo's arrays. Name and the two classes start empty or
 * Unknown, but Type and BondState have no default and stay null until set.
 */
package com.alvonia.insight.data.device;

import com.alvonia.insight.enums.bluetooth.BluetoothBondStates;
import com.alvonia.insight.enums.bluetooth.BluetoothDeviceClasses;
import com.alvonia.insight.enums.bluetooth.BluetoothMajorDeviceClasses;
import com.alvonia.insight.enums.bluetooth.BluetoothTypes;

/**
 * A paired or connected Bluetooth device.
 */
public class BluetoothDevice {

	public String Name = "";
	public BluetoothTypes Type;
	public BluetoothBondStates BondState;
	public BluetoothDeviceClasses DeviceClass = BluetoothDeviceClasses.Unknown;
	public BluetoothMajorDeviceClasses MajorDeviceClass = BluetoothMajorDeviceClasses.Unknown;
}
