/*
 * Unknown stands for a value that was not read; DeviceInfo starts with it.
 */
package com.alvonia.insight.enums;

/**
 * A setting or state that is on, off or not known.
 */
public enum ThreeState {
	Enabled, Disabled, Unknown
}
