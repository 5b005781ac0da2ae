/*
 * Plain constants with no behaviour of their own, one for each kind of progress report.
 */
package com.alvonia.insight.speedtest.common.progress;

/**
 * The kind of a progress report.
 */
public enum ProgressEnum {
	PROGRESS_FTP,
	PROGRESS_TCP,
	PROGRESS_TCP2,
	PROGRESS_TRACEROUTE
}
