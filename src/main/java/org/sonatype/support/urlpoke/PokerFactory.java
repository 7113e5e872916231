package org.sonatype.support.urlpoke;

public class PokerFactory {

  public static Poker newSocketPoker(final Parameters params) {
    return new SocketPoker(params);
  }

  /**
   * --http-javax selects the URLConnection implementation; otherwise Apache HttpClient is used.
   */
  public static Poker newHttpPoker(final Parameters params) {
    if (params.isUseJavaxHttp()) {
      return new UrlConnectionPoker(params);
    }
    else {
      return new HttpClientPoker(params);
    }
  }
}
