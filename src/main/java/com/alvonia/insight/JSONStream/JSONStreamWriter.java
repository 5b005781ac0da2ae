/*
 * Writes a value tree straight to the stream in one pass: writeValueObject chooses by runtime type
 * and recurses into array elements and fields, while writeObjectkey places the comma and colon
 * around each key. The mHasKey stack is pushed at '{' and popped before '}', and tells
 * writeObjectkey whether the innermost object already has a key. fields is shared with
 * JSONStreamReader, so both sides use the same field names and order.
 */
package com.alvonia.insight.JSONStream;

import com.alvonia.insight.JSONStream.interfaces.JSONStreamManualSerilizeObject;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes values as UTF-8 JSON straight to a stream: objects by their public fields (superclass
 * fields first), enums by name, arrays, null; manual objects write their own keys.
 */
public class JSONStreamWriter {

	private final OutputStream mOut;

	// One entry per open object: true once it holds a key
	private final ArrayDeque<Boolean> mHasKey = new ArrayDeque<>();

	public JSONStreamWriter(OutputStream out) {
		mOut = out;
	}

	/**
	 * Each call must be followed by exactly one writeValueObject; called with no object open, it
	 * throws.
	 */
	public void writeObjectkey(String key) throws JSONStreamException {
		if (mHasKey.isEmpty()) {
			throw new JSONStreamException("Key \"" + key + "\" outside of an object");
		}
		// Pop, then push true, marks only the innermost object, so every later key in it is
		// preceded by a comma.
		if (mHasKey.pop()) {
			write(",");
		}
		mHasKey.push(true);
		writeString(key);
		write(":");
	}

	public void writeValueObject(Object value) throws JSONStreamException {
		if (value == null) {
			write("null");
		} else if (value instanceof String || value instanceof Character) {
			writeString(value.toString());
		} else if (value instanceof Enum) {
			writeString(((Enum<?>) value).name());
		} else if (value instanceof Boolean) {
			// Boolean and Number are written with toString; for example, a Float 1.5 gives 1.5 and
			// a Long 7 gives 7.
			write(value.toString());
		} else if (value instanceof Number) {
			double d = ((Number) value).doubleValue();
			// JSON has no NaN or infinity
			write(Double.isNaN(d) || Double.isInfinite(d) ? "null" : value.toString());
		} else if (value.getClass().isArray()) {
			write("[");
			for (int i = 0; i < Array.getLength(value); i++) {
				if (i > 0) {
					write(",");
				}
				writeValueObject(Array.get(value, i));
			}
			write("]");
		} else {
			write("{");
			// Pushed before encodeToJSON, so a manual object can call writeObjectkey directly.
			mHasKey.push(false);
			if (value instanceof JSONStreamManualSerilizeObject) {
				((JSONStreamManualSerilizeObject) value).encodeToJSON(this);
			} else {
				try {
					for (Field field : fields(value.getClass())) {
						writeObjectkey(field.getName());
						writeValueObject(field.get(value));
					}
				} catch (IllegalAccessException e) {
					throw new JSONStreamException(e.toString());
				}
			}
			mHasKey.pop();
			write("}");
		}
	}

	/**
	 * The public instance fields that make up an object's JSON, superclass fields first.
	 */
	static List<Field> fields(Class<?> type) {
		// Recursing first puts inherited fields ahead of the declared ones; Object has no
		// superclass, which ends the recursion with an empty list.
		List<Field> fields = type.getSuperclass() == null ? new ArrayList<Field>() : fields(type.getSuperclass());
		for (Field field : type.getDeclaredFields()) {
			int modifiers = field.getModifiers();
			if (Modifier.isPublic(modifiers) && !Modifier.isStatic(modifiers) && !Modifier.isTransient(modifiers)) {
				// Lets get and set work even when the declaring class itself is not public.
				field.setAccessible(true);
				fields.add(field);
			}
		}
		return fields;
	}

	private void writeString(String s) throws JSONStreamException {
		StringBuilder sb = new StringBuilder("\"");
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '"' || c == '\\') {
				sb.append('\\').append(c);
			} else if (c < 0x20) {
				sb.append(String.format("\\u%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		write(sb.append('"').toString());
	}

	/**
	 * Each piece is encoded and written at once, so a failure partway leaves part of the JSON on
	 * the stream.
	 */
	private void write(String s) throws JSONStreamException {
		try {
			mOut.write(s.getBytes("UTF-8"));
		} catch (IOException e) {
			throw new JSONStreamException("Could not write: " + e);
		}
	}
}
