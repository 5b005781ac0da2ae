/*
 * Unknown covers a test whose truststore is not known.
 */
package com.alvonia.insight.enums;

/**
 * The truststore that validated a connectivity test's TLS handshake: the app's own or the system's.
 */
public enum CtTestTypes {
	SSLOwnTs, SSLSystemTs, Unknown
}
