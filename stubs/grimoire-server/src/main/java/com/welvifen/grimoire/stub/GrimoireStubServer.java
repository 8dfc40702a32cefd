/*
 * STAND-IN: this is not the Grimoire server. It is a small in-memory replacement for the Grimoire
 * server and its OAuth2 authorization server, which can't be had here, so that the grimoire CLI can
 * be run and tested. It serves only the routes the CLI calls, and every answer is computed from what
 * it was sent before. State lives in memory and is gone when it stops.
 */
package com.welvifen.grimoire.stub;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * {@code java -jar grimoire-stub-server.jar [--port N] --client id:secret:tenantCode … [--token-ttl seconds]}.
 * Listens on 127.0.0.1 only. {@code /oauth2/token} issues JWT-shaped bearer tokens to the {@code --client}
 * accounts; every {@code /api/…} route wants one that this server issued and that has not expired.
 * {@code /.well-known/oauth-protected-resource} (RFC 9728) names this server as its own authorization server.
 */
public final class GrimoireStubServer {

    static final ObjectMapper JSON = new ObjectMapper();

    /** A refused request: the status and the JSON body answered. */
    static final class ApiError extends RuntimeException {
        final int status;
        final ObjectNode body;

        ApiError(int status, ObjectNode body) {
            super(body.toString());
            this.status = status;
            this.body = body;
        }

        static ApiError of(int status, String errorCode, String message) {
            return new ApiError(status, JSON.createObjectNode().put("errorCode", errorCode).put("message", message));
        }
    }

    /**
     * One request as a route sees it: the path's {@code {}} parts, the query, the body (parsed once; null when it
     * is not JSON) and the token's claims.
     */
    record Request(List<String> params, Map<String, String> query, byte[] body, JsonNode json, ObjectNode claims,
                   String authorization) {
        String param(int i) {
            return params.get(i);
        }

        @Override
        public JsonNode json() {
            if (json == null) {
                throw ApiError.of(400, "BAD_REQUEST", "body is not JSON");
            }
            return json;
        }

        /** A body field as text, or null when absent or blank. */
        String text(String field) {
            JsonNode v = json().get(field);
            return v == null || v.isNull() || v.asText().isBlank() ? null : v.asText();
        }

        String require(String field) {
            String v = text(field);
            if (v == null) {
                throw ApiError.of(400, "BAD_REQUEST", field + " is required");
            }
            return v;
        }
    }

    /** A route's work: its answer is JSON, or raw bytes for a {@code byte[]}. */
    interface Handler {
        Object handle(Request request);
    }

    private record Route(String method, Pattern path, Handler handler) {}

    private final HttpServer http;
    private final List<Route> routes = new ArrayList<>();
    private final Map<String, String[]> clients = new HashMap<>();
    private final Map<String, ObjectNode> issuedTokens = new HashMap<>();
    private final long tokenTtlSeconds;
    private final SecureRandom random = new SecureRandom();

