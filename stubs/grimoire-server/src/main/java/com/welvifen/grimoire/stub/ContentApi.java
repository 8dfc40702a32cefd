/*
 * STAND-IN: part of the in-memory replacement for the Grimoire server (see GrimoireStubServer):
 * the content routes, workspaces and the document tree.
 */
package com.welvifen.grimoire.stub;

import static com.welvifen.grimoire.stub.GrimoireStubServer.JSON;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.welvifen.grimoire.stub.GrimoireStubServer.ApiError;
import com.welvifen.grimoire.stub.GrimoireStubServer.Request;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

/** Workspaces of a tenant, their tree of FOLDER and DOCUMENT nodes, and the documents' revisions. */
final class ContentApi {

    private final Map<String, ObjectNode> workspaces = new LinkedHashMap<>();
    private final Map<String, ObjectNode> nodes = new LinkedHashMap<>();
    private final Map<String, ObjectNode> documents = new LinkedHashMap<>();
    private final Map<String, List<ObjectNode>> revisions = new LinkedHashMap<>();

    void register(GrimoireStubServer server) {
        server.route("POST", "/api/workspaces/search", this::searchWorkspaces);
        server.route("POST", "/api/workspaces", this::createWorkspace);
        server.route("GET", "/api/documents/tree", r -> children(null, r.query().get("workspaceId")));
        server.route("POST", "/api/documents/tree/root", r -> createNode(null, r));
        server.route("GET", "/api/documents/tree/{}/children", r -> children(requireNode(r.param(0)), null));
        server.route("POST", "/api/documents/tree/{}/children", r -> createNode(r.param(0), r));
        server.route("PUT", "/api/documents/tree/{}/move", this::move);
        server.route("POST", "/api/documents/{}/revisions", this::createRevision);
        server.route("GET", "/api/documents/{}", this::getDocument);
    }

    private Object searchWorkspaces(Request r) {
        String tenant = r.require("tenantCode");
        String scope = r.text("scope") == null ? "ALL" : r.text("scope");
        if (!List.of("ALL", "OWNED", "SHARED").contains(scope)) {
            throw ApiError.of(400, "BAD_REQUEST", "scope must be ALL, OWNED or SHARED");
        }
        String principal = r.claims().get("sub").asText();
        JsonNode page = r.json().path("page");
        int limit = page.path("limit").asInt(50);
        int skip = page.path("page").asInt(0) * limit;
        ArrayNode items = JSON.createArrayNode();
        for (ObjectNode w : workspaces.values()) {
            boolean owned = principal.equals(w.get("ownerId").asText());
            if (!tenant.equals(w.get("tenantCode").asText()) || scope.equals("OWNED") && !owned
                    || scope.equals("SHARED") && owned) {
                continue;
            }
            if (skip-- > 0 || items.size() >= limit) {
                continue;
            }
            items.add(w.deepCopy().put("currentUserRole", owned ? "OWNER" : "MEMBER"));
        }
        return JSON.createObjectNode().set("items", items);
    }

