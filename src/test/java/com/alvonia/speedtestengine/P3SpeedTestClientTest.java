package com.alvonia.speedtestengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alvonia.insight.speedtest.common.test.TestInterface;
import com.alvonia.insight.speedtest.common.test.TestTCPPing;
import com.alvonia.insight.speedtest.common.test.traceroute.TestTraceroute;
import com.alvonia.speedtestengine.enums.DetailedEngineState;
import com.alvonia.speedtestengine.enums.EngineState;
import com.alvonia.speedtestengine.enums.TestState;
import com.alvonia.speedtestengine.tests.TestLibInterface;
import com.alvonia.speedtestengine.tests.ping.TCPPingReporting;
import com.alvonia.speedtestengine.tests.ping.TCPPingTestRunner;
import com.alvonia.speedtestengine.tests.traceroute.TracerouteReporting;
import com.alvonia.speedtestengine.tests.traceroute.TracerouteTestRunner;
import com.alvonia.speedtestengine.util.TracerouteMessage;
import com.alvonia.stubs.SpeedtestServer;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class P3SpeedTestClientTest implements EngineReportingInterface, TCPPingReporting, TracerouteReporting {

	/**
	 * Filled from the client's thread and read by the tests after join returns.
	 */
	private final List<String> mReports = new ArrayList<>();

	@Test
	public void fallsBackToPort80WhenPort20000IsClosed() throws Exception {
		TestTCPPing ping = new TestTCPPing();
		ping.count = 2;
		// The server listens on port 80 while the config asks for DEFAULT_PORT, so tcpFallback
		// must move the client to port 80.
		P3SpeedTestClientConfig config = run(80, new TestLibInterface[] {new TCPPingTestRunner(ping, this)}, null);

		// The client writes the port it fell back to into the same config object that run returns.
		assertEquals(80, config.useTCPPort);
		// The exact sequence expected: the port report from engineUpdateConfig after connecting,
		// two pings (intervals 0 and 1) for a count of 2, and END last.
		assertEquals("[INIT_TEST, CONTROL_CONNECTING, port 80, CONTROL_REQUEST, TEST_TCPPING REGISTER, TEST_TCPPING RUNNING, ping 0, ping 1, TEST_TCPPING FINISHED, END]", mReports.toString());
	}

	@Test
	public void tracerouteToLoopbackReportsItsHop() throws Exception {
		// The traceroute runs as a background test with no foreground tests; run sets
		// waitForBackgroundTests, so END comes after the traceroute's reports.
		run(SpeedtestServer.DEFAULT_PORT, null, new TestLibInterface[] {new TracerouteTestRunner(new TestTraceroute(), this)});

		assertTrue(mReports.toString(), mReports.contains("hop 1 127.0.0.1"));
		assertEquals("END", mReports.get(mReports.size() - 1));
	}

	private P3SpeedTestClientConfig run(int serverPort, TestLibInterface[] foreground, TestLibInterface[] background) throws Exception {
		P3SpeedTestClientConfig config = new P3SpeedTestClientConfig();
		config.controlServer = "127.0.0.1";
		config.useTCPPort = SpeedtestServer.DEFAULT_PORT;
		config.tcpFallback = true;
		config.waitForBackgroundTests = true;
		config.foregroundTests = foreground;
		config.backgroundTests = background;
		SpeedtestServer server = new SpeedtestServer(serverPort);
		try {
			P3SpeedTestClient client = new P3SpeedTestClient(config, this);
			client.start();
			// join gives up after 10 s even if the client is still running, and the report checks
			// would then see a shorter list.
			client.join(10000);
		} finally {
			// Stopping in finally frees the server's port even when the client throws.
			server.stop();
		}
		return config;
	}

	@Override
	public void engineReportDetailedState(DetailedEngineState state) {
		mReports.add(state.toString());
	}

	@Override
	public void engineReportMessage(MessageReason msg, String text) {
		mReports.add(msg + " " + text);
	}

	@Override
	public void engineStateChanged(EngineState state) {
		mReports.add(state.toString());
	}

	@Override
	public void engineUpdateConfig(P3SpeedTestClientConfig config) {
		// Records the port from the config the engine passes, which is how the fallback to port 80
		// shows up in mReports.
		mReports.add("port " + config.useTCPPort);
	}

	@Override
	public boolean runBackgroundTests(TestLibInterface[] tests) {
		return true;
	}

	@Override
	public boolean runForegroundTests(TestLibInterface[] tests) {
		return true;
	}

	@Override
	public void testReportError(TestInterface test, MessageReason msg, String message) {
		mReports.add(test.getType() + " " + msg + " " + message);
	}

	@Override
	public void testReportState(TestInterface test, TestState state) {
		mReports.add(test.getType() + " " + state);
	}

	@Override
	public void reportPingTime(TestTCPPing test, int interval, long rttMs) {
		mReports.add("ping " + interval);
	}

	@Override
	public void reportTracerouteResult(TestInterface test, TracerouteMessage msg) {
		// Records only the first host of each hop.
		mReports.add("hop " + msg.tracerouteElement.hopNumber + " " + msg.tracerouteElement.hops.get(0).host);
	}
}
