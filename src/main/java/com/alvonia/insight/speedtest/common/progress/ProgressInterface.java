/*
 * Common contract for progress records: each reports its kind as a ProgressEnum.
 */
package com.alvonia.insight.speedtest.common.progress;

public interface ProgressInterface {

	public ProgressEnum getType();
	
}
