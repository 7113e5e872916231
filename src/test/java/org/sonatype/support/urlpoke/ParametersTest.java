/*
 * Checks that Parameters reports bad command lines through getError rather than by throwing, and
 * matches each case by a fragment of the error message.
 */
package org.sonatype.support.urlpoke;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ParametersTest {

  private static void assertError(String expected, String... args) {
    Exception error = new Parameters(args).getError();
    assertTrue(error != null && error.getMessage().contains(expected), String.join(" ", args) + " gave " + error);
  }

  @Test
  void argumentErrors() {
    assertError("Main parameters are required");
    assertError("must start with one of", "ftp://host/");
    assertError("missing port", "http://host/", "-p", "proxy");
    assertError("Must be 1 or greater", "http://host/", "-t", "0");
    assertError("[PUT]' not supported", "http://host/", "--http-methods", "HEAD,PUT");
    assertError("[Foo] not supported", "http://host/", "--http-auth-schemes", "Basic,Foo");
    assertError("username but no password", "http://host/", "-u", "bob");

    // An empty user after -u is not an error and leaves the target user null, unlike "bob" with no
    // password.
    Parameters empty = new Parameters("http://host/", "-u", "");
    assertNull(empty.getError());
    assertNull(empty.getTargetUser());
  }
}
