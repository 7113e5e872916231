package org.slf4j.impl;

/**
 * Lives in slf4j-simple's package to reach the package-private SimpleLogger.init().
 */
public class SonatypeSupportSlf4jSimpleLoggerUtil {

  /**
   * Makes slf4j-simple re-read its configuration (system properties and simplelogger.properties),
   * so loggers made before write to the newly configured target, e.g. a log file.
   */
  public static void init() {
    SimpleLogger.init();
  }
}
