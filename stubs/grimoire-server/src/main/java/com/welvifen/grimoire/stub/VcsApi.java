/*
 * STAND-IN: part of the in-memory replacement for the Grimoire server (see GrimoireStubServer):
 * the VCS routes, repositories, bindings, blobs and commits.
 */
package com.welvifen.grimoire.stub;

import static com.welvifen.grimoire.stub.GrimoireStubServer.JSON;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.welvifen.grimoire.stub.GrimoireStubServer.ApiError;
import com.welvifen.grimoire.stub.GrimoireStubServer.Request;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

/** Repositories with their branches, bindings (a repository's tracked root and its source links), blobs and commits. */
final class VcsApi {

    private final ContentApi content;
    private final Map<String, ObjectNode> repositories = new LinkedHashMap<>();
    private final Map<String, Map<String, String>> branchHeads = new HashMap<>();
    private final Map<String, ObjectNode> bindings = new LinkedHashMap<>();
    private final Map<String, byte[]> blobs = new HashMap<>();
    private final Map<String, ObjectNode> commits = new HashMap<>();

    VcsApi(ContentApi content) {
        this.content = content;
    }

    void register(GrimoireStubServer server) {
        server.route("POST", "/api/vcs/repositories/provision", this::provision);
        server.route("GET", "/api/vcs/repositories/{}", r -> requireRepository(r.param(0)));
        server.route("GET", "/api/vcs/repositories/{}/bindings", this::listBindings);
        server.route("POST", "/api/vcs/bindings/{}/sources", this::addSource);
        server.route("POST", "/api/vcs/blobs/check", this::checkBlobs);
        server.route("POST", "/api/vcs/blobs", this::uploadBlob);
        server.route("GET", "/api/vcs/blobs/{}", this::getBlob);
        server.route("POST", "/api/vcs/repositories/{}/commits", this::commit);
        server.route("GET", "/api/vcs/repositories/{}/branches/{}", this::branch);
        server.route("GET", "/api/vcs/repositories/{}/commits/{}/manifest", this::manifest);
        server.route("POST", "/api/vcs/bindings/{}/restore/{}", this::restore);
    }

    private static ApiError notFound(String what) {
        return ApiError.of(404, "VCS_NOT_FOUND", "no " + what);
    }

    private ObjectNode requireRepository(String id) {
        ObjectNode repo = repositories.get(id);
        if (repo == null) {
            throw notFound("repository " + id);
        }
        return repo;
    }

    /** The folders along {@code path}, the repository whose root is the last one, and its binding; idempotent. */
    private Object provision(Request r) {
        String workspaceId = content.requireWorkspace(r.text("workspaceId")).get("id").asText();
        String rootNodeId = content.folderPath(workspaceId, r.require("path"));
        String branch = r.text("branch") == null ? "main" : r.text("branch");
        ObjectNode repo = repositories.values().stream()
                .filter(x -> x.get("rootNodeId").asText().equals(rootNodeId)).findFirst().orElse(null);
        boolean created = repo == null;
        if (created) {
            repo = JSON.createObjectNode()
                    .put("id", UUID.randomUUID().toString())
                    .put("workspaceId", workspaceId)
                    .put("name", r.text("name") == null ? r.require("path") : r.text("name"))
                    .put("rootNodeId", rootNodeId);
            repositories.put(repo.get("id").asText(), repo);
            branchHeads.put(repo.get("id").asText(), new HashMap<>());
            ObjectNode binding = JSON.createObjectNode()
                    .put("id", UUID.randomUUID().toString())
                    .put("repositoryId", repo.get("id").asText())
                    .put("rootNodeId", rootNodeId)
                    .put("branch", branch);
            binding.putArray("sources");
            bindings.put(binding.get("id").asText(), binding);
        }
        return JSON.createObjectNode()
                .put("repositoryId", repo.get("id").asText())
                .put("rootNodeId", rootNodeId)
                .put("created", created);
    }

    private Object listBindings(Request r) {
        String repoId = requireRepository(r.param(0)).get("id").asText();
        ArrayNode out = JSON.createArrayNode();
        bindings.values().stream().filter(b -> b.get("repositoryId").asText().equals(repoId)).forEach(out::add);
        return out;
    }

    private ObjectNode requireBinding(String id) {
        ObjectNode b = bindings.get(id);
        if (b == null) {
            throw notFound("binding " + id);
        }
        return b;
    }

    private Object addSource(Request r) {
        ObjectNode binding = requireBinding(r.param(0));
        addSource(binding, r.require("kind"), r.require("locator"), r.text("label"), r.json().path("primary").asBoolean());
        return binding;
    }

    /** Adds a source link; a new primary one demotes the old primary. */
    private static void addSource(ObjectNode binding, String kind, String locator, String label, boolean primary) {
        ArrayNode sources = (ArrayNode) binding.get("sources");
        if (primary) {
            sources.forEach(s -> ((ObjectNode) s).put("primary", false));
        }
        sources.addObject().put("kind", kind).put("locator", locator).put("label", label).put("primary", primary);
    }

    private Object checkBlobs(Request r) {
        ArrayNode missing = JSON.createArrayNode();
        r.json().path("hashes").forEach(h -> {
            if (!blobs.containsKey(h.asText())) {
                missing.add(h.asText());
            }
        });
        return JSON.createObjectNode().set("missing", missing);
    }

