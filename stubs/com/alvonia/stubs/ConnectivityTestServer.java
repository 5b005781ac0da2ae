package com.alvonia.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stands in for the connectivity-test web server (https://localhost:443, CONNECTIVITY_TEST_HOSTNAME
 * and CONNECTIVITY_TEST_FILENAME in res/raw/insightconfig) and for the address the app's own trust
 * store comes from (CONNECTIVITY_TEST_TRUSTSTORE_URL, http://127.0.0.1:18443/truststore.pem).
 * At its first start it makes, with the JDK's keytool, a test CA and a certificate for localhost
 * signed by it. It serves FILE over TLS with that certificate (requests may end their lines with a
 * bare LF), answering with Content-Length (left out when the query has "?nolength") and a CDN request
 * id, and the test CA as a PEM trust store with Last-Modified. Started untrusted, it presents a
 * self-signed certificate for localhost that no trust store knows.
 * By hand, as root for port 443: java -cp target/classes com.alvonia.stubs.ConnectivityTestServer [untrusted]
 */
public class ConnectivityTestServer {

	public static final int PORT = 443;
	public static final int TRUSTSTORE_PORT = 18443;
	public static final String FILE = "/connectivitytest.txt";
	private static final byte[] BODY = new byte[10240];
	private static final char[] PASSWORD = "changeit".toCharArray();
	private static final long LAST_MODIFIED = 1500000000000L;

	private static File sKeystore;

	private final ServerSocket mServerSocket;
	private final HttpServer mTruststoreServer;
	private final Thread mAcceptThread;
	private final Random mRandom = new Random();
	private volatile String mLastRequestId;

	public ConnectivityTestServer(boolean trusted) throws IOException, GeneralSecurityException, InterruptedException {
		KeyStore keystore = KeyStore.getInstance("PKCS12");
		InputStream in = new FileInputStream(keystore());
		keystore.load(in, PASSWORD);
		in.close();
		KeyStore serverKey = KeyStore.getInstance("PKCS12");
		serverKey.load(null, null);
		KeyStore.PasswordProtection protection = new KeyStore.PasswordProtection(PASSWORD);
		serverKey.setEntry("server", keystore.getEntry(trusted ? "server" : "unknown", protection), protection);
		KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagerFactory.init(serverKey, PASSWORD);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keyManagerFactory.getKeyManagers(), null, null);

		final byte[] truststore = ("-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder(64, new byte[]{'\n'}).encodeToString(keystore.getCertificate("ca").getEncoded())
				+ "\n-----END CERTIFICATE-----\n").getBytes("US-ASCII");
		mTruststoreServer = HttpServer.create(new InetSocketAddress("127.0.0.1", TRUSTSTORE_PORT), 0);
		mTruststoreServer.createContext("/truststore.pem", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
				format.setTimeZone(TimeZone.getTimeZone("GMT"));
				exchange.getResponseHeaders().set("Last-Modified", format.format(new Date(LAST_MODIFIED)));
				String since = exchange.getRequestHeaders().getFirst("If-Modified-Since");
				if (since != null && since.equals(format.format(new Date(LAST_MODIFIED)))) {
					exchange.sendResponseHeaders(304, -1);
				} else {
					exchange.sendResponseHeaders(200, truststore.length);
					exchange.getResponseBody().write(truststore);
				}
				exchange.close();
			}
		});
		mTruststoreServer.start();

		mServerSocket = context.getServerSocketFactory().createServerSocket(PORT, 50, InetAddress.getByName("127.0.0.1"));
		mAcceptThread = new Thread() {
			@Override
			public void run() {
				try {
					while (true) {
						Socket socket = mServerSocket.accept();
						try {
							serve(socket);
						} catch (IOException e) {
							// the client gave up, or its handshake failed
						} finally {
							socket.close();
						}
					}
				} catch (IOException e) {
					// stopped
				}
			}
		};
		mAcceptThread.start();
	}

	/** The CDN request id sent with the last answer. */
	public String getLastRequestId() {
		return mLastRequestId;
	}

	public void stop() throws InterruptedException, IOException {
		mTruststoreServer.stop(0);
		mServerSocket.close();
		mAcceptThread.join();
	}

	private void serve(Socket socket) throws IOException {
		InputStream in = socket.getInputStream();
		String requestLine = readLine(in);
		while (readLine(in).length() > 0) {
			// headers
		}
		String[] parts = requestLine.split(" ");
		OutputStream out = socket.getOutputStream();
		if (parts.length == 3 && parts[0].equals("GET") && parts[1].split("\\?")[0].equals(FILE)) {
			mLastRequestId = Long.toHexString(mRandom.nextLong()).toUpperCase(Locale.US);
			// "?nolength" in the query leaves Content-Length out: the body then ends with the connection
			String length = parts[1].contains("?nolength") ? "" : "Content-Length: " + BODY.length + "\r\n";
			out.write(("HTTP/1.1 200 OK\r\nContent-Type: text/plain\r\n" + length
					+ "X-Amz-Cf-Id: " + mLastRequestId + "\r\nConnection: close\r\n\r\n").getBytes("US-ASCII"));
			out.write(BODY);
		} else {
			out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes("US-ASCII"));
		}
		out.flush();
	}

	/** A line ended by LF, without its CR. */
	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		for (int c; (c = in.read()) != '\n'; ) {
			if (c < 0) {
				throw new IOException("end of stream");
			}
			line.write(c);
		}
		return line.toString("US-ASCII").replace("\r", "");
	}

	/**
	 * The keystore with the test CA ("ca"), the certificate for localhost that it signed ("server")
	 * and a self-signed one ("unknown"), made once per process.
	 */
	private static synchronized File keystore() throws IOException, InterruptedException {
		if (sKeystore == null) {
			File dir = File.createTempFile("connectivitytest", "");
			dir.delete();
			dir.mkdir();
			dir.deleteOnExit();
			File keystore = new File(dir, "keystore.p12");
			for (String name : new String[]{"server.csr", "server.pem", "keystore.p12"}) {
				new File(dir, name).deleteOnExit();
			}
			String genkeypair = "-genkeypair -keyalg EC -validity 3650 -keystore " + keystore + " -alias ";
			keytool(genkeypair + "ca -dname CN=Test-CA -ext bc:c");
			keytool(genkeypair + "server -dname CN=localhost");
			keytool("-certreq -alias server -keystore " + keystore + " -file " + dir + "/server.csr");
			keytool("-gencert -alias ca -validity 3650 -ext san=dns:localhost,ip:127.0.0.1 -keystore " + keystore
					+ " -infile " + dir + "/server.csr -outfile " + dir + "/server.pem");
			keytool("-importcert -noprompt -alias server -keystore " + keystore + " -file " + dir + "/server.pem");
			keytool(genkeypair + "unknown -dname CN=localhost -ext san=dns:localhost,ip:127.0.0.1");
			sKeystore = keystore;
		}
		return sKeystore;
	}

	private static void keytool(String args) throws IOException, InterruptedException {
		String[] command = (System.getProperty("java.home") + "/bin/keytool -storepass " + new String(PASSWORD) + " " + args).split(" ");
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		InputStream in = process.getInputStream();
		byte[] buffer = new byte[1024];
		for (int read; (read = in.read(buffer)) > 0; ) {
			output.write(buffer, 0, read);
		}
		if (process.waitFor() != 0) {
			throw new IOException("keytool " + args + ": " + output);
		}
	}

	public static void main(String[] args) throws Exception {
		new ConnectivityTestServer(!(args.length > 0 && args[0].equals("untrusted")));
		System.out.println("ConnectivityTestServer on https://localhost:" + PORT + FILE + " and http://127.0.0.1:" + TRUSTSTORE_PORT + "/truststore.pem");
	}
}
