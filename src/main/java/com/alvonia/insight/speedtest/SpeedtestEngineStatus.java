/*
 * Passed to ISpeedtestListener.onTestStatusChanged; each measured phase follows its own REGISTER
 * step, and the two transfers follow an INIT step as well.
 */
package com.alvonia.insight.speedtest;

/**
 * Phases of a speed test in the order they come; END, ERROR and ABORTED end it.
 */
public enum SpeedtestEngineStatus {
	CONNECT,
	CONNECT_CONTROL,
	REQUEST,
	REGISTER_PING,
	PING,
	REGISTER_DOWN,
	INIT_DOWN,
	DOWN,
	REGISTER_UP,
	INIT_UP,
	UP,
	END,
	ERROR,
	ABORTED
}
