/*
 * Holds credentials for the target or proxy and doubles as the JCommander converter and validator
 * for username:password options. Conversion splits at the first colon, and validate then rejects a
 * username given without a colon. The password is kept as a char array and copied on each get and
 * on each char-array set, so callers never share the stored array; clear overwrites it and drops
 * it.
 */
package org.sonatype.support.urlpoke;

import com.beust.jcommander.IStringConverter;
import com.beust.jcommander.IValueValidator;
import com.beust.jcommander.ParameterException;

import java.util.Arrays;

import org.slf4j.LoggerFactory;

public class SimpleAuthentication implements Authentication, IStringConverter<Authentication>, IValueValidator<Authentication> {

  private String username;

  private char[] password;

  private String ntlmDomain;

  private String ntlmWorkstation;

  private static char[] toChars(String s) {
    return (s != null) ? s.toCharArray() : null;
  }

  private static char[] clone(char[] a) {
    return (a != null) ? a.clone() : null;
  }

  public String getUsername() {
    return username;
  }

  public void setUsername(String username) {
    this.username = username;
  }

  public char[] getPassword() {
    return clone(password);
  }

  public void setPassword(char[] password) {
    this.password = clone(password);
  }

  public void setPassword(String password) {
    this.password = toChars(password);
  }

  public void setUsernamePassword(String credentials) {
    String user = null;
    char[] pass = null;
    if (credentials != null && !credentials.isEmpty()) {
      // Only the first colon splits: bob:pa:ss gives user bob and password pa:ss, :secret gives an
      // empty user, and bob: gives an empty password, unlike bob, which gives none.
      int colon = credentials.indexOf(':');
      if (colon < 0) {
        user = credentials;
      } else {
        user = credentials.substring(0, colon);
        pass = credentials.substring(colon + 1).toCharArray();
      }
    }
    // Both fields are overwritten, so null or empty input clears any earlier values.
    this.username = user;
    this.password = pass;
  }

  public String getNtlmDomain() {
    return ntlmDomain;
  }

  public void setNtlmDomain(String ntlmDomain) {
    this.ntlmDomain = ntlmDomain;
  }

  public String getNtlmWorkstation() {
    return ntlmWorkstation;
  }

  public void setNtlmWorkstation(String ntlmWorkstation) {
    this.ntlmWorkstation = ntlmWorkstation;
  }

  public static SimpleAuthentication parse(String credentials) {
    // Empty input gives null rather than an empty object, so the option ends up unset.
    if (credentials != null && !credentials.isEmpty()) {
      SimpleAuthentication auth = new SimpleAuthentication();
      auth.setUsernamePassword(credentials);
      return auth;
    } else {
      return null;
    }
  }

  public void clear() {
    if (this.password != null) {
      // The array is blanked before it is dropped; copies already returned by getPassword are
      // separate arrays and keep their contents.
      Arrays.fill(this.password, ' ');
    }
    this.password = null;
  }

  public Authentication convert(String value) {
    return parse(value);
  }

  public void validate(String name, Authentication auth) throws ParameterException {
    LoggerFactory.getLogger(this.getClass()).trace("void SimpleAuthentication.validate(String,Authentication) {}",
        name);
    // Rejects a username without a colon. An empty password after a colon passes, and so does a
    // null auth from empty input, which leaves the option unset.
    if (auth != null && auth.getUsername() != null && !auth.getUsername().isEmpty() && auth.getPassword() == null) {
      throw new ParameterException("Option '" + name + "' specified a username but no password.");
    }
  }

}
