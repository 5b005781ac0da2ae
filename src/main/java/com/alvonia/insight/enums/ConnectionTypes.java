/*
 * StatsDatabase stores these names as text and compares rows against Mobile and WiFi.
 */
package com.alvonia.insight.enums;

/**
 * The kind of the active data connection. Its names are stored as text in the speed-test history.
 */
public enum ConnectionTypes {
	Mobile, WiFi, Bluetooth, Ethernet, Unknown
}
