/*
 * Credentials: username, char-array password, NTLM domain and workstation, clearable.
 */
package org.sonatype.support.urlpoke;

public interface Authentication {

  void clear();

  String getUsername();

  char[] getPassword();

  String getNtlmDomain();

  String getNtlmWorkstation();

}
