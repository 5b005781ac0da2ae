/*
 * Response carrying only a success flag, set by the constructor that takes it or filled in later
 * after the no-argument one.
 */
package com.alvonia.insight.speedtest.common.msg.responses;

import com.alvonia.insight.speedtest.common.msg.MessageResponseInterface;
import com.alvonia.insight.speedtest.common.msg.MessageType;

public class ResponseBinary implements MessageResponseInterface{

	// message content
	public boolean successfull;

	@Override
	public MessageType getMessageType() {
		return MessageType.MESSAGETYPE_BINARY;
	}
	
	/**
	 * Leaves successfull false, the default for a boolean field.
	 */
	public ResponseBinary() {
		
	}
	
	public ResponseBinary(boolean successfull) {
		this.successfull = successfull;
	}

	@Override
	public String toString() {
		return "ResponseBinary [successfull=" + successfull + "]";
	}
	
}
