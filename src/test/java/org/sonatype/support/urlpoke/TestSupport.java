package org.sonatype.support.urlpoke;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Runs URLPoke.main in a child JVM, and a web server or proxy on 127.0.0.1, for the tests.
 */
final class TestSupport {

  static final class Run {
    final int exit;

    final String out;

    Run(int exit, String out) {
      this.exit = exit;
      this.out = out;
    }
  }

  /**
   * Runs main with this JVM's java and classpath; stdout and stderr are merged.
   */
  static Run main(String... args) throws Exception {
    List<String> cmd = new ArrayList<>(Arrays.asList(Paths.get(System.getProperty("java.home"), "bin", "java")
        .toString(), "-cp", System.getProperty("java.class.path"), URLPoke.class.getName()));
    cmd.addAll(Arrays.asList(args));
    File out = File.createTempFile("urlpoke", ".out");
    out.deleteOnExit();
    Process process = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(out).start();
    assertTrue(process.waitFor(60, TimeUnit.SECONDS), "main did not end");
    return new Run(process.exitValue(), new String(Files.readAllBytes(out.toPath()), UTF_8));
  }

  /**
   * A plain socket on 127.0.0.1 that answers each connection with a line that is no TLS, then waits
   * for the client to close.
   */
  static ServerSocket plainListener() throws IOException {
    final ServerSocket listener = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
    Thread thread = new Thread(() -> {
      while (!listener.isClosed()) {
        try (Socket socket = listener.accept()) {
          socket.getOutputStream().write("no TLS here\r\n".getBytes(UTF_8));
          while (socket.getInputStream().read() >= 0) {
            // drain
          }
        }
        catch (IOException e) {
          // closed
        }
      }
    });
    thread.setDaemon(true);
    thread.start();
    return listener;
  }

  /**
   * Records "METHOD URI [credentials]" for each request. With challenges, it answers 401 (407 as a
   * proxy) until a request brings credentials, then 200; /a redirects to /b.
   */
  static final class Server implements HttpHandler, AutoCloseable {
    final List<String> seen = Collections.synchronizedList(new ArrayList<>());

    final HttpServer http;

    final boolean proxy;

    final String[] challenges;

    Server(boolean proxy, String... challenges) throws IOException {
      this.proxy = proxy;
      this.challenges = challenges;
      http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
      http.createContext("/", this);
      http.start();
    }

    int port() {
      return http.getAddress().getPort();
    }

    String url(String path) {
      return "http://127.0.0.1:" + port() + path;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
      String auth = exchange.getRequestHeaders().getFirst(proxy ? "Proxy-Authorization" : "Authorization");
      seen.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + (auth == null ? "" : " " + auth));
      int status = 200;
      if (auth == null && challenges.length > 0) {
        status = proxy ? 407 : 401;
        exchange.getResponseHeaders().put(proxy ? "Proxy-Authenticate" : "WWW-Authenticate", Arrays.asList(challenges));
      }
      else if ("/a".equals(exchange.getRequestURI().getPath())) {
        status = 302;
        exchange.getResponseHeaders().add("Location", "/b");
      }
      exchange.sendResponseHeaders(status, -1);
      exchange.close();
    }

    @Override
    public void close() {
      http.stop(0);
    }
  }
}
