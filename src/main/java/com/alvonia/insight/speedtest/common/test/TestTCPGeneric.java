/*
 * Shared state and TestInterface accessors for the TCP throughput tests. Each getter and setter
 * reads or writes one public field directly, so a value set through either path is seen through
 * both. getType is left to each subclass, which gives the test's kind.
 */
package com.alvonia.insight.speedtest.common.test;

import com.alvonia.insight.speedtest.common.Signature;

/**
 * A TCP throughput test over testSockets sockets for measureLength ms, reported every
 * reportingInterval ms; the subclasses give its direction.
 */
public abstract class TestTCPGeneric implements TestInterface {

	public int testSockets;
	public long measureLength;
	public long reportingInterval;

	public String uuid;
	public TestServer server;
	public Signature sign;

	@Override
	public TestServer getTestServer() {
		return server;
	}

	@Override
	public Signature getSignature() {
		return sign;
	}

	@Override
	public void setSignature(Signature sign) {
		this.sign = sign;
	}

	@Override
	public String getTestUniqueId() {
		return uuid;
	}

	@Override
	public void setTestServer(TestServer server) {
		this.server = server;
	}

	@Override
	public void setTestUniqueId(String uuid) {
		this.uuid = uuid;
	}
}
