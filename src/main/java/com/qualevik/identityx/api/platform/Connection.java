/*
 * Wraps one HttpURLConnection for a request to the IdentityX server. The constructor opens it,
 * applies fixed timeouts, disables caching, enables chunked output, picks the method (POST when
 * none is given) and copies the caller's headers. For https URLs, getConnection first builds a TLS
 * context holding the client key managers from CertificateManager, so the server can ask for the
 * installed client certificate, and installs it as the process-wide default socket factory. The
 * stream and response accessors forward to the wrapped connection and throw IOException when it is
 * null. MyTrustManager wraps the platform's default X509 trust manager.
 */
package com.qualevik.identityx.api.platform;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class Connection {
    private static final String KEY_USER_AGENT  = "User-Agent";
    private static final String USER_AGENT      = "IdentityX/1.0 (Framework)";
    /**
     * Milliseconds: 15 seconds to connect, 30 seconds to wait for data.
     */
    private static final int TIMEOUT_CONNECT    = 15000;
    private static final int TIMEOUT_READ       = 30000;
    private HttpURLConnection con = null;

    public Connection(String uri, String method, Hashtable requestProperties, boolean closeConnection) throws IOException {
        con = getConnection(new URL(uri));
        if (con != null) {
            con.setConnectTimeout(TIMEOUT_CONNECT);
            con.setReadTimeout(TIMEOUT_READ);
            con.setDefaultUseCaches(false);
            con.setDoInput(true);
            con.setDoOutput(true);
            con.setUseCaches(false);
            // A chunk length of 0 lets the platform choose its default chunk size, so the body is
            // streamed without a known Content-Length.
            con.setChunkedStreamingMode(0);
            if ((method != null) && (!"".equals(method))) {
                con.setRequestMethod(method);
            } else {
                con.setRequestMethod("POST");
            }
            Log.d("IdentityX", "*** HTTP: " + method);
            con.setRequestProperty(KEY_USER_AGENT, USER_AGENT);
            if (closeConnection) {
            	// ask for the connection to be closed after the response
            	con.setRequestProperty("connection", "close"); 
            }
            // Caller headers are applied last, so a User-Agent key in requestProperties replaces
            // the default one; keys and values must be Strings or the casts fail.
            if (requestProperties != null) {
                for (Enumeration e = requestProperties.keys(); e.hasMoreElements();) {
                    String key = (String)e.nextElement(); // the property name
                    if (key != null) {
                        String value = (String)requestProperties.get(key); // the property value
                        con.setRequestProperty(key, value);
                    }
                }
            }
        }
    }

    private HttpURLConnection getConnection(URL url) throws IOException {
        HttpURLConnection connection;
        if (url.getProtocol().startsWith("https")) {
            try {
                SSLContext sc = SSLContext.getInstance("TLS");
                // Passing null trust managers to init makes the context use the platform's default
                // trust store for server certificates.
                KeyManager[] km = CertificateManager.getKeyManagers();
                sc.init(km, null, new java.security.SecureRandom());
                // This replaces the default factory for every HttpsURLConnection opened afterwards
                // in the process, not only this one. If any step throws, the failure is only
                // logged and the connection uses whatever default factory is already in place.
                HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
            } catch (Exception ex) {
                Log.d("IdentityX", "*** Exception: " + ex.getMessage());
            }
            // note: HttpsURLConnection is a subclass of HttpURLConnection
            connection = (HttpsURLConnection)url.openConnection();
        } else {
            connection = (HttpURLConnection)url.openConnection(); // Normal connection
        }
        return connection;
    }

    public static String getMethod() {
        return "";
    }

    public void close() throws IOException {
        if (con != null) {
            con.disconnect();
        }
    }

    /**
     * Only 200 counts as valid; other 2xx codes such as 201 or 204 return false.
     */
    public boolean isValidResponse() throws IOException {
        int code = getResponseCode();
        return (code == HttpURLConnection.HTTP_OK);
    }

    public int getResponseCode() throws IOException {
        if (con != null) {
            return con.getResponseCode();
        } else {
            throw new IOException();
        }
    }

    public String getResponseMessage() throws IOException {
        if (con != null) {
            return con.getResponseMessage();
        } else {
            throw new IOException();
        }
    }

    public long getContentLength() {
        // Returns 0 with no connection; the platform value is -1 when the length is not known.
        return con == null ? 0 : con.getContentLength();
    }

    public OutputStream getOutputStream() throws IOException {
        if (con != null) {
            return con.getOutputStream();
        } else {
            throw new IOException();
        }
    }

    public InputStream getInputStream() throws IOException {
        if (con != null) {
            return con.getInputStream();
        } else {
            throw new IOException();
        }
    }

    /**
     * Delegating trust manager: server chains are checked for an in-date leaf and then by the
     * platform default manager.
     */
    public class MyTrustManager implements X509TrustManager {
        private final X509TrustManager defaultTrustManager;

        public MyTrustManager() throws Exception {
            // the platform trust manager validates the server chain
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init((KeyStore) null);
            X509TrustManager found = null;
            // Takes the first X509TrustManager the factory offers; initialising with a null
            // KeyStore selects the system's trusted CAs.
            for (TrustManager tm : tmf.getTrustManagers()) {
                if (tm instanceof X509TrustManager) {
                    found = (X509TrustManager) tm;
                    break;
                }
            }
            if (found == null) {
                throw new CertificateException("No default X509TrustManager");
            }
            defaultTrustManager = found;
        }

        public X509Certificate[] getAcceptedIssuers() {
            return null;
        }

        public void checkClientTrusted(X509Certificate certChain[], String authType) throws CertificateException {
            Log.d("IdentityX", "*** HTTPS: checkClientTrusted");
        }

        public void checkServerTrusted(X509Certificate certChain[], String authType) throws CertificateException {
            Log.d("IdentityX", "*** HTTPS: checkServerTrusted");
            // An empty chain is rejected up front; checkValidity then throws if the leaf is
            // expired or not yet valid, before the full chain check.
            if (certChain.length == 0) {
                throw new CertificateException("checkServerTrusted had no certs");
            }
            certChain[0].checkValidity();
            defaultTrustManager.checkServerTrusted(certChain, authType);
        }
    }
}
