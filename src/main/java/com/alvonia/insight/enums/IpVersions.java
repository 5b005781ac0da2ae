/*
 * Unknown comes first, so its ordinal is 0.
 */
package com.alvonia.insight.enums;

/**
 * The IP version a test server was reached over.
 */
public enum IpVersions {
	Unknown, IPv4, IPv6
}
