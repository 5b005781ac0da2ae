/*
 * One traceroute step: its TTL and the hops that answered it.
 */
package com.alvonia.speedtestengine.util;

import java.util.ArrayList;
import java.util.List;

/**
 * The answers for one TTL of a traceroute; a null hop stands for a probe without answer.
 */
public class TracerouteElement {

	public int hopNumber;

	public List<Hop> hops = new ArrayList<>();
}
