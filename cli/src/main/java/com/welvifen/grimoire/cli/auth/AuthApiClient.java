/*
 * Gets an OAuth2 access token in two independent calls: one reads a resource host's
 * protected-resource metadata to find its first authorization server, and the other posts a
 * client_credentials grant. Both calls share one HTTP client and JSON mapper and strip one
 * trailing slash from the base URL. Both turn I/O failure or interruption into a CliException with
 * exit code 4.
 */
package com.welvifen.grimoire.cli.auth;

import com.welvifen.grimoire.cli.CliException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/** Client for the authorization server: the OAuth2 client_credentials grant. */
public final class AuthApiClient {

    /** An issued access token and its lifetime (0 when the server gives none). */
    public record TokenResponse(String accessToken, long expiresInSeconds) {}

    private final HttpClient http = HttpClient.newHttpClient();
    private final ObjectMapper mapper = new ObjectMapper();

    /**
     * The first of {@code authorization_servers} in {@code <resourceUrl>/.well-known/oauth-protected-resource}
     * (RFC 9728), or null when the host names none.
     */
    public String discoverAuthorizationServer(String resourceUrl) {
        String base = withoutTrailingSlash(resourceUrl);
        try {
            HttpResponse<String> resp = http.send(
                    HttpRequest.newBuilder(URI.create(base + "/.well-known/oauth-protected-resource")).GET().build(),
                    HttpResponse.BodyHandlers.ofString());
            // Any non-2xx answer, such as a 404 from a host without the metadata document, means
            // the host names no server; only I/O failures throw.
            if (resp.statusCode() / 100 != 2) {
                return null;
            }
            // path() yields a missing node instead of null, so an absent field, an empty array or
            // a non-string first element all reach the null return.
            JsonNode server = mapper.readTree(resp.body()).path("authorization_servers").path(0);
            return server.isTextual() && !server.asText().isBlank() ? server.asText() : null;
        } catch (IOException | InterruptedException e) {
            throw network(base, e);
        }
    }

    /** POSTs the grant to {@code <authUrl>/oauth2/token}, authenticating the client with HTTP Basic. */
    public TokenResponse clientCredentialsToken(String authUrl, String clientId, String clientSecret, String scope) {
        // The scope is left out when null or blank and form-encoded otherwise, so "read write" is
        // sent as scope=read+write.
        String form = "grant_type=client_credentials"
                + (scope == null || scope.isBlank() ? "" : "&scope=" + URLEncoder.encode(scope, StandardCharsets.UTF_8));
        // Id and secret are each form-encoded before being joined with a colon, so a colon inside
        // the id becomes %3A and cannot shift where the secret starts.
        String basic = Base64.getEncoder().encodeToString((URLEncoder.encode(clientId, StandardCharsets.UTF_8) + ":"
                + URLEncoder.encode(clientSecret, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8));
        String base = withoutTrailingSlash(authUrl);
        try {
            HttpResponse<String> resp = http.send(HttpRequest.newBuilder(URI.create(base + "/oauth2/token"))
                            .header("Authorization", "Basic " + basic)
                            .header("Content-Type", "application/x-www-form-urlencoded")
                            .POST(HttpRequest.BodyPublishers.ofString(form)).build(),
                    HttpResponse.BodyHandlers.ofString());
            if (resp.statusCode() / 100 != 2) {
                // Server-side failures (5xx) get exit code 4, like network errors; other refusals,
                // such as 401 for bad credentials, get 3, and the response body is echoed.
                throw new CliException(resp.statusCode() >= 500 ? 4 : 3,
                        "login refused by " + base + ": HTTP " + resp.statusCode() + " " + resp.body());
            }
            JsonNode body = mapper.readTree(resp.body());
            if (!body.hasNonNull("access_token")) {
                throw new CliException(3, "login answer from " + base + " carries no access_token");
            }
            // A missing or non-numeric expires_in yields 0, the record's marker for no stated
            // lifetime.
            return new TokenResponse(body.get("access_token").asText(), body.path("expires_in").asLong(0));
        } catch (IOException | InterruptedException e) {
            throw network(base, e);
        }
    }

    private static String withoutTrailingSlash(String url) {
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    private static CliException network(String base, Exception e) {
        if (e instanceof InterruptedException) {
            // Sets the interrupt flag again, since it is cleared when InterruptedException is
            // thrown, so code further up can still see the interruption.
            Thread.currentThread().interrupt();
        }
        return new CliException(4, "network error reaching " + base + ": " + e);
    }
}
