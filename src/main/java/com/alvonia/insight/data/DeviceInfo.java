/*
 * Holds device state; the power save mode stays Unknown until a value is set.
 */
package com.alvonia.insight.data;

import com.alvonia.insight.enums.ThreeState;

/**
 * General information about the device.
 */
public class DeviceInfo {

	public ThreeState PowerSaveMode = ThreeState.Unknown;
}
