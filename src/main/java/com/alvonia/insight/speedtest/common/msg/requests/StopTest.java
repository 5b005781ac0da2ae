/*
 * Request with no content whose only job is to tag a message as the stop-test type.
 */
package com.alvonia.insight.speedtest.common.msg.requests;

import com.alvonia.insight.speedtest.common.msg.MessageRequestInterface;
import com.alvonia.insight.speedtest.common.msg.MessageType;

public class StopTest implements MessageRequestInterface {

	@Override
	public MessageType getMessageType() {
		return MessageType.MESSAGETYPE_STOPTEST;
	}
	
}
