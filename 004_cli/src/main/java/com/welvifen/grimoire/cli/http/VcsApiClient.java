package com.welvifen.grimoire.cli.http;

import com.welvifen.grimoire.cli.CliException;
import com.welvifen.grimoire.vcs.protocol.dto.BlobCheckRequest;
import com.welvifen.grimoire.vcs.protocol.dto.BlobCheckResponse;
import com.welvifen.grimoire.vcs.protocol.dto.CommitRequest;
import com.welvifen.grimoire.vcs.protocol.dto.CommitResponse;
import com.welvifen.grimoire.vcs.protocol.dto.ManifestResponse;
import com.welvifen.grimoire.vcs.protocol.dto.ProvisionRequest;
import com.welvifen.grimoire.vcs.protocol.dto.ProvisionResponse;
import com.welvifen.grimoire.vcs.protocol.dto.UploadBlobRequest;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.Map;

/**
 * Thin typed client for the VCS REST API.
 * Every request carries the {@code Authorization: Bearer <token>} header when a token is set.
 * On a non-2xx response it throws {@link CliException} with an exit code derived from
 * the status and the server's {@code errorCode}.
 */
public final class VcsApiClient {

    private final String baseUrl;
    private final String token;
    private final HttpClient http;
    private final ObjectMapper mapper =
            new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    public VcsApiClient(String baseUrl, String token) {
        this(baseUrl, token, HttpClient.newHttpClient());
    }

    public VcsApiClient(String baseUrl, String token, HttpClient http) {
        this.baseUrl = baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
        this.token = token;
        this.http = http;
    }

    /** Probe reachability + auth with a cheap authenticated GET; returns the HTTP status. */
    public int probeStatus() {
        try {
            HttpResponse<Void> resp = http.send(auth(
                    HttpRequest.newBuilder(URI.create(baseUrl
                            + "/api/vcs/repositories/00000000-0000-0000-0000-000000000000")))
                    .GET().build(), HttpResponse.BodyHandlers.discarding());
            return resp.statusCode();
        } catch (IOException | InterruptedException e) {
            throw network(e);
        }
    }

    /** Which of these blob hashes the server is missing (need upload). */
    public List<String> blobCheckMissing(List<String> hashes) {
        BlobCheckResponse r = post("/api/vcs/blobs/check", new BlobCheckRequest(hashes), BlobCheckResponse.class);
        return r.missing() == null ? List.<String>of() : r.missing();
    }

    /** Upload one blob's bytes. */
    public void uploadBlob(UploadBlobRequest req) {
        post("/api/vcs/blobs", req, Void.class);
    }

    /** Commit a manifest against a branch expectation. */
    public CommitResponse createCommit(String repositoryId, CommitRequest req) {
        return post("/api/vcs/repositories/" + repositoryId + "/commits", req, CommitResponse.class);
    }

    /** Provision a remote tracked root on the server. */
    public ProvisionResponse provision(ProvisionRequest req) {
        return post("/api/vcs/repositories/provision", req, ProvisionResponse.class);
    }

    /**
     * Workspaces visible to the authenticated service account via
     * {@code POST /api/workspaces/search}. {@code tenantCode} is sent with every request.
     *
     * @param scope {@code ALL} | {@code OWNED} | {@code SHARED}
     * @return the {@code items} array of the response (may be empty)
     */
    public JsonNode listWorkspaces(String tenantCode, String scope) {
        Map<String, Object> body = Map.of(
                "tenantCode", tenantCode,
                "scope", scope,
                "page", Map.of("limit", 50, "page", 0));
        JsonNode root = post("/api/workspaces/search", body, JsonNode.class);
        JsonNode items = root == null ? null : root.path("items");
        return (items == null || !items.isArray()) ? mapper.createArrayNode() : items;
    }

    /** Branch head commit id, or {@code null} when the branch has no commit yet. */
    public String branchHead(String repositoryId, String branch) {
        JsonNode node = get("/api/vcs/repositories/" + repositoryId + "/branches/" + branch, JsonNode.class);
        return node != null && node.hasNonNull("headCommitId") ? node.get("headCommitId").asText() : null;
    }

    /** Resolved manifest for a commit. */
    public ManifestResponse manifest(String repositoryId, String commitId) {
        return get("/api/vcs/repositories/" + repositoryId + "/commits/" + commitId + "/manifest", ManifestResponse.class);
    }

    /** Restore a commit onto the given binding. */
    public CommitResponse restore(String bindingId, String commitId) {
        return post("/api/vcs/bindings/" + bindingId + "/restore/" + commitId, Map.of(), CommitResponse.class);
    }

    /** Blob content, read as raw bytes. */
    public byte[] getBlob(String contentHash) {
        try {
            HttpResponse<byte[]> resp = http.send(auth(
                    HttpRequest.newBuilder(URI.create(baseUrl + "/api/vcs/blobs/" + contentHash))).GET().build(),
                    HttpResponse.BodyHandlers.ofByteArray());
            if (resp.statusCode() / 100 != 2) throw error(resp.statusCode(), new String(resp.body()));
            return resp.body();
        } catch (IOException | InterruptedException e) {
            throw network(e);
        }
    }

    private <T> T post(String path, Object body, Class<T> type) {
        try {
            String json = mapper.writeValueAsString(body);
            HttpResponse<String> resp = http.send(auth(
                    HttpRequest.newBuilder(URI.create(baseUrl + path)))
                            .header("Content-Type", "application/json")
                            .POST(HttpRequest.BodyPublishers.ofString(json)).build(),
                    HttpResponse.BodyHandlers.ofString());
            return handle(resp, type);
        } catch (IOException | InterruptedException e) {
            throw network(e);
        }
    }

    private <T> T get(String path, Class<T> type) {
        try {
            HttpResponse<String> resp = http.send(auth(
                    HttpRequest.newBuilder(URI.create(baseUrl + path))).GET().build(),
                    HttpResponse.BodyHandlers.ofString());
            return handle(resp, type);
        } catch (IOException | InterruptedException e) {
            throw network(e);
        }
    }

    private HttpRequest.Builder auth(HttpRequest.Builder b) {
        if (token != null && !token.isBlank()) b.header("Authorization", "Bearer " + token);
        return b;
    }

    private <T> T handle(HttpResponse<String> resp, Class<T> type) throws IOException {
        int sc = resp.statusCode();
        if (sc / 100 != 2) throw error(sc, resp.body());
        if (type == Void.class || resp.body() == null || resp.body().isBlank()) return null;
        JsonNode root = mapper.readTree(resp.body());
        JsonNode payload = root.has("result") ? root.get("result") : root; // unwrap a "result" envelope when present
        if (type == JsonNode.class) return type.cast(payload);
        return mapper.treeToValue(payload, type);
    }

    private CliException error(int status, String body) {
        String code = null;
        try {
            JsonNode root = mapper.readTree(body);
            JsonNode node = root.hasNonNull("errorCode") ? root.get("errorCode") : root.get("code");
            if (node != null && !node.isNull()) code = node.asText();
        } catch (Exception ignored) { /* non-JSON error body */ }
        int exit = 4; // 5xx / unknown → internal/transient
        if ("VCS_BRANCH_HEAD_CHANGED".equals(code)) exit = 2;
        else if (status == 403 || status == 401) exit = 3;
        else if (status >= 400 && status < 500) exit = 1;
        String msg = code != null ? code : ("HTTP " + status);
        return new CliException(exit, "server rejected request: " + msg);
    }

    private CliException network(Exception e) {
        if (e instanceof InterruptedException) Thread.currentThread().interrupt();
        return new CliException(4, "network error: " + e.getMessage());
    }
}
