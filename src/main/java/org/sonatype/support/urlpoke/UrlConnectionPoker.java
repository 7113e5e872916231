/*
 * Sends one request per configured HTTP method to the target through URLConnection and logs the
 * status code and any Location header. Each pass builds a fresh connection, optionally routed
 * through an HTTP proxy, and passes proxy and target credentials to the HostAuthenticator
 * singleton, which is installed as the JVM-wide default Authenticator.
 */
package org.sonatype.support.urlpoke;

import java.io.IOException;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;

import net.iharder.Base64;

/**
 * Pokes the target service with {@link URLConnection}.
 */
public class UrlConnectionPoker
    extends BasePoker
{

  protected UrlConnectionPoker(final Parameters params) {
    super(params);
  }

  @Override
  public void poke() throws IOException {
    Parameters p = getParameters();

    // Just do the ping requests in series
    for (final Parameters.HttpMethod httpMethod : p.getHttpMethods()) {
      final URL targetUrl = p.getTargetUri().toURL();
      Proxy proxy = null;

      // Authenticator.setDefault is global to the JVM, so it affects every connection the process
      // opens, not just this one.
      Authenticator.setDefault(HostAuthenticator.getInstance());

      if (p.getProxyServer() != null) {
        proxy = new Proxy(Proxy.Type.HTTP, getSocketAddress(p.getProxyServer().getHost(), p.getProxyServer().getPort()));
      }

      if (p.getProxyUser() != null) {
        HostAuthenticator.getInstance().setProxyServerAuth(p.getProxyUser().getUsername(),
            new String(p.getProxyUser().getPassword()));
      }

      final URLConnection conn = (proxy == null) ? targetUrl.openConnection() : targetUrl.openConnection(proxy);

      if (p.getTargetUser() != null) {
        String targetUser = p.getTargetUser().getUsername();
        String targetPass = new String(p.getTargetUser().getPassword());

        HostAuthenticator.getInstance().setRemoteAuth(targetUser, targetPass);

        if (getParameters().isUsePreemptiveAuth()) {
          // Sends Basic credentials with the first request instead of waiting for a 401 challenge;
          // getBytes uses the platform default charset.
          String encoded = Base64.encodeBytes((targetUser + ":" + targetPass).getBytes());

          conn.setRequestProperty("Authorization", "Basic " + encoded);
        }
      }

      conn.setUseCaches(false);
      // The same timeout applies to connecting and to each read.
      conn.setConnectTimeout(p.getPokeTimeoutMilliSeconds());
      conn.setReadTimeout(p.getPokeTimeoutMilliSeconds());

      // Connections that are not HTTP keep their default behaviour and get no request method.
      if (conn instanceof HttpURLConnection) {
        HttpURLConnection urlCon = (HttpURLConnection) conn;
        urlCon.setRequestMethod(httpMethod.toString());
      }

      log.info("Attempting to connect() " + Arrays
          .asList("connectTimeout:" + conn.getConnectTimeout(), "readTimeout:" + conn.getReadTimeout()));
      conn.connect();

      if (conn instanceof HttpURLConnection) {
        HttpURLConnection urlCon = (HttpURLConnection) conn;
        // getResponseCode sends the request if needed and blocks until the status line is read,
        // within the read timeout.
        int responseCode = urlCon.getResponseCode();
        log.info("response status: " + responseCode);
        final String location = conn.getHeaderField("Location");
        if (location != null) {
          log.info("response location: " + location);
        }
      }
    }
  }

}
