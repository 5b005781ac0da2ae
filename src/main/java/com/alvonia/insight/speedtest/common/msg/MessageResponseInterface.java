/*
 * MessageEnvelope.write sends this type beside the response, and the reader decodes msg by it.
 */
package com.alvonia.insight.speedtest.common.msg;

/**
 * A response names its kind through getMessageType.
 */
public interface MessageResponseInterface {

	public MessageType getMessageType();

}
