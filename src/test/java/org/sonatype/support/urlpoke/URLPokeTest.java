package org.sonatype.support.urlpoke;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the program as users start it, in a child JVM.
 */
class URLPokeTest {

  @Test
  void helpListsOptionsAndExitsZero() throws Exception {
    TestSupport.Run run = TestSupport.main("-h");
    assertEquals(0, run.exit, run.out);
    assertTrue(run.out.contains("Usage: java -jar urlpoke.jar [options] <target URI>"), run.out);
    // The usage text must list the auth-scheme option and show the HTTP method default as HEAD
    // then GET.
    assertTrue(run.out.contains("--http-auth-schemes") && run.out.contains("Default: [HEAD, GET]"), run.out);
  }

  @Test
  void badArgumentLogsErrorAndUsageAndExitsOne() throws Exception {
    TestSupport.Run run = TestSupport.main("ftp://127.0.0.1/");
    assertEquals(1, run.exit, run.out);
    // A rejected argument is logged at ERROR level, and the usage is still printed after it.
    assertTrue(run.out.contains("ERROR") && run.out.contains("must start with one of"), run.out);
    assertTrue(run.out.contains("Usage:"), run.out);
  }

  @Test
  void startupDiagnosticsHidePasswords() throws Exception {
    try (TestSupport.Server server = new TestSupport.Server(false)) {
      TestSupport.Run run = TestSupport.main(server.url("/"), "-u", "user:secret");
      assertEquals(0, run.exit, run.out);
      // The banner must carry a version and an ISO-style timestamp ending in Z. The next check
      // requires that no unfilled ${...} placeholder appears anywhere in the output.
      assertTrue(Pattern.compile("URLPoke - \\S+ \\(\\d{4}-\\d\\d-\\d\\dT[\\d:]+Z\\)").matcher(run.out).find(), run.out);
      assertFalse(run.out.contains("${"), run.out);
      assertTrue(run.out.contains("(JCE) detected?") && run.out.contains("sun.java.command="), run.out);
      // The password is on the command line and sun.java.command is printed, so the printed
      // properties must not carry it.
      assertFalse(run.out.contains("secret"), run.out);
    }
  }

  @Test
  void httpHeadersAreLoggedUnlessNoDebugHttp() throws Exception {
    try (TestSupport.Server server = new TestSupport.Server(false)) {
      // This is the Apache HttpClient header log line for the HEAD request on the first outgoing
      // connection.
      String header = "org.apache.http.headers - http-outgoing-0 >> HEAD / HTTP/1.1";
      TestSupport.Run run = TestSupport.main(server.url("/"), "--http-methods", "HEAD", "--no-debug-props");
      assertTrue(run.out.contains(header), run.out);
      run = TestSupport.main(server.url("/"), "--http-methods", "HEAD", "--no-debug-props", "--no-debug-http");
      assertEquals(0, run.exit, run.out);
      assertFalse(run.out.contains("org.apache.http.headers"), run.out);
    }
  }

  @Test
  void logFileTakesAllOutput(@TempDir File dir) throws Exception {
    File log = new File(dir, "urlpoke.log");
    try (TestSupport.Server server = new TestSupport.Server(false)) {
      TestSupport.Run run = TestSupport.main(server.url("/"), "--http-methods", "HEAD", "--logfile", log.getPath());
      assertEquals(0, run.exit, run.out);
      // "[main]" is the thread tag on console log lines. Its absence shows that logging moved to
      // the file.
      assertFalse(run.out.contains("[main]"), run.out);
      String logged = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
      assertTrue(logged.contains("(JCE) detected?") && logged.contains("Request HEAD " + server.url("/")), logged);
    }
  }

  @Test
  void debugSslShowsTheTlsTrace() throws Exception {
    // Lines starting with "javax.net.ssl|" are the JDK's TLS debug trace format.
    Pattern trace = Pattern.compile("(?m)^javax\\.net\\.ssl\\|");
    try (ServerSocket listener = TestSupport.plainListener()) {
      String target = "ssl://127.0.0.1:" + listener.getLocalPort();
      TestSupport.Run run = TestSupport.main(target, "--no-debug-props", "--debug-ssl");
      assertTrue(trace.matcher(run.out).find(), run.out);
      run = TestSupport.main(target, "--no-debug-props");
      // Without --debug-ssl the failed handshake is still reported, but no trace appears.
      assertTrue(run.out.contains("SSLException"), run.out);
      assertFalse(trace.matcher(run.out).find(), run.out);
    }
  }
}
