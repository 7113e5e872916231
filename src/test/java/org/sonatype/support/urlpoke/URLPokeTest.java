package org.sonatype.support.urlpoke;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/**
 * Runs the program as users start it, in a child JVM.
 */
class URLPokeTest {

  @Test
  void helpListsOptionsAndExitsZero() throws Exception {
    TestSupport.Run run = TestSupport.main("-h");
    assertEquals(0, run.exit, run.out);
    assertTrue(run.out.contains("Usage: java -jar urlpoke.jar [options] <target URI>"), run.out);
    assertTrue(run.out.contains("--http-auth-schemes") && run.out.contains("Default: [HEAD, GET]"), run.out);
  }

  @Test
  void badArgumentLogsErrorAndUsageAndExitsOne() throws Exception {
    TestSupport.Run run = TestSupport.main("ftp://127.0.0.1/");
    assertEquals(1, run.exit, run.out);
    assertTrue(run.out.contains("ERROR") && run.out.contains("must start with one of"), run.out);
    assertTrue(run.out.contains("Usage:"), run.out);
  }

  @Test
  void startupDiagnosticsHidePasswords() throws Exception {
    try (TestSupport.Server server = new TestSupport.Server(false)) {
      TestSupport.Run run = TestSupport.main(server.url("/"), "-u", "user:secret");
      assertEquals(0, run.exit, run.out);
      assertTrue(Pattern.compile("URLPoke - \\S+ \\(\\d{4}-\\d\\d-\\d\\dT[\\d:]+Z\\)").matcher(run.out).find(), run.out);
      assertFalse(run.out.contains("${"), run.out);
      assertTrue(run.out.contains("(JCE) detected?") && run.out.contains("sun.java.command="), run.out);
      assertFalse(run.out.contains("secret"), run.out);
    }
  }
}
