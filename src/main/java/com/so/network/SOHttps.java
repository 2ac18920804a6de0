/*
 * Builds HTTPS connections for SOHttp.openConnection, which uses it for https addresses. The
 * socket factory comes from TwoWaysAuthenticationSSLSocketFactory for the given context. Any
 * failure while opening or configuring returns null, which SOHttp reports as a network error.
 */
package com.so.network;

import android.content.Context;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public class SOHttps extends SOHttp{

    static Context context;

    /**
     * Host name accepted by the verifier, read from the system property bhmm.https.name, with a
     * fixed address as fallback.
     */
    private static String serverName = System.getProperty("bhmm.https.name", "203.0.113.10");

    protected static HttpURLConnection genConn(Context context, String server) throws IOException {
        HttpsURLConnection conn = null;
        try {

            HostnameVerifier hostnameVerifier = new HostnameVerifier() {
                @Override
                public boolean verify(String hostname, SSLSession session) {
                    // Only an exact, case-sensitive match with serverName passes; any other host
                    // in the URL causes the connection to be rejected.
                    return hostname != null && serverName.equals(hostname);
                }
            };

            URL url = new URL(server);
            conn = (HttpsURLConnection) url.openConnection();
            conn.setHostnameVerifier(hostnameVerifier);
            conn.setSSLSocketFactory(TwoWaysAuthenticationSSLSocketFactory
                    .getSSLSocketFactory(context));

            return conn;

        } catch (IOException e1) {
            e1.printStackTrace();

        } catch (NoSuchAlgorithmException e1) {
            e1.printStackTrace();

        } catch (KeyManagementException e1) {
            e1.printStackTrace();

        } catch (Exception e) {
            e.printStackTrace();

        }
        return null;
    }

}
