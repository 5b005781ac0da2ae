/*
 * Only two directions; there is no Unknown constant.
 */
package com.alvonia.insight.enums;

/**
 * The direction of a text message.
 */
public enum MessageDirections {
	Incoming, Outgoing
}
