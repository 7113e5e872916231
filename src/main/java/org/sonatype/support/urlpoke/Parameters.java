/*
 * Command-line options for the poke tool, bound by JCommander onto this object's fields. Nested
 * converters and validators turn raw option strings into typed values: host:port pairs, target
 * URIs limited to four schemes, a user-ordered list of auth schemes and a set of HTTP methods.
 * parse stores the arguments and keeps any parsing failure in error instead of throwing, so
 * callers must check getError after construction. Options not given keep their field defaults,
 * such as a 10 second timeout and both HTTP methods.
 */
package org.sonatype.support.urlpoke;

import com.beust.jcommander.IStringConverter;
import com.beust.jcommander.IValueValidator;
import com.beust.jcommander.JCommander;
import com.beust.jcommander.Parameter;
import com.beust.jcommander.ParameterException;
import com.beust.jcommander.converters.URIConverter;
import com.beust.jcommander.internal.Lists;

import java.io.File;
import java.net.URI;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

public class Parameters {

  /**
   * Acts as its own JCommander converter and validator: conversion never fails and leaves a
   * missing host or port null, and validate then rejects the missing part.
   */
  public static class HostPort implements IStringConverter<HostPort>, IValueValidator<HostPort> {
    private final String host;

    private final Integer port;

    /**
     * Gives an instance with null host and port, usable as the converter and validator object.
     */
    public HostPort() {
      this(null);
    }

    public HostPort(String hostPort) {
      String pHost = null;
      Integer pPort = null;
      if (hostPort != null && !hostPort.isEmpty()) {
        // The last colon splits host from port: proxy:8080 gives host proxy and port 8080, and
        // a:b:3128 gives host a:b. A non-numeric port such as proxy:x, or input without any colon,
        // leaves port null.
        int colon = hostPort.lastIndexOf(':');
        if (colon < 0) {
          pHost = hostPort;
        } else {
          pHost = hostPort.substring(0, colon);
          try {
            pPort = Integer.parseInt(hostPort.substring(colon + 1));
          } catch (NumberFormatException e) {
            // ignore
          }
        }
      }
      host = pHost;
      port = pPort;
    }

    public String getHost() {
      return host;
    }

    public Integer getPort() {
      return port;
    }

    public HostPort convert(String value) {
      return new HostPort(value);
    }

    /**
     * The host is checked first; proxy alone has a host but a null port, so it fails with the
     * missing-port message.
     */
    public void validate(String name, HostPort hp) throws ParameterException {
      if (hp.getHost() == null) {
        throw new ParameterException("Option '" + name + "': <host:port> missing host.");
      } else if (hp.getPort() == null) {
        throw new ParameterException("'" + name + "': <host:port> missing port.");
      }
    }
  }

  public static class TimeoutValidator implements IValueValidator<Integer> {

    public TimeoutValidator() {
      super();
    }

    public void validate(String name, Integer value) throws ParameterException {
      // The timeout must be at least one second; 0 or -5 is rejected.
      if (value < 1) {
        throw new ParameterException("'" + name + "' Must be 1 or greater (found " + value + ")");
      }
    }
  }

  public static class TargetURIParameter extends URIConverter {
    /**
     * Entries carry :// so a lookup with the parsed scheme plus :// can match them.
     */
    static final Collection<String> SUPPORTED_SCHEME =
        Collections.unmodifiableCollection(Arrays.asList("ssl://", "plain://", "https://", "http://"));

    public TargetURIParameter(String optionName) {
      super(optionName);
    }

    @Override
    public URI convert(String value) {
      URI uri = super.convert(value);
      if (!SUPPORTED_SCHEME.contains(uri.getScheme() + "://")) {
        throw new ParameterException("Target URI '" + value
            + "' must start with one of [ https:// http:// ssl:// plain:// ].");
      }
      return uri;
    }

  }

  /**
   * Exposing HTTP methods "HEAD" and "GET".
   */
  public enum HttpMethod {
    HEAD,
    GET;
  }

  /**
   * Scheme names accepted by --http-auth-schemes, compared against the upper-cased input.
   */
  public static List<String> HC45_DEFAULT_SCHEME_STRATEGY =
      Collections.unmodifiableList( Arrays.asList("NEGOTIATE", "KERBEROS", "NTLM", "CREDSSP", "DIGEST", "BASIC") );

  public static class HttpAuthSchemeParameter implements IStringConverter<List<String>>
  {

