/*
 * A plain record whose two fields stay null until they are set.
 */
package com.alvonia.insight.speedtest.common.test;

/**
 * The server a test runs against, as the control server assigns it.
 */
public class TestServer {

	public String[] ips;
	public String name;
}
