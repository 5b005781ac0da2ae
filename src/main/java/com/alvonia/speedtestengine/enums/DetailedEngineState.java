/*
 * Detailed steps reported while the control connection opens and tests register.
 */
package com.alvonia.speedtestengine.enums;

/**
 * Steps on the control connection: connecting, then registering the tests.
 */
public enum DetailedEngineState {
	CONTROL_CONNECTING,
	CONTROL_REQUEST
}
