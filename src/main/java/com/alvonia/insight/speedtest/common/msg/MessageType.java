/*
 * MessageEnvelope.messageClass maps each constant to the class msg decodes into; a new constant
 * needs a case there.
 */
package com.alvonia.insight.speedtest.common.msg;

/**
 * The kind of a request or response, sent beside its content.
 */
public enum MessageType {
	MESSAGETYPE_REGISTER_TEST,
	MESSAGETYPE_ADDTESTSERVER,
	MESSAGETYPE_REQUEST_TESTSOCKET,
	MESSAGETYPE_STARTTEST,
	MESSAGETYPE_STOPTEST,
	MESSAGETYPE_BINARY
}
