/*
 * Callback contract between the engine and its host. The engine reports states, messages and
 * changed config outward, and it asks the host before each group of registered tests whether to
 * run that group.
 */
package com.alvonia.speedtestengine;

import com.alvonia.speedtestengine.enums.DetailedEngineState;
import com.alvonia.speedtestengine.enums.EngineState;
import com.alvonia.speedtestengine.tests.TestLibInterface;

/**
 * Callbacks of a P3SpeedTestClient run, all made on the engine's thread. A failure of the engine
 * itself is reported by engineReportMessage just before the ERROR state.
 */
public interface EngineReportingInterface {

	void engineReportDetailedState(DetailedEngineState state);

	void engineReportMessage(MessageReason msg, String text);

	void engineStateChanged(EngineState state);

	/** Called when the engine changed the config, e.g. useTCPPort after falling back. */
	void engineUpdateConfig(P3SpeedTestClientConfig config);

	/** Called once the tests are registered; false skips them. */
	boolean runBackgroundTests(TestLibInterface[] tests);

	/** Called once the tests are registered and their servers known; false skips them. */
	boolean runForegroundTests(TestLibInterface[] tests);
}
