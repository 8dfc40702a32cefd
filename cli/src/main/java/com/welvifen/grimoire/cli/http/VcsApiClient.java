/*
 * Wraps the Grimoire REST API for the CLI: each public method builds a path under the base URL and
 * sends it through post, put or get, which attach the bearer token and pass the response to
 * handle. handle returns null for empty bodies, unwraps a top-level "result" field, and turns any
 * non-2xx status into a CliException through error, whose exit code follows the status or server
 * error code. I/O failures and interrupts become exit code 4 through network. getBlob and
 * probeStatus call the HttpClient directly, because they read bytes or only a status. The only
 * state is the immutable base URL, token, client and shared ObjectMapper.
 */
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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Thin HTTP client for the Grimoire REST API, built on the JDK {@link HttpClient} and Jackson.
 * A 2xx body may be wrapped as {@code { "result": <data> }}, which is unwrapped; non-2xx
 * responses are mapped to a {@link CliException} using the body's {@code errorCode} when present.
 */
public final class VcsApiClient {

    private final String baseUrl;
    /**
     * May be null or blank, in which case auth sends no Authorization header.
     */
    private final String token;
    private final HttpClient http;
    /**
     * Unknown JSON properties are ignored, so extra server fields do not break DTO mapping.
     */
    private final ObjectMapper mapper = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    public VcsApiClient(String baseUrl, String token) {
        this(baseUrl, token, HttpClient.newHttpClient());
    }

    public VcsApiClient(String baseUrl, String token, HttpClient http) {
        // Only one trailing slash is removed, so "h//" becomes "h/".
        this.baseUrl = baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
        this.token = token;
        this.http = http;
    }

    /** Auth probe: the HTTP status for an auth-protected path, without a Grimoire-error exception. */
    public int probeStatus() {
        try {
            // The body is discarded and any status, including 401 or 403, is returned as is; only
            // I/O failures or interrupts throw.
            HttpResponse<Void> resp = http.send(
                    auth(HttpRequest.newBuilder(URI.create(baseUrl + "/api/vcs/repositories/00000000-0000-0000-0000-000000000000")))
                            .GET().build(),
                    HttpResponse.BodyHandlers.discarding());
            return resp.statusCode();
        } catch (IOException | InterruptedException e) {
            throw network(e);
        }
    }

    public List<String> blobCheckMissing(List<String> hashes) {
        BlobCheckResponse r = post("/api/vcs/blobs/check", new BlobCheckRequest(hashes), BlobCheckResponse.class);
        // A null "missing" list becomes an empty list, so callers can iterate without a null
        // check.
        return r.missing() == null ? List.of() : r.missing();
    }

    public void uploadBlob(UploadBlobRequest req) {
        // Passing Void.class makes handle skip parsing and return null.
        post("/api/vcs/blobs", req, Void.class);
    }

    public CommitResponse createCommit(String repositoryId, CommitRequest req) {
        return post("/api/vcs/repositories/" + repositoryId + "/commits", req, CommitResponse.class);
    }

    public ProvisionResponse provision(ProvisionRequest req) {
        return post("/api/vcs/repositories/provision", req, ProvisionResponse.class);
    }

    /** Lists workspaces for a tenant/scope (POST /api/workspaces/search); returns the raw items. */
    public JsonNode listWorkspaces(String tenantCode, String scope) {
        // Map.of rejects null values, so tenantCode and scope must be non-null. The request asks
        // only for page 0 with a limit of 50, so at most that first page is returned.
        Map<String, Object> body = Map.of(
                "tenantCode", tenantCode, "scope", scope,
                "page", Map.of("limit", 50, "page", 0));
        JsonNode root = post("/api/workspaces/search", body, JsonNode.class);
        // path() yields a missing node, not null, when "items" is absent; that fails isArray and
        // falls back to an empty array.
        JsonNode items = root == null ? null : root.path("items");
        return items != null && items.isArray() ? items : mapper.createArrayNode();
    }

    /** Creates a workspace owned by {@code ownerId} (POST /api/workspaces). */
    public JsonNode createWorkspace(String tenantCode, String name, String ownerId) {
        // ownerId fills both ownerId and createdBy; all three arguments must be non-null for
        // Map.of.
        Map<String, String> body = Map.of(
                "tenantCode", tenantCode, "name", name, "ownerId", ownerId, "createdBy", ownerId);
        return post("/api/workspaces", body, JsonNode.class);
    }

