/*
 * Measures TCP throughput over parallel test sockets. runTest opens and starts them all, then one
 * Sender or Receiver thread per socket adds the bytes it moves to the shared mBytes counter.
 * Meanwhile the calling thread samples that counter at each interval deadline and reports the
 * difference. The volatile mStop flag ends the transfer loops; for an upload the senders are
 * joined before reportRemoteStats half-closes the sockets and collects the server's own counts.
 */
package com.alvonia.speedtestengine.tests.tcp;

import com.alvonia.insight.speedtest.common.msg.MessageEnvelope;
import com.alvonia.insight.speedtest.common.progress.ProgressTCP2;
import com.alvonia.insight.speedtest.common.test.TestEnum;
import com.alvonia.insight.speedtest.common.test.TestInterface;
import com.alvonia.insight.speedtest.common.test.TestTCPGeneric;
import com.alvonia.speedtestengine.P3SpeedTestClient;
import com.alvonia.speedtestengine.enums.TestState;
import com.alvonia.speedtestengine.tests.TestLibInterface;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Random;
import java.util.concurrent.atomic.AtomicLong;

/**
 * TCP download or upload on testSockets parallel test sockets for measureLength ms, counted per
 * reportingInterval. An upload ends by half-closing each socket; the server then sends what it
 * received per interval as ProgressTCP2.
 */
public class TCPTestRunner implements TestLibInterface {

	private static final int BUFFER_SIZE = 64 * 1024;

	private final TestTCPGeneric mTest;
	private final TCPTestReporting mReporting;
	/**
	 * Shared by all transfer threads of one run and only grows while it runs, so each interval's
	 * figure is the difference of two readings.
	 */
	private final AtomicLong mBytes = new AtomicLong();
	private volatile boolean mStop;

	public TCPTestRunner(TestTCPGeneric test, TCPTestReporting reporting) {
		mTest = test;
		mReporting = reporting;
	}

	@Override
	public TestInterface getTestInterface() {
		return mTest;
	}

	@Override
	public boolean runTest(P3SpeedTestClient client) {
		// At least one socket even when testSockets is 0 or negative, which also guarantees that
		// reportRemoteStats reads at least one ProgressTCP2.
		Socket[] sockets = new Socket[Math.max(1, mTest.testSockets)];
		Thread[] transfers = new Thread[sockets.length];
		boolean upload = mTest.getType() == TestEnum.TEST_TCPUPLOAD;
		try {
			mReporting.testReportState(mTest, TestState.REGISTER);
			sockets[0] = client.openTestSocket(mTest);
			mReporting.testReportState(mTest, TestState.SETUP_SOCKETS);
			for (int i = 1; i < sockets.length; i++) {
				sockets[i] = client.openTestSocket(mTest);
			}
			// No socket starts until all are accepted, so the transfers begin together.
			for (Socket socket : sockets) {
				client.startTest(socket);
			}
			mReporting.testReportState(mTest, TestState.RUNNING);

			mBytes.set(0);
			mStop = false;
			for (int i = 0; i < sockets.length; i++) {
				transfers[i] = upload ? new Sender(sockets[i].getOutputStream()) : new Receiver(sockets[i].getInputStream());
				transfers[i].start();
			}
			long start = System.currentTimeMillis();
			mReporting.reportTcpStarttime(mTest, start);
			long reported = 0;
			// The interval count is the integer quotient: measureLength 10,000 with
			// reportingInterval 500 gives 20 samples, and 10,300 would still give 20.
			for (int i = 0; i < mTest.measureLength / mTest.reportingInterval; i++) {
				// Deadlines count from start, not from the previous sample, so one late sample
				// doesn't push back the later ones; a sample already late is taken at once.
				long wait = start + (i + 1) * mTest.reportingInterval - System.currentTimeMillis();
				if (wait > 0) {
					Thread.sleep(wait);
				}
				if (client.isCancelled()) {
					throw new IOException("cancelled");
				}
				long bytes = mBytes.get();
				// Totals of 1,000,000 and then 2,500,000 bytes report 1,000,000 for interval 0 and
				// 1,500,000 for interval 1.
				mReporting.reportTcpLocalStats(mTest, i, bytes - reported);
				reported = bytes;
			}
			mStop = true;
			mReporting.reportTcpEndtime(mTest, System.currentTimeMillis());

			// Download receivers are not joined; closing the sockets in finally ends their blocked
			// reads.
			if (upload) {
				for (Thread transfer : transfers) {
					transfer.join();
				}
				reportRemoteStats(sockets);
			}
			mReporting.testReportState(mTest, TestState.FINISHED);
			return true;
		} catch (IOException | InterruptedException e) {
			return client.testFailed(mReporting, mTest, e);
		} finally {
			mStop = true;
			for (Socket socket : sockets) {
				P3SpeedTestClient.close(socket);
			}
		}
	}

	/**
	 * Half-closes each socket, reads the server's counts and reports their per-interval sum once.
	 */
	private void reportRemoteStats(Socket[] sockets) throws IOException {
		long[] sum = new long[(int) (mTest.measureLength / mTest.reportingInterval)];
		ProgressTCP2 progress = null;
		long starttime = Long.MAX_VALUE;
		for (Socket socket : sockets) {
			socket.shutdownOutput();
			progress = MessageEnvelope.read(socket.getInputStream(), ProgressTCP2.class);
			// Counts beyond the shorter of the two arrays are dropped, and a short server array
			// leaves the rest of sum at zero.
			for (int i = 0; i < Math.min(sum.length, progress.measurepoints.length); i++) {
				sum[i] += progress.measurepoints[i];
			}
			starttime = Math.min(starttime, progress.starttime);
		}
		// The start time is the earliest over all sockets, while offset and end time come from the
		// last socket's reply.
		mReporting.reportTcpRemoteStats(mTest, progress.offset, starttime, progress.endtime, sum);
	}

	/** Counts what the server sends until it closes. */
	private class Receiver extends Thread {
		private final InputStream mIn;

		Receiver(InputStream in) {
			mIn = in;
		}

		@Override
		public void run() {
			byte[] buffer = new byte[BUFFER_SIZE];
			try {
				int read;
				// read returns -1 once the server closes, which ends the loop just as mStop does.
				while (!mStop && (read = mIn.read(buffer)) > 0) {
					mBytes.addAndGet(read);
				}
			} catch (IOException e) {
				// the socket was closed
			}
		}
	}

	/** Sends incompressible data until the measurement ends. */
	private class Sender extends Thread {
		private final OutputStream mOut;

		Sender(OutputStream out) {
			mOut = out;
		}

		@Override
		public void run() {
			byte[] buffer = new byte[BUFFER_SIZE];
			// Random content is generated once per thread and resent unchanged.
			new Random().nextBytes(buffer);
			try {
				while (!mStop) {
					mOut.write(buffer);
					mBytes.addAndGet(buffer.length);
				}
			} catch (IOException e) {
				// the socket was closed; reading the server's counts fails then
			}
		}
	}
}
