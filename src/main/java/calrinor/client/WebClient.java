package calrinor.client;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.StatusLine;
import org.apache.http.auth.AuthScheme;
import org.apache.http.auth.AuthenticationException;
import org.apache.http.auth.MalformedChallengeException;
import org.apache.http.client.AuthenticationHandler;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.conn.params.ConnManagerPNames;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.jdom.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import calrinor.action.Action;
import calrinor.diagnostics.EventProfiler;
import calrinor.diagnostics.RateProfiler;
import calrinor.diagnostics.TimedEventProfiler;
import calrinor.event.EmptyArgs;
import calrinor.event.EventHandler;
import calrinor.event.MultiCastEventHandler;
import calrinor.net.ParameterMap;
import calrinor.util.BinaryObject;
import calrinor.util.CommandFilter;
import calrinor.util.MimeHeaders;
import calrinor.util.MonotonicTimeUtil;
import calrinor.util.SimpleMimeReader;
import calrinor.util.StringUtil;
import calrinor.util.UUIDUtil;
import calrinor.util.UiDispatcherUtil;
import calrinor.xml.XmlUtility;

/**
 * <p>
 * Manages the communication between a web client and server, and provides a facility for sending commands to the
 * server.
 * </p>
 */
public class WebClient {
	/**
	 * Receives progress notifications from {@link WebClient#testBandwidth(int, int, BandwidthTestCallback)}.
	 */
	public interface BandwidthTestCallback {
		/**
		 * @param iteration
		 *            The number of completed iterations.
		 */
		void iterationComplete(int iteration);
	}

	/**
	 * Appended to the scheme and authority of the session URI, followed by the payload size, to
	 * form the bandwidth test URL in testBandwidth.
	 */
	private static final String BandwidthTestPath = "/calrinor/test/bandwidth/";

	/**
	 * Divisor that turns a byte count into megabits: 1 megabit is 1,048,576 bits, or 131072 bytes.
	 * For example, 262144 bytes counts as 2.0 in the mbps profiler.
	 */
	private static final double BytesPerMegabit = 128 * 1024; // 131072.

	/**
	 * Every command is a "command" element whose first child is "__Type". queueCommand reads
	 * "__Type" back to recognise Ping commands.
	 */
	private static class Command extends Element {
		public Command(final String type) {
			super("command");
			addContent(new TextElement("__Type", type));
		}
	}

	private static class TextElement extends Element {
		public TextElement(final String name, final String text) {
			super(name);
			setText(text);
		}
	}

	private static final String UTF8 = "UTF-8";
	private static final Logger log = LoggerFactory.getLogger("WebClient");
	/**
	 * A direct session URL has at least four segments after "/app/". connectImplementation uses
	 * such a URL as is, minus its query; any other URL is resolved through the server first.
	 */
	private static final Pattern SessionUrlPattern = Pattern.compile("/calrinor/app/.*/.*/.*/.*");
	/**
	 * 36 characters of lowercase hex digits and hyphens, the length of a UUID in text form. find()
	 * is used, so the match can sit anywhere in the string.
	 */
	private static final Pattern ShareUrlPattern = Pattern.compile("/calrinor/share/([0-9a-f-]{36}).*?");
	private static final Pattern ResumeUrlPattern = Pattern.compile("/calrinor/resume/([0-9a-f-]{36}).*?");
	private static final String ResponseExceptionTag = "response-exception";
	private static final String ResponseExceptionMessageTag = "Message";
	private static final String ResponseExceptionRuntimeTag = "RuntimeType";
	private static final String ResponseExceptionStackTraceTag = "StackTrace";
	private static final String ResponseIdTag = "response-id";

	/**
	 * Signals to the WebClient that it has lost contact with the server.
	 */
	private class KeepAliveTimerTask extends TimerTask {
		/**
		 * Fires when no keep-alive traffic has arrived within keepAliveInterval. The compareAndSet
		 * lets only one run handle the interval at a time, and the finally block always releases
		 * the flag, even if a stalled handler throws.
		 */
		@Override
		public void run() {
			if (WebClient.this.handlingKeepAliveInterval.compareAndSet(false, true)) {
				try {
					setStalled(true);
				} finally {
					WebClient.this.handlingKeepAliveInterval.set(false);
				}
			}
		}
	}

	/**
	 * Periodically queues a Ping command while the client is idle, so that the server keeps the client alive.
	 */
	private class PingTimerTask extends TimerTask {
		/**
		 * A Ping is queued only when no request is running and nothing is waiting, so it never
		 * adds to real traffic. queueCommand also drops a Ping once the queue is non-empty.
		 */
		@Override
		public void run() {
			if (!WebClient.this.isRequestInProgress() && WebClient.this.commandQueue.isEmpty()) {
				WebClient.this.queueCommand("Ping");
			}
		}
	}

	/**
	 * Streams a chunked request payload.
	 */
	private class RequestEntity extends AbstractHttpEntity {
		/**
		 * Holds framed chunks written by requestHandler. writeTo drains them onto the open POST
		 * body on the thread started for ExecuteRequest.
		 */
		private final BlockingQueue<byte[]> messageQueue;

		RequestEntity() {
			super();
			this.messageQueue = new LinkedBlockingQueue<byte[]>();
		} // +RequestEntity

		/*
		 * (non-Javadoc)
		 * @see org.apache.http.HttpEntity#getContent()
		 */
		@Override
		public InputStream getContent() throws IOException, IllegalStateException {
			// The body is produced only by writeTo, so there is no stream to hand out.
			return null;
		} // +getContent

		/*
		 * (non-Javadoc)
		 * @see org.apache.http.HttpEntity#getContentLength()
		 */
		@Override
		public long getContentLength() {
			// Return an arbitrarily large constant.
			return 4294967296L;
		} // +getContentLength

		@Override
		public boolean isRepeatable() {
			// The body is a live queue that writeTo consumes, so the request cannot be sent a
			// second time.
			return false;
		}

		/*
		 * (non-Javadoc)
		 * @see org.apache.http.HttpEntity#isStreaming()
		 */
		@Override
		public boolean isStreaming() {
			return true;
		} // +isStreaming

		/*
		 * (non-Javadoc)
		 * @see org.apache.http.HttpEntity#writeTo(java.io.OutputStream)
		 */
		@Override
		public void writeTo(final OutputStream outputStream) throws IOException {
			final Thread currentThread = Thread.currentThread();

			// Runs for the whole connection and keeps the single chunked POST open. It stops when a
			// write fails, or when disconnectImplementation interrupts postThread. take() then
			// throws, and the catch restores the interrupt flag so the loop test sees it.
			while (!currentThread.isInterrupted()) {
				try {
					final byte[] message = this.messageQueue.take();

					// A null can never come out of a LinkedBlockingQueue, because add rejects
					// null. This check therefore never skips a message.
					if (message != null) {
						outputStream.write(message, 0, message.length);
						outputStream.flush();
					}
				} catch (final InterruptedException e) {
					// take() clears the interrupt status when it throws, so it is set again here.
					// Without this the loop would block forever on the next take().
					currentThread.interrupt();
				} catch (final Throwable e) {
					// A write failure ends the request and marks the session failed. Once shutdown
					// has begun, the same failures are expected and stay quiet.
					if (!currentThread.isInterrupted()) {
						log.error("Unexpected exception writing message", e);
						WebClient.this.requestException.set(e);
						setSessionState(SessionState.Failed);
					}
					throw new IOException("Unable to write message", e);
				}
			}
		} // +writeTo

		/**
		 * Called from requestHandler. Messages go out in the order they were added, which keeps
		 * each length line directly ahead of its payload.
		 */
		void writeMessage(final byte[] message) {
			this.messageQueue.add(message);
		} // +writeMessage
	}

	/**
	 * Executes an HTTP POST request and handles any exceptions.
	 */
	private class ExecuteRequest implements Runnable {
		HttpPost request;

		ExecuteRequest(final HttpPost request) {
			this.request = request;
		}

		/*
		 * (non-Javadoc)
		 * @see java.lang.Runnable#run()
		 */
		@Override
		public void run() {
			try {
				// This is one of the three countDowns that connectLatch (count 3) waits for in
				// connectImplementation.
				connectLatch.countDown();
				// Blocks while RequestEntity.writeTo streams commands. It returns only when the
				// body loop ends or the request is aborted.
				httpclient.execute(request);
			} catch (final InterruptedIOException e) {
				// An interrupted I/O call means a disconnect is in progress, so the flag is kept
				// for the thread and nothing is logged.
				Thread.currentThread().interrupt();
			} catch (final Throwable t) {
				if (!disconnecting) {
					log.error("Unexpected exception executing request", t);
				}
			} finally {
				// Always counts down disconnectLatch, however execute ended.
				// disconnectImplementation waits for this count.
				disconnectLatch.countDown();
			}
		}
	}

	/**
	 * Handles HTTP request retries.
	 */
	private class RequestRetryHandler implements HttpRequestRetryHandler {
		/**
		 * Determine whether the specified request should be retried.
		 */
		public boolean retryRequest(final IOException exception, final int executionCount, final HttpContext arg2) {
			// executionCount is the number of attempts made so far. A failed request is retried
			// only while connected and not disconnecting, after the first or second attempt, so
			// there are at most three executions.
			return WebClient.this.isConnected() && !WebClient.this.disconnecting && (executionCount <= 2);
		} // retryRequest
	}

	/**
	 * Handles multipart responses containing responses to commands sent to the server.
	 */
	private class CommandResponseHandler implements MultipartHandlerCallback {
		/**
		 * Processes a part of a multipart HTTP response message.
		 * 
		 * @throws Exception
		 */
		public void invoke(final String contentType, final byte[] data, final Map<String, String> parameters)
				throws Exception {
			// Each CommandResponses part is one XML document. Its "response-id" child links it to
			// the callback that queueCommand registered.
			final Element xmlData = XmlUtility.parse(data);
			final String responseId = xmlData.getChildTextTrim(ResponseIdTag);

			if (!StringUtil.isNullOrEmpty(responseId)) {
				// The response id is stripped before the element goes to the callback, so
				// callbacks see only the response payload.
				xmlData.removeChild(ResponseIdTag);
				// remove() rather than get(), so each callback fires at most once and the map does
				// not keep answered ids.
				final EventHandler<CommandResponseEventArgs> callback = commandResponseEventHandlers
						.remove(responseId);

				// A response whose id is unknown or already answered is logged and dropped.
				if (callback != null) {
					ExceptionDetail remoteException = null;
					final Element exceptionElement = xmlData.getChild(ResponseExceptionTag);

					if (exceptionElement != null) {
						final String message = exceptionElement.getChildText(ResponseExceptionMessageTag);
						final String runtimeType = exceptionElement.getChildText(ResponseExceptionRuntimeTag);
						final String stackTrace = exceptionElement.getChildText(ResponseExceptionStackTraceTag);

						remoteException = new ExceptionDetail(message, runtimeType, stackTrace);
					}

					// The callback runs on the UI dispatcher. The remote exception stays null when
					// the response has no "response-exception" child.
					UiDispatcherUtil.beginInvoke(callback, this, new CommandResponseEventArgs(xmlData,
							remoteException));
				} else {
					log.debug("Missing CommandResponseCallback for response-id " + responseId);
				}
			} else {
				log.debug("Command response missing response-id");
				// This throw reaches handleResponse. There the multipart exception event decides
				// whether reading of the back channel stops.
				throw new IllegalStateException("Received a command response with no associated callback");
			}
		}
	}

	/**
	 * Dummy authentication handler does nothing, passing control of authentication to the server.
	 */
	private static class AuthHandler implements AuthenticationHandler {
		/** Do not intercept authentication requests. */
		public Map<String, Header> getChallenges(final HttpResponse response, final HttpContext context)
				throws MalformedChallengeException {
			// Returning no challenges and no scheme turns off HttpClient's own authentication. A
			// 401 or 403 reaches invokeUri, which maps it to AuthenticationException.
			return null;
		}

		/** Do not intercept authentication requests. */
		public boolean isAuthenticationRequested(final HttpResponse response, final HttpContext context) {
			return false;
		}

		/** Do not intercept authentication requests. */
		public AuthScheme selectScheme(final Map<String, Header> arg0, final HttpResponse arg1, final HttpContext arg2)
				throws AuthenticationException {
			return null;
		}
	}

	public static class ConnectionException extends Exception {
		public ConnectionException(final String message, final Throwable cause) {
			super(message, cause);
		}

		public ConnectionException(final String message) {
			super(message);
		}
	}

	public static class BandwidthStatistics {
		BandwidthStatistics(final double minimum, final double maximum, final double average) {
			super();
			this.minimum = minimum;
			this.maximum = maximum;
			this.average = average;
		} // +BandwidthStatistics

		public final double minimum;
		public final double maximum;
		public final double average;
	} // +BandwidthStatistics

	/**
	 * Creates a WebClient with a new cookie store.
	 */
	public WebClient(final Framework framework) {
		// Each WebClient created this way gets its own empty cookie store. Pass a shared store to
		// the other constructor to reuse cookies.
		this(framework, new BasicCookieStore());
	}

