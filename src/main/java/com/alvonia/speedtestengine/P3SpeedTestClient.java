/*
 * Drives one speed-test run on its own thread. It opens the control connection, registers every
 * configured test over it, then passes this client to each TestLibInterface runner, which opens
 * and starts its own test sockets. Background runners get their own threads and start before the
 * foreground runners run in turn on the engine thread. Every socket opened through connect is
 * recorded in mSockets under its lock. This lets cancelTests, called from another thread, close
 * them all and unblock any runner; mCancelled then turns the resulting failures into a silent
 * ABORTED instead of reported errors.
 */
package com.alvonia.speedtestengine;

import com.alvonia.insight.speedtest.common.msg.MessageEnvelope;
import com.alvonia.insight.speedtest.common.msg.MessageRequestInterface;
import com.alvonia.insight.speedtest.common.msg.requests.RegisterTest;
import com.alvonia.insight.speedtest.common.msg.requests.RequestTestSocket;
import com.alvonia.insight.speedtest.common.msg.requests.StartTest;
import com.alvonia.insight.speedtest.common.msg.responses.ResponseBinary;
import com.alvonia.insight.speedtest.common.test.TestInterface;
import com.alvonia.insight.speedtest.common.test.TestMessageEnvelope;
import com.alvonia.insight.speedtest.common.test.TestServer;
import com.alvonia.speedtestengine.enums.DetailedEngineState;
import com.alvonia.speedtestengine.enums.EngineState;
import com.alvonia.speedtestengine.tests.TestLibInterface;
import com.alvonia.speedtestengine.tests.TestReporting;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs the configured tests on its own thread: connects to the control server on useTCPPort (or
 * port 80 when that fails and tcpFallback is set), registers every test there, then runs the
 * background tests in parallel and the foreground tests one after another, each on test sockets
 * of the server the control server assigned. The run ends with END, ERROR (after
 * engineReportMessage) or, after cancelTests, ABORTED.
 */
public class P3SpeedTestClient extends Thread {

	private static final int FALLBACK_TCP_PORT = 80;
	private static final int CONNECT_TIMEOUT = 5000;
	/**
	 * Set as SO_TIMEOUT on every socket, so a read that gets no data for 15 s throws
	 * SocketTimeoutException, an IOException that runners report as a failed test.
	 */
	private static final int READ_TIMEOUT = 15000;

	private final P3SpeedTestClientConfig mConfig;
	private final EngineReportingInterface mReporting;
	/** Every socket of the run, closed on cancel and at the end. */
	private final List<Socket> mSockets = new ArrayList<>();
	private volatile boolean mCancelled;

	public P3SpeedTestClient(P3SpeedTestClientConfig config, EngineReportingInterface reporting) {
		mConfig = config;
		mReporting = reporting;
	}

	/**
	 * Closes all connections, which ends the running tests; the run then reports ABORTED.
	 */
	public void cancelTests() {
		// The flag is set before closing, so the IOExceptions these closes provoke are treated as
		// cancellation by fail and testFailed, and connect refuses any later socket.
		mCancelled = true;
		closeSockets();
	}

	public boolean isCancelled() {
		return mCancelled;
	}

	@Override
	public void run() {
		mReporting.engineStateChanged(EngineState.INIT_TEST);
		EngineState state = runTests();
		// Closes the control socket and every test socket still open, including those of
		// background tests that may still be running when waitForBackgroundTests is false.
		closeSockets();
		// Cancellation overrides whatever runTests returned, so a run cancelled after its last
		// test still ends ABORTED rather than END.
		mReporting.engineStateChanged(mCancelled ? EngineState.ABORTED : state);
	}

	private EngineState runTests() {
		mReporting.engineReportDetailedState(DetailedEngineState.CONTROL_CONNECTING);
		Socket control;
		try {
			control = connect(mConfig.controlServer, mConfig.useTCPPort);
		} catch (IOException e) {
			// Retries only when fallback is enabled and the port would actually change: useTCPPort
			// 8080 failing with tcpFallback set retries on 80, while a failing useTCPPort 80 fails
			// at once.
			if (!mConfig.tcpFallback || mConfig.useTCPPort == FALLBACK_TCP_PORT) {
				return fail(MessageReason.CONTROL_CONNECT_FAILED, e.toString());
			}
			try {
				control = connect(mConfig.controlServer, FALLBACK_TCP_PORT);
			} catch (IOException fallbackException) {
				return fail(MessageReason.CONTROL_CONNECT_FAILED, fallbackException.toString());
			}
			// The config is changed in place, so openTestSocket later connects test sockets on
			// port 80 as well.
			mConfig.useTCPPort = FALLBACK_TCP_PORT;
			mReporting.engineUpdateConfig(mConfig);
		}

		mReporting.engineReportDetailedState(DetailedEngineState.CONTROL_REQUEST);
		List<TestLibInterface> tests = new ArrayList<>();
		addTests(tests, mConfig.foregroundTests);
		addTests(tests, mConfig.backgroundTests);
		try {
			for (TestLibInterface test : tests) {
				if (!register(control, test.getTestInterface())) {
					return fail(MessageReason.REGISTRATION_REFUSED, test.getTestInterface().getType() + " refused");
				}
			}
		} catch (IOException e) {
			return fail(MessageReason.CONNECTION_FAILED, e.toString());
		}

		List<Thread> background = new ArrayList<>();
		// The listener can veto each group; a false answer skips that group's runs without failing
		// the run.
		if (mConfig.backgroundTests != null && mReporting.runBackgroundTests(mConfig.backgroundTests)) {
			for (final TestLibInterface test : mConfig.backgroundTests) {
				if (test != null) {
					Thread thread = new Thread() {
						@Override
						public void run() {
							test.runTest(P3SpeedTestClient.this);
						}
					};
					thread.start();
					background.add(thread);
				}
			}
		}
		if (mConfig.foregroundTests != null && mReporting.runForegroundTests(mConfig.foregroundTests)) {
			for (TestLibInterface test : mConfig.foregroundTests) {
				// A failed test ends the run; the reporting turns its error into the result
				if (test != null && !test.runTest(this)) {
					break;
				}
			}
		}
		// Otherwise END is returned at once, and run closes every socket, background ones
		// included.
		if (mConfig.waitForBackgroundTests) {
			for (Thread thread : background) {
				try {
					thread.join();
				} catch (InterruptedException e) {
					break;
				}
			}
		}
		// A failed foreground test still yields END; its error was already reported through its
		// own TestReporting.
		return EngineState.END;
	}

