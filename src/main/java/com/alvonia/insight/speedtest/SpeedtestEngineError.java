/*
 * Reported to ISpeedtestListener beside ERROR; SpeedtestHelper maps the engine's MessageReason
 * onto it, and any reason without its own case becomes CONNECTION_FAILED.
 */
package com.alvonia.insight.speedtest;

/**
 * Why a speed test ended with ERROR; see SpeedtestHelper.getTestErrorReason.
 */
public enum SpeedtestEngineError {
	OK,
	/** The control server could not be reached, on port 20000 nor on port 80. */
	CONTROL_CONNECT_FAILED,
	/** The control server refused to register a test. */
	REGISTRATION_REFUSED,
	/** A connection to the control or test server broke or timed out. */
	CONNECTION_FAILED
}
