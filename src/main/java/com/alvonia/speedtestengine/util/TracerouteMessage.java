/*
 * Wrapper created for each TTL, holding a fresh element.
 */
package com.alvonia.speedtestengine.util;

public class TracerouteMessage {

	public TracerouteElement tracerouteElement = new TracerouteElement();
}
