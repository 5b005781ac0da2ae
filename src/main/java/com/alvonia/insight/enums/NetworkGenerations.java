/*
 * StatsDatabase stores these names and switches only on Gen2, Gen3 and Gen4, leaving Unknown
 * uncounted.
 */
package com.alvonia.insight.enums;

/**
 * The generation of a mobile network type; Unknown for anything else.
 */
public enum NetworkGenerations {
	Gen2, Gen3, Gen4, Unknown
}
