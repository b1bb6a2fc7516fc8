/*
 * Callback told when requests to a server need new credentials.
 */
package com.jalnetia.resmd.net;

import com.jalnetia.resmd.model.Server;

public interface AuthenticationListener {
	public void credentialsRequired(HttpThreadPoolExecutor executor, Server server);
}
