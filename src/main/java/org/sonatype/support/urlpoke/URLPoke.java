/*
 * Command-line entry point that checks connectivity to a target URI. main parses Parameters and
 * sets up logging first, so every later message reaches the chosen log file. It then logs the
 * start time, build revision and JCE status, and exits on a parse error or a help request.
 * Otherwise it logs system properties with credentials masked, resolves the target and proxy host
 * names, and runs a socket poke and, for http-like schemes, an HTTP poke through PokerFactory. All
 * helpers are static and share only system properties and the logger.
 */
package org.sonatype.support.urlpoke;

import java.io.IOException;
import java.io.InputStream;
import java.lang.invoke.MethodHandles;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.regex.Pattern;

import javax.crypto.Cipher;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.impl.SonatypeSupportSlf4jSimpleLoggerUtil;

import uk.org.lidalia.sysoutslf4j.context.SysOutOverSLF4J;

/**
 * Simple URL connection "poker". Attempts basic connectivity to a given URI.
 */
public class URLPoke {

  private static final TimeZone UTC = TimeZone.getTimeZone("UTC");

  private static final Logger LOG = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

  public static void main(String[] args) throws IOException {
    final Parameters params = new Parameters(args);

    // Runs before any logging because the log file property only takes effect once the logger is
    // re-initialised.
    initLogging(params);

    logProgramStart();
    logProgramVersion();

    logJce();

    if (params.getError() != null) {
      LOG.error(params.getError().getMessage());
      LOG.error(params.createUsageHelp());

      // Exit code 1 marks bad arguments, while the help request below exits with 0.
      System.exit(1);
    }

    if (params.isHelp()) {
      LOG.info(params.createUsageHelp());

      System.exit(0);
    }

    logSysProps(params);

    resolveHostNames(params);

    if (!params.isSkipSocketPoke()) {
      Poker socketPoker = PokerFactory.newSocketPoker(params);
      socketPoker.poke();
    }

    // startsWith matches both "http" and "https", so a plain or ssl scheme gets only the socket
    // poke.
    if (params.getTargetUri().getScheme().startsWith("http")) {
      Poker httpPoker = PokerFactory.newHttpPoker(params);
      httpPoker.poke();
    }
  }

  private static void initLogging(final Parameters params) {
    if (params.getLogFile() != null) {
      // A logFile already set with -D on the command line wins; the option is then ignored and
      // stdout is not redirected.
      if (System.getProperty("org.slf4j.simpleLogger.logFile") == null) {
        System.setProperty("org.slf4j.simpleLogger.logFile", params.getLogFile().getAbsolutePath());

        // (re)initialize logging so the log file property takes effect
        SonatypeSupportSlf4jSimpleLoggerUtil.init();

        // redirect stdout and stderr
        SysOutOverSLF4J.sendSystemOutAndErrToSLF4J();
      }
    }

    // Raising these HTTP client loggers to INFO drops their debug and wire output.
    if (params.isSilent() || params.isNoDebugHttp()) {
      System.setProperty("org.slf4j.simpleLogger.log.org.apache.http", "INFO");
      System.setProperty("org.slf4j.simpleLogger.log.org.apache.http.wire", "INFO");
      System.setProperty("org.slf4j.simpleLogger.log.sun.net.www", "INFO");
    }

    if (!params.isSilent()) {
      if (params.isDebugSsl()) {
        // The default argument keeps an existing javax.net.debug value; with both flags and none
        // set beforehand, the first call sets "ssl" and the second finds it and keeps "ssl".
        System.setProperty("javax.net.debug", System.getProperty("javax.net.debug", "ssl"));
      }

      if (params.isDebugAll()) {
        System.setProperty("javax.net.debug", System.getProperty("javax.net.debug", "all"));
      }
    }
  }

  private static void logProgramVersion() {
    Properties props = new Properties();
    try (InputStream stream = URLPoke.class.getClassLoader().getResourceAsStream("urlpoke.properties")) {
      props.load(stream);

      LOG.info("{} ({})", props.get("revision"), props.get("timestamp"));
    }
    catch (IOException e) {
      LOG.error("Problem loading urlpoke.properties: " + e.getMessage());
    }
  }

