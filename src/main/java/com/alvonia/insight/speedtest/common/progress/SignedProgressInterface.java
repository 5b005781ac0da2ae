/*
 * Joins the progress type contract with SignableObject, so a progress record can also carry a
 * signature.
 */
package com.alvonia.insight.speedtest.common.progress;

import com.alvonia.insight.speedtest.common.SignableObject;

public interface SignedProgressInterface extends ProgressInterface, SignableObject{
	
	public ProgressEnum getType();
	
}
