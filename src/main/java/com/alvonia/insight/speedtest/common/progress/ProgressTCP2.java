/*
 * Extends the TCP progress record with an end time and its own type tag.
 */
package com.alvonia.insight.speedtest.common.progress;

public class ProgressTCP2 extends ProgressTCP{

	public long endtime;
	
	@Override
	public ProgressEnum getType() {
		return ProgressEnum.PROGRESS_TCP2;
	}
}