    private Object uploadBlob(Request r) {
        String hash = r.require("contentHash");
        if (!"SHA-256".equalsIgnoreCase(r.require("hashAlgorithm"))) {
            throw ApiError.of(400, "VCS_BLOB_ALGORITHM", "only SHA-256 is accepted");
        }
        byte[] bytes;
        try {
            bytes = Base64.getDecoder().decode(r.require("contentBase64"));
        } catch (IllegalArgumentException e) {
            throw ApiError.of(400, "VCS_BLOB_MISMATCH", "content is not base64");
        }
        if (bytes.length != r.json().path("size").asLong(-1) || !sha256(bytes).equals(hash)) {
            throw ApiError.of(400, "VCS_BLOB_MISMATCH", "content does not match its hash and size");
        }
        blobs.put(hash, bytes);
        return JSON.createObjectNode().put("contentHash", hash).put("size", bytes.length);
    }

    private Object getBlob(Request r) {
        byte[] bytes = blobs.get(r.param(0));
        if (bytes == null) {
            throw notFound("blob " + r.param(0));
        }
        return bytes;
    }

    private Object commit(Request r) {
        String repoId = requireRepository(r.param(0)).get("id").asText();
        String branch = r.text("branch") == null ? "main" : r.text("branch");
        String head = branchHeads.get(repoId).get(branch);
        if (!Objects.equals(head, r.text("expectedHeadCommitId"))) {
            throw ApiError.of(409, "VCS_BRANCH_HEAD_CHANGED",
                    "branch " + branch + " is at " + head + ", not " + r.text("expectedHeadCommitId"));
        }
        JsonNode entries = r.json().path("entries");
        for (JsonNode e : entries) {
            if (!blobs.containsKey(e.path("blobHash").asText())) {
                throw ApiError.of(400, "VCS_BLOB_MISSING", "blob of " + e.path("path").asText() + " was not uploaded");
            }
        }
        String commitId = addCommit(repoId, branch, head, r.text("message"), r.require("treeHash"), entries);
        JsonNode origin = r.json().get("origin");
        if (origin != null && origin.hasNonNull("kind") && origin.hasNonNull("locator")) {
            bindings.values().stream()
                    .filter(b -> b.get("repositoryId").asText().equals(repoId)
                            && (r.text("rootNodeId") == null || b.get("rootNodeId").asText().equals(r.text("rootNodeId"))))
                    .findFirst()
                    .ifPresent(b -> recordOrigin(b, origin.get("kind").asText(), origin.get("locator").asText()));
        }
        return JSON.createObjectNode().put("commitId", commitId);
    }

    /** Adds a push's origin to the binding's sources unless it is there already; the first source is primary. */
    private static void recordOrigin(ObjectNode binding, String kind, String locator) {
        for (JsonNode s : binding.get("sources")) {
            if (s.path("kind").asText().equals(kind) && s.path("locator").asText().equals(locator)) {
                return;
            }
        }
        addSource(binding, kind, locator, null, binding.get("sources").isEmpty());
    }

    private String addCommit(String repoId, String branch, String parent, String message, String treeHash,
                             JsonNode entries) {
        ObjectNode commit = JSON.createObjectNode()
                .put("commitId", UUID.randomUUID().toString())
                .put("repositoryId", repoId)
                .put("branch", branch)
                .put("parentCommitId", parent)
                .put("message", message)
                .put("treeHash", treeHash);
        commit.set("entries", entries.deepCopy());
        String id = commit.get("commitId").asText();
        commits.put(id, commit);
        branchHeads.get(repoId).put(branch, id);
        return id;
    }

    private Object branch(Request r) {
        String repoId = requireRepository(r.param(0)).get("id").asText();
        return JSON.createObjectNode()
                .put("name", r.param(1))
                .put("headCommitId", branchHeads.get(repoId).get(r.param(1)));
    }

    private ObjectNode requireCommit(String repoId, String commitId) {
        ObjectNode c = commits.get(commitId);
        if (c == null || !c.get("repositoryId").asText().equals(repoId)) {
            throw notFound("commit " + commitId + " in repository " + repoId);
        }
        return c;
    }

    private Object manifest(Request r) {
        ObjectNode c = requireCommit(requireRepository(r.param(0)).get("id").asText(), r.param(1));
        ObjectNode out = JSON.createObjectNode()
                .put("commitId", c.get("commitId").asText())
                .put("treeHash", c.get("treeHash").asText());
        out.set("entries", c.get("entries").deepCopy());
        return out;
    }

    /** A new commit on the binding's branch with the tree of an earlier commit. */
    private Object restore(Request r) {
        ObjectNode binding = requireBinding(r.param(0));
        String repoId = binding.get("repositoryId").asText();
        ObjectNode old = requireCommit(repoId, r.param(1));
        String branch = binding.get("branch").asText();
        String commitId = addCommit(repoId, branch, branchHeads.get(repoId).get(branch),
                "Restore " + old.get("commitId").asText(), old.get("treeHash").asText(), old.get("entries"));
        return JSON.createObjectNode().put("commitId", commitId);
    }

    private static String sha256(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
