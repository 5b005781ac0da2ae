/*
 * Acts as the X509TrustManager for TLS connections. checkServerTrusted tries the app's own trust
 * store first and falls back to the system's, recording in mUsed which one accepted the chain and
 * in mErrorForOwn why the own one did not. The own trust manager is shared through a static field
 * and rebuilt only on request or while none exists, while the system one is built per instance. An
 * instance keeps the result of its last check, so getUsed and getErrorForOwn are read after the
 * handshake that used it.
 */
package com.alvonia.insight.crypto;

import android.content.Context;

import com.alvonia.insight.enums.CtTestTypes;
import com.alvonia.insight.utils.TruststoreUtils;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Checks a server's chain against the app's own trust store (kept by TruststoreUtils) and, when
 * that has none or does not trust the chain, against the system's. getUsed tells which one
 * trusted it.
 */
public class InsightTruststore implements X509TrustManager {

	// the own trust store as read last in this process; null when there is none
	private static X509TrustManager sOwnTrustManager;

	private final X509TrustManager mOwnTrustManager;
	private final X509TrustManager mSystemTrustManager;

	/**
	 * Unknown until a check succeeds.
	 */
	private CtTestTypes mUsed = CtTestTypes.Unknown;
	private String mErrorForOwn = "";

	/**
	 * reload reads the own trust store from its file again, as after
	 * TruststoreUtils.checkAndLoadTruststore; otherwise the copy read before in this process is used.
	 */
	public InsightTruststore(Context context, boolean reload) throws IOException, GeneralSecurityException {
		// The class lock keeps two constructors from loading the file at once and makes the static
		// field's value visible to every instance built afterwards.
		synchronized (InsightTruststore.class) {
			if (reload || sOwnTrustManager == null) {
				KeyStore own = TruststoreUtils.loadTruststore(context);
				// A null result leaves the static field null, so the next instance tries to load
				// it again even without reload.
				sOwnTrustManager = own == null ? null : trustManager(own);
			}
			mOwnTrustManager = sOwnTrustManager;
		}
		// With null, the factory uses the system's default trust store.
		mSystemTrustManager = trustManager(null);
	}

	/**
	 * The trust manager of keyStore, or of the system's trust store for null.
	 */
	private static X509TrustManager trustManager(KeyStore keyStore) throws GeneralSecurityException {
		TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		factory.init(keyStore);
		// The first trust manager the factory returns is taken as the X509 one.
		return (X509TrustManager) factory.getTrustManagers()[0];
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		// Without an own trust store, the reason is recorded and only the system trust store
		// decides.
		if (mOwnTrustManager == null) {
			mErrorForOwn = "No own truststore";
		} else {
			try {
				mOwnTrustManager.checkServerTrusted(chain, authType);
				mUsed = CtTestTypes.SSLOwnTs;
				return;
			} catch (CertificateException e) {
				mErrorForOwn = "Own truststore: " + e;
			}
		}
		// A rejection here propagates and fails the handshake, leaving mUsed unchanged.
		mSystemTrustManager.checkServerTrusted(chain, authType);
		mUsed = CtTestTypes.SSLSystemTs;
	}

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		// Client certificates are checked by the system trust store only.
		mSystemTrustManager.checkClientTrusted(chain, authType);
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		return mSystemTrustManager.getAcceptedIssuers();
	}

	/**
	 * SSLOwnTs or SSLSystemTs for the trust store that trusted the server, Unknown when none did.
	 */
	public CtTestTypes getUsed() {
		return mUsed;
	}

	/**
	 * Why the own trust store did not trust the server; "" when it did.
	 */
	public String getErrorForOwn() {
		return mErrorForOwn;
	}
}
