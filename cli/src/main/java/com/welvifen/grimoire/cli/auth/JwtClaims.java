package com.welvifen.grimoire.cli.auth;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Base64;

/** Reads claims from a JWT's payload. The signature is not checked: the server does that. */
public final class JwtClaims {

    private JwtClaims() {}

    /** The claim as text, or null when there is no token, it is not a JWT, or the claim is absent. */
    public static String stringClaim(String jwt, String name) {
        if (jwt == null) {
            return null;
        }
        String[] parts = jwt.split("\\.", -1);
        if (parts.length != 3) {
            return null;
        }
        try {
            JsonNode claim = new ObjectMapper().readTree(Base64.getUrlDecoder().decode(parts[1])).get(name);
            return claim == null || claim.isNull() ? null : claim.asText();
        } catch (Exception notJwt) {
            return null;
        }
    }

    public static String tenantCode(String jwt) {
        return stringClaim(jwt, "tenantCode");
    }
}
