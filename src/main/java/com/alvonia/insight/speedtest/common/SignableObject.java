/*
 * Only a getter and setter pair; the implementer decides where the Signature is kept.
 */
package com.alvonia.insight.speedtest.common;

/**
 * An object that can carry a Signature.
 */
public interface SignableObject {

	public Signature getSignature();

	public void setSignature(Signature sign);

}
