package com.so.network;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * Socket factory for two-way TLS: the app proves itself with the client key in
 * assets/client.p12 and trusts only the server certificates in assets/truststore.p12. Both are
 * PKCS12 stores opened with the password setting bhmm.keystore.password.
 */
public class TwoWaysAuthenticationSSLSocketFactory {

	private static final String CLIENT_KEY_STORE = "client.p12";
	private static final String TRUST_STORE = "truststore.p12";
	private static final String KEY_STORE_TYPE = "PKCS12";

	/**
	 * Password of both stores, e.g. -Dbhmm.keystore.password=... ; read on every call.
	 */
	private static char[] storePassword() {
		return System.getProperty("bhmm.keystore.password", "bhmm-retailer").toCharArray();
	}

	/**
	 * A new factory built from the two stores in context's assets. A missing asset or a wrong
	 * password throws.
	 */
	public static SSLSocketFactory getSSLSocketFactory(Context context) throws IOException, KeyStoreException,
			NoSuchAlgorithmException, CertificateException, UnrecoverableKeyException, KeyManagementException {
		char[] password = storePassword();

		KeyStore clientStore = loadStore(context, CLIENT_KEY_STORE, password);
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(clientStore, password);

		KeyStore trustStore = loadStore(context, TRUST_STORE, password);
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(trustStore);

		SSLContext sslContext = SSLContext.getInstance("TLS");
		sslContext.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
		return sslContext.getSocketFactory();
	}

	private static KeyStore loadStore(Context context, String asset, char[] password) throws IOException,
			KeyStoreException, NoSuchAlgorithmException, CertificateException {
		KeyStore store = KeyStore.getInstance(KEY_STORE_TYPE);
		InputStream in = context.getAssets().open(asset);
		try {
			store.load(in, password);
		} finally {
			in.close();
		}
		return store;
	}
}
