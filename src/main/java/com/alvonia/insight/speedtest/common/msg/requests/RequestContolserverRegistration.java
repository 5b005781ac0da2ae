/*
 * Signed request that registers a server under a name with a list of IPs; it is marked as part of
 * the public pool unless publicPool is changed.
 */
package com.alvonia.insight.speedtest.common.msg.requests;

import com.alvonia.insight.speedtest.common.SignableObject;
import com.alvonia.insight.speedtest.common.Signature;
import com.alvonia.insight.speedtest.common.msg.MessageRequestInterface;
import com.alvonia.insight.speedtest.common.msg.MessageType;

public class RequestContolserverRegistration implements MessageRequestInterface, SignableObject{

	// message content
	
	public boolean publicPool = true;
	public String[] ips;
	public String name;
	/**
	 * Holds the signature given to setSignature, which getSignature returns unchanged; it is null
	 * until one is set.
	 */
	public Signature sign;
	
	@Override
	public MessageType getMessageType() {
		return MessageType.MESSAGETYPE_ADDTESTSERVER;
	}

	@Override
	public Signature getSignature() {
		return sign;
	}
	
	@Override
	public void setSignature(Signature sign) {
		this.sign = sign;
	}
}
