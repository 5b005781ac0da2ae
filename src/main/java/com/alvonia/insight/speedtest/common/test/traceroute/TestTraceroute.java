/*
 * Describes a traceroute test. It carries the same unique id, server and signature as the TCP
 * tests, but no socket count or timing. Each accessor reads or writes one public field directly.
 * getType returns TEST_TRACEROUTE, which TestEnum maps back to this class, so the kind and the
 * class match both ways.
 */
package com.alvonia.insight.speedtest.common.test.traceroute;

import com.alvonia.insight.speedtest.common.Signature;
import com.alvonia.insight.speedtest.common.test.TestEnum;
import com.alvonia.insight.speedtest.common.test.TestInterface;
import com.alvonia.insight.speedtest.common.test.TestServer;

/**
 * A traceroute from the client to the server the control server assigns.
 */
public class TestTraceroute implements TestInterface {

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
		return TestEnum.TEST_TRACEROUTE;
	}
}
