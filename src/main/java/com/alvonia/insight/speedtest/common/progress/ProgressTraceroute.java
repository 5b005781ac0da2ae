package com.alvonia.insight.speedtest.common.progress;

import com.alvonia.insight.speedtest.common.Signature;

/**
 * Signable traceroute progress; measurepoints is a two-level array of TracerouteElementValue, and
 * testuuid links it to its test.
 */
public class ProgressTraceroute implements SignedProgressInterface{
	
	// current status of the traceroute
	public int status;
	
	public int offset;
	
	// measured values
	public TracerouteElementValue[][] measurepoints;
	
	// reference to test this progress belongs too
	public String testuuid;
	
	// was traceroute progress already signed?
	public boolean signed;

	public Signature sign;
	
	@Override
	public ProgressEnum getType() {
		return ProgressEnum.PROGRESS_TRACEROUTE;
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
