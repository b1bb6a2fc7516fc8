/*
 * Runs a Callable on an HttpThreadPoolExecutor worker and reports the outcome through onSuccess,
 * onFailure or onCancelled on the Handler's thread. The worker blocks on a latch until the posted
 * callback has finished, so the pool slot stays busy until then.
 */
package com.jalnetia.resmd.net;

import android.os.Handler;

import com.jalnetia.util.concurrent.Callable;
import com.jalnetia.util.concurrent.CountDownLatch;
import com.jalnetia.util.concurrent.Future;

public abstract class HttpAsyncTask<T> extends TaskStatusHandler<T> {
	
	private Future<?> taskFuture;
	private HttpThreadPoolExecutor executor; 
	private Handler handler;
	private Runnable task;


	public HttpAsyncTask(final HttpThreadPoolExecutor executor, final Callable<T> callable) {
		this.executor = executor;
		// Handler() binds to the constructing thread's Looper, so the task must be created on a
		// thread that has one, such as the main thread.
		handler = new Handler();
		task = new Runnable() {
			public void run() {
				try {
					if (callable instanceof HttpExecutorAware) {
						((HttpExecutorAware)callable).setClient(executor.getHttpClient());
						((HttpExecutorAware)callable).setExecutor(executor);
					}
					final T value = callable.call();
					final CountDownLatch latch = new CountDownLatch(1);
					handler.post(new Runnable() {

						public void run() {
							onSuccess(value);
							latch.countDown();
						}
					});
					latch.await();
				} catch (InterruptedException interrupted) {
					handler.post(new Runnable() {

						public void run() {
							onCancelled();
						}
					});
				} catch (final Exception caught) {
					final CountDownLatch latch = new CountDownLatch(1);
					handler.post(new Runnable() {

						public void run() {
							onFailure(caught);
							latch.countDown();
						}
					});
					try {
						latch.await();
					} catch (InterruptedException e) {}
				}
			}
		};
	}
	
	public void execute() {
		taskFuture = executor.submit(task);
	}
	
	public void cancel() {
		if (taskFuture != null) {
			// onCancelled is posted here only when cancel succeeded. The fields are then cleared,
			// so execute must not be called afterwards.
			if (taskFuture.cancel(true)) {
				handler.post(new Runnable() {
					
					public void run() {
						onCancelled();
					}
				});
			}
		}
		executor = null;
		handler = null;
		taskFuture = null;
		task = null;
	}

}
