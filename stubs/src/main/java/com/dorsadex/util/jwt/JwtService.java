// Stand-in for com.dorsadex.util.jwt.JwtService, the maker's JWT service: signs a token for a
// subject (HMAC-256 through the served com.auth0:java-jwt library).
package com.dorsadex.util.jwt;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;

import java.util.Date;

public class JwtService {

    private final Algorithm algorithm;

    public JwtService(String secret) {
        this.algorithm = Algorithm.HMAC256(secret);
    }

    /** A signed token for the subject, issued now. */
    public String createToken(String subject) {
        return JWT.create().withSubject(subject).withIssuedAt(new Date()).sign(algorithm);
    }
}
