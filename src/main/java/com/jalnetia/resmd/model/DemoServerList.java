/*
 * XStream maps a "servers" element whose repeated "server" children fill the servers list
 * directly, with no wrapper element.
 */
package com.jalnetia.resmd.model;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.List;

@XStreamAlias("servers")
public class DemoServerList {
   @XStreamImplicit(itemFieldName="server")
   public List<DemoServer> servers;
   public DemoServerList() {}
   public DemoServerList(List<DemoServer> servers) { this.servers = servers; }
}
