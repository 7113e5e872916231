/*
 * Requests the target URI with Apache HttpClient once per configured HTTP method, building and
 * closing a separate client for each. create turns the parameters into a client builder: one
 * timeout for connect and socket reads, redirects on, the user's preferred auth schemes for target
 * and proxy, an optional proxy, and credentials for target and proxy registered both as plain
 * username/password and as NTLM credentials. Failures from create or from executing a request are
 * not caught here and leave poke as exceptions.
 */
package org.sonatype.support.urlpoke;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.NTCredentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.config.SocketConfig;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.VersionInfo;

/**
 * Use embedded apache http client library to do comprehensive http(s) verification.
 */
@SuppressWarnings("deprecation")
public class HttpClientPoker extends BasePoker
{

  private final List<String> SUPPORTED_SCHEMES = Collections.unmodifiableList( Arrays.asList("http", "https") );

  private static final String SONATYPE_AUTH_SCHEMES = "ntlm,negotiate,digest,basic";

  public HttpClientPoker(final Parameters parameters)
  {
    super(parameters);
  }

  private static HttpClientBuilder create(Parameters params)
  {
    // httpclient specific init here
    final CredentialsProvider credentialsProvider = new BasicCredentialsProvider();

    // The same timeout, seconds from the parameters times 1000 (10 s gives 10000 ms), is used for
    // connect and socket reads; the scheme list goes in the user's order to both target and proxy.
    final RequestConfig.Builder requestConfigBuilder =
        RequestConfig.custom()
            .setConnectTimeout(params.getPokeTimeoutMilliSeconds())
            .setSocketTimeout(params.getPokeTimeoutMilliSeconds())
            .setRedirectsEnabled(true)
            .setTargetPreferredAuthSchemes(params.getHttpAuthSchemes())
            .setProxyPreferredAuthSchemes(params.getHttpAuthSchemes());

    // The connection-level SO_TIMEOUT repeats the request socket timeout.
    final SocketConfig socketConfig =
        SocketConfig.custom().setSoTimeout(params.getPokeTimeoutMilliSeconds()).build();

    // extractHost yields null when no host can be taken from the URI; that is reported as an
    // invalid URL before any credentials are set or any request is sent.
    final HttpHost host = URIUtils.extractHost(params.getTargetUri());
    if (host == null)
    {
      throw new IllegalArgumentException("Invalid URL: " + params.getTargetUri());
    }
    final Authentication serverAuth = params.getTargetUser();
    // Target credentials are scoped to the host name and port taken from the target URI.
    if (serverAuth != null)
    {
      setAuthentication(credentialsProvider, host, serverAuth);
    }

    HttpHost proxy = null;
    final Parameters.HostPort proxyServer = params.getProxyServer();
    if (proxyServer != null)
    {
      // The port was checked non-null by HostPort.validate when it came from the command line, so
      // unboxing it here does not throw for parsed input.
      proxy = new HttpHost(proxyServer.getHost(), proxyServer.getPort());
      final Authentication proxyAuth = params.getProxyUser();
      if (proxyAuth != null)
      {
        // Proxy credentials are used only when a proxy is set; --proxy-user without --proxy has no
        // effect.
        setAuthentication(credentialsProvider, proxy, proxyAuth);
      }
    }

    final HttpClientBuilder builder = HttpClientBuilder
        .create()
        .setDefaultCredentialsProvider(credentialsProvider)
        .setDefaultRequestConfig(requestConfigBuilder.build())
        .setDefaultSocketConfig(socketConfig)
        .useSystemProperties();

    // An explicit proxy replaces the proxy choice that useSystemProperties would otherwise take
    // from JVM properties.
    if (proxy != null)
    {
      builder.setProxy(proxy);
    }

    return builder;
  }

