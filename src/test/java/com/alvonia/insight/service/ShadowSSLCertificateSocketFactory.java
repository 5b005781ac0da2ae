/*
 * Robolectric uses this shadow in place of SSLCertificateSocketFactory. createSocket builds an
 * unconnected JVM TLS socket that trusts the real factory's trust managers, and setHostname sets
 * SNI on a socket that must therefore be an SSLSocket.
 */
package com.alvonia.insight.service;

import android.net.SSLCertificateSocketFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.util.Collections;

import javax.net.ssl.SNIHostName;
import javax.net.ssl.SNIServerName;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;

/**
 * Robolectric's host lacks the native TLS provider ("AndroidOpenSSL") that SSLCertificateSocketFactory
 * builds its sockets with, and falls back to a socket it then cannot cast. This shadow makes the
 * sockets with the JVM's TLS and the factory's trust managers, and sets SNI through SSLParameters.
 */
@Implements(SSLCertificateSocketFactory.class)
public class ShadowSSLCertificateSocketFactory {

	@RealObject
	private SSLCertificateSocketFactory mRealObject;

	@Implementation
	protected Socket createSocket() throws IOException {
		try {
			SSLContext context = SSLContext.getInstance("TLS");
			// Null key managers and a null random source leave client keys and randomness to the
			// JVM defaults. The trust managers are read from the factory's private mTrustManagers
			// field.
			context.init(null, ReflectionHelpers.<TrustManager[]>getField(mRealObject, "mTrustManagers"), null);
			return context.getSocketFactory().createSocket();
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
	}

	@Implementation
	protected void setHostname(Socket socket, String hostName) {
		// A socket that was not made as an SSLSocket fails here with a ClassCastException.
		SSLSocket sslSocket = (SSLSocket) socket;
		SSLParameters parameters = sslSocket.getSSLParameters();
		// Replaces any server names already in the parameters with this one host.
		parameters.setServerNames(Collections.<SNIServerName>singletonList(new SNIHostName(hostName)));
		sslSocket.setSSLParameters(parameters);
	}
}