    private Object createWorkspace(Request r) {
        String tenant = r.require("tenantCode");
        String name = r.require("name");
        for (ObjectNode w : workspaces.values()) {
            if (tenant.equals(w.get("tenantCode").asText()) && name.equalsIgnoreCase(w.get("name").asText())) {
                throw ApiError.of(409, "WORKSPACE_NAME_TAKEN", "a workspace named '" + name + "' exists in " + tenant);
            }
        }
        ObjectNode w = JSON.createObjectNode()
                .put("id", UUID.randomUUID().toString())
                .put("tenantCode", tenant)
                .put("name", name)
                .put("code", name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-"))
                .put("ownerId", r.require("ownerId"));
        workspaces.put(w.get("id").asText(), w);
        return w.deepCopy().put("currentUserRole", "OWNER");
    }

    ObjectNode requireWorkspace(String id) {
        ObjectNode w = id == null ? null : workspaces.get(id);
        if (w == null) {
            throw ApiError.of(404, "WORKSPACE_NOT_FOUND", "no workspace " + id);
        }
        return w;
    }

    private ObjectNode requireNode(String id) {
        ObjectNode n = nodes.get(id);
        if (n == null) {
            throw ApiError.of(404, "NODE_NOT_FOUND", "no tree node " + id);
        }
        return n;
    }

    /** The children of {@code parent} (the roots of {@code workspaceId} when null), in sort order, as answered. */
    private ArrayNode children(ObjectNode parent, String workspaceId) {
        String ws = parent == null ? requireWorkspace(workspaceId).get("id").asText() : parent.get("workspaceId").asText();
        String parentId = parent == null ? null : parent.get("nodeId").asText();
        ArrayNode out = JSON.createArrayNode();
        childNodes(ws, parentId).forEach(n -> out.add(view(n)));
        return out;
    }

    private List<ObjectNode> childNodes(String workspaceId, String parentId) {
        List<ObjectNode> out = new ArrayList<>();
        for (ObjectNode n : nodes.values()) {
            if (n.get("workspaceId").asText().equals(workspaceId) && Objects.equals(parentId, parentOf(n))) {
                out.add(n);
            }
        }
        out.sort(Comparator.comparingInt(n -> n.get("sortOrder").asInt()));
        return out;
    }

    private static String parentOf(ObjectNode n) {
        return n.hasNonNull("parentNodeId") ? n.get("parentNodeId").asText() : null;
    }

    private ObjectNode view(ObjectNode n) {
        String id = n.get("nodeId").asText();
        return n.deepCopy().put("hasChildren", nodes.values().stream().anyMatch(c -> id.equals(parentOf(c))));
    }

    private Object createNode(String parentId, Request r) {
        String kind = r.require("nodeKind");
        if (!kind.equals("FOLDER") && !kind.equals("DOCUMENT")) {
            throw ApiError.of(400, "BAD_REQUEST", "nodeKind must be FOLDER or DOCUMENT");
        }
        ObjectNode n = addNode(requireWorkspace(r.text("workspaceId")).get("id").asText(), parentId, kind,
                r.require("title"));
        if (kind.equals("DOCUMENT")) {
            ObjectNode doc = JSON.createObjectNode()
                    .put("id", UUID.randomUUID().toString())
                    .put("title", n.get("title").asText())
                    .put("documentType", r.text("documentType") == null ? "markdown" : r.text("documentType"))
                    .put("workspaceId", n.get("workspaceId").asText())
                    .put("nodeId", n.get("nodeId").asText())
                    .put("status", "ACTIVE");
            documents.put(doc.get("id").asText(), doc);
            revisions.put(doc.get("id").asText(), new ArrayList<>(List.of(revision(doc, 1, "", r.text("createdBy")))));
            n.put("documentId", doc.get("id").asText());
        }
        return view(n);
    }

    /** Adds a node as the last child of {@code parentId} (a root when null), which must be in the same workspace. */
    private ObjectNode addNode(String workspaceId, String parentId, String kind, String title) {
        if (parentId != null && !requireNode(parentId).get("workspaceId").asText().equals(workspaceId)) {
            throw ApiError.of(400, "NODE_WORKSPACE_MISMATCH", "parent " + parentId + " is in another workspace");
        }
        ObjectNode n = JSON.createObjectNode()
                .put("nodeId", UUID.randomUUID().toString())
                .put("nodeKind", kind)
                .put("title", title)
                .putNull("documentId")
                .put("workspaceId", workspaceId)
                .put("parentNodeId", parentId)
                .put("sortOrder", nextSortOrder(workspaceId, parentId));
        nodes.put(n.get("nodeId").asText(), n);
        return n;
    }

    private int nextSortOrder(String workspaceId, String parentId) {
        return childNodes(workspaceId, parentId).stream().mapToInt(c -> c.get("sortOrder").asInt() + 1).max().orElse(0);
    }

    /** The FOLDER node at the end of {@code /}-separated {@code path}, creating the folders that are missing. */
    String folderPath(String workspaceId, String path) {
        String parentId = null;
        for (String segment : path.split("/")) {
            if (segment.isBlank()) {
                continue;
            }
            String parent = parentId;
            parentId = childNodes(workspaceId, parent).stream()
                    .filter(n -> n.get("nodeKind").asText().equals("FOLDER") && n.get("title").asText().equals(segment))
                    .findFirst()
                    .orElseGet(() -> addNode(workspaceId, parent, "FOLDER", segment))
                    .get("nodeId").asText();
        }
        if (parentId == null) {
            throw ApiError.of(400, "BAD_REQUEST", "path names no folder");
        }
        return parentId;
    }

    private Object move(Request r) {
        ObjectNode n = requireNode(r.param(0));
        String target = r.text("targetWorkspaceId") == null
                ? n.get("workspaceId").asText() : requireWorkspace(r.text("targetWorkspaceId")).get("id").asText();
        String newParent = r.text("newParentNodeId");
        for (String p = newParent; p != null; p = parentOf(requireNode(p))) {
            if (p.equals(n.get("nodeId").asText())) {
                throw ApiError.of(400, "NODE_MOVE_CYCLE", "a node can't move under itself");
            }
        }
        if (newParent != null && !requireNode(newParent).get("workspaceId").asText().equals(target)) {
            throw ApiError.of(400, "NODE_WORKSPACE_MISMATCH", "parent " + newParent + " is not in workspace " + target);
        }
        JsonNode order = r.json().get("sortOrder");
        n.put("sortOrder", order != null && order.canConvertToInt() ? order.asInt() : nextSortOrder(target, newParent));
        n.put("parentNodeId", newParent);
        moveSubtree(n, target);
        return view(n);
    }

    private void moveSubtree(ObjectNode n, String workspaceId) {
        n.put("workspaceId", workspaceId);
        if (n.hasNonNull("documentId")) {
            documents.get(n.get("documentId").asText()).put("workspaceId", workspaceId);
        }
        String id = n.get("nodeId").asText();
        nodes.values().stream().filter(c -> id.equals(parentOf(c))).forEach(c -> moveSubtree(c, workspaceId));
    }

    private ObjectNode requireDocument(String id) {
        ObjectNode d = documents.get(id);
        if (d == null) {
            throw ApiError.of(404, "DOCUMENT_NOT_FOUND", "no document " + id);
        }
        return d;
    }

    private Object createRevision(Request r) {
        ObjectNode doc = requireDocument(r.param(0));
        List<ObjectNode> revs = revisions.get(doc.get("id").asText());
        String markdown = r.text("contentMarkdown");
        ObjectNode rev = revision(doc, revs.size() + 1, markdown == null ? "" : markdown, r.text("updatedBy"));
        revs.add(rev);
        return rev;
    }

    private static ObjectNode revision(ObjectNode doc, int number, String markdown, String by) {
        return JSON.createObjectNode()
                .put("documentId", doc.get("id").asText())
                .put("revisionNumber", number)
                .put("contentMarkdown", markdown)
                .put("updatedBy", by);
    }

    private Object getDocument(Request r) {
        ObjectNode doc = requireDocument(r.param(0));
        List<ObjectNode> revs = revisions.get(doc.get("id").asText());
        return doc.deepCopy().put("contentMarkdown", revs.get(revs.size() - 1).get("contentMarkdown").asText());
    }
}
