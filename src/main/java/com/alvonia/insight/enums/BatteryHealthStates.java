/*
 * The health value of a reading; BatteryInfo starts with Unknown.
 */
package com.alvonia.insight.enums;

/**
 * The battery's health as the system reports it.
 */
public enum BatteryHealthStates {
	Cold, Dead, Good, Overheat, OverVoltage, Unknown
}
