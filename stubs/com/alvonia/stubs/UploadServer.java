package com.alvonia.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

/**
 * Stands in for the Insight result upload endpoint (UPLOAD_URL in res/raw/insightconfig,
 * http://127.0.0.1:18100/upload). It takes POST /upload?type=FILETYPE with a gzip-compressed
 * JSON array of result records, keeps the records and answers 200; anything else but HEAD gets
 * 400. Its responses carry a Date header, which TimeServer reads (TIME_SERVER_URL).
 * Start by hand: java com.alvonia.stubs.UploadServer [port]
 */
public class UploadServer implements HttpHandler {

	public static final int PORT = 18100;

	private final HttpServer mServer;
	private final List<String> mUploads = new ArrayList<String>();

	private UploadServer(int port) throws IOException {
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		mServer.createContext("/upload", this);
		mServer.start();
	}

	public static UploadServer start(int port) throws IOException {
		return new UploadServer(port);
	}

	public void stop() {
		mServer.stop(0);
	}

	/** Each accepted upload as "TYPE:[records…]", in the order received. */
	public synchronized List<String> getUploads() {
		return new ArrayList<String>(mUploads);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		int status = "HEAD".equals(exchange.getRequestMethod()) ? 200 : 400;
		String query = exchange.getRequestURI().getQuery();
		if ("POST".equals(exchange.getRequestMethod()) && query != null && query.startsWith("type=")) {
			InputStream in = exchange.getRequestBody();
			if ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
				in = new GZIPInputStream(in);
			}
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int read; (read = in.read(buffer)) != -1; ) {
				body.write(buffer, 0, read);
			}
			String records = body.toString("UTF-8").trim();
			if (records.startsWith("[") && records.endsWith("]")) {
				synchronized (this) {
					mUploads.add(query.substring(5) + ":" + records);
				}
				System.out.println("upload " + query.substring(5) + ": " + records);
				status = 200;
			}
		}
		exchange.sendResponseHeaders(status, -1);
		exchange.close();
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
		start(port);
		System.out.println("UploadServer on 127.0.0.1:" + port);
	}
}
