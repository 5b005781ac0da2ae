/*
 * Wraps a test together with its TestEnum type so that it can be written to and read back from
 * JSON as a polymorphic object.
 */
package com.alvonia.insight.speedtest.common.test;

import com.alvonia.insight.JSONStream.JSONStreamException;
import com.alvonia.insight.JSONStream.JSONStreamReader;
import com.alvonia.insight.JSONStream.JSONStreamWriter;
import com.alvonia.insight.JSONStream.interfaces.JSONStreamManualSerilizeObject;

public class TestMessageEnvelope implements JSONStreamManualSerilizeObject{

	public TestEnum testType;
	public TestInterface msg;
	
	/**
	 * Takes the type from the test itself, so a null test fails here with a NullPointerException.
	 */
	public static TestMessageEnvelope envelope(TestInterface test) {
		TestMessageEnvelope envelopedMsg = new TestMessageEnvelope();
		
		envelopedMsg.testType = test.getType();
		
		envelopedMsg.msg = test;
		
		return envelopedMsg;
	}
	
	@Override
	public void encodeToJSON(JSONStreamWriter jsw) throws JSONStreamException {
		
		jsw.writeObjectkey("type");
		jsw.writeValueObject(this.testType);
		
		jsw.writeObjectkey("msg");
		jsw.writeValueObject(this.msg);
	}

	@Override
	public void decodeFromJSON(JSONStreamReader jsr) throws JSONStreamException {
		// Keys must arrive in the order encodeToJSON writes them, type then msg; any other key
		// raises a JSONStreamException.
		String key = jsr.nextObjectkey();
		if(!key.equals("type")){
			throw new JSONStreamException("Eror on reading: Unknown/unexpected field \""+key+"\"");
		}
		
		this.testType = (TestEnum) jsr.nextValueObject(TestEnum.class);
		
		key = jsr.nextObjectkey();
		if(!key.equals("msg")){
			throw new JSONStreamException("Eror on reading: Unknown/unexpected field \""+key+"\"");
		}
		
		// The type read first picks the concrete class through getTestClass, which is why type has
		// to come before msg.
		this.msg = (TestInterface) jsr.nextValueObject(this.testType.getTestClass());
	}
	
}
