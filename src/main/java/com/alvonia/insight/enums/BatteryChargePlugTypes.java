/*
 * The plug source of a reading; Unknown is BatteryInfo's default.
 */
package com.alvonia.insight.enums;

/**
 * What the battery is charging from.
 */
public enum BatteryChargePlugTypes {
	AC, USB, Wireless, Unknown
}
