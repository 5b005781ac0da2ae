package com.alvonia.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Locale;

/**
 * Stands in for a train's on-board Wi-Fi portal (RAILNET_PORTAL_URL in res/raw/insightconfig,
 * http://127.0.0.1:18102), which DbRailNetLocationProvider reads. GET /status answers the train's
 * position (LocationLatitude, LocationLongitude), GET /trip the trip (Vzn, TrainType,
 * FinalStationName), both as given to start or on the command line.
 * Start by hand: java com.alvonia.stubs.RailNetPortalServer [port latitude longitude vzn type finalStation]
 */
public class RailNetPortalServer implements HttpHandler {

	public static final int PORT = 18102;

	private final HttpServer mServer;
	private final String mStatus;
	private final String mTrip;

	private RailNetPortalServer(int port, double latitude, double longitude, String vzn, String trainType, String finalStation) throws IOException {
		mStatus = String.format(Locale.US, "{\"LocationLatitude\":%f,\"LocationLongitude\":%f}", latitude, longitude);
		mTrip = "{\"Vzn\":\"" + vzn + "\",\"TrainType\":\"" + trainType + "\",\"FinalStationName\":\"" + finalStation + "\"}";
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		mServer.createContext("/", this);
		mServer.start();
	}

	public static RailNetPortalServer start(int port, double latitude, double longitude, String vzn, String trainType, String finalStation) throws IOException {
		return new RailNetPortalServer(port, latitude, longitude, vzn, trainType, finalStation);
	}

	public void stop() {
		mServer.stop(0);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String body = path.equals("/status") ? mStatus : path.equals("/trip") ? mTrip : null;
		if (body == null) {
			exchange.sendResponseHeaders(404, -1);
		} else {
			byte[] bytes = body.getBytes("UTF-8");
			exchange.getResponseHeaders().set("Content-Type", "application/json");
			exchange.sendResponseHeaders(200, bytes.length);
			OutputStream out = exchange.getResponseBody();
			out.write(bytes);
			out.close();
		}
		exchange.close();
	}

	public static void main(String[] args) throws IOException {
		if (args.length == 6) {
			start(Integer.parseInt(args[0]), Double.parseDouble(args[1]), Double.parseDouble(args[2]), args[3], args[4], args[5]);
		} else {
			start(PORT, 50.1, 8.66, "599", "ICE", "Berlin Hbf");
		}
		System.out.println("RailNetPortalServer on 127.0.0.1:" + (args.length == 6 ? args[0] : PORT));
	}
}
