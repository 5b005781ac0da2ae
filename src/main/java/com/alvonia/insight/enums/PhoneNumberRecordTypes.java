/*
 * Three ways of keeping a number, with no Unknown.
 */
package com.alvonia.insight.enums;

/**
 * How a counterpart's phone number is kept in a result: as it is, as a hash, or not at all.
 */
public enum PhoneNumberRecordTypes {
	Full, Anonymized, None
}
