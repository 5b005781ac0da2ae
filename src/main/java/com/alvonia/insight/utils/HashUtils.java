/*
 * Derives hex SHA-1 ids; sha1Hex also backs the phone-number hashing in StringUtils.
 */
package com.alvonia.insight.utils;

import com.alvonia.insight.data.TimeInfo;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashUtils {

	/**
	 * The id of a result: the SHA-1 hex of the GUID and the result's time.
	 */
	public static String calcResultId(TimeInfo timeInfo, String guid) {
		// The millis are appended as decimal text with no separator.
		return sha1Hex(guid + timeInfo.TimestampMillis);
	}

	static String sha1Hex(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				// Masking makes each byte unsigned, so the 20-byte digest becomes 40 lowercase hex
				// digits.
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
