/*
 * Base for one HTTP exchange run as a retryable task: subclasses build the request and turn a 2xx
 * response into the result. The executor and client must be injected through setExecutor and
 * setClient before call; HttpThreadPoolExecutor.submit and HttpAsyncTask both do this. An
 * authentication failure, either a 401 or a redirect to a login URL, hands control to the
 * executor's credential flow. Once credentials are supplied, the request is rebuilt and retried.
 */
package com.jalnetia.resmd.net;

import com.jalnetia.resmd.AndroidHttpClient;
import com.jalnetia.util.concurrent.Callable;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.cookie.BasicClientCookie;

public abstract class HttpCallable<T> implements Callable<T>, HttpExecutorAware {
	private boolean ignoreRedirects;

	private HttpThreadPoolExecutor executor;
	private AndroidHttpClient client;


	public HttpCallable() {}

	public HttpCallable(boolean ignoreRedirects) {
		this();
		this.ignoreRedirects = ignoreRedirects;
	}

	protected abstract HttpUriRequest createRequest() throws Exception;

	protected abstract T processResponse(HttpResponse response) throws Exception;

	@Override
	public void setExecutor(HttpThreadPoolExecutor executor) {
		this.executor = executor;
	}

	public HttpThreadPoolExecutor getExecutor() {
		return executor;
	}

	private AndroidHttpClient getClient() {
		return client;
	}

	@Override
	public void setClient(AndroidHttpClient client) {
		this.client = client;
	}

	public T call() throws Exception {
		HttpResponse response = null;

		// Thread.interrupted clears the flag while checking it; an interrupt between attempts ends
		// the loop with InterruptedException.
		while(!Thread.interrupted()) {
			try {
				executor.waitForAuthenticated();
				HttpUriRequest request = createRequest();
				
				response = getClient().execute(request);
				int status = response.getStatusLine().getStatusCode();
				try {
					if (status == HttpStatus.SC_UNAUTHORIZED) {
						throw new SecurityException("Authentication Failed: Basic");
					} else if (!ignoreRedirects && status == HttpStatus.SC_MOVED_TEMPORARILY && response.containsHeader("Location")) {
						// Only a 302 whose Location contains "login" counts as an authentication
						// failure; other 302s fall through and fail as non-2xx.
						if (response.getLastHeader("Location").getValue().contains("login")) {
							clearJSESSIONIDCookie(request.getURI());
							throw new SecurityException("Authentication Failed: Redirect");
						}
					}
					if (status >= 200 && status < 300) {
						return processResponse(response);
					} else {
						throw new IOException("Web request for " + request.getURI().toString() + " failed with status code " + status);
					}
				} finally {
					// The entity is released even after processResponse succeeds, so
					// processResponse must finish reading the body before it returns.
					consume(response.getEntity());
				}
			} catch (SecurityException caught) {
				// With a listener, the loop repeats and blocks in waitForAuthenticated until
				// authenticate is called; without one, the failure is rethrown.
				if (!getExecutor().raiseAuthenticationFailed()) {
					throw new Exception(caught);
				}
				// Wait for the credentials reset and try again
			} catch (Throwable caught) {
				// Every other failure is wrapped in a plain Exception, including non-2xx
				// IOExceptions, processResponse errors and an interrupted wait for authentication.
				throw new Exception(caught);
			}
		}
		throw new InterruptedException("Task interrupted.");
	}
	
	private void clearJSESSIONIDCookie(URI uri) {
		CookieStore cookieStore = getClient().getCookieStore();
		BasicClientCookie sessionCookie = new BasicClientCookie("JSESSIONID", "");
		sessionCookie.setDomain(uri.getHost());
		sessionCookie.setPath("/");
		cookieStore.addCookie(sessionCookie);
	}
	
	private static void consume(final HttpEntity entity) throws IOException {
		if (entity != null && entity.isStreaming()) {
			InputStream instream = entity.getContent();
			if (instream != null) {
				instream.close();
			}
		}
	}
}
