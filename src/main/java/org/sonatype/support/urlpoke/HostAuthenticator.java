/*
 * A single shared java.net.Authenticator that prints each challenge's details to standard output
 * and answers with one of two stored credential pairs: the proxy pair for proxy challenges and the
 * remote pair for every other challenge. The matching setter must be called before a challenge
 * arrives, or null is returned for it.
 */
package org.sonatype.support.urlpoke;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

public class HostAuthenticator extends Authenticator {

  private static HostAuthenticator self;

  private PasswordAuthentication remoteAuth;

  private PasswordAuthentication proxyServerAuth;

  public static HostAuthenticator getInstance() {
    if (self == null) {
      self = new HostAuthenticator();
    }
    return self;
  }

  private HostAuthenticator() {
    // empty
  }

  @Override
  public PasswordAuthentication getPasswordAuthentication() {
    System.out.println("=== Authenticator ===");
    System.out.println("Auth Prompt:   " + this.getRequestingPrompt());
    System.out.println("Auth Protocol: " + this.getRequestingProtocol());
    System.out.println("Auth Host:     " + this.getRequestingHost());
    System.out.println("Auth Port:     " + this.getRequestingPort());
    System.out.println("Auth Scheme:   " + this.getRequestingScheme());
    System.out.println("Auth URL:      " + this.getRequestingURL());
    System.out.println("Auth Site:     " + this.getRequestingSite());
    System.out.println("Auth Type:     " + this.getRequestorType());

    // Any requestor type other than PROXY, including SERVER, gets the remote pair.
    if (RequestorType.PROXY.equals(this.getRequestorType())) {
      return proxyServerAuth;
    }
    else {
      return remoteAuth;
    }
  }

  public void setProxyServerAuth(String user, String password) {
    // A null password becomes an empty char array, so the stored PasswordAuthentication never
    // holds a null password.
    proxyServerAuth = new PasswordAuthentication(user, password == null ? new char[0] : password.toCharArray());
  }

  public void setRemoteAuth(String user, String password) {
    remoteAuth = new PasswordAuthentication(user, password == null ? new char[0] : password.toCharArray());
  }

  public PasswordAuthentication getRemoteAuth() {
    return remoteAuth;
  }

  public PasswordAuthentication getProxyServerAuth() {
    return proxyServerAuth;
  }

}
