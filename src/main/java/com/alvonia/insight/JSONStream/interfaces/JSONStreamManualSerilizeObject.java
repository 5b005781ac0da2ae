/*
 * Inside the braces, encodeToJSON must pair each writeObjectkey with one writeValueObject, and
 * decodeFromJSON must read those keys back with nextObjectkey and nextValueObject.
 */
package com.alvonia.insight.JSONStream.interfaces;

import com.alvonia.insight.JSONStream.JSONStreamException;
import com.alvonia.insight.JSONStream.JSONStreamReader;
import com.alvonia.insight.JSONStream.JSONStreamWriter;

/**
 * An object that writes and reads its own keys; the writer and reader put the braces around them.
 */
public interface JSONStreamManualSerilizeObject {

	public void encodeToJSON(JSONStreamWriter jsw) throws JSONStreamException;

	public void decodeFromJSON(JSONStreamReader jsr) throws JSONStreamException;
}