	/**
	 * Constructor that creates a WebClient with the specified CookieStore.
	 * 
	 * @param framework
	 *            The framework to use.
	 * @param cookieStore
	 *            Container that stores cookies received from the server.
	 */
	public WebClient(final Framework framework, final CookieStore cookieStore) {
		super();

		this.framework = framework;
		this.connected = new AtomicBoolean(false);
		this.suspended = new AtomicBoolean(false);
		this.stalled = new AtomicBoolean(false);
		this.requestInProgress = new AtomicBoolean(false);
		this.updateServerState = new AtomicBoolean(false);
		this.suppressServerUpdate = new AtomicBoolean(false);
		this.appStateInitialized = new AtomicBoolean(false);
		// Milliseconds. This one value is both the stall timeout in restartKeepAliveTimer and the
		// ping period in startPingTimer.
		this.keepAliveInterval = 5000;
		this.keepAliveMutex = new ReentrantLock();
		// A daemon timer, so it never keeps the JVM alive on its own.
		this.keepAliveTimer = new Timer(true);
		this.handlingKeepAliveInterval = new AtomicBoolean(false);
		// In milliseconds. This is the least gap requestHandler leaves between batches, except for
		// batches that contain UpdateSequenceId.
		this.minimumRequestInterval = 5;
		this.maxRedirects = 5;
		this.mutex = new Object();
		this.parameters = new HashMap<String, String>();
		this.sessionId = UUIDUtil.EmptyUUID;
		this.commandQueue = new LinkedBlockingQueue<Element>();
		this.deferredCommandQueue = new LinkedBlockingQueue<Element>();
		this.commandSequence = new AtomicLong(0);
		this.messageSequence = new AtomicLong(0);
		this.requestQueue = new LinkedBlockingQueue<ServiceRequest>();
		this.handlers = new HashMap<String, MultipartHandlerCallback>();
		this.connectedChanged = new MultiCastEventHandler<EventHandler<EmptyArgs>, EmptyArgs>();
		this.stalledChanged = new MultiCastEventHandler<EventHandler<EmptyArgs>, EmptyArgs>();
		this.requestInProgressChanged = new MultiCastEventHandler<EventHandler<EmptyArgs>, EmptyArgs>();
		this.sessionStateChanged = new MultiCastEventHandler<EventHandler<EmptyArgs>, EmptyArgs>();
		this.minimumRequestIntervalChanged = new MultiCastEventHandler<EventHandler<EmptyArgs>, EmptyArgs>();
		this.multipartHandlerExceptionOccurred = new MultiCastEventHandler<EventHandler<MultipartHandlerExceptionEventArgs>, MultipartHandlerExceptionEventArgs>();

		SchemeRegistry schemeRegistry = new SchemeRegistry();
		// Port 80 is used when an http URL gives no port.
		schemeRegistry.register(new Scheme("http", new PlainSocketFactory(), 80));

		try {
			// If https cannot be set up, only the error is logged, and https URLs then fail when a
			// request runs.
			schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
		} catch (Exception e) {
			log.error("Unable to register 'https' support", e);
		}

		// Skip the 'expect' header.
		HttpParams params = new BasicHttpParams();
		// With expect-continue off, the chunked POST body starts at once instead of waiting for a
		// 100 Continue reply.
		params.setParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE, Boolean.FALSE);
		params.setParameter(ClientPNames.COOKIE_POLICY, CookiePolicy.BEST_MATCH);
		params.setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
		// One session uses several connections to the same host at once: the streaming POST, the
		// back channel and service requests. A per-route limit below three would leave one of them
		// waiting for a connection.
		params.setParameter(ConnManagerPNames.MAX_CONNECTIONS_PER_ROUTE, new ConnPerRouteBean(4));

		// Use a 64K socket buffer size and a 30 second timeout.
		HttpConnectionParams.setSocketBufferSize(params, (64 * 1024));
		// The socket read timeout is 30000 ms.
		HttpConnectionParams.setSoTimeout(params, (30 * 1000));
		// Nagle's algorithm is off, so small command chunks are sent at once rather than held for
		// coalescing.
		HttpConnectionParams.setTcpNoDelay(params, Boolean.TRUE);

		ThreadSafeClientConnManager clientConnectionManager = new ThreadSafeClientConnManager(params, schemeRegistry);

		this.httpclient = new DefaultHttpClient(clientConnectionManager, params);
		this.httpclient.setTargetAuthenticationHandler(new AuthHandler());
		this.httpclient.setCookieStore(cookieStore);
		this.httpclient.setHttpRequestRetryHandler(new RequestRetryHandler());

		this.sessionState = SessionState.Unknown;

		// When the framework's state-initialized flag changes, a NullCommand is queued. This wakes
		// requestHandler from take() so it can act on the new flag.
		this.framework.addIsStateInitializedHandler(new EventHandler<EmptyArgs>() {
			@Override
			public void invoke(final Object sender, final EmptyArgs eventArgs) {
				WebClient.this.appStateInitialized.set(WebClient.this.framework.isStateInitialized());
				queueCommand(CommandFilter.NullCommand);
			}
		});

		acquireException = new AtomicReference<Throwable>();
		requestException = new AtomicReference<Throwable>();
		responseException = new AtomicReference<Throwable>();
		commandResponseEventHandlers = new ConcurrentHashMap<String, EventHandler<CommandResponseEventArgs>>();

		// Registered here in the constructor, so the "CommandResponses" name is always taken. A
		// second addMultipartHandler for it throws.
		addMultipartHandler("CommandResponses", new CommandResponseHandler());

		// These profilers are stopped only by dispose().
		this.mbps = new RateProfiler(1000);
		this.requestBuilding = new EventProfiler(1000);
		this.responseHandlers = new EventProfiler(1000);
		this.responseParsing = new EventProfiler(1000);

