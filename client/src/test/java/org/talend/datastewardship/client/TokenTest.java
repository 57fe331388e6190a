/*
 * Checks Token on the header from a real login, on a signed JWT whose expiry has passed, on a
 * Bearer value that is not a JWT, and on a null header.
 */
package org.talend.datastewardship.client;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.MACSigner;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;

import java.util.Date;

import org.apache.http.message.BasicHeader;
import org.junit.Test;

import stubs.StandInServer;

public class TokenTest {

    @Test
    public void theTokenOfALoginIsValid() throws Exception {
        StandInServer server = StandInServer.start(0, "steward", "secret", "personal-token", 3600);
        try {
            TDSClientImpl client = new TDSClientImpl("http://localhost:" + server.getPort(), "steward", "secret");
            // The Token is built from the Authorization header of the login response.
            Token token = new Token(client.initAuthentication().login().getFirstHeader("Authorization"));
            assertFalse(token.isNull());
            assertTrue(token.isValid());
        } finally {
            server.stop();
        }
    }

    @Test
    public void aPastExpiryIsInvalidAndAHeaderThatIsNoJwtIsValid() throws Exception {
        // The expiry is one second in the past, so the token has already expired when it is read.
        SignedJWT jwt = new SignedJWT(new JWSHeader(JWSAlgorithm.HS256),
                new JWTClaimsSet.Builder().expirationTime(new Date(System.currentTimeMillis() - 1000)).build());
        // A JWT must be signed before serialize works, and only its expiry claim matters to this
        // test.
        jwt.sign(new MACSigner(new byte[32]));
        assertFalse(new Token(new BasicHeader("Authorization", "Bearer " + jwt.serialize())).isValid());
        // A Bearer value that cannot be parsed as a JWT is expected to count as valid.
        assertTrue(new Token(new BasicHeader("Authorization", "Bearer personal-token")).isValid());
        assertTrue(new Token(null).isNull());
    }
}
