/*
 * Checked exception that the JSON stream reader and writer throw, holding only a text message.
 */
package com.alvonia.insight.JSONStream;

/**
 * Thrown when a JSON stream can't be written or doesn't hold what the reader expects.
 */
public class JSONStreamException extends Exception {

	public JSONStreamException(String message) {
		super(message);
	}
}
