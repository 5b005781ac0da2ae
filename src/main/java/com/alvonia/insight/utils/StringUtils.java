/*
 * Tidies and anonymizes text fields before they are stored.
 */
package com.alvonia.insight.utils;

import com.alvonia.insight.enums.PhoneNumberRecordTypes;

public class StringUtils {

	public static String getCleanString(String text) {
		// Null becomes the empty string, so the callers need no null check.
		return text == null ? "" : text.trim();
	}

	/**
	 * The number as the record type says: as it is, as the SHA-1 hex of its digits, or "".
	 */
	public static String anonymizePhoneNumber(String phoneNumber, PhoneNumberRecordTypes recordType) {
		String number = getCleanString(phoneNumber);
		switch (recordType) {
			case Full:
				return number;
			case Anonymized:
				// Only the digits are hashed, so "(12) 34-5" and "12345" give the same hash.
				return HashUtils.sha1Hex(number.replaceAll("[^0-9]", ""));
			default:
				return "";
		}
	}
}
