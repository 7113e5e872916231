/*
 * Opens a raw TCP or TLS socket to the target URI's host and port, writes one byte and prints
 * whatever bytes are already buffered in reply. poke picks plain or SSL by the lower-cased scheme,
 * fills in a default port, and hands the socket from the matching private factory method to
 * socketPoke.
 */
package org.sonatype.support.urlpoke;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URI;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.net.SocketFactory;
import javax.net.ssl.SSLSocketFactory;

/**
 * Pokes the target service with a simple socket connection.
 */
public class SocketPoker
    extends BasePoker
{
  /**
   * Schemes are compared after lower-casing, so "HTTP" also matches.
   */
  private static final List<String> PLAIN_SUPPORTED_SCHEMES =
      Collections.unmodifiableList(Arrays.asList("http", "plain"));

  private static final List<String> SECURE_SUPPORTED_SCHEMES =
      Collections.unmodifiableList(Arrays.asList("https", "ssl"));

  public SocketPoker(final Parameters parameters) {
    super(parameters);
  }

  @Override
  public void poke() throws IOException {
    URI uri = getParameters().getTargetUri();
    String scheme = uri.getScheme().toLowerCase(Locale.ROOT);
    if (PLAIN_SUPPORTED_SCHEMES.contains(scheme)) {
      final int port = uri.getPort() != -1 ? uri.getPort() : 80;
      plainSocketPoke(uri.getHost(), port);
    }
    else if (SECURE_SUPPORTED_SCHEMES.contains(scheme)) {
      final int port = uri.getPort() != -1 ? uri.getPort() : 443;
      sslSocketPoke(uri.getHost(), port);
    }
    else {
      throw new UnsupportedOperationException("uri scheme not supported: " + scheme);
    }
  }

  protected void socketPoke(Socket socket) throws IOException {
    // Closing these streams also closes the socket, so the caller needs no separate close.
    try (InputStream in = socket.getInputStream()) {
      try (OutputStream out = socket.getOutputStream()) {
        out.write(0x01);
        // available() counts only bytes readable without blocking, so the loop stops as soon as
        // nothing is buffered; each byte is printed as its decimal value with no separator.
        while (in.available() > 0) {
          System.out.print(in.read());
          if (in.available() == 0) {
            // ends the line, which a redirected System.out (--logfile) needs to log it
            System.out.println();
          }
        }
      }
    }
  }

  private void sslSocketPoke(String host, int port) throws IOException {
    SSLSocketFactory sslsocketfactory = (SSLSocketFactory) SSLSocketFactory.getDefault();
    socketPoke(sslsocketfactory.createSocket(host, port));
  }

  private void plainSocketPoke(String host, int port) throws IOException {
    SocketFactory socketfactory = SocketFactory.getDefault();
    socketPoke(socketfactory.createSocket(host, port));
  }

}
