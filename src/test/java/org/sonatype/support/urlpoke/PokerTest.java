/*
 * Runs the socket and HTTP pokers that PokerFactory builds from parsed Parameters against the
 * listener and recording servers in TestSupport. Each test then asserts on what the server
 * recorded, so it checks the order and headers of requests and not just success. Both HTTP
 * clients, the default one and the one chosen by --http-javax, are run through methods, redirects,
 * and server and proxy authentication.
 */
package org.sonatype.support.urlpoke;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.util.Arrays;

import javax.net.ssl.SSLException;

import org.junit.jupiter.api.Test;

/**
 * The pokers as URLPoke joins them, against servers on 127.0.0.1.
 */
class PokerTest {

  private static final String BOB = "Basic Ym9iOnB3"; // bob:pw

  private static Parameters params(String... args) {
    Parameters params = new Parameters(args);
    assertNull(params.getError());
    return params;
  }

  private static void httpPoke(String... args) throws IOException {
    PokerFactory.newHttpPoker(params(args)).poke();
  }

  @Test
  void socketPokePlainAndTls() throws Exception {
    try (ServerSocket listener = TestSupport.plainListener()) {
      String hostPort = "127.0.0.1:" + listener.getLocalPort();
      PokerFactory.newSocketPoker(params("http://" + hostPort + "/")).poke();
      // The listener answers with a plain text line, so an http target connects fine while an ssl
      // target fails its TLS handshake.
      assertThrows(SSLException.class, () -> PokerFactory.newSocketPoker(params("ssl://" + hostPort)).poke());
      listener.close();
      assertThrows(ConnectException.class, () -> PokerFactory.newSocketPoker(params("plain://" + hostPort)).poke());
    }
  }

  @Test
  void httpClientSendsEachMethodAndFollowsRedirects() throws Exception {
    try (TestSupport.Server server = new TestSupport.Server(false)) {
      httpPoke(server.url("/a"));
      // The default methods are HEAD and GET, and /a answers 302 to /b. The recorded order shows
      // that each method follows its redirect before the next method starts.
      assertEquals(Arrays.asList("HEAD /a", "HEAD /b", "GET /a", "GET /b"), server.seen);
    }
  }

  private static String answeredScheme(String preferred, String... challenges) throws IOException {
    try (TestSupport.Server server = new TestSupport.Server(false, challenges)) {
      httpPoke(server.url("/"), "--http-methods", "GET", "--http-auth-schemes", preferred, "-u", "bob:pw");
      assertEquals("GET /", server.seen.get(0));
      // seen[1] is the request that answers the challenge. For example, "GET / Basic Ym9iOnB3"
      // splits to "Basic" and ends with BOB, which gives "Basic bob". For Digest or NTLM only the
      // scheme word is returned.
      return server.seen.get(1).split(" ")[2] + (server.seen.get(1).endsWith(BOB) ? " bob" : "");
    }
  }

  @Test
  void httpClientAnswersChallengesInThePreferredOrder() throws Exception {
    String digest = "Digest realm=\"r\", nonce=\"n\", qop=\"auth\"";
    assertEquals("Basic bob", answeredScheme("Basic", "Basic realm=\"r\""));
    // When the server offers both Digest and Basic, the chosen scheme follows the order of
    // --http-auth-schemes, not the order of the challenges.
    assertEquals("Digest", answeredScheme("Digest,Basic", digest, "Basic realm=\"r\""));
    assertEquals("Basic bob", answeredScheme("Basic,Digest", digest, "Basic realm=\"r\""));
    assertEquals("NTLM", answeredScheme("NTLM", "NTLM"));
  }

  @Test
  void httpClientGoesThroughProxyWithItsCredentials() throws Exception {
    try (TestSupport.Server proxy = new TestSupport.Server(true, "Basic realm=\"p\"")) {
      // nothing listens on the target's port: only the proxy can answer
      httpPoke("http://127.0.0.1:1/x", "--http-methods", "GET", "-p", "127.0.0.1:" + proxy.port(), "-U", "bob:pw");
      // A proxy sees the absolute URI. The first request gets 407, and the second carries
      // Proxy-Authorization built from -U.
      assertEquals(Arrays.asList("GET http://127.0.0.1:1/x", "GET http://127.0.0.1:1/x " + BOB), proxy.seen);
    }
  }

  @Test
  void urlConnectionSendsMethodsAndCredentials() throws Exception {
    try (TestSupport.Server server = new TestSupport.Server(false)) {
      httpPoke(server.url("/"), "--http-javax");
      assertEquals(Arrays.asList("HEAD /", "GET /"), server.seen);
    }
    try (TestSupport.Server server = new TestSupport.Server(false, "Basic realm=\"r\"")) {
      httpPoke(server.url("/"), "--http-javax", "--http-methods", "GET", "-u", "bob:pw");
      assertEquals(Arrays.asList("GET /", "GET / " + BOB), server.seen);
    }
    try (TestSupport.Server server = new TestSupport.Server(false, "Basic realm=\"r\"")) {
      httpPoke(server.url("/"), "--http-javax", "--http-methods", "GET", "-u", "bob:pw", "--preemptive-auth");
      // --preemptive-auth sends the credentials with the first request, so the 401 challenge is
      // never triggered and only one request arrives.
      assertEquals(Arrays.asList("GET / " + BOB), server.seen);
    }
    try (TestSupport.Server proxy = new TestSupport.Server(true, "Basic realm=\"p\"")) {
      httpPoke("http://127.0.0.1:1/x", "--http-javax", "--http-methods", "GET", "-p", "127.0.0.1:" + proxy.port(),
          "-U", "bob:pw");
      assertEquals(Arrays.asList("GET http://127.0.0.1:1/x", "GET http://127.0.0.1:1/x " + BOB), proxy.seen);
    }
  }
}
