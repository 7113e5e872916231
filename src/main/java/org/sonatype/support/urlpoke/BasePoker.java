/*
 * Shared base for pokers: it keeps the parsed parameters for subclasses and offers a host resolver
 * that logs a warning instead of failing when the host does not resolve.
 */
package org.sonatype.support.urlpoke;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BasePoker implements Poker {
  protected Logger log = LoggerFactory.getLogger(getClass());

  private final Parameters parameters;

  public BasePoker(Parameters parameters) {
    this.parameters = parameters;
  }

  protected Parameters getParameters() {
    return parameters;
  }

  public static SocketAddress getSocketAddress(String host, int port) {
    LoggerFactory.getLogger(BasePoker.class).info("Attempting to resolve host " + host);
    InetSocketAddress addr = new InetSocketAddress(host, port);
    // An unresolved address is still returned, with only a warning logged.
    if (addr.isUnresolved()) {
      LoggerFactory.getLogger(BasePoker.class).warn("Firewall or DNS problem? Cannot resolve host " + host);
    }
    return addr;
  }
}