		sessionStorage = new SessionStorage(this);
	} // +WebClient

	private static final String UpdateSequenceIdName = "UpdateSequenceId";

	private volatile HttpPost backChannelRequest;

	private HttpContext clientContext;

	private volatile CountDownLatch connectLatch;

	private volatile CountDownLatch disconnectLatch;

	private volatile boolean disconnecting;

	private boolean filterCommands;

	private volatile TimerTask keepAliveTimerTask;

	private volatile boolean performanceLoggingEnabled;

	private volatile Timer pingTimer;

	private volatile HttpPost postRequest;

	private volatile Thread postThread;

	private volatile Thread requestThread;

	private volatile Thread responseThread;

	private volatile Thread serviceThread;

	private URI sessionURI;

	private final Framework framework;

	private final AtomicBoolean connected;

	private final AtomicBoolean suspended;

	/**
	 * Whether communication with the server has been stalled because timeout has been exceeded.
	 */
	private final AtomicBoolean stalled;

	/**
	 * Whether a request to the server is currently executing.
	 */
	private final AtomicBoolean requestInProgress;

	/**
	 * Used by requestHandler to control sending of state difference to the server.
	 */
	private final AtomicBoolean updateServerState;

	private final AtomicBoolean suppressServerUpdate;

	/**
	 * Whether application state is loaded into the framework state system.
	 */
	private final AtomicBoolean appStateInitialized;

	private final long keepAliveInterval;

	private final ReentrantLock keepAliveMutex;

	private volatile Timer keepAliveTimer;

	/**
	 * Whether the WebClient is currently processing a keep alive interval.
	 */
	private final AtomicBoolean handlingKeepAliveInterval;

	/**
	 * Minimum interval in milliseconds before requesting for a state update if the request is queued.
	 */
	private volatile long minimumRequestInterval;

	/**
	 * Maximum number of redirects to follow when initially joining an application session.
	 */
	private volatile int maxRedirects;

	private final Object mutex;

	/**
	 * The query parameters that were passed to the session URL.
	 */
	private final Map<String, String> parameters;

	private UUID sessionId;

	/**
	 * Queue of commands to be sent to the server.
	 */
	private final BlockingQueue<Element> commandQueue;

	/**
	 * Queue of commands that are deferred until a state update is sent to the server.
	 */
	private final BlockingQueue<Element> deferredCommandQueue;

	private final AtomicLong commandSequence;

	/**
	 * The number of messages sent by the server.
	 */
	private final AtomicLong messageSequence;

	/**
	 * Queue of service requests to be sent to the server.
	 */
	private final BlockingQueue<ServiceRequest> requestQueue;

	/**
	 * Contains one entry per multi-part handler.
	 */
	private final Map<String, MultipartHandlerCallback> handlers;

	private final MultiCastEventHandler<EventHandler<EmptyArgs>, EmptyArgs> connectedChanged;

	private final MultiCastEventHandler<EventHandler<EmptyArgs>, EmptyArgs> stalledChanged;

	private final MultiCastEventHandler<EventHandler<EmptyArgs>, EmptyArgs> requestInProgressChanged;

	private final MultiCastEventHandler<EventHandler<EmptyArgs>, EmptyArgs> sessionStateChanged;

	private final MultiCastEventHandler<EventHandler<EmptyArgs>, EmptyArgs> minimumRequestIntervalChanged;

	private final MultiCastEventHandler<EventHandler<MultipartHandlerExceptionEventArgs>, MultipartHandlerExceptionEventArgs> multipartHandlerExceptionOccurred;

	private final DefaultHttpClient httpclient;

	/**
	 * The executing state of the web client. This should only be updated with the {@link #setSessionState(SessionState)}
	 * method.
	 */
	private volatile SessionState sessionState;

	private final AtomicReference<Throwable> acquireException;

	private final AtomicReference<Throwable> requestException;

	private final AtomicReference<Throwable> responseException;

	private final Map<String, EventHandler<CommandResponseEventArgs>> commandResponseEventHandlers;

	/**
	 * Profiler for network transmission bandwidth consumption.
	 */
	private final RateProfiler mbps;

	/**
	 * Profiler for the command queue drain and request assembly.
	 */
	private final EventProfiler requestBuilding;

	/**
	 * Profiler for dispatching of multi-part response handlers.
	 */
	private final EventProfiler responseHandlers;

	/**
	 * Profiler for receiving and unpacking the multi-part response.
	 */
	private final EventProfiler responseParsing;

	/**
	 * Supports the suspend feature.
	 */
	private final SessionStorage sessionStorage;

	final void setCommandFilteringEnabled(final boolean value) {
		this.filterCommands = value;
	} // +setCommandFilteringEnabled

	/**
	 * Sends commands to the server.
	 */
	private void requestHandler() {
		// Body of the request thread. It builds and sends command batches until interrupted, then
		// resets the queues and counters.
		log.debug("requestHandler startup " + Thread.currentThread());
		startPingTimer();

		final LinkedList<Element> commands = new LinkedList<Element>();
		// Starts one interval in the past, so the first batch is not held back by the
		// minimum-interval check.
		long lastRequestTime = MonotonicTimeUtil.currentTimeMillis() - this.minimumRequestInterval;
		long elapsedTime = 0;
		boolean stateRequest = false;
		final Thread currentThread = Thread.currentThread();

		// Commands go to the "/app/in/" form of the session URL. For example,
		// ".../calrinor/app/a/b/c/7" becomes ".../calrinor/app/in/a/b/c/7".
		postRequest = new HttpPost(this.sessionURI.toString().replace("/app/", "/app/in/"));
		final RequestEntity entity = new RequestEntity();
		entity.setContentType("text/xml");
		// Chunked encoding is what lets one POST carry an open-ended series of messages.
		entity.setChunked(true);
		postRequest.setEntity(entity);
		// The POST runs on its own thread because execute() blocks for the life of the connection.
		// This thread only feeds the entity.
		this.postThread = startDaemonThread("Execute HTTP POST thread", new ExecuteRequest(postRequest));

		// This is this thread's share of connectLatch. It happens only after the POST thread has
		// been started.
		connectLatch.countDown();

		while (!currentThread.isInterrupted()) {
			final TimedEventProfiler profiler = requestBuilding.begin();

			try {
				// The wait is shortened by the time already spent. With an interval of 5 and 2 ms
				// elapsed, the next poll waits at most 3 ms.
				drainAllCommands(commands, this.minimumRequestInterval - elapsedTime);

				// OR-ing with the old value keeps a pending state request alive across passes that
				// wait out the interval.
				stateRequest = this.updateServerState.compareAndSet(true, false) || stateRequest;

				if (stateRequest || !commands.isEmpty()) {
					// A batch holding a command named UpdateSequenceId is sent at once and skips
					// the minimum-interval throttle.
					if (!containsUpdateSequenceId(commands)) {
						// Elapsed time adds up over passes, because the finally block resets
						// lastRequestTime on every pass, including those that continue.
						elapsedTime += MonotonicTimeUtil.currentTimeMillis() - lastRequestTime;

						// continue still runs the finally block. The gathered commands stay in the
						// list for the next pass.
						if (elapsedTime < this.minimumRequestInterval) {
							// Wait until the minimum request interval has elapsed.
							continue;
						}
					}

					// Once past the throttle, the elapsed time starts again from zero for the next
					// batch.
					elapsedTime = 0;

					setRequestInProgress(true);

					if (this.filterCommands) {
						final CommandFilter filter = this.framework.getCommandFilter();

						if (filter != null) {
							// The filter may change the list in place before the deferred commands
							// are added, so deferred commands are never filtered.
							filter.filterCommands(commands);
						}
					}

					// Append all of the deferred commands.
					this.deferredCommandQueue.drainTo(commands);

					// A state diff is sent only after the framework state has been initialized.
					// Until then a pending stateRequest is kept for later.
					if (this.appStateInitialized.get() && stateRequest) {
						final Element differencesElement = this.framework.getState().difference();
						final List<?> differencesList = differencesElement.getChildren();

						if (!differencesList.isEmpty()) {
							final Element changeCommand = new Command("ChangeState");
							changeCommand.addContent(new TextElement("sequence", String.valueOf(this.commandSequence
									.getAndIncrement())));
							changeCommand.addContent(differencesElement);
							// ChangeState goes to the head of the list, so the server applies the
							// state diff before the commands in the same batch, deferred ones
							// included.
							commands.addFirst(changeCommand);
						}

						// Cleared even when the diff was empty, so an empty diff does not keep
						// starting new batches.
						stateRequest = false;
					}

					if (!commands.isEmpty()) {
						if (log.isTraceEnabled()) {
							log.trace("executing " + commands.size() + " commands");
						}

						final String request = formatRequest(commands);
						// formatRequest already empties the list. This call keeps it empty even if
						// formatting throws.
						commands.clear();

						if (request != null) {
							final byte[] payload = request.getBytes(UTF8);
							// Each message is framed as a decimal byte length, CRLF, then the
							// UTF-8 payload. For example, a 120-byte payload is preceded by
							// "120\r\n", 125 bytes in all.
							final String lengthText = String.format("%d\r\n", payload.length);
							final byte[] length = lengthText.getBytes(UTF8);
							entity.writeMessage(length);
							entity.writeMessage(payload);
							// The framing bytes count toward the bandwidth figure too. The 125
							// bytes above add 125 / 131072, about 0.00095 megabits.
							mbps.appendRelativeChange((payload.length + length.length) / BytesPerMegabit);
						}
					}
				}
			} catch (final InterruptedException ex) {
				// The interrupt flag is set again, so the while condition ends the loop after the
				// finally block runs.
				currentThread.interrupt();
			} catch (final Throwable e) {
				log.warn("http handler exception", e);
				this.requestException.set(e);
				// Any other failure stops the request thread for good, and the session is marked
				// Failed.
				setSessionState(SessionState.Failed);
				break;
			} finally {
				// Runs on every pass, including idle ones, so requestInProgress never stays true
				// after a batch.
				setRequestInProgress(false);
				lastRequestTime = MonotonicTimeUtil.currentTimeMillis();
				profiler.end();
			}
		}

		// State that belongs to one connection is reset here, so a later connect starts from
		// sequence 0 with empty queues.
		this.requestInProgress.set(false);
		this.updateServerState.set(false);
		this.suppressServerUpdate.set(false);
		this.appStateInitialized.set(false);
		this.commandQueue.clear();
		this.deferredCommandQueue.clear();
		this.commandSequence.set(0);
		this.messageSequence.set(0);

		// This is the request thread's countDown on disconnectLatch.
		disconnectLatch.countDown();
		log.debug("http handler shutdown " + Thread.currentThread());
	} // +requestHandler

	/**
	 * Retrieves all entries from the command queue (waiting if necessary).
	 * 
	 * @param commands
	 *            List class representing the command queue.
	 * @param timeout
	 *            Time in milliseconds to wait for the queue to become non-empty.
	 * @throws InterruptedException
	 *             A timeout occurred waiting for requests.
	 */
	final void drainAllCommands(final List<Element> commands, final long timeout)
			throws InterruptedException {
		final Element firstCommand;

		// With commands already waiting, only a bounded poll is done, so the throttle check can
		// run again. With none, the thread blocks until something arrives.
		if (commands.size() > 0) {
			// At least one command is queued for execution, so wait until the specified timeout for additional input.
			firstCommand = commandQueue.poll(timeout, TimeUnit.MILLISECONDS);
		} else {
			// Block until an input is available.
			firstCommand = commandQueue.take();
		}

		if (firstCommand != null) {
			commands.add(firstCommand);
			// Takes everything queued behind the first command without waiting, so one batch
			// carries all commands available at that moment.
			commandQueue.drainTo(commands);
		}
	} // +drainAllCommands

	/**
	 * Detects whether or specified command list contains an UpdateSequenceId command.
	 * 
	 * @param commands
	 *            List class representing a command queue.
	 * @return Whether the specified command list contains an UpdateSequenceId command.
	 */
	private boolean containsUpdateSequenceId(final List<Element> commands) {
		for (final Element command : commands) {
			// This matches on the element name, not on the "__Type" text that Command stores.
			final String type = command.getName();

			if (type.equals(UpdateSequenceIdName)) {
				return true;
			}
		}

		return false;
	} // +containsUpdateSequenceId

	/**
	 * Handles server responses.
	 */
	private void responseHandler() {
		// The back channel uses the "/app/out/" form of the session URL. The appId query parameter
		// is added to it when the connection had one.
		String uri = this.sessionURI.toString().replace("/app/", "/app/out/");
		final String appId = this.parameters.get("appId");

		if (appId != null) {
			uri = uri + "?appId=" + appId;
		}

		if (log.isDebugEnabled()) {
			log.debug("responseHandler connecting backchannel on URI " + uri);
		}

		try {
			backChannelRequest = new HttpPost(uri);

			final HttpResponse response = this.httpclient.execute(this.backChannelRequest);
			// Counted down only after execute() returns response headers. If execute throws,
			// connectImplementation waits out its full 5 s.
			connectLatch.countDown();
			final StatusLine status = response.getStatusLine();
			final int statusCode = status.getStatusCode();

			if (statusCode == 200) {
				final HttpEntity entity = response.getEntity();
				final InputStream responseStream = entity.getContent();
				log.debug("Reading backchannel response");
				// Returns only when the stream ends or a handler aborts, so this call takes up the
				// response thread for the whole session.
				handleResponse(responseStream);
				if (!this.disconnecting) {
					log.debug("Back channel closed unexpectedly");
				}
			} else {
				log.debug("Unable to connect backchannel: " + status.getReasonPhrase());
			}
		} catch (Throwable ex) {
			// Errors caused by our own disconnect are ignored. Any other error fails the session
			// and aborts the back channel request.
			if (!this.disconnecting) {
				log.debug("Unexpected back channel exception", ex);
				this.responseException.set(ex);
				setSessionState(SessionState.Failed);
				if (backChannelRequest != null) {
					backChannelRequest.abort();
				}
			}
		}
		// Always reached, even after a failure, and counts the response thread toward
		// disconnectLatch.
		disconnectLatch.countDown();
		log.debug("exiting responseHandler");
	}

	final void handleResponse(final InputStream responseStream) throws Throwable {
		// The keep-alive countdown starts once the back channel opens. If no sequence-id part
		// arrives within keepAliveInterval, the client becomes stalled.
		restartKeepAliveTimer();
		final SimpleMimeReader reader = new SimpleMimeReader(responseStream);
		// The first line is thrown away. The second line is taken as the part boundary for the
		// rest of the stream.
		reader.readLine(); // Dispose of message header
		final String boundary = reader.readLine();

		if (boundary == null) {
			throw new Exception("Missing boundary in multipart response.");
		}

		while (!reader.isEndOfStream()) {
			final TimedEventProfiler profiler = responseParsing.begin();
			int contentLength;
			String contentDescription;
			String contentParameter;
			Map<String, String> parameters;
			String contentType;
			byte[] data;

			try {
				final MimeHeaders mimeHeaders = reader.readHeaders();
				contentLength = mimeHeaders.getContentLength();

				// A part without a usable length is skipped. continue also skips skipBoundary, so
				// the next headers are read straight away.
				if (contentLength < 0) {
					continue;
				}

				contentDescription = mimeHeaders.getContentDescription();
				contentParameter = mimeHeaders.getContentParameters();
				parameters = ParameterMap.parse(contentParameter);
				contentType = mimeHeaders.getContentType();
				data = reader.readBytes(contentLength);
			} finally {
				profiler.end();
			}

			if (log.isTraceEnabled()) {
				log.trace("read part " + contentDescription + " param '" + contentParameter + "' type "
						+ contentType + " length " + contentLength);
			}

			// Sequence-id parts are the server's heartbeat. Each one clears the stalled state and
			// restarts the keep-alive timer.
			if (StringUtil.equal(contentType, "text/x-calrinor-message-sequence-id")) {
				setStalled(false);

				try {
					final String text = new String(data, UTF8);
					// A body that is not a number is logged, and the old sequence value is kept.
					messageSequence.set(Integer.parseInt(text));

					if (log.isTraceEnabled()) {
						log.trace("Sequence id updated: " + messageSequence.get());
					}
				} catch (final NumberFormatException ex) {
					log.debug("Error parsing text/x-calrinor-message-sequence-id", ex);
				}

				restartKeepAliveTimer();
			} else {
				final MultipartHandlerCallback handler;

				// handlers is a plain HashMap that other threads can change, so every access takes
				// mutex.
				synchronized (this.mutex) {
					handler = this.handlers.get(contentDescription);
				}

				// Parts whose description has no registered handler are read and then dropped.
				if (handler != null) {
					final TimedEventProfiler handlerProfiler = responseHandlers.begin();

					try {
						handler.invoke(contentType, data, parameters);
					} catch (final InterruptedException ex) {
						// Interruption is passed straight up, so a disconnect ends the read loop
						// at once.
						throw ex;
					} catch (final Throwable e) {
						log.error("exception dispatching " + contentDescription, e);
						final MultipartHandlerExceptionEventArgs args = new MultipartHandlerExceptionEventArgs(
								e);
						// Blocks until the UI-thread listeners have run, so they can set the abort
						// flag before it is read below.
						onMultipartHandlerExceptionOccurred(args);

						// Only a listener can stop the back channel. By default the failing part
						// is logged and reading goes on.
						if (args.getAbortResponseHandling()) {
							log.debug(
									"An unhandled exception was caught while calling multipart handler", e);
							throw e;
						}
					} finally {
						handlerProfiler.end();
					}
				}
			}

			// Reads past the next boundary line. If the boundary never turns up, the stream is
			// read to its end, and the loop then exits.
			skipBoundary(boundary, reader);
		}
	}

	/**
	 * Seeks for the specified delimiter within the input stream and discards the current read position after the first
	 * occurrence of the specified delimiter. If the end of the stream is reached before the delimiter is discovered, the
	 * read pointer will remain at the stream tail.
	 * 
	 * @exception IOException
	 *                The read operation failed.
	 * @exception IllegalArgumentException
	 *                If reader is null or the boundary is null.
	 */
	private void skipBoundary(final String boundary, final SimpleMimeReader reader) throws IOException {
		if (boundary == null) {
			throw new IllegalArgumentException("boundary cannot be null");
		}

		if (reader == null) {
			throw new IllegalArgumentException("reader cannot be null");
		}

		String line = reader.readLine();

		while ((line != null) && (!StringUtil.equal(line, boundary))) {
			line = reader.readLine();
		}

		// Bytes read for this part, headers included, go to the mbps profiler. The count is then
		// reset for the next part.
		mbps.appendRelativeChange(reader.getNumBytesRead() / BytesPerMegabit);
		reader.clearNumBytesRead();
	} // +skipBoundary

	public CookieStore getCookieStore() {
		return this.httpclient.getCookieStore();
	} // +getCookieStore

	/**
	 * Sets the client stalled state.
	 * 
	 * @param stalled
	 *            Whether the app is stalled.
	 */
	private void setStalled(final boolean stalled) {
		// The change is signalled only on a real transition. Entering the stalled state also sets
		// the session state to Stalled. Leaving it does not change the session state.
		if (this.stalled.compareAndSet(!stalled, stalled)) {
			onStalledChanged(EmptyArgs.getInstance());

			if (stalled) {
				setSessionState(SessionState.Stalled);
			}
		}
	} // +setStalled

	/**
	 * Sets and signals the request in progress state.
	 * 
	 * @param requestInProgress
	 *            Whether a request is currently in progress.
	 */
	private void setRequestInProgress(final boolean requestInProgress) {
		// Listeners are notified only when the value actually flips, even though requestHandler
		// calls this on every pass.
		if (this.requestInProgress.compareAndSet(!requestInProgress, requestInProgress)) {
			onRequestInProgressChanged(EmptyArgs.getInstance());
		}
	} // +setRequestInProgress

	/**
	 * Queues a deferred Log command.
	 * 
	 * @param level
	 *            Log level
	 * @param text
	 *            Message text.
	 */
	public final void queueLogCommand(final String text, final String level) {
		final Map<String, Object> parameters = new HashMap<String, Object>();
		parameters.put("Level", level);
		parameters.put("Message", text);
		// Log commands are always deferred. They reach the server only after commands from the
		// main queue that are drained into the same batch.
		queueCommand("Log", parameters, true);
	} // +queueLogCommand

	/**
	 * Collects commands from the specified queue and formats them into an XML request.
	 * 
	 * @param commands
	 *            Source queue.
	 * @return An XML string representing the specified commands.
	 */
	final String formatRequest(final LinkedList<Element> commands) {
		final Element commandsElement = new Element("commands");

		while (!commands.isEmpty()) {
			final Element command = commands.remove();

			// NullCommand only wakes requestHandler. It is never sent, and a batch of nothing but
			// NullCommands formats to an empty "commands" element.
			if ((command != null) && (command != CommandFilter.NullCommand)) {
				// A JDOM element can have only one parent. detach() lets the same command be moved
				// under the new "commands" element.
				command.detach();
				commandsElement.addContent(command);
			}
		}

		return XmlUtility.format(commandsElement, null, true);
	} // +formatRequest

	/**
	 * Creates a command element.
	 * 
	 * @param type
	 *            The command type.
	 * @return The command element.
	 */
	private Element createCommand(final String type) {
		if (StringUtil.isNullOrEmpty(type)) {
			throw new IllegalArgumentException("type cannot be null or empty");
		}

		return new Command(type);
	} // +createCommand

	/**
	 * Adds the specified command to the tail of the command queue.
	 * 
	 * @param command
	 *            The command to enqueue.
	 */
	private void queueCommand(final Element command) {
		queueCommand(command, false,null);
	} // +queueCommand

	private void queueCommand(final Element command, final EventHandler<CommandResponseEventArgs> callback) {
		queueCommand(command, false, callback);
	} // +queueCommand

	/**
	 * Adds the specified command to the tail of the command queue.
	 * 
	 * @param command
	 *            The command to enqueue.
	 * @param deferInvocation
	 *            Whether server-side invocation of the command should be deferred until a state update event has been
	 *            raised.
	 */
	private void queueCommand(final Element command, final boolean deferInvocation, final EventHandler<CommandResponseEventArgs> callback) {
		if (command == null) {
			throw new IllegalArgumentException("command cannot be null");
		}

		// While not connected, commands are dropped silently. Nothing is queued and no sequence
		// number is used.
		if (isConnected()) {
			// NullCommand skips numbering and response ids, because formatRequest removes it
			// before sending.
			if (command == CommandFilter.NullCommand) {
				this.commandQueue.add(command);
			} else {
				final String type = XmlUtility.getText(command, "__Type");

				// A Ping is dropped whenever other commands are waiting, because those commands
				// already count as activity.
				if (!type.equals("Ping") || (this.commandQueue.size() <= 0)) {
					// Every command that is sent gets the next sequence number, taken when it is
					// queued. Numbers go back to 0 when requestHandler exits.
					command.addContent(new TextElement("sequence", String.valueOf(this.commandSequence
							.getAndIncrement())));

					if (callback != null) {
						// A command may carry only one response id. If it already has one and a
						// callback is passed, IllegalStateException is thrown.
						if (!XmlUtility.childExists(command, ResponseIdTag)) {
							final String id = UUID.randomUUID().toString();
							
							// The callback is registered before the command is queued, so a
							// response can never arrive before its handler exists.
							this.commandResponseEventHandlers.put(id, callback);
							command.addContent(XmlUtility.createElement(ResponseIdTag, id));
						} else {
							throw new IllegalStateException(
									"command already contains a response-id child element");
						}
					}

					// Deferred commands wait in their own queue. requestHandler adds them only
					// when a batch is already being sent.
					if (deferInvocation) {
						this.deferredCommandQueue.add(command);
					} else {
						this.commandQueue.add(command);
					}
				}
			}
		}
	} // +queueCommand

	public final int getMaxRedirects() {
		return this.maxRedirects;
	} // +getMaxRedirects

	/**
	 * Sets the maxRedirects (number of redirection attempts to attempt before erroring out).
	 * 
	 * @param maxRedirects
	 *            The number of redirection attempts to try before abandoning the connection. Defaults to 5 if not
	 *            specified.
	 */
	public final void setMaxRedirects(final int maxRedirects) {
		// Must be positive. The redirect loop in acquireSessionUri depends on the count reaching
		// zero.
		if (maxRedirects <= 0) {
			throw new IllegalArgumentException("maxRedirects must be greater than zero");
		}

		if (this.maxRedirects != maxRedirects) {
			this.maxRedirects = maxRedirects;
		}
	} // +setMaxRedirects

	public final long getMinimumRequestInterval() {
		return this.minimumRequestInterval;
	} // +getMinimumRequestInterval

	/**
	 * Sets the minimumRequestInterval (the minimum interval in milliseconds before requesting for a state update if the
	 * request is queued). Defaults to 5 if not speified.
	 * 
	 * @param minimumRequestInterval
	 */
	public final void setMinimumRequestInterval(final long minimumRequestInterval) {
		// Must be positive. requestHandler reads the value again on every pass, so a change takes
		// effect on the next wait.
		if (minimumRequestInterval <= 0) {
			throw new IllegalArgumentException("minimumRequestInterval must be greater than zero");
		}

		if (this.minimumRequestInterval != minimumRequestInterval) {
			this.minimumRequestInterval = minimumRequestInterval;
			UiDispatcherUtil.invoke(this.minimumRequestIntervalChanged, this, EmptyArgs.getInstance());
		}
	} // +setMinimumRequestInterval

	/**
	 * Gets the connected state.
	 * 
	 * @return True if the client is connected to an application session.
	 */
	public final boolean isConnected() {
		return this.connected.get();
	} // +isConnected

	public final boolean isSuspended() {
		return this.suspended.get();
	} // +isSuspended

	public final boolean isStalled() {
		return this.stalled.get();
	} // +isStalled

	/**
	 * @return the sessionState
	 */
	public final SessionState getSessionState() {
		return this.sessionState;
	}

	/**
	 * @param sessionState
	 *            the sessionState
	 */
	final void setSessionState(final SessionState sessionState) {
		// The volatile write is made under mutex. The listeners are told after the lock is
		// released.
		if (this.sessionState != sessionState) {
			synchronized (this.mutex) {
				this.sessionState = sessionState;
			}

			UiDispatcherUtil.invoke(this.sessionStateChanged, this, EmptyArgs.getInstance());
		}
	}

	public Throwable getAcquireException() {
		return acquireException.get();
	}

	public Throwable getRequestException() {
		return requestException.get();
	}

	public Throwable getResponsetException() {
		return responseException.get();
	}

	/**
	 * Whether a request is currently in progress.
	 * 
	 * @return Whether a request is currently in progress.
	 */
	public final boolean isRequestInProgress() {
		return this.requestInProgress.get();
	} // +isRequestInProgress

	public final boolean isPerformanceLoggingEnabled() {
		return this.performanceLoggingEnabled;
	} // +isPerformanceLoggingEnabled

	public final void setPerformanceLoggingEnabled(final boolean value) {
		this.performanceLoggingEnabled = value;
	} // +setPerformanceLoggingEnabled

	public final URI getSessionURI() {
		return this.sessionURI;
	} // +getSessionURI

	/**
	 * @return service id portion of the session URI.
	 */
	public final UUID getSessionId() {
		return this.sessionId;
	} // +getSessionId

	/**
	 * Gets the session storage instance for this service.
	 * 
	 * @return The session's in-memory storage instance
	 */
	public final SessionStorage getSessionStorage() {
		return this.sessionStorage;
	} // +getSessionStorage

	public final Map<String, String> getParameters() {
		return this.parameters;
	} // +getParameters

	public final void addConnectedChangedHandler(final EventHandler<EmptyArgs> handler) {
		this.connectedChanged.add(handler);
	} // +addConnectedChangedHandler

	public final void removeConnectedChangedHandler(final EventHandler<EmptyArgs> handler) {
		this.connectedChanged.remove(handler);
	} // +removeConnectedChangedHandler

	/**
	 * Adds an event handler that is called whenever the WebClient is put into a stalled state.
	 * 
	 * @param handler
	 *            The event handler to add.
	 */
	public final void addStalledChangedHandler(final EventHandler<EmptyArgs> handler) {
		this.stalledChanged.add(handler);
	} // +addStalledChangedHandler

	/**
	 * Removes a registered stalled changed event handler.
	 * 
	 * @param handler
	 *            The registered event handler to remove.
	 */
	public final void removeStalledChangedHandler(final EventHandler<EmptyArgs> handler) {
		this.stalledChanged.remove(handler);
	} // +removeStalledChangedHandler

	/**
	 * Adds an event handler that is called whenever the WebClient.RequestInProgress state changes.
	 * 
	 * @param handler
	 *            The event handler to add.
	 */
	public final void addRequestInProgressChangedHandler(final EventHandler<EmptyArgs> handler) {
		this.requestInProgressChanged.add(handler);
	} // +addRequestInProgressChangedHandler

	/**
	 * Removes a registered RequestInProgressChanged event handler.
	 * 
	 * @param handler
	 *            The registered event handler to remove.
	 */
	public final void removeRequestInProgressChangedHandler(final EventHandler<EmptyArgs> handler) {
		this.requestInProgressChanged.remove(handler);
	} // +removeRequestInProgressChangedHandler

	public final void addMultipartExceptionHandler(final EventHandler<MultipartHandlerExceptionEventArgs> handler) {
		this.multipartHandlerExceptionOccurred.add(handler);
	} // +addMultipartExceptionHandler

	public final void removMultipartExceptionHandler(final EventHandler<MultipartHandlerExceptionEventArgs> handler) {
		this.multipartHandlerExceptionOccurred.remove(handler);
	} // +removMultipartExceptionHandler

	public final void addSessionStateChangedHandler(final EventHandler<EmptyArgs> handler) {
		this.sessionStateChanged.add(handler);
	} // +addSessionStateChangedHandler

	public final void removeSessionStateChangedHandler(final EventHandler<EmptyArgs> handler) {
		this.sessionStateChanged.remove(handler);
	} // +removeStateChangedHandler

	public final void addMinimumRequestIntervalChangedHandler(final EventHandler<EmptyArgs> handler) {
		this.minimumRequestIntervalChanged.add(handler);
	} // +addMinimumRequestIntervalChangedHandler

	public final void removeMinimumRequestIntervalChangedHandler(final EventHandler<EmptyArgs> handler) {
		this.minimumRequestIntervalChanged.remove(handler);
	} // +removeMinimumRequestIntervalChangedHandler

	/**
	 * Invokes registered connected changed event handlers.
	 */
	private void onConnectedChanged(final EmptyArgs args) {
		UiDispatcherUtil.invoke(this.connectedChanged, this, args);
	} // +onConnectedChanged

	/**
	 * Invokes registered stalled changed event handlers.
	 */
	private void onStalledChanged(final EmptyArgs args) {
		UiDispatcherUtil.invoke(this.stalledChanged, this, args);
	} // +onStalledChanged

	/**
	 * Invokes registered event handlers when a request to the server is started or completes.
	 */
	private void onRequestInProgressChanged(final EmptyArgs args) {
		UiDispatcherUtil.invoke(this.requestInProgressChanged, this, args);
	} // +onRequestInProgressChanged

	/**
	 * Invoked when an unhandled multipart exeception occurs in a multipart handler.
	 */
	private void onMultipartHandlerExceptionOccurred(final MultipartHandlerExceptionEventArgs args) {
		// Unlike the other events, this one waits for the UI dispatcher to finish. The
		// handleResponse thread needs the listeners' abort decision.
		final CountDownLatch latch = new CountDownLatch(1);

		UiDispatcherUtil.invoke(new Action() {
			public void invoke() {
				WebClient.this.multipartHandlerExceptionOccurred.invoke(this, args);
				latch.countDown();
			}
		});

		try {
			// If interrupted while waiting, the method logs and returns. The interrupt status is
			// not restored.
			latch.await();
		} catch (final InterruptedException ex) {
			log.warn("Unexpected exception", ex);
		}
	} // +onMultipartHandlerExceptionOccurred

	/**
	 * Adds a multi-part handler that can respond to particular multi-part message parts based on the part's type
	 * parameter.
	 * 
	 * @param name
	 *            The type of message this callback can process.
	 * @param handler
	 *            The multi-part HTTP message callback delegate that handles the specified MIME type.
	 * @exception IllegalArgumentException
	 *                name is null or empty or callback is null or a handler has already been added for the specified
	 *                name.
	 */
	public final void addMultipartHandler(final String name, final MultipartHandlerCallback handler) {
		if (StringUtil.isNullOrEmpty(name)) {
			throw new IllegalArgumentException("name cannot be null or empty");
		}

		if (handler == null) {
			throw new IllegalArgumentException("handler cannot be null");
		}

		// The hook runs before the duplicate check. It is called even when registration then
		// fails.
		onAddMultipartHandler(name, handler);

		synchronized (this.mutex) {
			// Names are unique. A second handler for the same name is refused rather than
			// replacing the first.
			if (this.handlers.get(name) != null) {
				throw new IllegalArgumentException("Handler for the specified name '" + name + "'already exists.");
			}

			log.debug("Registering multipart handler: " + name);
			this.handlers.put(name, handler);
		}
	} // +addMultipartHandler

	/**
	 * Override used by derivative WebClients to do any custom multipart handler registration processing.
	 */
	void onAddMultipartHandler(final String name, final MultipartHandlerCallback handler) {
		// Custom behavior goes here.
	} // +onAddMultipartHandler

	/**
	 * Removes the multi-part message callback handler with the specified name.
	 * 
	 * @param name
	 *            The name of the handler to remove.
	 * @return Whether the handler was removed.
	 */
	public final boolean removeMultipartHandler(final String name) {
		if (StringUtil.isNullOrEmpty(name)) {
			throw new IllegalArgumentException("name cannot be null or empty");
		}

		synchronized (this.mutex) {
			return this.handlers.remove(name) != null;
		}
	} // +removeMultipartHandler

	/**
	 * Gets a query parameter with the specified named.
	 * 
	 * @param name
	 *            The name of the parameter to get.
	 * @param defaultValue
	 *            The default value to return if the parameter does not exist.
	 * @return The query parameter.
	 */
	public final String getParameter(final String name, final String defaultValue) {
		final String result = this.parameters.get(name);

		if (result != null) {
			return result;
		} else {
			return defaultValue;
		}
	} // +getParameter

	/**
	 * Gets the storage URL.
	 * 
	 * @param resourceId
	 *            The resource ID.
	 * @return The resource URL.
	 */
	public String getResourceUrl(final UUID resourceId) {
		// Storage resources are read through the "/app/in/" form of the session URL, followed by
		// "/storage/" and the resource id.
		return String.format("%s/storage/%s", this.sessionURI.toString().replace("/app/", "/app/in/"), resourceId);
	} // +getResourceUrl

	// Session sharing API

	/**
	 * Asynchronously requests a share URL from the server.
	 * <p>
	 * The {@code password} parameter specifies a password collaborative viewers must specify when joining the session
	 * using the returned {@code shareUrl}. If {@code password} is empty, no password will be required to join.
	 * </p>
	 * <p>
	 * The {@code descriptor} parameter allows a descriptor to be added to the share URL to facilitate identification of
	 * the application session.
	 * </p>
	 * <p>
	 * The {@code timeoutMs} parameter defines the maximum number of milliseconds before the share URL will be
	 * invalidated and no longer admits collaborative viewers to the session.
	 * </p>
	 * <p>
	 * The {@code criteria} parameter specifies which participant role(s) may join the session.
	 * 
	 * @param password
	 *            The password to required to join the application session. If empty, a password will not be required.
	 * @param descriptor
	 *            An optional descriptor that appears in the shareUrl event.
	 * @param timeoutMs
	 *            The interval in milliseconds before the share URL expires.
	 * @param criteria
	 *            The required participant role for this share URL.
	 * @param callback
	 *            The event handler to be invoked when the server has completed generation of the share URL.
	 */
	public void getSessionShareUrlAsync(final String password, final String descriptor, final long timeoutMs,
			final String criteria, final GetSessionShareUrlCallback callback) {
		if (callback == null) {
			throw new IllegalArgumentException("callback cannot be null");
		}

		final AppShare request = new AppShare(this.sessionURI);
		request.setPassword(password);
		request.setDescriptor(descriptor);
		request.setTimeoutMs(timeoutMs);
		request.setCriteria(criteria);

		// The connection URL always contains "?name=". If the session had no "name" parameter, the
		// value is the text "null".
		String connectionUrl = this.sessionURI.toString() + "?name=" + this.parameters.get("name");

		if (this.parameters.containsKey("appId")) {
			connectionUrl += ("&appId=" + this.parameters.get("appId"));
		}

		final Element xmlObject = request.getXml();
		final Element urlElement = xmlObject.getChild("connectionUrl");

		// An existing connectionUrl element from the request is overwritten rather than
		// duplicated.
		if (urlElement == null) {
			xmlObject.addContent(XmlUtility.createElement("connectionUrl", connectionUrl));
		} else {
			XmlUtility.setText(urlElement, connectionUrl);
		}

		request.setCompletedHandler(new EventHandler<ServiceRequestCompletedEventArgs>() {
			public void invoke(final Object sender, final ServiceRequestCompletedEventArgs eventArgs) {
				if (eventArgs.getServiceRequest().getStatus() == ServiceRequestStatus.Success) {
					UiDispatcherUtil.beginInvoke(new Action() {
						public void invoke() {
							// The callback runs on the UI dispatcher. On success it gets the URL
							// and a null error; otherwise a null URL and the exception.
							callback.invoke(request.getShareUrl(), null);
						}
					});
				} else {
					UiDispatcherUtil.beginInvoke(new Action() {
						public void invoke() {
							callback.invoke(null, request.getException());
						}
					});
				}
			}
		});

		queueRequest(request);
	} // +getSessionShareUrlAsync

	/**
	 * Asynchronously invalidates the specified share URL based on the role of the caller.
	 * <p>
	 * If the caller is an application layer (collaboration layer 0), the specified share URL is invalidated and deleted.
	 * </p>
	 * <p>
	 * If the caller is an application participant (collaboration layer > 0), the caller is disqualified from the
	 * specified share URL. All participants at the application-layer must invoke this API before the specified share
	 * URL is invalidated and deleted.
	 * </p>
	 * 
	 * @param shareUrl
	 *            The URL to be invalidated.
	 * @param callback
	 *            The method invoked by the server when the operation is complete.
	 * @throws URISyntaxException
	 *             The specified shareUrl is malformed.
	 */
	public void invalidateSessionShareUrlAsync(final String shareUrl, final InvalidateSessionShareUrlCallback callback)
			throws URISyntaxException {
		// A malformed shareUrl throws URISyntaxException here, before anything is queued.
		final DeleteAppShare request = new DeleteAppShare(new URI(shareUrl));
		request
				.setCompletedHandler(new EventHandler<ServiceRequestCompletedEventArgs>() {
					public void invoke(final Object sender, final ServiceRequestCompletedEventArgs eventArgs) {
						UiDispatcherUtil.beginInvoke(new Action() {
							public void invoke() {
								// The callback gets null whether the request succeeded or failed.
								callback.invoke(null);
							}
						});
					}
				});

		queueRequest(request);
	} // +invalidateSessionShareUrlAsync

	/**
	 * Asynchronously asks the server to suspend the session and, on success, disconnects without destroying the
	 * backing session.
	 * 
	 * @param resumePassword
	 *            The password required to resume the session.
	 * @param sessionContext
	 *            The session context to store with the suspended session.
	 * @param callback
	 *            Invoked with the resume URL or the cause of failure.
	 */
	void suspendSessionAsync(final String resumePassword, final Element sessionContext,
			final SuspendSessionCallback callback) {
		if (callback == null) {
			throw new IllegalArgumentException("callback cannot be null");
		}

		if (!isConnected()) {
			throw new IllegalStateException("The client is not connected");
		}

		final SuspendSession request = new SuspendSession(this.sessionURI);
		request.setPassword(resumePassword);
		request.setSessionContext(sessionContext);

		request
				.setCompletedHandler(new EventHandler<ServiceRequestCompletedEventArgs>() {
					public void invoke(final Object sender, final ServiceRequestCompletedEventArgs eventArgs) {
						if (eventArgs.getServiceRequest().getStatus() == ServiceRequestStatus.Success) {
							UiDispatcherUtil.beginInvoke(new Action() {
								public void invoke() {
									try {
										log.debug("Session suspended with resume URL: " + request.getResumeUrl());
										// passing false to disconnectImplementation so the backing session is not
										// destroyed
										disconnectImplementation(false);
										callback.invoke(request.getResumeUrl(), null);
									} catch (Exception e) {
										// If the local disconnect fails, the callback gets the
										// exception instead of the resume URL.
										callback.invoke(null, e);
									}
								}
							});
						} else {
							UiDispatcherUtil.beginInvoke(new Action() {
								public void invoke() {
									log.debug("Session suspension request failed " + request.getException());
									// A failed suspend clears the flag, so the client counts as
									// plainly connected again.
									WebClient.this.suspended.set(false);
									callback.invoke(null, request.getException());
								}
							});
						}
					}
				});

		// The flag is set before the request is queued, so isSuspended is already true while the
		// request is in flight.
		this.suspended.set(true);

		queueRequest(request);
	} // +suspendSessionAsync

	/**
	 * Joins a collaborative session to which a viewer has already been authorized.
	 * <p>
	 * The specified {@code shareUrl} provides the endpoint for the collaborative session.
	 * </p>
	 * <p>
	 * If the the specified share URL requires that a caller provide a password, this must be specified in the
	 * {@code userField} parameter. If no password is required, then {@code userField} should be an empty string.
	 * </p>
	 * 
	 * @param shareUrl
	 *            The share URL as provided by the application controller or collaborator.
	 * @param userField
	 *            A password if required, or an empty string if not.
	 * @throws AuthenticationException
	 * @throws ConnectionException
	 */
	public void joinSession(final URI shareURL, final String userField) throws AuthenticationException,
			ConnectionException {
		if (isConnected()) {
			throw new IllegalStateException("The client is already connected");
		}

		try {
			// Only share URLs are accepted here. connectImplementation refuses them.
			if (!WebClient.isaShareURI(shareURL.toString())) {
				throw new IllegalArgumentException("shareURL does not appear to be a valid share URL");
			}

			log.debug("joinSession shareURL: {}", shareURL.toString());

			// The share id and password are first turned into a resolved session URI. That URI is
			// resolved once more before connecting.
			final URI sessionURI = acquireSessionUriFromShare(shareURL, userField);
			this.connect(this.resolveUri(sessionURI, null, null), null);
		} catch (final ConnectionException ex) {
			this.acquireException.set(ex);
			setSessionState(SessionState.Failed);
			throw ex;
		}
	} // +joinSession

	/**
	 * Resumes the specified application session.
	 * 
	 * @param resumeUrl
	 *            A URL issued by a previous call to
	 *            {@link #suspendSessionAsync(String, Element, SuspendSessionCallback)}.
	 * @param userField
	 *            The resume password, if one is necessary, otherwise an empty string.
	 * @return The server-side session context summary.
	 * @throws AuthenticationException
	 * @throws ConnectionException
	 */
	Element resumeSession(final String resumeUrl, final String userField) throws AuthenticationException,
			ConnectionException {
		// WebClient should be suspended.
		if (!isSuspended()) {
			// Resuming needs the suspended flag that suspendSessionAsync leaves set.
			throw new IllegalStateException("The client is not suspended");
		}
		// is specified resumeUrl valid CalriNor resume url
		try {
			if (!WebClient.isaResumeURI(resumeUrl)) {
				throw new IllegalArgumentException("Specified URL does not appear to be a valid resume url: "
						+ resumeUrl);
			}

			// The password goes as a base64 body to the resume URL. The XML reply holds the
			// "sessionUrl" to reconnect to.
			final String encodedUserField = base64Encode(userField);
			final RestResponse response = this.invokeUri(this.createURI(resumeUrl), null, encodedUserField);
			final Element xmlObject = response.getBody();
			// Cleared before reconnecting. If resumeConnect fails, the client is neither suspended
			// nor connected.
			this.suspended.set(false);
			this.resumeConnect(this.createURI(XmlUtility.getText(xmlObject, "sessionUrl")));

			return xmlObject.getChild("sessionContext");
		} catch (final ConnectionException ex) {
			this.acquireException.set(ex);
			setSessionState(SessionState.Failed);
			throw ex;
		}
	} // +resumeSession

	/**
	 * Argument checking and interim processing for connecting to any application session type.
	 * 
	 * @param sessionURI
	 *            The session URI address.
	 */
	public void connect(final URI sessionURI, final AuthorizationInfo authInfo) throws AuthenticationException,
			ConnectionException {
		if (isConnected()) {
			throw new IllegalStateException("The client is already connected.");
		}

		connectImplementation(sessionURI, null, null, false, authInfo);
	} // +connect

	/**
	 * See {@link #connect(URI, AuthorizationInfo)}.
	 * 
	 * @param sessionURI
	 *            See {@link #connect(URI, AuthorizationInfo)}.
	 * @param startParams
	 *            Optional startup parameters to pass to the service for this application session.
	 */
	public void connect(final URI sessionURI, final Map<String, java.lang.Object> startParams,
			final AuthorizationInfo authInfo) throws AuthenticationException, ConnectionException {
		if (isConnected()) {
			throw new IllegalStateException("The client is already connected.");
		}

		connectImplementation(sessionURI, startParams, null, false, authInfo);
	} // +connect

	/**
	 * See {@link #connect(URI, AuthorizationInfo)}. Specify startup context find by another application.
	 * 
	 * @param sessionURI
	 *            See {@link #connect(URI, AuthorizationInfo)}.
	 * @param context
	 *            A reference to a context that was returned by a different application through the startWithContext()
	 *            call.
	 */
	public void connect(final URI sessionURI, final Element context, final AuthorizationInfo authInfo)
			throws AuthenticationException, ConnectionException {
		if (isConnected()) {
			throw new IllegalStateException("The client is already connected.");
		}

		connectImplementation(sessionURI, null, context, false, authInfo);
	} // +connect

	/**
	 * Connects to a suspended session.
	 * 
	 * @param sessionURI
	 *            The session URI address.
	 * @throws ConnectionException
	 * @throws AuthenticationException
	 */
	private void resumeConnect(final URI sessionURI) throws AuthenticationException, ConnectionException {
		if (isConnected()) {
			throw new IllegalStateException("The client is already connected.");
		}

		connectImplementation(sessionURI, null, null, true, null);
	} // +resumeConnect

	/**
	 * Establishes a web connection with a server, starts a new or resumes an existing application session.
	 * 
	 * @param sessionURI
	 *            The session URI address.
	 * @param startParams
	 *            Optional startup parameters to pass to the service for this application session.
	 * @param context
	 *            A reference to a context that was returned by a different application through the startWithContext()
	 *            call.
	 * @param resume
	 *            Whether an existing session is to be resumed.
	 * @throws ConnectionException
	 * @throws AuthenticationException
	 */
	private void connectImplementation(final URI sessionURI, final Map<String, java.lang.Object> startParams,
			final Element context, final boolean resume, final AuthorizationInfo authInfo)
			throws AuthenticationException, ConnectionException {
		// A second call while Connecting returns without doing anything.
		if (getSessionState() != SessionState.Connecting) {
			log.debug("connecting to " + sessionURI);
			String sessionUri = sessionURI.toString();

			this.acquireException.set(null);
			this.requestException.set(null);
			this.responseException.set(null);

			// Only the main command queue is cleared here. Deferred commands and pending service
			// requests are left as they are.
			clearCommands();
			setStalled(false);
			setSessionState(SessionState.Connecting);

			this.disconnecting = false;

			// Throw out any existing parameters.
			this.parameters.clear();

			// Query parameters of the given URL are kept in parameters, appId among them, before
			// the URL itself is stripped.
			this.parameters.putAll(StringUtil.parseUrlQueryParameters(sessionUri));

			if (!resume) {
				// A resume keeps the old HTTP context, so cookies and state from the earlier
				// connection stay in use. Other connects start a fresh context.
				this.clientContext = new BasicHttpContext();
			}

			// is the URI a direct URI or a share URI
			if (SessionUrlPattern.matcher(sessionUri).find()) {
				// strip query parameters
				sessionUri = sessionUri.contains("?") ? sessionUri.split("\\?")[0] : sessionUri;
				this.sessionURI = this.createURI(sessionUri);
			} else if (WebClient.isaShareURI(sessionUri)) {
				// connection using a share URI is not allowed here
				final Exception ex = new IllegalArgumentException(
						"To join a collaborative session programmatically, use the joinSession API.");
				this.acquireException.set(ex);
				setSessionState(SessionState.Failed);
				return;
			} else {
				try {
					final URI uri = this.acquireSessionUri(this.createURI(sessionUri), authInfo);
					// Only scheme, authority and path are kept. The server's appId query value is
					// carried over into parameters.
					this.sessionURI = this.createURI(uri.getScheme() + "://" + uri.getAuthority() + uri.getPath());
					final Map<String, String> parameters = StringUtil.parseUrlQueryParameters(uri.toString());

					if (parameters.containsKey("appId")) {
						this.parameters.put("appId", parameters.get("appId"));
					}
				} catch (final ConnectionException ex) {
					this.acquireException.set(ex);
					setSessionState(SessionState.Failed);
					throw ex;
				} catch (final AuthenticationException ex) {
					setSessionState(SessionState.Failed);
					throw ex;
				}
			}

			// The last path segment of the session URI becomes the session id.
			this.sessionId = extractSessionId(this.sessionURI.getPath());

			// Count 3: requestHandler, the POST thread (ExecuteRequest) and responseHandler each
			// count down once. The service thread does not take part.
			this.connectLatch = new CountDownLatch(3);

			this.requestThread = startDaemonThread("Client HTTP Request Thread", new Runnable() {
				public void run() {
					requestHandler();
				}
			});

			this.responseThread = startDaemonThread("Client HTTP Response Thread", new Runnable() {
				public void run() {
					responseHandler();
				}
			});

			this.serviceThread = startDaemonThread("Client HTTP Service Request Thread", new Runnable() {
				public void run() {
					executeRequests();
				}
			});

			// After 5 s the connect goes ahead anyway. Only a debug message records that a thread
			// did not report in.
			if (!waitForLatch(this.connectLatch, 5000)) {
				log.debug("Not all threads released latch on connect, and may not have started properly");
			}

			// connected is set only now. queueCommand drops commands while it is false, so
			// ConnectSession or RefreshState must be queued after this.
			this.connected.set(true);
			setSessionState(SessionState.Active);

			if (!resume) {
				if (startParams != null) {
					this.queueCommand("ConnectSession", startParams);
				} else if (context != null) {
					this.queueCommand("ConnectSession", context);
				} else {
					this.queueCommand("ConnectSession");
				}
			} else {
				// A resumed session asks for its state again instead of starting a new session.
				this.queueCommand("RefreshState");
			}

			// Count 4: requestHandler, ExecuteRequest, responseHandler and executeRequests each
			// count down once when they end.
			this.disconnectLatch = new CountDownLatch(4);

			onConnectedChanged(EmptyArgs.getInstance());

			log.debug("connected to " + this.sessionURI);
		}
	} // +connectImplementation

	/**
	 * Creates a daemon thread that will terminate when the JVM exits.
	 * 
	 * @param threadName
	 *            The name to assign to the thread.
	 * @param runnable
	 *            The runnable to execute on the thread.
	 * @return The started thread.
	 */
	private Thread startDaemonThread(final String threadName, final Runnable runnable) {
		final Thread backgroundThread = new Thread(runnable, threadName);
		// Daemon threads, so a session left connected does not keep the JVM alive.
		backgroundThread.setDaemon(true);
		backgroundThread.start();
		return backgroundThread;
	}

	/**
	 * Establishes proof of authorization to join a collaborative session.
	 * 
	 * @param shareURL
	 *            The session's share URL.
	 * @param password
	 *            The password to present in order to join the collaborative session.
	 * @exception AuthenticationException
	 *                The specified session URI requires authentication and authentication failed.
	 * @exception ConnectionException
	 *                An unexpected error occurred while communicating with the server.
	 */
	private URI acquireSessionUriFromShare(final URI shareURL, final String password) throws AuthenticationException,
			ConnectionException {
		final String shareUri = shareURL.toString();
		// The share id is the last path segment, and "/resolveUrl/" is put before it. For example,
		// ".../calrinor/share/ID" becomes ".../calrinor/share/resolveUrl/ID".
		final int start = shareUri.lastIndexOf("/");
		final String shareIdString = shareUri.substring(start + 1);
		String resolveUrlString = shareUri.substring(0, start) + "/resolveUrl/" + shareIdString;
		log.debug("Share resolution URL: {}", resolveUrlString.toString());

		final String encodedPassword = this.base64Encode(password);
		final URI resolveUrl = this.createURI(resolveUrlString);
		return this.resolveUri(resolveUrl, null, encodedPassword);
	} // +acquireSessionUriFromShare

	/**
	 * Base 64 encodes the specified text.
	 * 
	 * @param text
	 *            The text to base 64 encode.
	 * @return The base 64 encoded text.
	 * @throws ConnectionException
	 *             An unexpected error occurred base 64 encoding the specified text.
	 */
	private String base64Encode(final String text) throws ConnectionException {
		try {
			// The text is base64-encoded from its UTF-8 bytes. A null text throws
			// NullPointerException here.
			return new String(Base64.encodeBase64(text.getBytes(UTF8)));
		} catch (final UnsupportedEncodingException ex) {
			throw new ConnectionException("An unexpected error base64 encoding a payload", ex);
		}
	} // +base64Encode

	/**
	 * Resolves and returns the specified URI using specified authorization information.
	 * 
	 * @param uri
	 *            The URI to resolve.
	 * @param authorizationInfo
	 *            The authorization information to use to resolve the URI.
	 * @return The resolved URI.
	 * @throws ConnectionException
	 *             An unexpected error occurred communicating with the server.
	 * @throws AuthenticationException
	 *             An error occurred authenticating with the server of the specified authentication information does not
	 *             satisfy the authentication requirements of the server.
	 */
	private URI acquireSessionUri(final URI uri, final AuthorizationInfo authorizationInfo)
			throws AuthenticationException, ConnectionException {
		// Follow redirects until we find the session URI.
		URI resolvedSessionUri = this.resolveUri(uri, authorizationInfo, null);
		// A URI is accepted only if it matches the session pattern while the counter is still
		// above zero. With maxRedirects 5, up to four further resolutions can give an accepted
		// result.
		int counter = this.maxRedirects;

		while (counter > 0) {
			if (SessionUrlPattern.matcher(resolvedSessionUri.toString()).find()) {
				break;
			}

			resolvedSessionUri = this.resolveUri(resolvedSessionUri, authorizationInfo, null);
			--counter;
		}

		if (counter == 0) {
			throw new ConnectionException("Too many redirects");
		}

		return resolvedSessionUri;
	} // +acquireSessionUri

	/**
	 * Sends the UserField to the specified URI using the specified authorization information and gets the URI location.
	 * 
	 * @param uri
	 *            The URI to resolve.
	 * @param authorizationInfo
	 *            The authorization information to present to the server.
	 * @param userField
	 *            The username or password credential to present to the server.
	 * @return The resolved URI location for the specified payload.
	 * @throws ConnectionException
	 *             An unexpected error occurred communicating with the server.
	 * @throws AuthenticationException
	 *             An error occurred authenticating with the server of the specified authentication information does not
	 *             satisfy the authentication requirements of the server.
	 */
	private URI resolveUri(final URI uri, final AuthorizationInfo authorizationInfo, final String payload)
			throws AuthenticationException, ConnectionException {
		final RestResponse restResponse = this.invokeUri(uri, authorizationInfo, payload);
		final String locationHeader = restResponse.getHeaders().get("Location");
		// The redirect target comes from the Location header. If that is missing or empty, the
		// "/location" text of the XML body is used.
		final String location = StringUtil.isNullOrEmpty(locationHeader) ? XmlUtility.getText(restResponse.getBody(),
				"/location") : locationHeader;
		return this.createURI(location);
	} // +resolveUri

	/**
	 * Invokes the specified URI POST operation using specified authorization information.
	 * 
	 * @param uri
	 *            The URI on which to invoke the POST operation.
	 * @param authorizationInfo
	 *            The authority information to present to the server.
	 * @param userField
	 *            The username or password credential to present to the server.
	 * @return The RestResponse (headers and payload) returned by the invoked URI.
	 * @throws ConnectionException
	 *             A connection error occurred invoking the specified URI.
	 * @throws AuthenticationException
	 *             An error occurred authenticating with the server of the specified authentication information does not
	 *             satisfy the authentication requirements of the server.
	 */
	private RestResponse invokeUri(final URI uri, final AuthorizationInfo authorizationInfo, final String payload)
			throws AuthenticationException, ConnectionException {
		final HttpPost request = new HttpPost(uri);

		if (payload != null) {
			final StringEntity entity;

			try {
				entity = new StringEntity(payload, UTF8);
			} catch (final UnsupportedEncodingException ex) {
				throw new ConnectionException("An unexpected error occurred", ex);
			}

			request.setEntity(entity);
		}

		if (authorizationInfo != null) {
			authorizationInfo.setAuthorizationHeader(request);
		}

		HttpResponse response;

		try {
			// The shared clientContext is used here, so cookies and state from these connect steps
			// carry over to a resumed session.
			response = this.httpclient.execute(request, this.clientContext);
		} catch (final IOException ex) {
			log.debug("An unexpected error occurred", ex);
			throw new ConnectionException("An unexpected IO exception occurred", ex);
		}

		final StatusLine status = response.getStatusLine();
		final int statusCode = status.getStatusCode();

		if (statusCode != 200) {
			final String reason = status.getReasonPhrase();
			log.debug("Unable to invoke URI " + reason);

			// 503 is reported as a ConnectionException after the body is consumed.
			if (statusCode == 503) {
				consumeEntityContent(response);
				throw new ConnectionException("Connection unavailable: " + statusCode + ' ' + reason, null);
			}

			// When no credentials were sent, the server is asking for them. When they were sent,
			// the server rejected them.
			if ((statusCode == 401) || (statusCode == 403)) {
				consumeEntityContent(response);

				if (authorizationInfo == null) {
					throw new AuthenticationException("Authorization is required");
				} else {
					throw new AuthenticationException("Authentication failed");
				}
			}

			// The body is consumed so the connection can go back to the pool before the exception
			// is thrown.
			consumeEntityContent(response);

			// A redirect to the login page means authorization is required.
			if (statusCode == 302) {
				final Header[] auth = response.getHeaders("Location");

				// A 302 whose Location mentions login.jsp counts as an authentication failure. Any
				// other 302 becomes a ConnectionException.
				if ((auth != null) && (auth.length > 0) && (auth[0].getValue().contains("login.jsp"))) {
					throw new AuthenticationException("Authorization is required");
				}
			}

			throw new ConnectionException("Connection failed: " + statusCode + " " + reason, null);
		}

		try {
			final HttpEntity entity = response.getEntity();
			final InputStream content = entity.getContent();
			// Every 200 reply must be XML. A body that does not parse becomes a
			// ConnectionException.
			final Element body = XmlUtility.parse(content);
			final Map<String, String> headers = new HashMap<String, String>();
			final Header[] headerArray = response.getAllHeaders();

			for (final Header header : headerArray) {
				// When a header name appears more than once, the last value wins.
				headers.put(header.getName(), header.getValue());
			}

			return new RestResponse(headers, body);
		} catch (final Throwable ex) {
			log.debug("An unexpected error occurred", ex);
			throw new ConnectionException("An unexpected error occurred", ex);
		}
	} // +invokeUri

	private void consumeEntityContent(final HttpResponse response) {
		try {
			response.getEntity().consumeContent();
		} catch (final IOException ex) {
			log.debug("Unexpected exception consuming content", ex);
		}
	} // +consumeEntityContent

	/**
	 * Creates a new URI instance based on the specified string value.
	 * 
	 * @param value
	 *            The string value to parse.
	 * @return The parsed URI.
	 * @throws ConnectionException
	 *             An unexpected error occurred connecting to server.
	 */
	private URI createURI(final String value) throws ConnectionException {
		try {
			return new URI(value);
		} catch (final URISyntaxException ex) {
			throw new ConnectionException("An unexpected error occurred connecting", ex);
		}
	} // +createURI

	/**
	 * Detects whether the specified URI string value is a CalriNor share URI type.
	 * 
	 * @param value
	 *            The URI string to validate.
	 * @return Whether the specified URI string is a share URI.
	 */
	static public boolean isaShareURI(final String value) {
		final Matcher madShareUri = ShareUrlPattern.matcher(value);
		return madShareUri.find();
	} // +isaShareURI

	/**
	 * Detects whether the specified URI string value is a CalriNor resume URI type.
	 * 
	 * @param value
	 *            The URI string to validate.
	 * @return Whether the specified URI string is a resume URI.
	 */
	static public boolean isaResumeURI(final String value) {
		final Matcher madResumeUri = ResumeUrlPattern.matcher(value);
		return madResumeUri.find();
	} // +isaResumeURI

	/**
	 * Extracts the session ID from the specified session path.
	 * 
	 * @param sessionPath
	 *            The path portion of the session URI (that is, everything after the host).
	 * @return The session ID.
	 */
	private UUID extractSessionId(final String sessionPath) {
		// Takes the part after the last "/" as a decimal long. Anything that does not parse gives
		// id 0.
		final String id = sessionPath.substring(sessionPath.lastIndexOf("/") + 1);
		long result = 0L;

		try {
			result = Long.parseLong(id);
		} catch (final NumberFormatException ex) {
			log.debug("Unexpected exception parsing session ID", ex);
		}

		return UUIDUtil.createUUID(result);
	} // +extractSessionId

	/**
	 * Disconnects from an application session.
	 */
	public final synchronized void disconnect() throws IOException {
		disconnectImplementation(true);
	}

	/**
	 * Disconnects from an application session.
	 * 
	 * @param terminateSession
	 *            Whether to destroy the backing application session on the server.
	 * @throws IOException
	 *             An communication error occurred disconnecting from server.
	 */
	private void disconnectImplementation(final boolean terminateSession) throws IOException {
		log.debug("disconnecting from " + this.sessionURI);
		// Also runs for a suspended client, so a pending suspend can be torn down.
		if (isConnected() || isSuspended()) {
			// Set first, so the worker threads treat the errors caused below as expected and
			// neither log them nor mark the session failed.
			this.disconnecting = true;

			final String appId = this.parameters.get("appId");
			this.parameters.clear();
			// Uses the same lock as restartKeepAliveTimer, so a keep-alive restart cannot slip in
			// after the timer is cancelled.
			this.keepAliveMutex.lock();

			try {
				cancelTimer(this.keepAliveTimer);
				this.keepAliveTimer = null;
			} finally {
				this.keepAliveMutex.unlock();
			}

			cancelTimer(this.pingTimer);

			this.pingTimer = null;
			this.keepAliveTimerTask = null;

			interruptThread(this.responseThread);
			this.responseThread = null;

			interruptThread(this.postThread);
			this.postThread = null;

			interruptThread(this.requestThread);
			this.requestThread = null;

			interruptThread(this.serviceThread);
			this.serviceThread = null;

			// Interrupting does not unblock a socket read, so the two long-running requests are
			// also aborted. This lets ExecuteRequest and responseHandler return.
			abortRequest(this.postRequest);
			this.postRequest = null;

			abortRequest(this.backChannelRequest);
			this.backChannelRequest = null;

			// The DELETE tells the server to end the session. A status other than 200 is only
			// logged.
			if (terminateSession) {
				try {
					final HttpDelete disconnectRequest;

					if (appId != null) {
						disconnectRequest = new HttpDelete(this.sessionURI.toString() + "?appId=" + appId);
					} else {
						disconnectRequest = new HttpDelete(this.sessionURI);
					}

					final HttpResponse response = this.httpclient.execute(disconnectRequest);
					final StatusLine status = response.getStatusLine();
					final int statusCode = status.getStatusCode();
					final String reason = status.getReasonPhrase();
					final HttpEntity responseEntity = response.getEntity();

					if (responseEntity != null) {
						responseEntity.consumeContent();
					}

					if (statusCode != 200) {
						log.error("disconnect failed " + statusCode + ' ' + reason);
					}
				} catch (Throwable ex) {
					// Forcibly mark the session terminated.
					if (terminateSession) {
						// A failed DELETE still runs the same local cleanup before the exception
						// is thrown again, so the client always ends up disconnected.
						this.sessionURI = null;
						this.suspended.set(false);
					}

					this.sessionId = UUIDUtil.EmptyUUID;

					if (!waitForLatch(this.disconnectLatch, 5000)) {
						log
								.debug("Not all threads released latch on disconnect, and either did not terminate or terminated prematurely");
					}

					this.connected.set(false);

					onConnectedChanged(EmptyArgs.getInstance());

					throw ex;
				}
			}

			// Forcibly mark the session terminated.
			if (terminateSession) {
				this.sessionURI = null;
				this.suspended.set(false);
			}

			this.sessionId = UUIDUtil.EmptyUUID;

			// Waits up to 5 s for the four worker threads. If they do not finish, the client is
			// marked disconnected anyway.
			if (!waitForLatch(this.disconnectLatch, 5000)) {
				log
						.debug("Not all threads released latch on disconnect, and either did not terminate or terminated prematurely");
			}

			this.connected.set(false);

			onConnectedChanged(EmptyArgs.getInstance());
		}
	}

	public void dispose() {
		// The profilers are not stopped by disconnect, only here. Call this once the client is no
		// longer needed.
		this.mbps.terminate();
		this.requestBuilding.terminate();
		this.responseHandlers.terminate();
		this.responseParsing.terminate();
	}

	/**
	 * Cancels the specified timer.
	 * 
	 * @param timer
	 *            The timer to cancel.
	 */
	private void cancelTimer(final Timer timer) {
		// Cancelled timers cannot be reused, which is why the callers also set the field to null.
		if (timer != null) {
			timer.cancel();
		}
	} // +cancelTimer

	/**
	 * Interrupts the specified thread.
	 * 
	 * @param thread
	 *            The thread to interrupt.
	 */
	private void interruptThread(final Thread thread) {
		if (thread != null) {
			thread.interrupt();
		}
	} // +interruptThread

	/**
	 * Aborts the specified request.
	 * 
	 * @param request
	 *            The request to abort.
	 */
	private void abortRequest(final HttpPost request) {
		if (request != null) {
			request.abort();
		}
	} // +abortRequest

	/**
	 * Safely wait for the specified latch to change state.
	 * 
	 * @param latch
	 *            The latch to wait on.
	 * @param timeout
	 *            The amount of time in milliseconds to wait.
	 * @return The state of the latch.
	 */
	private boolean waitForLatch(final CountDownLatch latch, final long timeout) {
		boolean result = false;

		try {
			// Returns false when interrupted, the same as a timeout. The interrupt status is not
			// restored.
			result = latch.await(timeout, TimeUnit.MILLISECONDS);
		} catch (InterruptedException ex) {
			// Ignore
		}

		return result;
	} // +waitForLatch

	/**
	 * Adds the specified command type identifier to the tail of the command queue.
	 * 
	 * @param type
	 *            The identifier of the command to enqueue.
	 * @exception IllegalArgumentException
	 *                The type is null or empty.
	 */
	public final void queueCommand(final String type) {
		queueCommand(type, false);
	} // +queueCommand

	/**
	 * Adds the specified command type identifier to the tail of the command queue.
	 * 
	 * @param type
	 *            The identifier of the command to enqueue.
	 * @exception IllegalArgumentException
	 *                The type is null or empty.
	 */
	public final void queueCommand(final String type, final EventHandler<CommandResponseEventArgs> callback) {
		queueCommand(type,false,callback);
	} // +queueCommand


	/**
	 * Adds the specified command type identifier to the tail of the command queue.
	 * 
	 * @param type
	 *            The identifier of the command to enqueue.
	 * @param deferInvocation
	 *            Whether the command invocation should be deferred until a state update event has been sent to the
	 *            server.
	 * @exception IllegalArgumentException
	 *                The type is null or empty.
	 */
	public final void queueCommand(final String type, final boolean deferInvocation) {
		queueCommand(type,deferInvocation,null);
	} // +queueCommand
	
	/**
	 * Adds the specified command type identifier to the tail of the command queue.
	 * 
	 * @param type
	 *            The identifier of the command to enqueue.
	 * @param deferInvocation
	 *            Whether the command invocation should be deferred until a state update event has been sent to the
	 *            server.
	 * @exception IllegalArgumentException
	 *                The type is null or empty.
	 */
	public final void queueCommand(final String type, final boolean deferInvocation, final EventHandler<CommandResponseEventArgs> callback) {
		if (StringUtil.isNullOrEmpty(type)) {
			throw new IllegalArgumentException("type cannot be null or empty.");
		}

		// Returns quietly while not connected, as the Element overload does.
		if (isConnected()) {
			final Element command = createCommand(type);
			queueCommand(command, deferInvocation, callback);
		}
	} // +queueCommand

	/**
	 * Adds the specified command type identifier to the tail of the command queue.
	 * 
	 * @param type
	 *            The identifier of the command to enqueue.
	 * @param parameters
	 *            The list of name/value pairs to associate with the command.
	 * @exception IllegalArgumentException
	 *                The type is null or empty or one of the parameter elements is null.
	 */
	public final void queueCommand(final String type, final Map<String, java.lang.Object> parameters) {
		queueCommand(type, parameters, false, null);
	} // +queueCommand
	
	/**
	 * Adds the specified command type identifier to the tail of the command queue.
	 * 
	 * @param type
	 *            The identifier of the command to enqueue.
	 * @param parameters
	 *            The list of name/value pairs to associate with the command.
	 * @exception IllegalArgumentException
	 *                The type is null or empty or one of the parameter elements is null.
	 */
	public final void queueCommand(final String type, final Map<String, java.lang.Object> parameters,final EventHandler<CommandResponseEventArgs> callback) {
		queueCommand(type, parameters, false, callback);
	} // +queueCommand

	/**
	 * Invoked before a command with parameters is queued; derivative WebClients can override it.
	 */
	void onQueueCommand(final String type, final Map<String, java.lang.Object> parameters, final boolean deferInvocation,final EventHandler<CommandResponseEventArgs> callback) {
		// Custom behavior defined here.
	} // +onQueueCommand
	
	/**
	 * Adds the specified command type identifier to the tail of the command queue.
	 * 
	 * @param type
	 *            The identifier of the command to enqueue.
	 * @param parameters
	 *            The list of name/value pairs to associate with the command.
	 * @param deferInvocation
	 *            Whether the command invocation should be deferred until a state update event has been sent to the
	 *            server.
	 * @exception IllegalArgumentException
	 *                The type is null or empty or one of the parameter elements is null.
	 */
	public final void queueCommand(final String type, final Map<String, java.lang.Object> parameters,
			final boolean deferInvocation) {
	  queueCommand(type,parameters,deferInvocation,null);
	} // +queueCommand

	  /**
	   * Adds the specified command type identifier to the tail of the command queue.
	   * 
	   * @param type
	   *            The identifier of the command to enqueue.
	   * @param parameters
	   *            The list of name/value pairs to associate with the command.
	   * @param deferInvocation
	   *            Whether the command invocation should be deferred until a state update event has been sent to the
	   *            server.
	   * @exception IllegalArgumentException
	   *                The type is null or empty or one of the parameter elements is null.
	   */
	  public final void queueCommand(final String type, final Map<String, java.lang.Object> parameters,
	      final boolean deferInvocation, final EventHandler<CommandResponseEventArgs> callback) {

	      // The hook runs before the parameters are checked and before the connection test, so it
	      // sees every call, even null parameters.
	      onQueueCommand(type, parameters, deferInvocation, callback);

				if (parameters == null) {
					throw new IllegalArgumentException("parameters cannot be null");
				}

				if (isConnected()) {
					final Element command = createCommand(type);

					// Add the parameters to the command.
					for (final Map.Entry<String, java.lang.Object> parameter : parameters.entrySet()) {
						// Each key becomes an element name, so an empty key is refused. Map order
						// decides the order of the child elements.
						if (StringUtil.isNullOrEmpty(parameter.getKey())) {
							throw new IllegalArgumentException("A parameter key may not be null or empty.");
						}

						final Element parameterElement = new Element(parameter.getKey());
						parameterElement.setText(XmlUtility.toString(parameter.getValue()));
						command.addContent(parameterElement);
					}

					queueCommand(command, deferInvocation, callback);
				}
	  } // +queueCommand

  /**
	 * Adds the specified command to the tail of the command queue.
	 * 
	 * @param type
	 *            The identifier of the command to enqueue.
	 * @param xmlParameters
	 *            The XML element containing the parameters (as child elements) to associate with the command (xml
	 *            payload can be comprised of one or more sibling elements).
	 * @exception IllegalArgumentException
	 *                The type is null or empty or parameters is a null element reference.
	 */
	public final void queueCommand(final String type, final Element xmlParameters) {
		queueCommand(type,xmlParameters,null);
	} // +queueCommand
	
	
	/**
	 * Adds the specified command to the tail of the command queue.
	 * 
	 * @param type
	 *            The identifier of the command to enqueue.
	 * @param xmlParameters
	 *            The XML element containing the parameters (as child elements) to associate with the command (xml
	 *            payload can be comprised of one or more sibling elements).
	 * @exception IllegalArgumentException
	 *                The type is null or empty or parameters is a null element reference.
	 */
	public final void queueCommand(final String type, final Element xmlParameters,final EventHandler<CommandResponseEventArgs> callback) {
		if (xmlParameters == null) {
			throw new IllegalArgumentException("parameters cannot be null");
		}

		if (isConnected()) {
			final Element command = createCommand(type);
			// removeContent() moves the children out of xmlParameters, which is left empty
			// afterwards.
			command.addContent(xmlParameters.removeContent());
			queueCommand(command, callback);
		}
	} // +queueCommand

	/**
	 * Removes all pending commands from the command queue.
	 */
	public final void clearCommands() {
		this.commandQueue.clear();
	} // +clearCommands

	/**
	 * Triggers queueing of a server state update for transmission to the server.
	 */
	public final void queueServerStateUpdate() {
		// A state update is asked for only while updates are not suppressed and app state has been
		// initialized. The NullCommand wakes requestHandler to act on the flag.
		if (!this.suppressServerUpdate.get() && this.appStateInitialized.get()) {
			this.updateServerState.set(true);
			queueCommand(CommandFilter.NullCommand);
		}
	} // +queueServerStateUpdate

	/**
	 * Exposes the mbps profiler for the purposes of testing.
	 * 
	 * @return The mbps profiler instance.
	 */
	RateProfiler getMbpsProfiler() {
		return mbps;
	} // +getMbpsProfiler

	/**
	 * Exposes the request building profiler for the purposes of testing.
	 * 
	 * @return The request building profiler instance.
	 */
	EventProfiler getRequestBuildingProfiler() {
		return requestBuilding;
	} // +getRequestBuildingProfiler

	/**
	 * Exposes the response handler profiler for the purposes of testing.
	 * 
	 * @return The response handler profiler instance.
	 */
	EventProfiler getResponseHandlersProfiler() {
		return responseHandlers;
	} // +getResponseHandlersProfiler

	/**
	 * Exposes the response parsing profiler for the purposes of testing.
	 * 
	 * @return The response parsing profiler instance.
	 */
	EventProfiler getResponseParsingProfiler() {
		return responseParsing;
	} // +getResponseParsingProfiler

	/**
	 * Restarts the keep alive timeout timer.
	 */
	private void restartKeepAliveTimer() {
		this.keepAliveMutex.lock();

		try {
			// No timer is started after disconnect begins. Otherwise a late heartbeat could bring
			// back a timer that disconnect had just cancelled.
			if (isConnected() && !this.disconnecting) {
				if (this.keepAliveTimerTask != null) {
					// Replacing the task resets the countdown. purge() then removes the cancelled
					// task from the timer queue.
					this.keepAliveTimerTask.cancel();
				}

				this.keepAliveTimerTask = new KeepAliveTimerTask();

				if (this.keepAliveTimer != null) {
					this.keepAliveTimer.purge();
				} else {
					// A new timer is made if disconnect has set the field to null.
					this.keepAliveTimer = new Timer();
				}

				this.keepAliveTimer.schedule(this.keepAliveTimerTask, this.keepAliveInterval);
			}
		} finally {
			this.keepAliveMutex.unlock();
		}
	} // +restartKeepAliveTimer

	/**
	 * Starts the ping timer that prevents the server from timing this client out due to client inactivity.
	 */
	private void startPingTimer() {
		if (this.pingTimer == null) {
			this.pingTimer = new Timer();
		}

		// The first ping comes one keepAliveInterval after start, then one every interval (5000 ms
		// by default).
		this.pingTimer.schedule(new PingTimerTask(), this.keepAliveInterval, this.keepAliveInterval);
	} // +startPingTimer

	final void supressServerUpdates() {
		this.suppressServerUpdate.set(true);
	} // +supressServerUpdates

	final void resumeServerUpdates() {
		this.suppressServerUpdate.set(false);
	} // +resumeServerUpdates

	/**
	 * Conducts a test of network throughput or latency.
	 * 
	 * @param iterationCount
	 *            The number of iterations to conduct to calculate latency.
	 * @param payloadSize
	 *            The payload size to transfer for each iteration.
	 * @param callback
	 *            Invoked after each iteration is complete.
	 * @return The results of the bandwidth test.
	 */
	public final BandwidthStatistics testBandwidth(final int iterationCount, final int payloadSize,
			final BandwidthTestCallback callback) throws IOException {
		if (!isConnected()) {
			throw new IllegalStateException("Must be connected to test bandwidth");
		}

		if (iterationCount < 1) {
			throw new IllegalArgumentException("iterations must be greater than or equal to 1");
		}

		if (payloadSize < 1) {
			throw new IllegalArgumentException("payloadBytes must be greater than or equal to 1");
		}

		final String requestPath = this.sessionURI.getScheme() + "://" + this.sessionURI.getAuthority()
				+ BandwidthTestPath + payloadSize;
		final HttpGet request = new HttpGet(requestPath);

		// If every iteration fails, the minimum stays Double.MAX_VALUE. Double.MIN_VALUE is the
		// smallest positive double, not the most negative one.
		double minElapsedMsec = Double.MAX_VALUE;
		double maxElapsedMsec = Double.MIN_VALUE;
		double totalElapsedMsec = 0.0;

		for (int iteration = 0; iteration < iterationCount; ++iteration) {
			final double startTimeMsec = MonotonicTimeUtil.currentTimeMillis();
			HttpResponse response;

			// An iteration whose request fails is skipped.
			try {
				// The same HttpGet object is sent again on each iteration.
				response = this.httpclient.execute(request);

				if (response == null) {
					continue;
				}
			} catch (final Throwable ex) {
				// A failed iteration is left out of min, max and total, and no callback is made
				// for it. The average still divides by iterationCount.
				continue;
			}

			final HttpEntity entity = response.getEntity();

			if (entity != null) {
				entity.consumeContent();
				entity.getContent().close();
			}

			// The time covers the round trip plus reading the whole body, so it reflects transfer
			// of payloadSize bytes.
			final double elapsedMsec = MonotonicTimeUtil.currentTimeMillis() - startTimeMsec;
			minElapsedMsec = (elapsedMsec < minElapsedMsec) ? elapsedMsec : minElapsedMsec;
			maxElapsedMsec = (elapsedMsec > maxElapsedMsec) ? elapsedMsec : maxElapsedMsec;
			totalElapsedMsec += elapsedMsec;
			final StatusLine status = response.getStatusLine();
			final int statusCode = status.getStatusCode();
			final String reason = status.getReasonPhrase();

			// An iteration with a status other than 200 is still timed and counted.
			if (statusCode != 200) {
				log.error("bandwidth test failed " + statusCode + ' ' + reason);
			}

			if (callback != null) {
				callback.iterationComplete(iteration + 1);
			}
		}

		// For example, three iterations of 10, 20 and 30 ms give min 10, max 30 and average 20.
		return new BandwidthStatistics(minElapsedMsec, maxElapsedMsec, (totalElapsedMsec / iterationCount));
	} // +testBandwidth

	/**
	 * Queues a service request for execution on the service request thread.
	 * 
	 * @param request
	 *            The service request to execute on the server.
	 */
	public void queueRequest(final ServiceRequest request) {
		if (!isConnected()) {
			throw new IllegalStateException("Must be connected to queue a service request");
		}

		// Requests are handled one at a time, in order, on the service thread.
		this.requestQueue.add(request);
	} // queueRequest

	/**
	 * Continuously executes queued service requests.
	 */
	private void executeRequests() {
		// Requests queued before this thread starts, including ones left from an earlier
		// connection, are thrown away.
		this.requestQueue.clear();

		try {
			while (true) {
				executeRequest(this.requestQueue.take());
			}
		} catch (final InterruptedException whatever) {
			// This is the only way out of the loop. It counts the service thread toward
			// disconnectLatch.
			this.disconnectLatch.countDown();
		}
	} // +executeRequests

	/**
	 * Executes the specified service request.
	 * 
	 * @param request
	 *            The service request to execute.
	 */
	private void executeRequest(final ServiceRequest request) {
		request.setStatus(ServiceRequestStatus.InProgress);
		// The service path is placed on the session's scheme and authority, not under the session
		// path.
		final String servicePath = this.sessionURI.getScheme() + "://" + this.sessionURI.getAuthority()
				+ request.getPath();
		final ServiceRequestMethod method = request.getMethod();
		final HttpUriRequest httpRequest;

		if (method == ServiceRequestMethod.Post) {
			final StringEntity entity;

			try {
				entity = new StringEntity(XmlUtility.format(request.getXml()), UTF8);
			} catch (final UnsupportedEncodingException e) {
				request.setException(e);
				request.setStatus(ServiceRequestStatus.Failure);
				return;
			}

			entity.setContentType("text/xml;charset=" + UTF8);
			final HttpPost httpPost = new HttpPost(servicePath);
			httpRequest = httpPost;
			httpPost.setEntity(entity);
		} else if (method == ServiceRequestMethod.Get) {
			httpRequest = new HttpGet(servicePath);
		} else if (method == ServiceRequestMethod.Delete) {
			httpRequest = new HttpDelete(servicePath);
		} else {
			// An unknown method returns without setting Failure, so the status stays InProgress
			// and no completion is reported.
			log.error("Unknown service request method " + method);
			return;
		}

		httpRequest.setHeader("Content-Type", "text/xml;charset=" + UTF8);
		InputStream stream = null;

		try {
			final HttpResponse response = this.httpclient.execute(httpRequest);
			final StatusLine status = response.getStatusLine();

			// Any status other than 200 goes to the catch below and ends as Failure with the
			// reason phrase as the message.
			if (status.getStatusCode() != 200) {
				throw new Exception(status.getReasonPhrase());
			}

			final HttpEntity entity = response.getEntity();
			stream = entity.getContent();
			request.setXml(XmlUtility.parse(stream));
			request.setStatus(ServiceRequestStatus.Success);
		} catch (final Throwable ex) {
			// Aborting frees the pooled connection after a failure, since the body may not have
			// been read.
			httpRequest.abort();
			request.setException(ex);
			request.setStatus(ServiceRequestStatus.Failure);
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (final IOException ignored) {
					log.debug("Unexpected exception: ", ignored);
				}
			}
		}
	} // executeRequest

	/**
	 * Retrieves a binary object from the server.
	 * 
	 * @param resourceId
	 *            Server resource database id.
	 * @return The retrieved object.
	 * @throws IOException
	 *             A low-level exception occurred while communicating with the server.
	 */
	public BinaryObject retrieveObject(final UUID resourceId) throws IOException {
		if (!isConnected()) {
			throw new IllegalStateException("Must be connected to retrieve a binary object");
		}

		final String url = getResourceUrl(resourceId);
		final HttpGet request = new HttpGet(url);
		final HttpResponse response = this.httpclient.execute(request);
		final StatusLine status = response.getStatusLine();

		if (status.getStatusCode() != 200) {
			request.abort();
			throw new IOException("Unable to retrieve binary object " + status.getReasonPhrase());
		}

		final HttpEntity entity = response.getEntity();
		final long declaredLength = entity.getContentLength();

		// A chunked or unknown-length reply (-1) is refused, and so is one too large for a byte
		// array.
		if ((declaredLength < 0) || (declaredLength > Integer.MAX_VALUE)) {
			request.abort();
			throw new IOException("Unable to retrieve binary object with length " + declaredLength);
		}

		final int contentLength = (int) declaredLength;
		final byte[] chunk = new byte[8192];
		// The first buffer size is capped at 8192 so a large declared length does not allocate up
		// front. For example, a 100-byte object starts with 100.
		final ByteArrayOutputStream buffer = new ByteArrayOutputStream(Math.min(contentLength, chunk.length));
		final InputStream inputStream = entity.getContent();
		int offset = 0;
		int remaining = 0;

		// Read until the declared length has been received.
		while (offset < contentLength) {
			// Reads at most 8192 bytes each time, and never past the declared length. For a
			// 20000-byte object the reads are 8192, 8192 and 3616.
			remaining = Math.min(contentLength - offset, chunk.length);

			try {
				final int count = inputStream.read(chunk, 0, remaining);

				// A stream that ends before the declared length is treated as an error rather than
				// returning a short object.
				if (count < 0) {
					throw new IOException("Unexpected end of stream retrieving binary object");
				}

				buffer.write(chunk, 0, count);
				offset += count;
			} catch (final Throwable ex) {
				inputStream.close();
				throw ex;
			}
		}

		inputStream.close();
		final byte[] data = buffer.toByteArray();
		return new BinaryObject(entity.getContentType().getValue(), data);
	} // retrieveObject

} // +class WebClient
