/*
 * Either the TCP measurement or the HTTP fallback; there is no Unknown.
 */
package com.alvonia.insight.enums;

/**
 * How a speed test measured: TCP on port 20000, or over the HTTP port after a fallback.
 */
public enum MeasurementTypes {
	TCP20000, HTTP
}
