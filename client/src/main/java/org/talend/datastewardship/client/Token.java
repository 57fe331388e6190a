/*
 * Wraps an HTTP Authorization header and decides whether it is still usable. It does this by
 * reading the "exp" claim of a Bearer JWS token once, at construction. Headers that are absent or
 * whose value cannot be parsed as a JWS get expiration -1.
 */
package org.talend.datastewardship.client;

import com.nimbusds.jose.JOSEObject;
import com.nimbusds.jose.JWSObject;
import com.nimbusds.jose.Payload;

import java.text.ParseException;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Token {

  private static final Logger log = LoggerFactory.getLogger(Token.class);

  private final Header authorization;

  private final long expiration;

  public Token(final Header authorization) {
    this.authorization = authorization;
    // A null header, an unparseable token or a missing exp claim empties the chain, so expiration
    // falls back to -1.
    this.expiration = Optional.ofNullable(authorization)
        .map(NameValuePair::getValue)
        .map(it -> it.replace("Bearer ", ""))
        .map(this::parse)
        .map(JOSEObject::getPayload)
        .map(Payload::toJSONObject)
        .map(it -> it.get("exp"))
        .map(Long.class::cast)
        .orElse(-1L);
  }

  public boolean isNull() {
    return authorization == null;
  }

  public boolean isValid() {
    // -1 means no expiration could be read (e.g. a PAT), such a token is treated as valid
    return expiration == -1 || expiration > currentTimeInSeconds();
  }

  private static long currentTimeInSeconds() {
    // Adds one minute to the current time, so a token that expires within 60 seconds already fails
    // isValid; for example, exp = now + 30 s is rejected.
    return TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()) + TimeUnit.MINUTES.toSeconds(1);
  }

  private JWSObject parse(final String token) {
    try {
      return JWSObject.parse(token);
    } catch (final ParseException e) {
      log.debug("Can't parse token. It is expected if you use PAT.", e);
      // Returning null empties the Optional chain in the constructor instead of propagating the
      // failure.
      return null;
    }

  }

  public Header getAuthorization() {
    return authorization;
  }
}