    private GrimoireStubServer(int port, long tokenTtlSeconds, List<String> clientSpecs) throws IOException {
        for (String spec : clientSpecs) {
            String[] parts = spec.split(":", 3);
            if (parts.length != 3) {
                throw new IllegalArgumentException("--client wants id:secret:tenantCode, got " + spec);
            }
            clients.put(parts[0], new String[] {parts[1], parts[2]});
        }
        this.tokenTtlSeconds = tokenTtlSeconds;
        route("POST", "/oauth2/token", this::token);
        route("GET", "/.well-known/oauth-protected-resource", r -> {
            ObjectNode metadata = JSON.createObjectNode().put("resource", baseUrl());
            metadata.putArray("authorization_servers").add(baseUrl());
            return metadata;
        });
        ContentApi content = new ContentApi();
        content.register(this);
        new VcsApi(content).register(this);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::serve);
        http.start();
    }

    /** Starts a server on 127.0.0.1 ({@code port} 0 picks a free one). */
    public static GrimoireStubServer start(int port, long tokenTtlSeconds, List<String> clientSpecs) throws IOException {
        return new GrimoireStubServer(port, tokenTtlSeconds, clientSpecs);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** Adds a route; {@code {}} in the path matches one segment, handed to the route as a param. */
    void route(String method, String path, Handler handler) {
        routes.add(new Route(method, Pattern.compile(path.replace("{}", "([^/]+)")), handler));
    }

    private void serve(HttpExchange ex) throws IOException {
        try (ex) {
            int status = 200;
            Object answer;
            try {
                answer = dispatch(ex);
            } catch (ApiError e) {
                status = e.status;
                answer = e.body;
            } catch (RuntimeException e) {
                status = 500;
                answer = ApiError.of(500, "INTERNAL", String.valueOf(e)).body;
            }
            byte[] bytes;
            if (answer instanceof byte[] raw) {
                bytes = raw;
                ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
            } else {
                bytes = JSON.writeValueAsBytes(answer);
                ex.getResponseHeaders().set("Content-Type", "application/json");
            }
            ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            ex.getResponseBody().write(bytes);
        }
    }

    private Object dispatch(HttpExchange ex) throws IOException {
        URI uri = ex.getRequestURI();
        String path = uri.getRawPath();
        boolean pathKnown = false;
        for (Route r : routes) {
            Matcher m = r.path().matcher(path);
            if (!m.matches()) {
                continue;
            }
            pathKnown = true;
            if (!r.method().equals(ex.getRequestMethod())) {
                continue;
            }
            String authorization = ex.getRequestHeaders().getFirst("Authorization");
            ObjectNode claims = path.startsWith("/api/") ? authenticate(authorization) : null;
            List<String> params = new ArrayList<>();
            for (int i = 1; i <= m.groupCount(); i++) {
                params.add(URLDecoder.decode(m.group(i), StandardCharsets.UTF_8));
            }
            byte[] body = ex.getRequestBody().readAllBytes();
            return r.handler().handle(new Request(
                    params, parseForm(uri.getRawQuery()), body, parseJson(body), claims, authorization));
        }
        throw pathKnown
                ? ApiError.of(405, "METHOD_NOT_ALLOWED", ex.getRequestMethod() + " " + path)
                : ApiError.of(404, "NOT_FOUND", "no route " + path);
    }

    /** The claims of a bearer token this server issued and that has not expired; else 401. */
    private ObjectNode authenticate(String authorization) {
        ObjectNode claims = authorization != null && authorization.startsWith("Bearer ")
                ? issuedTokens.get(authorization.substring(7).trim()) : null;
        if (claims == null) {
            throw ApiError.of(401, "UNAUTHORIZED", "a bearer token issued by this server is required");
        }
        if (claims.get("exp").asLong() <= Instant.now().getEpochSecond()) {
            throw ApiError.of(401, "TOKEN_EXPIRED", "the bearer token has expired");
        }
        return claims;
    }

    /** {@code POST /oauth2/token}: the client_credentials grant, the client authenticated with HTTP Basic. */
    private Object token(Request r) {
        Map<String, String> form = parseForm(new String(r.body(), StandardCharsets.UTF_8));
        if (!"client_credentials".equals(form.get("grant_type"))) {
            throw new ApiError(400, JSON.createObjectNode().put("error", "unsupported_grant_type"));
        }
        String[] idSecret = basicCredentials(r.authorization());
        String[] client = idSecret == null ? null : clients.get(idSecret[0]);
        if (client == null || !client[0].equals(idSecret[1])) {
            throw new ApiError(401, JSON.createObjectNode().put("error", "invalid_client"));
        }
        long now = Instant.now().getEpochSecond();
        ObjectNode claims = JSON.createObjectNode()
                .put("sub", idSecret[0])
                .put("tenantCode", client[1])
                .put("scope", form.getOrDefault("scope", ""))
                .put("iat", now)
                .put("exp", now + tokenTtlSeconds)
                .put("jti", UUID.randomUUID().toString());
        byte[] signature = new byte[32];
        random.nextBytes(signature);
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        // The third part is random bytes, not an HMAC-SHA256 of the first two parts as the HS256
        // header would mean in a real JWT. The token can't be checked by its signature; this stub
        // accepts it only by finding it in issuedTokens.
        String jwt = b64.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8))
                + "." + b64.encodeToString(claims.toString().getBytes(StandardCharsets.UTF_8))
                + "." + b64.encodeToString(signature);
        issuedTokens.put(jwt, claims);
        return JSON.createObjectNode()
                .put("access_token", jwt)
                .put("token_type", "Bearer")
                .put("expires_in", tokenTtlSeconds)
                .put("scope", claims.get("scope").asText());
    }

    /** {@code id, secret} from a Basic header (each form-urlencoded, RFC 6749 2.3.1), or null. */
    private static String[] basicCredentials(String authorization) {
        if (authorization == null || !authorization.startsWith("Basic ")) {
            return null;
        }
        try {
            String decoded = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
            int colon = decoded.indexOf(':');
            return colon < 0 ? null : new String[] {
                URLDecoder.decode(decoded.substring(0, colon), StandardCharsets.UTF_8),
                URLDecoder.decode(decoded.substring(colon + 1), StandardCharsets.UTF_8)};
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static JsonNode parseJson(byte[] body) {
        try {
            return body.length == 0 ? JSON.createObjectNode() : JSON.readTree(body);
        } catch (IOException notJson) {
            return null;
        }
    }

    private static Map<String, String> parseForm(String raw) {
        Map<String, String> out = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) {
            return out;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            out.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return out;
    }

    public static void main(String[] args) throws IOException {
        int port = 8080;
        long ttl = 3600;
        List<String> clientSpecs = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--port" -> port = Integer.parseInt(args[++i]);
                case "--client" -> clientSpecs.add(args[++i]);
                case "--token-ttl" -> ttl = Long.parseLong(args[++i]);
                default -> {
                    System.err.println("usage: grimoire-stub-server [--port N] --client id:secret:tenantCode …"
                            + " [--token-ttl seconds]");
                    System.exit(2);
                }
            }
        }
        GrimoireStubServer server = start(port, ttl, clientSpecs);
        System.out.println("Grimoire stand-in server listening on " + server.baseUrl()
                + " (" + clientSpecs.size() + " client(s), token ttl " + ttl + "s)");
    }
}