    @Override
    public List<String> convert(String value) {
      // LinkedHashSet drops duplicates and keeps the user's order, which is the client's order of
      // preference: "NTLM,Basic" stays [NTLM, Basic]. The original case is kept, so "ntlm,NTLM"
      // yields both. An empty token such as in "a,,b" counts as bad.
      final Set<String> badSchemes = new TreeSet<>();
      final Set<String> goodSchemes = new LinkedHashSet<>();
      final String[] valueSchemes = value.split(",");
      for (final String scheme : valueSchemes) {
        // Locale.ROOT keeps upper-casing independent of the default locale, so kerberos or credssp
        // match while the original spelling is stored.
        if (HC45_DEFAULT_SCHEME_STRATEGY.contains(scheme.toUpperCase(Locale.ROOT))) {
          goodSchemes.add(scheme);
        }
        else {
          badSchemes.add(scheme);
        }
      }
      // All bad names are reported together, sorted by the TreeSet: foo,Basic,bar fails listing
      // [bar, foo].
      if (badSchemes.size() > 0) {
        throw new ParameterException("--http-auth-schemes : " + badSchemes + " not supported.");
      }
      // Reached when the split yields no tokens, as for a lone comma, whose split is an empty
      // array.
      if (goodSchemes.size() == 0) {
        throw new ParameterException("--http-auth-schemes : no valid auth schemes specified.");
      }
      return Lists.newArrayList(goodSchemes);
    }
  }

  public static class HttpMethodParameter implements IStringConverter<List<HttpMethod>> {
    public List<HttpMethod> convert(String value) {
      final Set<String> badMethods = new TreeSet<>();
      // EnumSet keeps declaration order and drops duplicates, so get,head, head,get and
      // get,get,head all give [HEAD, GET].
      final Set<HttpMethod> goodMethods = EnumSet.noneOf(HttpMethod.class);
      String[] valueMethods = value.split(",");
      for (String method : valueMethods) {
        try {
          // valueOf throws IllegalArgumentException for an unknown name, which marks the token
          // bad; Get passes after upper-casing, but a token with spaces such as " get" does not.
          goodMethods.add(HttpMethod.valueOf(method.toUpperCase(Locale.ROOT)));
        }
        catch (IllegalArgumentException iae) {
          badMethods.add(method);
        }
      }
      if (badMethods.size() > 0) {
        throw new ParameterException("--http-methods: '" + badMethods + "' not supported.");
      }
      if (goodMethods.size() == 0) {
        throw new ParameterException("--http-methods: no valid methods specified.");
      }
      return Lists.newArrayList(goodMethods);
    }
  }

  /**
   * Positional and required; without it JCommander fails the parse, and parse stores that failure
   * in error.
   */
  @Parameter(order = 0, arity = 1, description = "<target URI>", converter = TargetURIParameter.class, required = true)
  private URI targetUri;

  /**
   * An empty value converts to null, leaving the target without credentials.
   */
  @Parameter(order = 1,
      hidden = true,
      names = { "-u", "--user" },
      converter = SimpleAuthentication.class,
      validateValueWith = SimpleAuthentication.class,
      description = "Credentials for target URI, format <username:password>")
  private Authentication targetUser;

  /**
   * The validator makes both host and port required, which the HTTP client setup relies on when it
   * unboxes the port.
   */
  @Parameter(order = 2,
      names = { "-p", "--proxy" },
      converter = HostPort.class,
      validateValueWith = HostPort.class,
      description = "HTTP Proxy, format <host:port>. Host and port is required.")
  private HostPort proxyServer;

  @Parameter(order = 3,
      names = { "-U", "--proxy-user" },
      converter = SimpleAuthentication.class,
      validateValueWith = SimpleAuthentication.class,
      description = "Credentials for HTTP proxy, format <username:password>")
  private Authentication proxyUser;

  @Parameter(order = 4,
      arity = 1,
      names = "--logfile",
      description = "Log all output to the specified file.")
  private File logFile;

  /**
   * With no option given every HttpMethod runs, HEAD then GET; a given option is converted whole
   * by HttpMethodParameter and replaces this list.
   */
  @Parameter(order = 5,
      names = "--http-methods",
      description = "HTTP methods for poke. Supported: [HEAD, GET].",
      listConverter = HttpMethodParameter.class)
  private List<HttpMethod> httpMethods = Arrays.asList(HttpMethod.values());

  /**
   * With no option given, this order is the client's preference order for target and proxy
   * challenges.
   */
  @Parameter(order = 6,
      names = "--http-auth-schemes",
      description = "HTTP client preferred auth schemes. Supported: [NTLM,Negotiate,Digest,Basic,Kerberos,CredSSP].",
      listConverter = HttpAuthSchemeParameter.class)
  private List<String> httpAuthSchemes = Arrays.asList("NTLM", "Negotiate", "Digest", "Basic");

  @Parameter(order = 7,
      hidden = true,
      names = "--http-javax",
      description = "Use javax.net.UrlConnection implementations for http poke.")
  private boolean useJavaxHttp = false;

