/*
 * Both databases store these names as text, so renaming one leaves old rows unmatched.
 */
package com.alvonia.insight.enums;

/**
 * The kind of a stored result record.
 */
public enum FileTypes {
	CT, CTDB, IA, LAT, MSG, NF, NFST, NIR, REG, ST, TTR
}
