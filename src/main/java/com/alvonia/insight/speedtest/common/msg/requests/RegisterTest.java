/*
 * Request message asking to register a test; the test travels wrapped in a TestMessageEnvelope so
 * its concrete type can be restored on decoding.
 */
package com.alvonia.insight.speedtest.common.msg.requests;

import com.alvonia.insight.speedtest.common.msg.MessageRequestInterface;
import com.alvonia.insight.speedtest.common.msg.MessageType;
import com.alvonia.insight.speedtest.common.test.TestMessageEnvelope;

public class RegisterTest implements MessageRequestInterface{

	// message content
	
	// test to register
	public TestMessageEnvelope test;
	
	@Override
	public MessageType getMessageType() {
		return MessageType.MESSAGETYPE_REGISTER_TEST;
	}

}