  @Parameter(order = 8,
      hidden = true,
      names = "--preemptive-auth",
      description = "Use http pre-emptive authentication if supported.")
  private boolean usePreemptiveAuth = false;

  @Parameter(order = 9, hidden = true, names = "--skip-socket-poke",
      description = "Skip socket poke attempt before http poke attempt")
  private boolean skipSocketPoke;

  @Parameter(order = 10,
      names = "--no-debug-props",
      description = "Do not log effective system properties.")
  private boolean noDebugProps = false;

  @Parameter(order = 11,
      names = "--no-debug-http",
      description = "Do not log HTTP headers.")
  private boolean noDebugHttp = false;

  @Parameter(order = 12, names = "--debug-ssl", description = "Sets system prop javax.net.debug=ssl")
  private boolean debugSsl = false;

  @Parameter(order = 13, names = "--debug-all", description = "Sets system prop javax.net.debug=all")
  private boolean debugAll = false;

  @Parameter(order = 14,
      names = { "-s", "--silent" },
      hidden = true,
      description = "Log only warnings or errors.")
  private boolean silent = false;

  /**
   * In seconds; getPokeTimeoutMilliSeconds scales it for the HTTP client.
   */
  @Parameter(order = 15,
      names = { "-t", "--poke-timeout" },
      description = "Poke timeout in seconds",
      validateValueWith = TimeoutValidator.class,
      hidden = true)
  private Integer pokeTimeoutSeconds = 10;

  /**
   * help = true lets -h parse without the otherwise required target URI.
   */
  @Parameter(order = 100, names = { "-h", "-?", "--help" }, description = "Show this help screen", help = true)
  private boolean help;

  /**
   * Copy of the arguments last given to parse.
   */
  private String[] args = new String[0];

  /**
   * Captures the parser exception, if any (e.g. command-line parsing errors).
   */
  private Exception error;

  public Parameters() {
    // empty
  }

  /**
   * Parses right away; a failure is kept in error rather than thrown.
   */
  public Parameters(String... args) {
    parse(args);
  }

  /**
   * Builds the usage text from a fresh instance of this class.
   */
  public String createUsageHelp() {
    // The fresh instance's field values supply the defaults shown in the usage, unaffected by
    // arguments parsed into this one.
    JCommander jc;
    try {
      jc = new JCommander(this.getClass().newInstance());
    }
    catch (final Exception e) {
      throw new IllegalStateException(e); // shouldn't happen
    }
    jc.setProgramName("java -jar urlpoke.jar");
    final StringBuilder buffer = new StringBuilder();
    jc.getUsageFormatter().usage(buffer);
    return buffer.toString();
  }

  public URI getTargetUri() {
    return targetUri;
  }

  public boolean isUseJavaxHttp() {
    return useJavaxHttp;
  }

  public boolean isUsePreemptiveAuth() {
    return usePreemptiveAuth;
  }

  public Authentication getTargetUser() {
    return targetUser;
  }

  public HostPort getProxyServer() {
    return proxyServer;
  }

  public Authentication getProxyUser() {
    return proxyUser;
  }

  public boolean isSilent() {
    return silent;
  }

  public boolean isSkipSocketPoke() {
    return skipSocketPoke;
  }

  public boolean isHelp() {
    return help;
  }

  public List<HttpMethod> getHttpMethods() {
    return httpMethods;
  }

  public Integer getPokeTimeoutSeconds() {
    return pokeTimeoutSeconds;
  }

  public Integer getPokeTimeoutMilliSeconds() {
    // Seconds times 1000, so the default 10 gives 10000.
    return pokeTimeoutSeconds * 1000;
  }

  public boolean isDebugSsl() {
    return debugSsl;
  }

  public boolean isDebugAll() {
    return debugAll;
  }

  public boolean isNoDebugHttp() {
    return noDebugHttp;
  }

  public File getLogFile() {
    return logFile;
  }

  public boolean isNoDebugProps() {
    return noDebugProps;
  }

  public List<String> getHttpAuthSchemes() {
    return httpAuthSchemes;
  }

  public Exception getError() {
    return error;
  }

  protected void parse(String... args) {
    try {
      // The arguments are cloned so later changes to the caller's array do not alter the stored
      // copy, and error is reset so a second parse starts with no earlier failure.
      this.args = args.clone();
      this.error = null;
      JCommander jc = new JCommander(this);
      jc.parse(args);
    }
    catch (RuntimeException e) {
      // JCommander parse errors and the ParameterExceptions from converters and validators are all
      // RuntimeExceptions, so each ends up here.
      this.error = e;
    }
  }
}