    /** Fetches a document node by id (GET /api/documents/{id}?tenantCode=). */
    public JsonNode getDocument(String documentId, String tenantCode) {
        // documentId goes into the path unencoded; only the query value is URL-encoded.
        return get("/api/documents/" + documentId + "?tenantCode=" + encode(tenantCode), JsonNode.class);
    }

    /** Creates a node as a root (null parent) or under a parent; returns the created node. */
    public JsonNode createTreeNode(String parentNodeId, Object body) {
        // A null parent selects the root-creation endpoint; otherwise the node is posted to the
        // parent's children.
        String path = parentNodeId == null ? "/api/documents/tree/root"
                : "/api/documents/tree/" + parentNodeId + "/children";
        return post(path, body, JsonNode.class);
    }

    /** Appends a new revision to an existing document. */
    public JsonNode createRevision(String documentId, Object body) {
        return post("/api/documents/" + documentId + "/revisions", body, JsonNode.class);
    }

    /** The workspace's root nodes; an empty array when the response is not an array. */
    public JsonNode treeRoots(String tenantCode, String workspaceId) {
        JsonNode n = get("/api/documents/tree?tenantCode=" + encode(tenantCode) + "&workspaceId=" + encode(workspaceId),
                JsonNode.class);
        return n != null && n.isArray() ? n : mapper.createArrayNode();
    }

    public JsonNode treeChildren(String nodeId, String tenantCode, String workspaceId, String principalId) {
        String path = "/api/documents/tree/" + nodeId + "/children?tenantCode=" + encode(tenantCode)
                + "&workspaceId=" + encode(workspaceId);
        // principalId is added to the query only when it is non-blank.
        if (principalId != null && !principalId.isBlank()) path += "&principalId=" + encode(principalId);
        JsonNode n = get(path, JsonNode.class);
        return n != null && n.isArray() ? n : mapper.createArrayNode();
    }

    public JsonNode moveNode(String nodeId, Object body) {
        return put("/api/documents/tree/" + nodeId + "/move", body, JsonNode.class);
    }

    /**
     * Form encoding, so a space becomes "+" and a literal "+" becomes "%2B".
     */
    private static String encode(String v) { return URLEncoder.encode(v, StandardCharsets.UTF_8); }

    /** The named branch's head commit id, or null when the branch has no head. */
    public String branchHead(String repositoryId, String branch) {
        // "+" is replaced with "%20" because a path segment does not decode "+" as a space: "my
        // branch" becomes "my+branch", then "my%20branch". A real plus was already "%2B" and is
        // left unchanged.
        JsonNode node = get("/api/vcs/repositories/" + repositoryId + "/branches/"
                + encode(branch).replace("+", "%20"), JsonNode.class);
        // Null also results when the body is empty or headCommitId is missing or JSON null.
        return node != null && node.hasNonNull("headCommitId") ? node.get("headCommitId").asText() : null;
    }

    public ManifestResponse manifest(String repositoryId, String commitId) {
        return get("/api/vcs/repositories/" + repositoryId + "/commits/" + commitId + "/manifest",
                ManifestResponse.class);
    }

    /** Restores a binding to a commit. */
    public CommitResponse restore(String bindingId, String commitId) {
        // Map.of() serializes to "{}", so an empty JSON object is sent as the body.
        return post("/api/vcs/bindings/" + bindingId + "/restore/" + commitId, Map.of(),
                CommitResponse.class);
    }

    /** Lists the repository's bindings. */
    public JsonNode listBindings(String repositoryId) {
        return get("/api/vcs/repositories/" + repositoryId + "/bindings", JsonNode.class);
    }

    /** Attaches a content source to a binding; the label is sent only when non-blank. */
    public JsonNode addBindingSource(String bindingId, String kind, String locator, String label, boolean primary) {
        // A LinkedHashMap allows the optional label and keeps the JSON key order fixed.
        LinkedHashMap<String, Object> body = new LinkedHashMap<>();
        body.put("kind", kind);
        body.put("locator", locator);
        if (label != null && !label.isBlank()) body.put("label", label);
        body.put("primary", primary);
        return post("/api/vcs/bindings/" + bindingId + "/sources", body, JsonNode.class);
    }

