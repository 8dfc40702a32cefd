/*
 * Three subcommands over the workspace tree, each resolving the tenant (and, where needed, the
 * acting principal) from options or token claims via ContentCommand before one API call. Ls lists
 * either the root nodes or the children of a given node and renders them as a table or JSON; Mkdir
 * posts a FOLDER node; Move checks the destination flags, builds a sparse request body and reports
 * where the node went.
 */
package com.welvifen.grimoire.cli.content;

import com.welvifen.grimoire.cli.CliException;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import picocli.CommandLine;
import picocli.CommandLine.Command;
import picocli.CommandLine.Option;
import picocli.CommandLine.Parameters;

/**
 * {@code grimoire node} — workspace tree navigation, outside a local clone: {@code ls} lists root nodes or children,
 * {@code mkdir} creates folders, {@code move} re-parents a node (within a workspace or across workspaces).
 */
@Command(
        name = "node",
        description = "Workspace tree nodes: list, create folders, move.",
        subcommands = {NodeCommand.Ls.class, NodeCommand.Mkdir.class, NodeCommand.Move.class})
public class NodeCommand implements Runnable {

    // Prints usage when "node" runs without a subcommand.
    @Override
    public void run() {
        new CommandLine(this).usage(System.out);
    }

    @Command(
            name = "ls",
            description = "List root nodes of a workspace, or children of --node.")
    static class Ls extends ContentCommand {

        @Option(names = "--workspace", required = true, description = "Workspace id.")
        String workspace;

        @Option(names = "--node", description = "Parent node id (default: workspace roots).")
        String node;

        @Option(names = "--principal", description = "Principal for access filtering of children. Default: token identity claims.")
        String principalOption;

        @Option(
                names = "--json",
                description = "Print the raw nodes as JSON.")
        boolean json;

        @Override
        public Integer call() {
            String tenant = tenantCode();
            // The principal is resolved only on the children branch, since treeRoots takes no
            // principal; listing roots therefore works with a token lacking identity claims and no
            // --principal.
            JsonNode items = node != null && !node.isBlank()
                    ? api().treeChildren(node.trim(), tenant, workspace.trim(), principal(principalOption))
                    : api().treeRoots(tenant, workspace.trim());
            if (json) {
                System.out.println(items.toPrettyString());
                return 0;
            }
            // An empty response array prints a message instead of a header-only table.
            if (!items.elements().hasNext()) {
                System.out.println("No nodes here.");
                return 0;
            }
            List<String[]> rows = new ArrayList<>();
            rows.add(new String[] {"NODE", "KIND", "TITLE", "DOCUMENT"});
            for (JsonNode n : items) {
                String kind = text(n, "nodeKind");
                JsonNode hasChildren = n.get("hasChildren");
                // Nodes reporting hasChildren true get "*" appended to their kind, so "FOLDER"
                // becomes "FOLDER*"; a missing field leaves the kind unchanged through the false
                // default.
                if (hasChildren != null && hasChildren.asBoolean(false)) {
                    kind += "*";
                }
                // Column order matches the header row; text() fills absent fields with "—", which
                // also keeps every cell non-null for printTable's width calculation.
                rows.add(new String[] {text(n, "nodeId"), kind, text(n, "title"), text(n, "documentId")});
            }
            printTable(rows);
            return 0;
        }
    }

    @Command(
            name = "mkdir",
            description = "Create a folder node (root level, or under --parent).")
    static class Mkdir extends ContentCommand {

        @Option(names = "--workspace", required = true, description = "Workspace id.")
        String workspace;

        @Option(names = "--title", required = true, description = "Folder title.")
        String title;

        @Option(names = "--parent", description = "Parent node id (default: workspace root level).")
        String parent;

        @Option(names = "--principal", description = "Acting principal id. Default: from the token's identity claims.")
        String principalOption;

        @Option(
                names = "--json",
                description = "Print the created node as JSON.")
        boolean json;

        @Override
        public Integer call() {
            // The folder body carries only tenant, workspace, kind, title and createdBy, with no
            // owner, type or description fields.
            Map<String, Object> body = new LinkedHashMap<>();
            body.put("tenantCode", tenantCode());
            body.put("workspaceId", workspace.trim());
            body.put("nodeKind", "FOLDER");
            body.put("title", title.trim());
            body.put("createdBy", principal(principalOption));
            // A null or blank --parent sends null for the root-level case, matching the option's
            // documented default.
            JsonNode node = api().createTreeNode(parent == null || parent.isBlank() ? null : parent.trim(), body);
            if (json) {
                System.out.println(node == null ? "{}" : node.toPrettyString());
                return 0;
            }
            System.out.println("Created folder '" + title.trim() + "' (node " + text(node, "nodeId") + ")");
            return 0;
        }
    }

    @Command(
            name = "move",
            description = "Move a node under a new parent, to root, or across workspaces.")
    static class Move extends ContentCommand {

        @Parameters(index = "0", paramLabel = "<nodeId>", description = "Node to move.")
        String nodeId;

        @Option(names = "--workspace", required = true, description = "Source workspace id.")
        String workspace;

        @Option(names = "--parent", description = "New parent node id.")
        String parent;

        @Option(names = "--root", description = "Move to the workspace root level.")
        boolean toRoot;

        @Option(names = "--target-workspace", description = "Move into another workspace.")
        String targetWorkspace;

        /**
         * Boxed Integer so that an absent option (null) can be told apart from an explicit 0 and
         * left out of the body.
         */
        @Option(names = "--sort-order", description = "Position among siblings.")
        Integer sortOrder;

        @Option(names = "--principal", description = "Acting principal id. Default: from the token's identity claims.")
        String principalOption;

        @Override
        public Integer call() {
            boolean hasParent = parent != null && !parent.isBlank();
            // Exactly one destination is required: neither flag (false == false) or both --parent
            // and --root (true == true) fail with exit code 1.
            if (hasParent == toRoot) {
                throw new CliException(1, "pass exactly one of --parent <nodeId> or --root");
            }
            Map<String, Object> body = new LinkedHashMap<>();
            body.put("tenantCode", tenantCode());
            body.put("workspaceId", workspace.trim());
            body.put("updatedBy", principal(principalOption));
            // Moving to root is expressed by leaving newParentNodeId out of the body, not by
            // sending null.
            if (hasParent) {
                body.put("newParentNodeId", parent.trim());
            }
            // Target workspace and sort order are added only when given; workspaceId always names
            // the source workspace.
            if (targetWorkspace != null && !targetWorkspace.isBlank()) {
                body.put("targetWorkspaceId", targetWorkspace.trim());
            }
            if (sortOrder != null) {
                body.put("sortOrder", sortOrder);
            }
            api().moveNode(nodeId.trim(), body);
            // The message is built from the options, not from a move response, e.g. "Moved node n1
            // under node p2 of workspace w3."
            String destination = hasParent ? "under node " + parent.trim() : "to root";
            if (targetWorkspace != null && !targetWorkspace.isBlank()) {
                destination += " of workspace " + targetWorkspace.trim();
            }
            System.out.println("Moved node " + nodeId.trim() + " " + destination + ".");
            return 0;
        }
    }
}
