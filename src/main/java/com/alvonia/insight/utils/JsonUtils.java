/*
 * Converts single objects to and from UTF-8 JSON strings. Every encoding or decoding failure
 * becomes a logged error and a null result rather than an exception, so callers must check for
 * null.
 */
package com.alvonia.insight.utils;

import android.util.Log;

import com.alvonia.insight.JSONStream.JSONStreamException;
import com.alvonia.insight.JSONStream.JSONStreamReader;
import com.alvonia.insight.JSONStream.JSONStreamWriter;
import com.alvonia.insight.enums.FileTypes;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

/**
 * Results and web API bodies as JSON, through the same JSONStream code as the speed-test messages:
 * an object's public fields by name, enums by name, arrays as arrays, null as null.
 */
public class JsonUtils {

	private static final String TAG = JsonUtils.class.getSimpleName();

	/**
	 * The JSON record of a result: the object itself, with no wrapper. The file type, under which
	 * the caller files the record, only names it in the log. Returns null if it can't be written.
	 */
	public static String toJson(FileTypes fileType, Object object) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			new JSONStreamWriter(out).writeValueObject(object);
			return out.toString("UTF-8");
		} catch (JSONStreamException | UnsupportedEncodingException e) {
			// Logged through Log.e every time, naming the file type the record was meant for.
			Log.e(TAG, "toJson " + fileType + ": " + e);
			return null;
		}
	}

	/**
	 * The object that json holds, or null if it doesn't hold one of type, such as on an unknown
	 * key or enum name.
	 */
	public static <T> T fromJson(String json, Class<T> type) {
		try {
			// The string is encoded to UTF-8 bytes so that the stream reader can decode it as it
			// would a socket; cast throws ClassCastException if the value is not of type.
			return type.cast(new JSONStreamReader(new ByteArrayInputStream(json.getBytes("UTF-8"))).nextValueObject(type));
		} catch (JSONStreamException | UnsupportedEncodingException e) {
			Log.e(TAG, "fromJson " + type.getSimpleName() + ": " + e);
			return null;
		}
	}
}
