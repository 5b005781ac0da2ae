/*
 * Plain holder filled by WebApiClient; content starts empty, not null.
 */
package com.alvonia.insight.net;

/**
 * The status and body of a web API call.
 */
public class WebApiResponse {

	public int responseCode;
	public String content = "";
}
