package com.jalnetia.resmd.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.cookie.Cookie;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import com.jalnetia.resmd.model.Server;
import com.jalnetia.resmd.model.WorklistDataSource;
import com.jalnetia.resmd.model.WorklistDataSource.HttpRequestType;
import com.jalnetia.util.concurrent.ExecutionException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Requests through the app's pool and shared client against a loopback server: Basic credentials
 * asked for by a 401, a failing request, and a session that expired into a redirect to the login
 * page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class HttpThreadPoolExecutorTest {

	private HttpServer httpServer;
	private Server server;
	private HttpThreadPoolExecutor executor;
	private final List<String> authorizations = new ArrayList<String>();

	@Before
	public void startServer() throws IOException {
		httpServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		httpServer.createContext("/calrinor/server/authcheck", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				String authorization = exchange.getRequestHeaders().getFirst("Authorization");
				authorizations.add(String.valueOf(authorization));
				if ("Basic ZG9jdG9yOnNlY3JldA==".equals(authorization)) { // doctor:secret
					exchange.getResponseHeaders().add("Set-Cookie", "JSESSIONID=s1; Path=/");
					answer(exchange, 200, "authenticated");
				} else {
					exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"test\"");
					answer(exchange, 401, "");
				}
			}
		});
		httpServer.createContext("/calrinor/server/release", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				answer(exchange, 500, "broken");
			}
		});
		httpServer.createContext("/calrinor/dicom/studies", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				exchange.getResponseHeaders().add("Location", "http://127.0.0.1:" + httpServer.getAddress().getPort() + "/login.jsp");
				answer(exchange, 302, "");
			}
		});
		httpServer.start();
		server = new Server("test", "127.0.0.1", httpServer.getAddress().getPort(), false, false);
	}

	@After
	public void stop() {
		executor.shutdownNow();
		httpServer.stop(0);
	}

	private static void answer(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes("UTF-8");
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	private HttpCallable<String> get(final String path) {
		return new HttpCallable<String>() {
			protected HttpUriRequest createRequest() throws Exception {
				return WorklistDataSource.getRequest(HttpRequestType.GET, server, path);
			}

			protected String processResponse(HttpResponse response) throws Exception {
				return WorklistDataSource.decodeStringFromResponse(response);
			}
		};
	}

	@Test
	public void credentialsAskedForByA401AreUsed() throws Exception {
		final List<Server> asked = new ArrayList<Server>();
		executor = new HttpThreadPoolExecutor(server, new AuthenticationListener() {
			public void credentialsRequired(final HttpThreadPoolExecutor executor, Server server) {
				asked.add(server);
				new Thread() {
					public void run() {
						executor.authenticate("doctor", "secret");
					}
				}.start();
			}
		});

		assertEquals("authenticated", executor.submit(get("/calrinor/server/authcheck")).get());
		assertEquals(1, asked.size());
		assertEquals("null", authorizations.get(0));
		assertEquals("Basic ZG9jdG9yOnNlY3JldA==", authorizations.get(authorizations.size() - 1));
	}

	@Test
	public void aFailedRequestReachesTheCallerAsExecutionException() throws Exception {
		executor = new HttpThreadPoolExecutor();
		try {
			executor.submit(get("/calrinor/server/release")).get();
			fail();
		} catch (ExecutionException e) {
			assertTrue(e.getCause().getCause() instanceof IOException);
			assertTrue(e.getCause().getCause().getMessage().endsWith("status code 500"));
		}
	}

	@Test
	public void aRedirectToTheLoginPageIsAnExpiredSession() throws Exception {
		executor = new HttpThreadPoolExecutor();
		executor.setServer(server);
		executor.authenticate("doctor", "secret");
		executor.submit(get("/calrinor/server/authcheck")).get();
		try {
			executor.submit(get("/calrinor/dicom/studies")).get();
			fail();
		} catch (ExecutionException e) {
			assertEquals("Authentication Failed: Redirect", e.getCause().getCause().getMessage());
		}
		List<Cookie> cookies = executor.getHttpClient().getCookieStore().getCookies();
		assertEquals(1, cookies.size());
		assertEquals("JSESSIONID", cookies.get(0).getName());
		assertEquals("", cookies.get(0).getValue());
	}
}
