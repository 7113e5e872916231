package org.sonatype.support.urlpoke;

import java.io.IOException;

/**
 * One connectivity check against the configured target.
 */
public interface Poker {
  void poke() throws IOException;
}
