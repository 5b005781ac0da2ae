/*
 * Keeps a downloaded list of PEM certificates in the app's files and turns it into an in-memory
 * KeyStore. checkAndLoadTruststore fetches the list with a conditional GET and checks that it
 * parses before it replaces the kept file. It then records Last-Modified and the check time in
 * InsightSettings. loadTruststore parses the kept file on every call; nothing is cached.
 */
package com.alvonia.insight.utils;

import android.content.Context;

import com.alvonia.insight.InsightCore;
import com.alvonia.insight.InsightSettings;
import com.alvonia.insight.timeserver.TimeServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Collection;

/**
 * The app's own trust store: PEM certificates downloaded from CONNECTIVITY_TEST_TRUSTSTORE_URL
 * into the app's files.
 */
public class TruststoreUtils {

	private static final String TRUSTSTORE_FILE = "insight_truststore.pem";

	private static final int TIMEOUT = 30000;

	/**
	 * Downloads the trust store if it changed since the Last-Modified kept in InsightSettings
	 * (If-Modified-Since), keeps it and its Last-Modified, and notes the time of the check. Returns
	 * true when an own trust store is there to use. Throws when the download fails or is no
	 * certificate list; the trust store kept before stays.
	 */
	public static boolean checkAndLoadTruststore(Context context) throws IOException, GeneralSecurityException {
		InsightSettings settings = InsightCore.getInsightSettings();
		File file = new File(context.getFilesDir(), TRUSTSTORE_FILE);
		HttpURLConnection connection = (HttpURLConnection) new URL(InsightCore.getInsightConfig().CONNECTIVITY_TEST_TRUSTSTORE_URL()).openConnection();
		try {
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			// If-Modified-Since is sent only when a file exists, so a 304 never leaves the app
			// without a trust store.
			if (file.exists()) {
				connection.setIfModifiedSince(settings.getTruststoreLastModified());
			}
			// Reading the response code is what sends the request.
			int responseCode = connection.getResponseCode();
			if (responseCode == HttpURLConnection.HTTP_OK) {
				ByteArrayOutputStream truststore = new ByteArrayOutputStream();
				InputStream in = connection.getInputStream();
				byte[] buffer = new byte[4096];
				for (int read; (read = in.read(buffer)) > 0; ) {
					truststore.write(buffer, 0, read);
				}
				// Parsing before writing means a download that is not a certificate list throws
				// here and leaves the kept file untouched.
				toKeyStore(new ByteArrayInputStream(truststore.toByteArray()));

				// Writing to a temporary file and then renaming it keeps a half-written file from
				// replacing the good one.
				File download = new File(file.getPath() + ".tmp");
				FileOutputStream out = new FileOutputStream(download);
				truststore.writeTo(out);
				out.close();
				if (!download.renameTo(file)) {
					throw new IOException("Cannot keep " + file);
				}
				// getLastModified gives 0 when the header is absent.
				settings.setTruststoreLastModified(connection.getLastModified());
			} else if (responseCode != HttpURLConnection.HTTP_NOT_MODIFIED) {
				throw new IOException("Truststore download: HTTP " + responseCode);
			}
		} finally {
			connection.disconnect();
		}
		// Reached only when nothing has thrown, so a failed check is never recorded as done.
		settings.setLastTruststoreCheckTimestamp(TimeServer.getTimeInfo().TimestampMillis);
		return loadTruststore(context) != null;
	}

	/**
	 * The own trust store, or null when none was downloaded yet.
	 */
	public static KeyStore loadTruststore(Context context) throws IOException, GeneralSecurityException {
		File file = new File(context.getFilesDir(), TRUSTSTORE_FILE);
		if (!file.exists()) {
			return null;
		}
		InputStream in = new FileInputStream(file);
		try {
			return toKeyStore(in);
		} finally {
			in.close();
		}
	}

	private static KeyStore toKeyStore(InputStream in) throws IOException, GeneralSecurityException {
		Collection<? extends Certificate> certificates = CertificateFactory.getInstance("X.509").generateCertificates(in);
		// An empty result is rejected, so a blank download never becomes an empty trust store.
		if (certificates.isEmpty()) {
			throw new CertificateException("Truststore holds no certificate");
		}
		KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
		// Loading with null sets up an empty store; no entry can be added before this call.
		keyStore.load(null, null);
		int i = 0;
		for (Certificate certificate : certificates) {
			// The aliases ca0, ca1 and so on follow the order of the certificates in the file.
			keyStore.setCertificateEntry("ca" + i++, certificate);
		}
		return keyStore;
	}
}
