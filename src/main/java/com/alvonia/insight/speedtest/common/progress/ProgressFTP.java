/*
 * Signable progress record for an FTP measurement, holding start and end times, an offset and an
 * array of measure points.
 */
package com.alvonia.insight.speedtest.common.progress;

import com.alvonia.insight.speedtest.common.Signature;

public class ProgressFTP implements SignedProgressInterface{

	public long starttime;
	public long endtime;
	public int offset;
	
	// measure points
	public long[] measurepoints;
	
	// was progress already signed?
	public boolean signed;
	
	/**
	 * Set and read through the SignableObject accessors; it is null until set.
	 */
	public Signature sign;
	
	@Override
	public ProgressEnum getType() {
		return ProgressEnum.PROGRESS_FTP;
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
