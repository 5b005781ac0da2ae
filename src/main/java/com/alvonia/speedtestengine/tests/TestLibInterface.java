/*
 * Contract between P3SpeedTestClient and each test: the client registers the test from
 * getTestInterface, then calls runTest once with itself.
 */
package com.alvonia.speedtestengine.tests;

import com.alvonia.insight.speedtest.common.test.TestInterface;
import com.alvonia.speedtestengine.P3SpeedTestClient;

/**
 * A test runner that P3SpeedTestClient registers and runs.
 */
public interface TestLibInterface {

	TestInterface getTestInterface();

	/**
	 * Runs the registered test, with test sockets opened through the client. Returns false when
	 * the test failed (the error is reported) or was cancelled.
	 */
	boolean runTest(P3SpeedTestClient client);
}
