/*
 * Opens one HttpURLConnection per call, optionally writes a JSON body, and reads the whole body of
 * the success or error stream into a string. The connection is disconnected in finally, on success
 * and failure alike.
 */
package com.alvonia.insight.net;

import com.alvonia.insight.utils.JsonUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Calls a JSON web API over HTTP(S).
 */
public class WebApiClient {

	public enum RequestMethod {
		GET, POST
	}

	/**
	 * In ms, used for both connecting and each read.
	 */
	private static final int TIMEOUT = 10000;

	/**
	 * Sends body (null for none) as JSON and returns the status with the response body, also
	 * that of an error status.
	 */
	public static WebApiResponse sendJsonRequest(RequestMethod method, String url, Object body) throws IOException {
		// A malformed URL or a failed connection reaches the caller as IOException.
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			connection.setRequestMethod(method.name());
			connection.setRequestProperty("Accept", "application/json");
			if (body != null) {
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
				OutputStream out = connection.getOutputStream();
				out.write(JsonUtils.toJson(null, body).getBytes("UTF-8"));
				out.close();
			}
			WebApiResponse response = new WebApiResponse();
			response.responseCode = connection.getResponseCode();
			// From status 400 on, the error stream is read; it can be null, and content then keeps
			// WebApiResponse's empty default.
			InputStream in = response.responseCode < 400 ? connection.getInputStream() : connection.getErrorStream();
			if (in != null) {
				ByteArrayOutputStream content = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				// Copies in 4 KB chunks until end of stream, then decodes all bytes at once, so a
				// UTF-8 character split across chunks stays intact.
				for (int read; (read = in.read(buffer)) != -1; ) {
					content.write(buffer, 0, read);
				}
				in.close();
				response.content = content.toString("UTF-8");
			}
			return response;
		} finally {
			connection.disconnect();
		}
	}
}
