/*
 * Checks that a TestTCPPing wrapped in a TestMessageEnvelope survives JSONStreamWriter and
 * JSONStreamReader, and that the reader requires the envelope's keys in their written order.
 */
package com.alvonia.insight.speedtest.common.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.alvonia.insight.JSONStream.JSONStreamException;
import com.alvonia.insight.JSONStream.JSONStreamReader;
import com.alvonia.insight.JSONStream.JSONStreamWriter;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

public class TestMessageEnvelopeTest {

	@Test
	public void pingTestRoundTripsAndReaderStopsAtItsEnd() throws Exception {
		TestTCPPing ping = new TestTCPPing();
		ping.count = 4;
		// The quote and the non-ASCII letter test escaping and UTF-8 in both directions.
		ping.uuid = "a\"ü";
		ping.server = new TestServer();
		ping.server.ips = new String[] { "127.0.0.1", "::1" };
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new JSONStreamWriter(out).writeValueObject(TestMessageEnvelope.envelope(ping));
		// A byte after the object shows whether the reader consumes anything past the closing
		// brace.
		out.write('X');

		ByteArrayInputStream in = new ByteArrayInputStream(out.toByteArray());
		TestMessageEnvelope read = (TestMessageEnvelope) new JSONStreamReader(in).nextValueObject(TestMessageEnvelope.class);

		assertEquals(TestEnum.TEST_TCPPING, read.testType);
		TestTCPPing readPing = (TestTCPPing) read.msg;
		assertEquals(4, readPing.count);
		// sleep was never set here, so the value 100 is filled in on the way through. sign was
		// never set either and stays null.
		assertEquals(100, readPing.sleep);
		assertEquals("a\"ü", readPing.uuid);
		assertEquals("::1", readPing.server.ips[1]);
		assertNull(readPing.sign);
		assertEquals('X', in.read());
	}

	@Test(expected = JSONStreamException.class)
	public void refusesKeysInAnotherOrder() throws Exception {
		// msg comes before type, and the reader rejects this with JSONStreamException even though
		// both keys are present.
		String json = "{\"msg\":{\"count\":4},\"type\":\"TEST_TCPPING\"}";
		new JSONStreamReader(new ByteArrayInputStream(json.getBytes("UTF-8"))).nextValueObject(TestMessageEnvelope.class);
	}
}