  /**
   * Sets authentication for generic and ntlm hosts. This method mutates parameter
   * <code>credentialsProvider</code>.
   * 
   * @param credentialsProvider
   *          must not be null. Mutated by this method.
   * @param host
   *          must not be null.
   * @param auth
   *          must not be null.
   */
  private static void setAuthentication(final CredentialsProvider credentialsProvider,
                                        final HttpHost host,
                                        final Authentication auth) {
    // An empty or null username falls back to the JVM's user.name, so credentials always carry
    // some name.
    String username = auth.getUsername();
    if ((username == null) || username.isEmpty()) {
      username = System.getProperty("user.name");
    }
    char[] charPassword = auth.getPassword();
    // A null password becomes the empty string; the char copy is turned into a String because the
    // HttpClient credential types take one.
    final String password = (charPassword == null) ? "" : new String(charPassword);

    // set "generic" (non-ntlm)
    AuthScope authScope = new AuthScope(host.getHostName(), host.getPort());
    // This entry matches any realm and scheme at host:port, so Basic, Digest and other non-NTLM
    // challenges use it with the full username.
    Credentials credentials = new UsernamePasswordCredentials(username, password);
    credentialsProvider.setCredentials(authScope, credentials);

    String domain;
    int backslash = username.indexOf('\\');
    if (backslash < 0) {
      // Without a backslash the explicit NTLM domain wins, then the http.auth.ntlm.domain
      // property, then the USERDOMAIN environment variable, then the empty string.
      domain = auth.getNtlmDomain();
      if (domain == null) {
        domain = guessNtlmDomain();
      }
    }
    else {
      domain = username.substring(0, backslash);
      username = username.substring(backslash + 1);
    }

    String workstation = auth.getNtlmWorkstation();
    // The workstation falls back to http.auth.ntlm.host, then COMPUTERNAME, then the local host
    // name, then the empty string.
    if (workstation == null) {
      workstation = guessNtlmWorkstation();
    }

    // set ntlm authentication
    authScope = new AuthScope(host.getHostName(), host.getPort(), null, "ntlm");
    // This NTLM-scoped entry is a closer match than the generic one, so NTLM challenges at this
    // host:port get the split user, domain and workstation.
    credentials = new NTCredentials(username, password, workstation, domain);
    credentialsProvider.setCredentials(authScope, credentials);
  }

  private static String guessNtlmDomain() {
    return safeNtlmString(System.getProperty("http.auth.ntlm.domain"), System.getenv("USERDOMAIN"));
  }

  private static String guessNtlmWorkstation() {
    String localHost = null;
    // If the local host cannot be looked up, localHost stays null and safeNtlmString skips it.
    try {
      localHost = InetAddress.getLocalHost().getHostName();
    }
    catch (UnknownHostException e) {
      // ignore
    }
    return safeNtlmString(System.getProperty("http.auth.ntlm.host"), System.getenv("COMPUTERNAME"), localHost);
  }

  /**
   * Returns the first non-null argument, or the empty string when every argument is null; an empty
   * string counts as a value and stops the search.
   */
  private static String safeNtlmString(final String... strings) {
    for (final String string : strings) {
      if (string != null)
        return string;
    }
    return "";
  }

  @Override
  public void poke() throws IOException
  {
    final List<String> viList = new ArrayList<>();
    // Logs the release of each HttpCore and HttpClient package found, each as
    // package:module:release.
    for (final VersionInfo v : VersionInfo.loadVersionInfo(
        new String[] { "org.apache.http", "org.apache.http.client" }, null))
    {
        viList.add(v.getPackage() + ":" + v.getModule() + ":" + v.getRelease());
    }
    log.info("{}", viList);

    final Parameters p = getParameters();

    for (final Parameters.HttpMethod httpMethod : p.getHttpMethods())
    {
      // A new client per method means a HEAD does not reuse the connection, cookies or auth state
      // left by a GET.
      final HttpClientBuilder builder = create(p);
      try (CloseableHttpClient httpClient = builder.build())
      {
        HttpUriRequest req = null;
        // HttpMethod has only GET and HEAD, so req is set for every value the loop can see.
        if (Parameters.HttpMethod.GET == httpMethod)
        {
          req = new HttpGet(p.getTargetUri());
        }
        else if (Parameters.HttpMethod.HEAD == httpMethod)
        {
          req = new HttpHead(p.getTargetUri());
        }
        log.info("Request {} {}", httpMethod, p.getTargetUri());

        // The response is closed at once and its status is not checked, so poke returns normally
        // for any status, including 4xx and 5xx; connection and protocol failures throw
        // IOException.
        httpClient.execute(req).close();
      }
    }
  }
}
