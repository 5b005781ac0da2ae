/*
 * Test progress, reported in declaration order by the ping and TCP runners; a failing test reports
 * an error instead of FINISHED.
 */
package com.alvonia.speedtestengine.enums;

/**
 * States of one test: the first test socket is requested (REGISTER), the remaining sockets are
 * opened (SETUP_SOCKETS, TCP tests only), the measurement runs, the test has finished.
 */
public enum TestState {
	REGISTER,
	SETUP_SOCKETS,
	RUNNING,
	FINISHED
}
