/*
 * Thread pool that owns one AndroidHttpClient, shared by all its HTTP tasks, and gates them on an
 * authentication state. The authenticationFailed flag is guarded by authLock.
 * raiseAuthenticationFailed sets it; authenticate clears it and calls signalAll to wake every
 * waiter. While the flag is set, beforeExecute holds back tasks about to start, and
 * waitForAuthenticated holds back retries inside HttpCallable.
 */
package com.jalnetia.resmd.net;

import android.os.AsyncTask;

import com.jalnetia.resmd.AndroidHttpClient;
import com.jalnetia.resmd.model.Server;
import com.jalnetia.util.concurrent.Callable;
import com.jalnetia.util.concurrent.Future;
import com.jalnetia.util.concurrent.LinkedBlockingQueue;
import com.jalnetia.util.concurrent.ThreadPoolExecutor;
import com.jalnetia.util.concurrent.TimeUnit;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.http.client.params.ClientPNames;

public class HttpThreadPoolExecutor extends ThreadPoolExecutor {

	private final AndroidHttpClient httpClient;
	private AuthenticationListener authListener;
	private boolean authenticationFailed = false;
	private ReentrantLock authLock = new ReentrantLock();
	private Condition authenticated = authLock.newCondition();
	private Server server;

	public HttpThreadPoolExecutor() {
		// TODO: tweak parameters
		super(2, 15, 5, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
		httpClient = AndroidHttpClient.newInstance("Android", true, true);
		// Allows redirect chains that revisit a URL.
		httpClient.getParams().setParameter(ClientPNames.ALLOW_CIRCULAR_REDIRECTS, true);
	}
	
	public AndroidHttpClient getHttpClient() {
		return httpClient;
	}

	public HttpThreadPoolExecutor(Server server, AuthenticationListener authListener) {
		this();
		this.authListener = authListener;
		this.server = server;
	}

	@Override
	public <T> Future<T> submit(Callable<T> task) {
		// TODO Typically we would want to use a separate pool of threads for submitting HttpRequests
		// That way the HttpRequests will not be blocked by any other tasks of this executor
		if (task instanceof HttpExecutorAware) {
			((HttpExecutorAware)task).setExecutor(this);
			((HttpExecutorAware)task).setClient(httpClient);
		}
		return super.submit(task);
	}

	@Override
	protected void beforeExecute(Thread t, Runnable r) {
		super.beforeExecute(t, r);
		authLock.lock();
		try {
			while (authenticationFailed) {
				authenticated.await();
			}
		} catch (InterruptedException caught) {
			// If the wait is interrupted, the worker's interrupt flag is restored so the task's
			// own interrupt check can see it.
			t.interrupt();
		} finally {
			authLock.unlock();
		}
	}

	protected void waitForAuthenticated() throws InterruptedException {
		authLock.lock();
		try {
			while (authenticationFailed) {
				authenticated.await();
			}
		} finally {
			authLock.unlock();
		}
	}
	/**
	 * Reset the authentication credentials.
	 * @return true if the credentials were reset
	 */
	protected boolean raiseAuthenticationFailed() {
		boolean rv = true;
		if (authListener == null) {
			// Without a listener no one can supply credentials, so the flag stays clear and the
			// caller gives up.
			rv = false;
		} else {
			authLock.lock();
			try {
				authenticationFailed = true;
				// The listener runs while authLock is held. If it hands off to another thread that
				// calls authenticate, that thread waits until the listener returns.
				authListener.credentialsRequired(this, server);//TODO Maybe simplify this.
			} finally {
				authLock.unlock();
			}
		}
		return rv;
	}

	public void authenticate(String username, String password) {
		// Credentials are stored before the flag clears, so woken tasks retry with them. server
		// must be set first, which the no-argument constructor does not do.
		httpClient.setCredentials(server.getHostName(), server.getPort(), username, password);
		authLock.lock();
		try {
			authenticationFailed = false;
			authenticated.signalAll();
		} finally {
			authLock.unlock();
		}
	}

	public void clearCredentials() {
		httpClient.clearCredentials();
	}

	public Server getServer() {
		return server;
	}

	public void setServer(Server server) {
		this.server = server;
	}
	
	public synchronized void close() {
		this.shutdownNow();
		AsyncTask<Void, Void, Void> closingTask = new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				httpClient.close();
				return null;
			}
			
		};
		
		// Close the client off the main thread.
		closingTask.execute();
	}
}
