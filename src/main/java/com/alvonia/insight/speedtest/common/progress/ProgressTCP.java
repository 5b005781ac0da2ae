/*
 * Signable progress record for a TCP measurement, tied to its test by testuuid, with a start time,
 * an offset and measure points.
 */
package com.alvonia.insight.speedtest.common.progress;

import com.alvonia.insight.speedtest.common.Signature;

public class ProgressTCP implements SignedProgressInterface{

	public long starttime;
	public int offset;
	
	// measure points
	public long[] measurepoints;
	
	// reference to the test
	public String testuuid;
	
	// was progress already signed?
	public boolean signed;
	
	/**
	 * Stored and returned unchanged by the signature accessors.
	 */
	public Signature sign;
	
	@Override
	public ProgressEnum getType() {
		return ProgressEnum.PROGRESS_TCP;
	}
	
	@Override
	public Signature getSignature() {
		return sign;
	}	

	@Override
	public void setSignature(Signature sign) {
		this.sign = sign;
	}
}
