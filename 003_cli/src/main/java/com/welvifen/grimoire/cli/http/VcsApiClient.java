package com.welvifen.grimoire.cli.http;

import com.welvifen.grimoire.cli.CliException;
import com.welvifen.grimoire.vcs.protocol.dto.BlobCheckRequest;
import com.welvifen.grimoire.vcs.protocol.dto.BlobCheckResponse;
import com.welvifen.grimoire.vcs.protocol.dto.CommitRequest;
import com.welvifen.grimoire.vcs.protocol.dto.CommitResponse;
import com.welvifen.grimoire.vcs.protocol.dto.ErrorEnvelope;
import com.welvifen.grimoire.vcs.protocol.dto.ManifestResponse;
import com.welvifen.grimoire.vcs.protocol.dto.UploadBlobRequest;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

/** Synchronous client for the versioning VCS API. Bearer-authenticated. */
public final class VcsApiClient {

    private final String baseUrl;
    private final String token;
    private final HttpClient http;
    private final ObjectMapper mapper = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    public VcsApiClient(String baseUrl, String token) {
        this(baseUrl, token, HttpClient.newHttpClient());
    }

    public VcsApiClient(String baseUrl, String token, HttpClient http) {
        this.baseUrl = baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
        this.token = token;
        this.http = http;
    }

    /** Probes whether the target VCS is reachable and the token is accepted at all. */
    public int probeStatus() {
        try {
            HttpResponse<Void> resp = http.send(
                    auth(HttpRequest.newBuilder(URI.create(baseUrl + "/api/vcs/repositories/00000000-0000-0000-0000-000000000000"))).GET().build(),
                    HttpResponse.BodyHandlers.discarding());
            return resp.statusCode();
        } catch (IOException | InterruptedException e) {
            throw network(e);
        }
    }

    public java.util.List<String> blobCheckMissing(java.util.List<String> hashes) {
        BlobCheckResponse r = post("/api/vcs/blobs/check", new BlobCheckRequest(hashes),
                BlobCheckResponse.class);
        return r.missing() == null ? java.util.List.of() : r.missing();
    }

    public void uploadBlob(UploadBlobRequest req) {
        post("/api/vcs/blobs", req, Void.class);
    }

    public CommitResponse createCommit(String repositoryId, CommitRequest req) {
        return post("/api/vcs/repositories/" + repositoryId + "/commits", req, CommitResponse.class);
    }

    /** Returns the branch head commit id, or null if the response carries none. */
    public String branchHead(String repositoryId, String branch) {
        JsonNode node = get("/api/vcs/repositories/" + repositoryId + "/branches/" + branch, JsonNode.class);
        return node != null && node.hasNonNull("headCommitId") ? node.get("headCommitId").asText() : null;
    }

    public ManifestResponse manifest(String repositoryId, String commitId) {
        return get("/api/vcs/repositories/" + repositoryId + "/commits/" + commitId + "/manifest", ManifestResponse.class);
    }

    public CommitResponse restore(String bindingId, String commitId) {
        return post("/api/vcs/bindings/" + bindingId + "/restore/" + commitId, java.util.Map.of(), CommitResponse.class);
    }

    public byte[] getBlob(String contentHash) {
        try {
            HttpResponse<byte[]> resp = http.send(
                    auth(HttpRequest.newBuilder(URI.create(baseUrl + "/api/vcs/blobs/" + contentHash))).GET().build(),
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
                            .POST(HttpRequest.BodyPublishers.ofString(json)).build(),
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

    private <T> T handle(HttpResponse<String> resp, Class<T> type) throws IOException {
        int sc = resp.statusCode();
        if (sc / 100 != 2) {
            throw error(sc, resp.body());
        }
        if (type == Void.class || resp.body() == null || resp.body().isBlank()) {
            return null;
        }
        return mapper.readValue(resp.body(), type);
    }

    private CliException error(int status, String body) {
        String code = null;
        try {
            ErrorEnvelope env = mapper.readValue(body, ErrorEnvelope.class);
            code = env.code();
        } catch (Exception ignored) {
            // not an error envelope
        }
        int exit ;
        if ("VCS_BRANCH_HEAD_CHANGED".equals(code)) {
            exit = 2;
        } else if (status == 403 || status == 401) {
            exit = 3;
        } else  if (status >= 400 && status < 500) {
            exit = 1;
        } else {
            exit = 4;
        }
        String msg = code != null ? code : ("HTTP " + status);
        return new CliException(exit, "server rejected request: " + msg);
    }

    private CliException network(Exception e) {
        if (e instanceof InterruptedException) {
            Thread.currentThread().interrupt();
        }
        return new CliException(4, "network error: " + e.getMessage());
    }
}
