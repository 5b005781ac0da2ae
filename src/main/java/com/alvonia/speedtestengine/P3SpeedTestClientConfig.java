/*
 * Plain settings read by P3SpeedTestClient, which rewrites useTCPPort to 80 after a successful
 * fallback.
 */
package com.alvonia.speedtestengine;

import com.alvonia.speedtestengine.tests.TestLibInterface;

/**
 * What a P3SpeedTestClient runs and where. Null entries in the test arrays are skipped.
 */
public class P3SpeedTestClientConfig {

	/** Host of the control server; test servers listen on the same port. */
	public String controlServer;
	/**
	 * Port of the control server, and also of every test socket.
	 */
	public int useTCPPort;
	/** Retry on port 80 when useTCPPort can't be reached. */
	public boolean tcpFallback;
	/** Wait for the background tests before END. */
	public boolean waitForBackgroundTests;
	/** Run one after another, in array order. */
	public TestLibInterface[] foregroundTests;
	/** Run in parallel with the foreground tests. */
	public TestLibInterface[] backgroundTests;
}
