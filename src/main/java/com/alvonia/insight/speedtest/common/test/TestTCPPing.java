/*
 * Signable TCP ping test holding a repeat count, a sleep value, its unique id, its server and its
 * signature, all set directly or through the TestInterface accessors.
 */
package com.alvonia.insight.speedtest.common.test;

import com.alvonia.insight.speedtest.common.Signature;

public class TestTCPPing implements TestInterface{

	/**
	 * These defaults hold unless changed: count is 10 and sleep is 100.
	 */
	public int count = 10;
	public int sleep = 100;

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

	@Override
	public TestEnum getType() {
		return TestEnum.TEST_TCPPING;
	}
}
