/*
 * Two ping kinds, with no Unknown.
 */
package com.alvonia.insight.enums;

/**
 * How a latency test pinged: TCP, or ICMP.
 */
public enum PingTypes {
	TPing, ICMP
}
