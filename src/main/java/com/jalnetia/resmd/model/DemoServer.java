package com.jalnetia.resmd.model;

import com.thoughtworks.xstream.annotations.XStreamAlias;

/**
 * One server of the demo server list.
 */
@XStreamAlias("server")
public class DemoServer {
	public String name;
	public String host;
	public int port;
	public boolean ssl;
	public String username;
	public String password;
}
