package com.alvonia.stubs;

import com.alvonia.insight.speedtest.common.msg.MessageEnvelope;
import com.alvonia.insight.speedtest.common.msg.requests.RegisterTest;
import com.alvonia.insight.speedtest.common.msg.requests.RequestTestSocket;
import com.alvonia.insight.speedtest.common.msg.requests.StartTest;
import com.alvonia.insight.speedtest.common.msg.responses.ResponseBinary;
import com.alvonia.insight.speedtest.common.progress.ProgressTCP2;
import com.alvonia.insight.speedtest.common.test.TestEnum;
import com.alvonia.insight.speedtest.common.test.TestInterface;
import com.alvonia.insight.speedtest.common.test.TestServer;
import com.alvonia.insight.speedtest.common.test.TestTCPGeneric;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stands in for the speed-test control server and test server (the engine's P3SpeedTestClient
 * talks to both) on one loopback port. The first message of a connection picks the role:
 * RegisterTest registers tests (uuid, this server, no signature); RequestTestSocket accepts a
 * socket for a registered test, and after StartTest echoes pings, streams random data for a
 * download or counts an upload per reporting interval and answers with ProgressTCP2. Transfers
 * are paced to RATE bytes/s per socket.
 * By hand: java -cp target/classes com.alvonia.stubs.SpeedtestServer [port]  (default 20000)
 */
public class SpeedtestServer {

	public static final int DEFAULT_PORT = 20000;
	/** Bytes per second and socket. */
	private static final long RATE = 4000000;

	/** Answer every registration with ResponseBinary(false). */
	public volatile boolean refuseRegistration;
	/** Delay before each ping echo, in ms. */
	public volatile long pingDelay;

	private final ServerSocket mServerSocket;
	private final Thread mAcceptThread;
	private final List<Socket> mConnections = new ArrayList<>();
	private final Map<String, TestInterface> mTests = new ConcurrentHashMap<>();

	public SpeedtestServer(int port) throws IOException {
		mServerSocket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		mAcceptThread = new Thread() {
			@Override
			public void run() {
				try {
					while (true) {
						final Socket socket = mServerSocket.accept();
						synchronized (mConnections) {
							mConnections.add(socket);
						}
						new Thread() {
							@Override
							public void run() {
								serve(socket);
							}
						}.start();
					}
				} catch (IOException e) {
					// stopped
				}
			}
		};
		mAcceptThread.start();
	}

	/** Closes the port and every connection; their threads end with them. */
	public void stop() throws InterruptedException {
		try {
			mServerSocket.close();
		} catch (IOException e) {
			// closing anyway
		}
		mAcceptThread.join();
		synchronized (mConnections) {
			for (Socket socket : mConnections) {
				try {
					socket.close();
				} catch (IOException e) {
					// closing anyway
				}
			}
		}
	}

	private void serve(Socket socket) {
		try {
			InputStream in = socket.getInputStream();
			OutputStream out = socket.getOutputStream();
			while (true) {
				Object msg = MessageEnvelope.read(in);
				if (msg instanceof RegisterTest) {
					register(out, (RegisterTest) msg);
				} else if (msg instanceof RequestTestSocket) {
					TestInterface test = mTests.get(String.valueOf(((RequestTestSocket) msg).test.msg.getTestUniqueId()));
					MessageEnvelope.write(out, new ResponseBinary(test != null));
					if (test != null && MessageEnvelope.read(in) instanceof StartTest) {
						MessageEnvelope.write(out, new ResponseBinary(true));
						runTest(test, in, out);
					}
					break;
				} else {
					MessageEnvelope.write(out, new ResponseBinary(false));
				}
			}
		} catch (IOException | InterruptedException e) {
			// the client closed the connection
		} finally {
			try {
				socket.close();
			} catch (IOException e) {
				// closing anyway
			}
		}
	}

	private void register(OutputStream out, RegisterTest request) throws IOException {
		if (refuseRegistration) {
			MessageEnvelope.write(out, new ResponseBinary(false));
			return;
		}
		TestInterface test = request.test.msg;
		test.setTestUniqueId(UUID.randomUUID().toString());
		TestServer server = new TestServer();
		server.ips = new String[] {"127.0.0.1"};
		test.setTestServer(server);
		test.setSignature(null);
		mTests.put(test.getTestUniqueId(), test);
		MessageEnvelope.write(out, request);
	}

	private void runTest(TestInterface test, InputStream in, OutputStream out) throws IOException, InterruptedException {
		if (test.getType() == TestEnum.TEST_TCPPING) {
			DataInputStream data = new DataInputStream(in);
			DataOutputStream echo = new DataOutputStream(out);
			try {
				while (true) {
					long sequence = data.readLong();
					Thread.sleep(pingDelay);
					echo.writeLong(sequence);
					echo.flush();
				}
			} catch (EOFException e) {
				// all pings done
			}
			return;
		}

		TestTCPGeneric tcp = (TestTCPGeneric) test;
		byte[] buffer = new byte[64 * 1024];
		long start = System.currentTimeMillis();
		long bytes = 0;
		if (test.getType() == TestEnum.TEST_TCPDOWNLOAD) {
			new Random().nextBytes(buffer);
			while (System.currentTimeMillis() - start < tcp.measureLength) {
				out.write(buffer);
				bytes += buffer.length;
				pace(bytes, start);
			}
		} else if (test.getType() == TestEnum.TEST_TCPUPLOAD) {
			long[] intervals = new long[(int) (tcp.measureLength / tcp.reportingInterval)];
			int read;
			while ((read = in.read(buffer)) > 0) {
				// What arrives after measureLength is drained unpaced and not counted
				long elapsed = System.currentTimeMillis() - start;
				if (elapsed < tcp.measureLength) {
					intervals[(int) Math.min(elapsed / tcp.reportingInterval, intervals.length - 1)] += read;
					bytes += read;
					pace(bytes, start);
				}
			}
			ProgressTCP2 progress = new ProgressTCP2();
			progress.starttime = start;
			progress.endtime = System.currentTimeMillis();
			progress.measurepoints = intervals;
			progress.testuuid = test.getTestUniqueId();
			MessageEnvelope.writeValue(out, progress);
		}
	}

	/** Sleeps until bytes are due at RATE since start. */
	private static void pace(long bytes, long start) throws InterruptedException {
		long wait = start + bytes * 1000 / RATE - System.currentTimeMillis();
		if (wait > 0) {
			Thread.sleep(wait);
		}
	}

	public static void main(String[] args) throws IOException {
		new SpeedtestServer(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
		System.out.println("Speed-test server on 127.0.0.1:" + (args.length > 0 ? args[0] : DEFAULT_PORT));
	}
}
