/*
 * Request message querying for a test socket for one test, which is carried in a
 * TestMessageEnvelope that keeps the test's type beside it.
 */
package com.alvonia.insight.speedtest.common.msg.requests;

import com.alvonia.insight.speedtest.common.msg.MessageRequestInterface;
import com.alvonia.insight.speedtest.common.msg.MessageType;
import com.alvonia.insight.speedtest.common.test.TestMessageEnvelope;

public class RequestTestSocket implements MessageRequestInterface {

	// message content
	
	// test to query for test socket
	public TestMessageEnvelope test;
	
	@Override
	public MessageType getMessageType() {
		return MessageType.MESSAGETYPE_REQUEST_TESTSOCKET;
	}

}
