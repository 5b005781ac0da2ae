/*
 * Pairs a TestName with one LatencyTestResult, both initialised so they are never null;
 * BandwidthTestManager fills it and stores it under FileTypes.LAT.
 */
package com.alvonia.insight.results;

import com.alvonia.insight.results.speedtest.LatencyTestResult;

/**
 * A ping test run on its own, such as the ICMP ping after a connectivity test; TestName ties it to
 * the test it follows.
 */
public class LatencyResult extends BaseResult {

	public String TestName = "";

	public LatencyTestResult LatencyTest = new LatencyTestResult();

	public LatencyResult(String projectId, String guid) {
		super(projectId, guid);
	}
}
