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
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

/**
 * Thin HTTP client for the Grimoire VCS API, speaking the shared protocol DTOs.
 * Sends the configured token as a bearer token when one is set.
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

    /**
     * Probe connectivity: {@code GET} an impossible repository id and return
     * the HTTP status the server answers with.
     */
    public int probeStatus() {
        try {
            HttpResponse<Void> resp = http.send(
                    auth(HttpRequest.newBuilder(URI.create(baseUrl
                            + "/api/vcs/repositories/00000000-0000-0000-0000-000000000000")))
                            .GET().build(),
                    HttpResponse.BodyHandlers.discarding());
            return resp.statusCode();
        } catch (IOException | InterruptedException e) {
            throw network(e);
        }
    }

    /** The subset of {@code hashes} the server does not yet hold. */
    public List<String> blobCheckMissing(List<String> hashes) {
        BlobCheckResponse r = post("/api/vcs/blobs/check", new BlobCheckRequest(hashes),
                BlobCheckResponse.class);
        return r.missing() == null ? List.of() : r.missing();
    }

    public void uploadBlob(UploadBlobRequest req) {
        post("/api/vcs/blobs", req, Void.class);
    }

    public CommitResponse createCommit(String repositoryId, CommitRequest req) {
        return post("/api/vcs/repositories/" + repositoryId + "/commits", req, CommitResponse.class);
    }

    public ProvisionResponse provision(ProvisionRequest req) {
        return post("/api/vcs/repositories/provision", req, ProvisionResponse.class);
    }

    /** First page (up to 50) of matching workspaces, as an array; empty when none. */
    public JsonNode listWorkspaces(String tenantCode, String scope) {
        Map<String, Object> body = Map.of(
                "tenantCode", tenantCode,
                "scope", scope,
                "page", Map.of("limit", 50, "page", 0));
        JsonNode root = post("/api/workspaces/search", body, JsonNode.class);
        JsonNode items = root == null ? null : root.path("items");
        return items != null && items.isArray() ? items : mapper.createArrayNode();
    }

    public JsonNode createWorkspace(String tenantCode, String name, String ownerId) {
        Map<String, String> body = Map.of(
                "tenantCode", tenantCode,
                "name", name,
                "ownerId", ownerId,
                "createdBy", ownerId);
        return post("/api/workspaces", body, JsonNode.class);
    }

    public JsonNode getDocument(String documentId, String tenantCode) {
        return get("/api/documents/" + documentId + "?tenantCode=" + encode(tenantCode), JsonNode.class);
    }

    public JsonNode createTreeNode(String parentNodeId, Object body) {
        String path = parentNodeId == null
                ? "/api/documents/tree/root"
                : "/api/documents/tree/" + parentNodeId + "/children";
        return post(path, body, JsonNode.class);
    }

    public JsonNode createRevision(String documentId, Object body) {
        return post("/api/documents/" + documentId + "/revisions", body, JsonNode.class);
    }

    /** Root nodes of a workspace tree, as an array; empty when none. */
    public JsonNode treeRoots(String tenantCode, String workspaceId) {
        JsonNode n = get("/api/documents/tree?tenantCode=" + encode(tenantCode)
                + "&workspaceId=" + encode(workspaceId), JsonNode.class);
        return n != null && n.isArray() ? n : mapper.createArrayNode();
    }

    /**
     * Children of a node, as an array; empty when none. The principal is only
     * sent when given.
     */
    public JsonNode treeChildren(String nodeId, String tenantCode, String workspaceId, String principalId) {
        String path = "/api/documents/tree/" + nodeId + "/children?tenantCode=" + encode(tenantCode)
                + "&workspaceId=" + encode(workspaceId);
        if (principalId != null && !principalId.isBlank()) {
            path += "&principalId=" + encode(principalId);
        }
        JsonNode n = get(path, JsonNode.class);
        return n != null && n.isArray() ? n : mapper.createArrayNode();
    }

    public JsonNode moveNode(String nodeId, Object body) {
        return put("/api/documents/tree/" + nodeId + "/move", body, JsonNode.class);
    }

    private static String encode(String v) {
        return URLEncoder.encode(v, StandardCharsets.UTF_8);
    }

    /** Head commit id of a branch, or {@code null} when the branch has none. */
    public String branchHead(String repositoryId, String branch) {
        JsonNode node = get("/api/vcs/repositories/" + repositoryId + "/branches/" + branch,
                JsonNode.class);
        return node != null && node.hasNonNull("headCommitId")
                ? node.get("headCommitId").asText()
                : null;
    }

    public ManifestResponse manifest(String repositoryId, String commitId) {
        return get("/api/vcs/repositories/" + repositoryId + "/commits/" + commitId + "/manifest",
                ManifestResponse.class);
    }

    public CommitResponse restore(String bindingId, String commitId) {
        return post("/api/vcs/bindings/" + bindingId + "/restore/" + commitId, Map.of(),
                CommitResponse.class);
    }

    /** Fetch one blob by content hash (raw bytes). */
    public byte[] getBlob(String contentHash) {
        try {
            HttpResponse<byte[]> resp = http.send(
                    auth(HttpRequest.newBuilder(URI.create(baseUrl + "/api/vcs/blobs/" + contentHash)))
                            .GET().build(),
                    HttpResponse.BodyHandlers.ofByteArray());
            if (resp.statusCode() / 100 != 2) {
                throw error(resp.statusCode(), new String(resp.body()));
            }
            return resp.body();
        } catch (IOException | InterruptedException e) {
            throw network(e);
        }
    }

    private <T> T post(String path, Object body, Class<T> type) {
        try {
            String json = mapper.writeValueAsString(body);
            HttpResponse<String> resp = http.send(
                    auth(HttpRequest.newBuilder(URI.create(baseUrl + path)))
                            .header("Content-Type", "application/json")
                            .POST(HttpRequest.BodyPublishers.ofString(json))
                            .build(),
                    HttpResponse.BodyHandlers.ofString());
            return handle(resp, type);
        } catch (IOException | InterruptedException e) {
            throw network(e);
        }
    }

    private <T> T put(String path, Object body, Class<T> type) {
        try {
            String json = mapper.writeValueAsString(body);
            HttpResponse<String> resp = http.send(
                    auth(HttpRequest.newBuilder(URI.create(baseUrl + path)))
                            .header("Content-Type", "application/json")
                            .PUT(HttpRequest.BodyPublishers.ofString(json))
                            .build(),
                    HttpResponse.BodyHandlers.ofString());
            return handle(resp, type);
        } catch (IOException | InterruptedException e) {
            throw network(e);
        }
    }

    private <T> T get(String path, Class<T> type) {
        try {
            HttpResponse<String> resp = http.send(
                    auth(HttpRequest.newBuilder(URI.create(baseUrl + path))).GET().build(),
                    HttpResponse.BodyHandlers.ofString());
            return handle(resp, type);
        } catch (IOException | InterruptedException e) {
            throw network(e);
        }
    }

    private HttpRequest.Builder auth(HttpRequest.Builder b) {
        if (token != null && !token.isBlank()) {
            b.header("Authorization", "Bearer " + token);
        }
        return b;
    }

    /** Unwraps a {@code result} envelope when present. */
    private <T> T handle(HttpResponse<String> resp, Class<T> type) throws IOException {
        int sc = resp.statusCode();
        if (sc / 100 != 2) {
            throw error(sc, resp.body());
        }
        if (type == Void.class || resp.body() == null || resp.body().isBlank()) {
            return null;
        }
        JsonNode root = mapper.readTree(resp.body());
        JsonNode payload =
                root.has("result") ? root.get("result") : root;
        if (type == JsonNode.class) {
            return type.cast(payload);
        }
        return mapper.treeToValue(payload, type);
    }

    /** Map an HTTP error to a typed exit code, keyed by error code and status. */
    private CliException error(int status, String body) {
        String code = null;
        try {
            JsonNode root = mapper.readTree(body);
            JsonNode node = root.hasNonNull("errorCode") ? root.get("errorCode") : root.get("code");
            if (node != null && !node.isNull()) {
                code = node.asText();
            }
        } catch (Exception ignored) {
        }
        int exit = 4;
        if ("VCS_BRANCH_HEAD_CHANGED".equals(code)) {
            exit = 2;
        } else if (status == 403 || status == 401) {
            exit = 3;
        } else if (status >= 400 && status < 500) {
            exit = 1;
        }
        String msg = code != null ? code : "HTTP " + status;
        return new CliException(exit, "server rejected request: " + msg);
    }

    private CliException network(Exception e) {
        if (e instanceof InterruptedException) {
            Thread.currentThread().interrupt();
        }
        return new CliException(4, "network error: " + e.getMessage());
    }
}
