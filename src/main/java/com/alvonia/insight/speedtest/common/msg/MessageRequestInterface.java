/*
 * MessageEnvelope.write sends this type beside the request, and the reader decodes msg by it.
 */
package com.alvonia.insight.speedtest.common.msg;

/**
 * A request names its kind through getMessageType.
 */
public interface MessageRequestInterface {

	public MessageType getMessageType();

}