    public byte[] getBlob(String contentHash) {
        try {
            HttpResponse<byte[]> resp = http.send(
                    auth(HttpRequest.newBuilder(URI.create(baseUrl + "/api/vcs/blobs/" + contentHash))).GET().build(),
                    HttpResponse.BodyHandlers.ofByteArray());
            // On a non-2xx status the raw bytes are decoded as text so error can look for an
            // errorCode.
            if (resp.statusCode() / 100 != 2) throw error(resp.statusCode(), new String(resp.body()));
            return resp.body();
        } catch (IOException | InterruptedException e) {
            throw network(e);
        }
    }

    private <T> T post(String path, Object body, Class<T> type) {
        try {
            // Serialization happens before sending; a Jackson failure is an IOException, so it is
            // reported as a network error with exit 4.
            String json = mapper.writeValueAsString(body);
            HttpResponse<String> resp = http.send(
                    auth(HttpRequest.newBuilder(URI.create(baseUrl + path)))
                            .header("Content-Type", "application/json")
                            .POST(HttpRequest.BodyPublishers.ofString(json)).build(),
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
                            .PUT(HttpRequest.BodyPublishers.ofString(json)).build(),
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

    /**
     * Mutates and returns the same builder so it can be chained inline.
     */
    private HttpRequest.Builder auth(HttpRequest.Builder b) {
        if (token != null && !token.isBlank()) b.header("Authorization", "Bearer " + token);
        return b;
    }

    /** Unwraps the {@code {"result":…}} envelope from a 2xx response, or maps an error status. */
    private <T> T handle(HttpResponse<String> resp, Class<T> type) throws IOException {
        int sc = resp.statusCode();
        if (sc / 100 != 2) throw error(sc, resp.body());
        // Any non-Void type can still get null back when the 2xx body is empty or blank.
        if (type == Void.class || resp.body() == null || resp.body().isBlank()) return null;
        JsonNode root = mapper.readTree(resp.body());
        // {"result":{"missing":["a"]}} yields {"missing":["a"]}. A body with no "result" field, or
        // a top-level array, is used whole.
        JsonNode payload = root.has("result") ? root.get("result") : root;
        // JsonNode callers get the tree itself without a conversion pass.
        if (type == JsonNode.class) return type.cast(payload);
        return mapper.treeToValue(payload, type);
    }

    private CliException error(int status, String body) {
        String code = null;
        String detail = null;
        try {
            JsonNode root = mapper.readTree(body);
            // "errorCode" is preferred; "code" is the fallback when errorCode is absent or null.
            JsonNode node = root.hasNonNull("errorCode") ? root.get("errorCode") : root.get("code");
            if (node != null && !node.isNull()) code = node.asText();
            JsonNode message = root.get("message");
            if (message != null && !message.isNull() && !message.asText().isBlank()) {
                detail = message.asText();
            }
        } catch (Exception ignored) {
            // non-JSON body — fall through to the status-based exit code
        }
        int exit;
        // VCS_BRANCH_HEAD_CHANGED gives 2 whatever the status; 401 or 403 give 3; other 4xx give
        // 1; everything else, such as 5xx or 3xx, gives 4. For example, 409 with that code gives
        // 2, and 404 with no code gives 1.
        if ("VCS_BRANCH_HEAD_CHANGED".equals(code)) exit = 2;
        else if (status == 403 || status == 401) exit = 3;
        else if (status >= 400 && status < 500) exit = 1;
        else exit = 4;
        // A 404 with no code gives "server rejected request: HTTP 404". A code with a message
        // gives "server rejected request: CODE: message".
        String msg = code != null ? code : "HTTP " + status;
        if (detail != null) msg += ": " + detail;
        return new CliException(exit, "server rejected request: " + msg, code);
    }

    private CliException network(Exception e) {
        // Restores the interrupt flag cleared by the catch, so callers can still see the
        // interruption.
        if (e instanceof InterruptedException) Thread.currentThread().interrupt();
        return new CliException(4, "network error: " + e.getMessage());
    }
}
