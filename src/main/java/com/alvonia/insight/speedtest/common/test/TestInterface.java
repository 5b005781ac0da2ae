/*
 * Contract for signable tests: each reports its TestEnum type and exposes accessors for its
 * assigned server and unique id.
 */
package com.alvonia.insight.speedtest.common.test;

import com.alvonia.insight.speedtest.common.SignableObject;

public interface TestInterface extends SignableObject{

	public TestEnum getType();

	public TestServer getTestServer();
	
	public void setTestServer(TestServer server);
	
	public void setTestUniqueId(String id);
	
	public String getTestUniqueId();
	
}
