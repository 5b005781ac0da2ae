package com.alvonia.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

/**
 * Stands in for the GeoIP/ISP lookup service (GEOIP_URL in res/raw/insightconfig,
 * http://127.0.0.1:18101/geoip). GET /geoip answers the caller's address and the kind of network
 * it belongs to as JSON with the fields of IspInfo: IspName (loopback, private, link-local or
 * public network), IspOrganisation (the address's host name) and IspIpAddress.
 * Start by hand: java com.alvonia.stubs.GeoIpServer [port]
 */
public class GeoIpServer implements HttpHandler {

	public static final int PORT = 18101;

	private final HttpServer mServer;

	private GeoIpServer(int port) throws IOException {
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		mServer.createContext("/geoip", this);
		mServer.start();
	}

	public static GeoIpServer start(int port) throws IOException {
		return new GeoIpServer(port);
	}

	public void stop() {
		mServer.stop(0);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		InetAddress address = exchange.getRemoteAddress().getAddress();
		String network = address.isLoopbackAddress() ? "Loopback network"
				: address.isSiteLocalAddress() ? "Private network"
				: address.isLinkLocalAddress() ? "Link-local network" : "Public network";
		byte[] body = ("{\"IspName\":\"" + network + "\",\"IspOrganisation\":\"" + address.getHostName()
				+ "\",\"IspIpAddress\":\"" + address.getHostAddress() + "\"}").getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(200, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
		start(port);
		System.out.println("GeoIpServer on 127.0.0.1:" + port);
	}
}
