package com.alvonia.speedtestengine;

/**
 * Why the engine or a test failed.
 */
public enum MessageReason {
	/** No connection to the control server, on the configured port nor on the fallback. */
	CONTROL_CONNECT_FAILED,
	/** The control server refused to register a test. */
	REGISTRATION_REFUSED,
	/** A connection broke, timed out or answered outside the protocol. */
	CONNECTION_FAILED
}
