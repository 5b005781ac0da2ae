/*
 * Traces the path to the test server assigned at registration. It runs the system ping once per
 * TTL and parses the text output, without opening a test socket through the client. Each TTL
 * yields exactly one reported message, whose hop is the target, a router or null. The loop stops
 * when the target answers, after 30 TTLs, or once the run is cancelled, and returns true in each
 * case. Only a failure to start or read ping, or an interrupt, goes to testFailed.
 */
package com.alvonia.speedtestengine.tests.traceroute;

import com.alvonia.insight.speedtest.common.test.TestInterface;
import com.alvonia.insight.speedtest.common.test.traceroute.TestTraceroute;
import com.alvonia.speedtestengine.P3SpeedTestClient;
import com.alvonia.speedtestengine.tests.TestLibInterface;
import com.alvonia.speedtestengine.util.Hop;
import com.alvonia.speedtestengine.util.TracerouteMessage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Traceroute to the assigned test server through the system ping, one echo per TTL from 1 on,
 * until the server itself answers.
 */
public class TracerouteTestRunner implements TestLibInterface {

	private static final int MAX_HOPS = 30;
	/**
	 * Seconds ping waits for an answer at each TTL, passed as its -W argument.
	 */
	private static final int TIMEOUT_SECONDS = 1;
	/** "64 bytes from 127.0.0.1: icmp_seq=1 ttl=64 time=0.04 ms": the target answered. */
	private static final Pattern REPLY = Pattern.compile("bytes from ([^\\s:]+).*time=([\\d.]+)");
	/** "From 10.0.0.1 icmp_seq=1 Time to live exceeded": a router on the way. */
	private static final Pattern EXCEEDED = Pattern.compile("From ([^\\s:]+):? .*Time to live exceeded", Pattern.CASE_INSENSITIVE);

	private final TestTraceroute mTest;
	private final TracerouteReporting mReporting;

	public TracerouteTestRunner(TestTraceroute test, TracerouteReporting reporting) {
		mTest = test;
		mReporting = reporting;
	}

	@Override
	public TestInterface getTestInterface() {
		return mTest;
	}

	@Override
	public boolean runTest(P3SpeedTestClient client) {
		String target = client.getTestServerHost(mTest);
		try {
			boolean reached = false;
			for (int ttl = 1; ttl <= MAX_HOPS && !reached && !client.isCancelled(); ttl++) {
				long start = System.nanoTime();
				String output = ping(target, ttl);
				double elapsed = (System.nanoTime() - start) / 1e6;

				// Stays null when the output matches neither pattern, for example when the probe
				// got no answer.
				Hop hop = null;
				Matcher matcher = REPLY.matcher(output);
				if (matcher.find()) {
					// The target's time comes from ping's own report, so process start-up is not
					// counted.
					hop = new Hop(matcher.group(1), Double.parseDouble(matcher.group(2)));
					reached = true;
				} else if ((matcher = EXCEEDED.matcher(output)).find()) {
					// A router's answer carries no time; the probe's duration stands for it
					hop = new Hop(matcher.group(1), elapsed);
				}
				TracerouteMessage msg = new TracerouteMessage();
				msg.tracerouteElement.hopNumber = ttl;
				msg.tracerouteElement.hops.add(hop);
				mReporting.reportTracerouteResult(mTest, msg);
			}
			return true;
		} catch (IOException | InterruptedException e) {
			return client.testFailed(mReporting, mTest, e);
		}
	}

	private static String ping(String target, int ttl) throws IOException, InterruptedException {
		Process process = new ProcessBuilder("ping", "-n", "-c", "1", "-t", String.valueOf(ttl), "-W", String.valueOf(TIMEOUT_SECONDS), target)
				.redirectErrorStream(true).start();
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		InputStream in = process.getInputStream();
		byte[] buffer = new byte[1024];
		int read;
		// Output is read to the end before waitFor, so the child can't block on a full pipe;
		// stderr is merged in, so error text is parsed too.
		while ((read = in.read(buffer)) > 0) {
			output.write(buffer, 0, read);
		}
		process.waitFor();
		return output.toString("UTF-8");
	}
}
