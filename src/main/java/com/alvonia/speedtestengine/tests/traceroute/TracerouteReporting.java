/*
 * Listener for TracerouteTestRunner; each message carries the TTL as hopNumber and one hop,
 * possibly null.
 */
package com.alvonia.speedtestengine.tests.traceroute;

import com.alvonia.insight.speedtest.common.test.TestInterface;
import com.alvonia.speedtestengine.tests.TestReporting;
import com.alvonia.speedtestengine.util.TracerouteMessage;

public interface TracerouteReporting extends TestReporting {

	/** One call per TTL, with one entry in its hop list (null when nothing answered). */
	void reportTracerouteResult(TestInterface test, TracerouteMessage msg);
}
