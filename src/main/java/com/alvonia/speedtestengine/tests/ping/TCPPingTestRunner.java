/*
 * Measures TCP round trips on a single test socket. Once the socket is accepted and started, it
 * writes each probe index as an 8-byte big-endian long, waits for the same value back and reports
 * how long the echo took. A refusal, a broken stream or a wrong echo ends in testFailed, and the
 * socket is closed in every case.
 */
package com.alvonia.speedtestengine.tests.ping;

import com.alvonia.insight.speedtest.common.test.TestInterface;
import com.alvonia.insight.speedtest.common.test.TestTCPPing;
import com.alvonia.speedtestengine.P3SpeedTestClient;
import com.alvonia.speedtestengine.enums.TestState;
import com.alvonia.speedtestengine.tests.TestLibInterface;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

/**
 * TCP ping: count echoes of an 8-byte sequence number on one test socket, sleep ms apart.
 */
public class TCPPingTestRunner implements TestLibInterface {

	private final TestTCPPing mTest;
	private final TCPPingReporting mReporting;

	public TCPPingTestRunner(TestTCPPing test, TCPPingReporting reporting) {
		mTest = test;
		mReporting = reporting;
	}

	@Override
	public TestInterface getTestInterface() {
		return mTest;
	}

	@Override
	public boolean runTest(P3SpeedTestClient client) {
		Socket socket = null;
		try {
			mReporting.testReportState(mTest, TestState.REGISTER);
			socket = client.openTestSocket(mTest);
			client.startTest(socket);
			mReporting.testReportState(mTest, TestState.RUNNING);

			DataOutputStream out = new DataOutputStream(socket.getOutputStream());
			DataInputStream in = new DataInputStream(socket.getInputStream());
			for (int i = 0; i < mTest.count; i++) {
				if (i > 0) {
					// The pause comes between probes, not before the first, so each probe starts
					// sleep ms after the previous echo arrived; a count of 0 sends nothing and
					// still reports FINISHED.
					Thread.sleep(mTest.sleep);
				}
				long start = System.nanoTime();
				out.writeLong(i);
				out.flush();
				if (in.readLong() != i) {
					throw new IOException("ping echo out of sequence");
				}
				// Nanoseconds become rounded milliseconds: 12,600,000 ns is 12.6 ms and is
				// reported as 13.
				mReporting.reportPingTime(mTest, i, Math.round((System.nanoTime() - start) / 1e6));
			}
			mReporting.testReportState(mTest, TestState.FINISHED);
			return true;
		} catch (IOException | InterruptedException e) {
			return client.testFailed(mReporting, mTest, e);
		} finally {
			P3SpeedTestClient.close(socket);
		}
	}
}
