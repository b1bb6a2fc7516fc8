/*
 * Lets a task receive its executor and the shared HTTP client.
 */
package com.jalnetia.resmd.net;

import com.jalnetia.resmd.AndroidHttpClient;

public interface HttpExecutorAware {

	public void setExecutor(HttpThreadPoolExecutor executor);

	public void setClient(AndroidHttpClient client);
}
