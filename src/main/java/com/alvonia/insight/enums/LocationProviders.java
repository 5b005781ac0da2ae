/*
 * Unknown is LocationInfo's default when there is no fix.
 */
package com.alvonia.insight.enums;

/**
 * The source of a location fix.
 */
public enum LocationProviders {
	Gps, Network, Unknown
}
