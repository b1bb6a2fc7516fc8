/*
 * Builds the HttpClient shared by the worker threads: a BasicHttpParams set with user agent, no
 * redirect following, optional authentication and BEST_MATCH cookies, plus plain and SSL schemes
 * on their default ports. One ThreadSafeClientConnManager owns all connections, so concurrent
 * requests draw from one pool and close shuts them all down. Cookie handling is turned off by
 * removing its interceptors, and Basic credentials are scoped to one host and port.
 */
package com.jalnetia.resmd;

import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.client.protocol.RequestAddCookies;
import org.apache.http.client.protocol.ResponseProcessCookies;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

/**
 * The HTTP client that all threads of one HttpThreadPoolExecutor share: a DefaultHttpClient on a
 * thread-safe connection manager, with a cookie store and Basic credentials for one host and port.
 * It never follows redirects itself, so that HttpCallable sees a 302 to the login page and can
 * treat it as an expired session.
 */
public final class AndroidHttpClient extends DefaultHttpClient {

    /**
     * Private, so newInstance is the only way to get a configured client.
     */
    private AndroidHttpClient(ThreadSafeClientConnManager connectionManager, HttpParams params) {
        super(connectionManager, params);
    }

    /**
     * @param userAgent - the User-Agent header of every request.
     * @param keepCookies - whether session cookies are stored and sent back.
     * @param authenticate - whether a 401 challenge is answered with the credentials set.
     */
    public static AndroidHttpClient newInstance(String userAgent, boolean keepCookies, boolean authenticate) {
        HttpParams params = new BasicHttpParams();
        HttpProtocolParams.setUserAgent(params, userAgent);
        // Redirects come back as their own responses, so a 302 is seen, not followed.
        HttpClientParams.setRedirecting(params, false);
        // When false, a 401 challenge is returned as is and the credentials are never sent.
        HttpClientParams.setAuthenticating(params, authenticate);
        // BEST_MATCH lets HttpClient choose the cookie spec that fits each Set-Cookie header.
        params.setParameter(ClientPNames.COOKIE_POLICY, CookiePolicy.BEST_MATCH);

        SchemeRegistry schemeRegistry = new SchemeRegistry();
        // Scheme name, socket factory and default port for http: 80.
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        // Default https port 443, using HttpClient's default SSL socket factory.
        schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

        // The connection manager and the client share the same params, so its settings apply to
        // every pooled connection.
        AndroidHttpClient client = new AndroidHttpClient(new ThreadSafeClientConnManager(params, schemeRegistry), params);
        if (!keepCookies) {
            // With both interceptors gone, cookies are neither sent nor stored, even though the
            // cookie store still exists.
            client.removeRequestInterceptorByClass(RequestAddCookies.class);
            client.removeResponseInterceptorByClass(ResponseProcessCookies.class);
        }
        return client;
    }

    /**
     * Basic credentials for the given host and port only.
     */
    public void setCredentials(String host, int port, String username, String password) {
        // AuthScope(host, port) matches any realm and scheme on that host and port only; calling
        // again for the same scope replaces the credentials.
        getCredentialsProvider().setCredentials(new AuthScope(host, port), new UsernamePasswordCredentials(username, password));
    }

    public void clearCredentials() {
        // Removes every credential set, for all hosts.
        getCredentialsProvider().clear();
    }

    /**
     * Closes every connection; the client cannot be used afterwards.
     */
    public void close() {
        // Shutting down the connection manager closes all pooled connections.
        getConnectionManager().shutdown();
    }
}
