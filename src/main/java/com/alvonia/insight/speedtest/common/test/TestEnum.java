/*
 * Ties each test kind to its class, fixed for each constant when the enum loads, so a decoder can
 * choose the class from the kind alone.
 */
package com.alvonia.insight.speedtest.common.test;

import com.alvonia.insight.speedtest.common.test.traceroute.TestTraceroute;

/**
 * The kind of a test; getTestClass is the class a TestMessageEnvelope decodes it into.
 */
public enum TestEnum {
	TEST_TCPPING(TestTCPPing.class),
	TEST_TCPDOWNLOAD(TestTCPDownload.class),
	TEST_TCPUPLOAD(TestTCPUpload.class),
	TEST_TRACEROUTE(TestTraceroute.class);

	private final Class<? extends TestInterface> mTestClass;

	TestEnum(Class<? extends TestInterface> testClass) {
		mTestClass = testClass;
	}

	public Class<? extends TestInterface> getTestClass() {
		return mTestClass;
	}
}
