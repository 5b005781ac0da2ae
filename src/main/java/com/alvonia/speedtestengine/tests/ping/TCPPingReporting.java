/*
 * Listener for TCPPingTestRunner, adding one round-trip time per echo to the common test
 * callbacks.
 */
package com.alvonia.speedtestengine.tests.ping;

import com.alvonia.insight.speedtest.common.test.TestTCPPing;
import com.alvonia.speedtestengine.tests.TestReporting;

public interface TCPPingReporting extends TestReporting {

	/** One call per echo: its 0-based index and its round-trip time in ms. */
	void reportPingTime(TestTCPPing test, int interval, long rttMs);
}
