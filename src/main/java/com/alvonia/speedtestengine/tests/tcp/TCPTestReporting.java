/*
 * Listener for TCPTestRunner: per-interval byte counts measured locally, plus the wall-clock start
 * and end of the measurement. A download gets only local counts, while an upload also gets a
 * single reportTcpRemoteStats call with the server's counts before FINISHED.
 */
package com.alvonia.speedtestengine.tests.tcp;

import com.alvonia.insight.speedtest.common.test.TestTCPGeneric;
import com.alvonia.speedtestengine.tests.TestReporting;

public interface TCPTestReporting extends TestReporting {

	/**
	 * One call per reporting interval (measureLength / reportingInterval calls): the interval's
	 * 0-based index and the bytes sent or received in it, summed over all sockets.
	 */
	void reportTcpLocalStats(TestTCPGeneric test, int interval, long bytes);

	/**
	 * Upload only, once after the measurement: the bytes the server counted per reporting interval,
	 * summed over all sockets, from interval offset on, and the server's start and end time (ms).
	 */
	void reportTcpRemoteStats(TestTCPGeneric test, int offset, long starttime, long endtime, long[] measurepoints);

	/** Start of the measurement, System.currentTimeMillis(). */
	void reportTcpStarttime(TestTCPGeneric test, long time);

	/** End of the measurement, System.currentTimeMillis(). */
	void reportTcpEndtime(TestTCPGeneric test, long time);
}
