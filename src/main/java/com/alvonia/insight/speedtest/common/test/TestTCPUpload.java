/*
 * TCP upload test: it reuses the generic TCP test and only supplies its type tag.
 */
package com.alvonia.insight.speedtest.common.test;

public class TestTCPUpload extends TestTCPGeneric {

	@Override
	public TestEnum getType() {
		return TestEnum.TEST_TCPUPLOAD;
	}
}
