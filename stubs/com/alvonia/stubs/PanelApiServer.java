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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for the panel web API that PanelRegistrationManager posts registrations to
 * (resource panel_api_url in res/values/strings_panel.xml, http://127.0.0.1:18200/uget/v1/panel/register).
 * It takes POST with the JSON body {"guid":…,"code":…} and answers 200 with {"success":true} when the
 * guid is a GUID and the code is not empty, else {"success":false}; anything else gets 400.
 * Start by hand: java com.alvonia.stubs.PanelApiServer [port]
 */
public class PanelApiServer implements HttpHandler {

	public static final int PORT = 18200;

	private static final Pattern GUID = Pattern.compile("[0-9a-fA-F]{8}(-[0-9a-fA-F]{4}){3}-[0-9a-fA-F]{12}");

	private final HttpServer mServer;
	private final List<String> mRegistrations = new ArrayList<String>();

	private PanelApiServer(int port) throws IOException {
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		mServer.createContext("/uget/v1/panel/register", this);
		mServer.start();
	}

	public static PanelApiServer start(int port) throws IOException {
		return new PanelApiServer(port);
	}

	public void stop() {
		mServer.stop(0);
	}

	/** Each accepted registration as "guid code", in the order received. */
	public synchronized List<String> getRegistrations() {
		return new ArrayList<String>(mRegistrations);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		if (!"POST".equals(exchange.getRequestMethod())) {
			exchange.sendResponseHeaders(400, -1);
			exchange.close();
			return;
		}
		InputStream in = exchange.getRequestBody();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int read; (read = in.read(buffer)) != -1; ) {
			body.write(buffer, 0, read);
		}
		String json = body.toString("UTF-8");
		String guid = field(json, "guid");
		String code = field(json, "code");
		boolean success = GUID.matcher(guid).matches() && code.length() > 0;
		if (success) {
			synchronized (this) {
				mRegistrations.add(guid + " " + code);
			}
		}
		System.out.println("register " + json + ": " + success);
		byte[] answer = ("{\"success\":" + success + "}").getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(200, answer.length);
		exchange.getResponseBody().write(answer);
		exchange.close();
	}

	private static String field(String json, String name) {
		Matcher matcher = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
		return matcher.find() ? matcher.group(1) : "";
	}

	public static void main(String[] args) throws IOException {
		start(args.length > 0 ? Integer.parseInt(args[0]) : PORT);
		System.out.println("PanelApiServer on 127.0.0.1:" + (args.length > 0 ? args[0] : PORT));
	}
}
