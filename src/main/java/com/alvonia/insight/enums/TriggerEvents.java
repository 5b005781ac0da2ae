/*
 * Two location-update triggers and one periodic external one.
 */
package com.alvonia.insight.enums;

/**
 * What made a network information result be taken.
 */
public enum TriggerEvents {
	LocationUpdateGps, LocationUpdateNetwork, PeriodicExternal
}
