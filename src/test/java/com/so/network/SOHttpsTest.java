/*
 * Runs SOHttps.sendJSON against short-lived HTTPS echo servers that require a client certificate,
 * with the app's own stores loaded from its assets. post builds each server from the given key
 * store and trusts clients through the resource server-trust.p12, then returns what the callback
 * received. The test expects the exchange to succeed with server.p12 and to fail with a server key
 * the app's trust store lacks.
 */
package com.so.network;

import static org.junit.Assert.assertArrayEquals;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;
import com.zh.bhmm.retailer.TestBackend;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManagerFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Two-way HTTPS through SOHttps with the key stores that ship with the app, against servers demanding the client certificate. */
@RunWith(RobolectricTestRunner.class)
public class SOHttpsTest {

	/**
	 * Equals the default of bhmm.keystore.password in TwoWaysAuthenticationSSLSocketFactory, so
	 * one password opens both the app's stores and the test's.
	 */
	static final char[] PW = "bhmm-retailer".toCharArray();

	static KeyStore store(InputStream in) throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		// try-with-resources on the existing stream closes it even when load throws, e.g. on a
		// wrong password.
		try (in) {
			ks.load(in, PW);
		}
		return ks;
	}

	/** Posts through SOHttps.sendJSON to an echo server holding serverKeys; returns {error, reply}. */
	static String[] post(KeyStore serverKeys) throws Exception {
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(serverKeys, PW);
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(store(SOHttpsTest.class.getResourceAsStream("/server-trust.p12")));
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);

		// Port 0 lets the system pick a free port, which is read back through getAddress to build
		// the request URL.
		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl) {
			public void configure(HttpsParameters p) {
				SSLParameters sp = ssl.getDefaultSSLParameters();
				sp.setNeedClientAuth(true); // HttpsParameters.setNeedClientAuth does not reach the Conscrypt engine
				p.setSSLParameters(sp);
			}
		});
		server.createContext("/", ex -> {
			byte[] b = ex.getRequestBody().readAllBytes();
			ex.sendResponseHeaders(200, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		server.start();
		try {
			// got[2] only records that the callback ran, because a success leaves err null and a
			// failure leaves json null.
			String[] got = new String[3];
			SOHttps.sendJSON(RuntimeEnvironment.getApplication(), "https://localhost:" + server.getAddress().getPort() + "/",
					"shop=S1&n=42", (err, json) -> { got[0] = err; got[1] = json; got[2] = "called"; });
			TestBackend.waitFor(() -> got[2] != null);
			return new String[] { got[0], got[1] };
		} finally {
			// Stopping in finally with no delay frees the port even when the wait fails.
			server.stop(0);
		}
	}

	@Test
	public void sendJSONUsesTheClientCertificateAndTrustsOnlyTheAppsServer() throws Exception {
		// The echo handler writes back the posted body as is, so on success the reply equals the
		// sent form string and err is null.
		TestBackend.reset();
		assertArrayEquals(new String[] { null, "shop=S1&n=42" },
				post(store(SOHttpsTest.class.getResourceAsStream("/server.p12"))));
		// a server whose certificate is not in the app's trust store
		assertArrayEquals(new String[] { "网络错误", null },
				post(store(RuntimeEnvironment.getApplication().getAssets().open("client.p12"))));
	}
}
