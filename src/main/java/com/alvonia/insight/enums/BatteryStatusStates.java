/*
 * The charging status of a reading; BatteryInfo starts with Unknown.
 */
package com.alvonia.insight.enums;

/**
 * Whether the battery is charging.
 */
public enum BatteryStatusStates {
	Charging, Discharging, Full, NotCharging, Unknown
}
