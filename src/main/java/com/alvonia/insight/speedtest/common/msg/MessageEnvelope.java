/*
 * Frames every control message as a JSON object with the keys type and msg, in that order. The
 * static write methods take the type from the message itself and pass the envelope to writeValue,
 * which encodes it into a buffer before sending. read reverses this: decodeFromJSON uses the type
 * it has just read to choose msg's class through messageClass. Encoding and decoding failures
 * reach callers as IOException.
 */
package com.alvonia.insight.speedtest.common.msg;

import com.alvonia.insight.JSONStream.JSONStreamException;
import com.alvonia.insight.JSONStream.JSONStreamReader;
import com.alvonia.insight.JSONStream.JSONStreamWriter;
import com.alvonia.insight.JSONStream.interfaces.JSONStreamManualSerilizeObject;
import com.alvonia.insight.speedtest.common.msg.requests.RegisterTest;
import com.alvonia.insight.speedtest.common.msg.requests.RequestContolserverRegistration;
import com.alvonia.insight.speedtest.common.msg.requests.RequestTestSocket;
import com.alvonia.insight.speedtest.common.msg.requests.StartTest;
import com.alvonia.insight.speedtest.common.msg.requests.StopTest;
import com.alvonia.insight.speedtest.common.msg.responses.ResponseBinary;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Wraps a request or response with its type, so the reader knows which class to decode msg into,
 * like TestMessageEnvelope does for tests. On a socket the JSON values follow one another; the
 * reader stops at the end of each, so raw test data can follow a message on the same socket.
 */
public class MessageEnvelope implements JSONStreamManualSerilizeObject {

	public MessageType type;
	/**
	 * A request or response object; after decoding, its class is the one that messageClass gives
	 * for type.
	 */
	public Object msg;

	@Override
	public void encodeToJSON(JSONStreamWriter jsw) throws JSONStreamException {
		jsw.writeObjectkey("type");
		jsw.writeValueObject(this.type);

		jsw.writeObjectkey("msg");
		jsw.writeValueObject(this.msg);
	}

	@Override
	public void decodeFromJSON(JSONStreamReader jsr) throws JSONStreamException {
		// The keys must come in exactly this order, type first, because msg cannot be decoded
		// before its class is known; a sender that puts msg first makes this throw.
		String key = jsr.nextObjectkey();
		if (!key.equals("type")) {
			throw new JSONStreamException("Unexpected field \"" + key + "\"");
		}
		this.type = (MessageType) jsr.nextValueObject(MessageType.class);

		key = jsr.nextObjectkey();
		if (!key.equals("msg")) {
			throw new JSONStreamException("Unexpected field \"" + key + "\"");
		}
		this.msg = jsr.nextValueObject(messageClass(this.type));
	}

	private static Class<?> messageClass(MessageType type) throws JSONStreamException {
		// Every MessageType has a case now. A new constant without one still encodes, but decoding
		// it throws.
		switch (type) {
			case MESSAGETYPE_REGISTER_TEST:
				return RegisterTest.class;
			case MESSAGETYPE_ADDTESTSERVER:
				return RequestContolserverRegistration.class;
			case MESSAGETYPE_REQUEST_TESTSOCKET:
				return RequestTestSocket.class;
			case MESSAGETYPE_STARTTEST:
				return StartTest.class;
			case MESSAGETYPE_STOPTEST:
				return StopTest.class;
			case MESSAGETYPE_BINARY:
				return ResponseBinary.class;
			default:
				throw new JSONStreamException("Unknown message type " + type);
		}
	}

	/**
	 * Writes a request or response in its envelope.
	 */
	public static void write(OutputStream out, MessageRequestInterface request) throws IOException {
		MessageEnvelope envelope = new MessageEnvelope();
		envelope.type = request.getMessageType();
		envelope.msg = request;
		writeValue(out, envelope);
	}

	public static void write(OutputStream out, MessageResponseInterface response) throws IOException {
		MessageEnvelope envelope = new MessageEnvelope();
		envelope.type = response.getMessageType();
		envelope.msg = response;
		writeValue(out, envelope);
	}

	/**
	 * Reads an envelope and returns the request or response in it.
	 */
	public static Object read(InputStream in) throws IOException {
		// Returns Object; the caller tells requests and responses apart by their class.
		return read(in, MessageEnvelope.class).msg;
	}

	/**
	 * Writes one JSON value in one piece.
	 */
	public static void writeValue(OutputStream out, Object value) throws IOException {
		// Because the value is encoded into a buffer first, a failed encoding writes nothing to
		// out, and a good one reaches out in a single write.
		ByteArrayOutputStream json = new ByteArrayOutputStream();
		try {
			new JSONStreamWriter(json).writeValueObject(value);
		} catch (JSONStreamException e) {
			throw new IOException(e);
		}
		out.write(json.toByteArray());
		// Flushing sends the message at once, so a peer waiting for it is not held back by a
		// buffer.
		out.flush();
	}

	/**
	 * Reads one JSON value of the given class.
	 */
	public static <T> T read(InputStream in, Class<T> cls) throws IOException {
		try {
			// Each call builds a fresh reader. cls.cast throws ClassCastException if the decoded
			// value is not of cls, and decode errors are rethrown as IOException, as in
			// writeValue.
			return cls.cast(new JSONStreamReader(in).nextValueObject(cls));
		} catch (JSONStreamException e) {
			throw new IOException(e);
		}
	}
}
