/*
 * Base listener for test runners; they reach testReportError through P3SpeedTestClient.testFailed,
 * which skips it once the run is cancelled.
 */
package com.alvonia.speedtestengine.tests;

import com.alvonia.insight.speedtest.common.test.TestInterface;
import com.alvonia.speedtestengine.MessageReason;
import com.alvonia.speedtestengine.enums.TestState;

/**
 * Callbacks common to all tests. A failed test reports testReportError instead of FINISHED.
 */
public interface TestReporting {

	void testReportError(TestInterface test, MessageReason msg, String message);

	void testReportState(TestInterface test, TestState state);
}
