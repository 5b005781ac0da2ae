/*
 * Two states, with no Unknown.
 */
package com.alvonia.insight.enums;

/**
 * Whether the screen is on.
 */
public enum ScreenStates {
	On, Off
}