	private static void addTests(List<TestLibInterface> list, TestLibInterface[] tests) {
		if (tests != null) {
			for (TestLibInterface test : tests) {
				if (test != null) {
					list.add(test);
				}
			}
		}
	}

	/**
	 * Errors caused by cancelTests closing the sockets are not reported; run turns this ERROR into
	 * ABORTED anyway.
	 */
	private EngineState fail(MessageReason reason, String text) {
		if (!mCancelled) {
			mReporting.engineReportMessage(reason, text);
		}
		return EngineState.ERROR;
	}

	/**
	 * Registers the test; the control server's reply fills in its uuid, server and signature.
	 * Returns false when the server refused it.
	 */
	private boolean register(Socket control, TestInterface test) throws IOException {
		RegisterTest request = new RegisterTest();
		request.test = TestMessageEnvelope.envelope(test);
		MessageEnvelope.write(control.getOutputStream(), request);
		Object reply = MessageEnvelope.read(control.getInputStream());
		if (!(reply instanceof RegisterTest)) {
			return false;
		}
		// The test object passed in is updated in place, so the runner that owns it carries the
		// uuid, server and signature into its later RequestTestSocket.
		TestInterface registered = ((RegisterTest) reply).test.msg;
		test.setTestUniqueId(registered.getTestUniqueId());
		test.setTestServer(registered.getTestServer());
		test.setSignature(registered.getSignature());
		return true;
	}

	/**
	 * The first address of the test's assigned server, else the control server.
	 */
	public String getTestServerHost(TestInterface test) {
		TestServer server = test.getTestServer();
		if (server != null && server.ips != null && server.ips.length > 0) {
			return server.ips[0];
		}
		return mConfig.controlServer;
	}

	/**
	 * Opens a socket to the test's server and has it accepted for the registered test.
	 */
	public Socket openTestSocket(TestInterface test) throws IOException {
		Socket socket = connect(getTestServerHost(test), mConfig.useTCPPort);
		RequestTestSocket request = new RequestTestSocket();
		request.test = TestMessageEnvelope.envelope(test);
		// When the request is refused, this throws and the socket is never handed to the runner,
		// but it stays in mSockets and is closed at the end of the run.
		request(socket, request);
		return socket;
	}

	/**
	 * Starts the measurement on an accepted test socket; raw test data follows.
	 */
	public void startTest(Socket socket) throws IOException {
		request(socket, new StartTest());
	}

	private static void request(Socket socket, MessageRequestInterface request) throws IOException {
		MessageEnvelope.write(socket.getOutputStream(), request);
		Object reply = MessageEnvelope.read(socket.getInputStream());
		// Only a ResponseBinary with successfull true counts as accepted; anything else becomes an
		// IOException named after the request's message type.
		if (!(reply instanceof ResponseBinary) || !((ResponseBinary) reply).successfull) {
			throw new IOException(request.getMessageType() + " refused");
		}
	}

	/**
	 * Reports a test's failure unless the run was cancelled; returns false for runTest.
	 */
	public boolean testFailed(TestReporting reporting, TestInterface test, Exception e) {
		if (!mCancelled) {
			reporting.testReportError(test, MessageReason.CONNECTION_FAILED, e.toString());
		}
		return false;
	}

	private Socket connect(String host, int port) throws IOException {
		Socket socket = new Socket();
		// The flag is checked and the socket added under the same lock closeSockets takes, so a
		// socket is either refused here or closed by a concurrent cancel, after which connect
		// below fails.
		synchronized (mSockets) {
			if (mCancelled) {
				throw new IOException("cancelled");
			}
			mSockets.add(socket);
		}
		socket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT);
		socket.setSoTimeout(READ_TIMEOUT);
		return socket;
	}

	private void closeSockets() {
		synchronized (mSockets) {
			for (Socket socket : mSockets) {
				close(socket);
			}
		}
	}

	public static void close(Socket socket) {
		try {
			if (socket != null) {
				socket.close();
			}
		} catch (IOException e) {
			// closing anyway
		}
	}
}