  private static void logProgramStart() {
    // Z writes the numeric offset, which is +0000 once the UTC time zone is applied.
    DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss,SSSZ");
    df.setTimeZone(UTC);
    LOG.info(df.format(new Date()));
  }

  private static void logSysProps(final Parameters params) {
    if (!params.isSilent() && !params.isNoDebugProps()) {
      LOG.info("===========================================================");
      LOG.info("v ================ SYSTEM PROPERTIES ==================== v");

      // TreeSet sorts the names so the dump is alphabetical.
      final Set<String> names = new TreeSet<>(System.getProperties().stringPropertyNames());
      for (final String name : names) {
        if ("sun.java.command".equalsIgnoreCase(name)) {
          // sun.java.command may contain credentials[which we want to obfuscate] if we're called with --user or
          // --proxy-user args
          String val = System.getProperty("sun.java.command");
          // Masks the password part after the first --user, --proxy-user, -U or -u value: "--user
          // admin:secret" becomes "--user admin:****".
          val = val.replaceFirst("((\\s--(proxy-)?user|\\s-[Uu])\\s*\\S+:)(\\S*)", "$1****");

          // Also replaces the first literal occurrence of each known password; Pattern.quote keeps
          // regex characters in it literal, and empty passwords are skipped because an empty
          // pattern would match at the start.
          if (params.getProxyUser() != null && params.getProxyUser().getPassword() != null && !new String(params
              .getProxyUser().getPassword()).isEmpty()) {
            val = val.replaceFirst(Pattern.quote(new String(params.getProxyUser().getPassword())), "OBFUSCATED");
          }

          if (params.getTargetUser() != null && params.getTargetUser().getPassword() != null && !new String(params
              .getTargetUser().getPassword()).isEmpty()) {
            val = val.replaceFirst(Pattern.quote(new String(params.getTargetUser().getPassword())), "OBFUSCATED");
          }

          LOG.info("  {}={}", name, val);
        }
        else {
          LOG.info("  " + name + "=" + System.getProperty(name));
        }
      }

      LOG.info("^ ================ SYSTEM PROPERTIES ==================== ^");
      LOG.info("===========================================================");
    }
  }

  private static void logJce() {
    final String msg = "Java Cryptography Extension (JCE) detected? - ";
    try {
      final int len = Cipher.getMaxAllowedKeyLength("AES");

      // getMaxAllowedKeyLength returns Integer.MAX_VALUE when no key length limit applies, while a
      // limited policy reports a value such as 128.
      if (len == Integer.MAX_VALUE) {
        LOG.info(msg + "true (" + len + ")");
      }
      else {
        LOG.info(msg + "false (" + len + ")");
      }
    }
    catch (NoSuchAlgorithmException e) {
      LOG.info(msg + "false");
      LOG.info(">>> " + e.getMessage());
    }
  }

  private static void resolveHostNames(final Parameters params) {
    // target host
    int targetPort = params.getTargetUri().getPort();
    boolean isSecure = false;
    if (targetPort == -1) {
      String targetScheme = params.getTargetUri().getScheme().toLowerCase(Locale.ROOT);
      if (targetScheme.equals("https") || targetScheme.equals("ssl")) {
        targetPort = 443;
        isSecure = true;
      }
      else {
        targetPort = 80;
      }
    }

    // The returned address is not used here.
    BasePoker.getSocketAddress(params.getTargetUri().getHost(), targetPort);

    // proxy host
    if (params.getProxyServer() != null) {
      Integer proxyPort = params.getProxyServer().getPort();
      if (proxyPort == null) {
        // A proxy without a port gets 443 only when the target took its port from an https or ssl
        // scheme; otherwise it gets 80.
        proxyPort = isSecure ? 443 : 80;
      }
      BasePoker.getSocketAddress(params.getProxyServer().getHost(), proxyPort);
    }
  }

  static void info(Object msg) {
    // String.valueOf turns a null message into "null" instead of failing.
    LoggerFactory.getLogger(URLPoke.class.getName()).info(String.valueOf(msg));
  }

  static void err(Object msg) {
    LoggerFactory.getLogger(URLPoke.class.getName()).error(String.valueOf(msg));
  }

}
