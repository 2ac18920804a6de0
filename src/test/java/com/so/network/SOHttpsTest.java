package com.so.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;
import com.zh.bhmm.retailer.TestBackend;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManagerFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Two-way HTTPS with the key stores that ship with the app, against a server demanding the client certificate. */
@RunWith(RobolectricTestRunner.class)
public class SOHttpsTest {

	static KeyStore store(String name, char[] pw) throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = SOHttpsTest.class.getResourceAsStream("/" + name)) {
			ks.load(in, pw);
		}
		return ks;
	}

	@Test
	public void clientCertificateConnectionAndHostnameVerifier() throws Exception {
		TestBackend.reset();
		char[] pw = "bhmm-retailer".toCharArray();
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(store("server.p12", pw), pw);
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(store("server-trust.p12", pw));
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);

		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl) {
			public void configure(HttpsParameters p) {
				SSLParameters sp = ssl.getDefaultSSLParameters();
				sp.setNeedClientAuth(true); // HttpsParameters.setNeedClientAuth does not reach the Conscrypt engine
				p.setSSLParameters(sp);
			}
		});
		server.createContext("/", ex -> {
			byte[] b = ("hello " + ((HttpsExchange) ex).getSSLSession().getPeerPrincipal().getName()).getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		server.start();
		try {
			HttpsURLConnection conn = (HttpsURLConnection) SOHttps.genConn(RuntimeEnvironment.getApplication(),
					"https://localhost:" + server.getAddress().getPort() + "/");
			try (InputStream in = conn.getInputStream()) {
				assertEquals("hello CN=bhmm-retailer-client", new String(in.readAllBytes(), StandardCharsets.UTF_8));
			}
			assertTrue(conn.getHostnameVerifier().verify("localhost", null));
			assertFalse(conn.getHostnameVerifier().verify("127.0.0.1", null));
		} finally {
			server.stop(0);
		}
	}
}
