/*
 * Groups two subcommands that reach the content API through the connection and identity helpers
 * inherited from ContentCommand. Create resolves tenant, acting principal and optional markdown
 * first, then posts a DOCUMENT tree node and, only when content was read, makes a second call that
 * adds a revision to the document id returned in the node response. Get fetches one document by id
 * and tenant and prints it as JSON, as raw markdown, or as a labelled summary followed by the
 * content.
 */
package com.welvifen.grimoire.cli.content;

import com.welvifen.grimoire.cli.CliException;
import com.welvifen.grimoire.cli.http.VcsApiClient;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import picocli.CommandLine;
import picocli.CommandLine.Command;
import picocli.CommandLine.Option;
import picocli.CommandLine.Parameters;

/**
 * {@code grimoire document} — create and read documents, outside a local clone. {@code create} makes a document tree
 * node (root level, or {@code --parent}) and — when {@code --content} is given — saves its markdown as a further
 * revision; {@code get} reads a document back, with {@code --markdown} for piping.
 */
@Command(
        name = "document",
        description = "Documents: create (in the workspace tree) and read, including content.",
        subcommands = {DocumentCommand.Create.class, DocumentCommand.Get.class})
public class DocumentCommand implements Runnable {

    // Runs when "document" is given with no subcommand, printing the usage with its subcommands
    // instead of making any request.
    @Override
    public void run() {
        new CommandLine(this).usage(System.out);
    }

    @Command(
            name = "create",
            description = "Create a document as a workspace tree node (root level, or under --parent), optionally "
                    + "with initial markdown content.")
    static class Create extends ContentCommand {

        @Option(names = "--workspace", required = true, description = "Workspace id.")
        String workspace;

        @Option(names = "--title", required = true, description = "Document title.")
        String title;

        @Option(names = "--parent", description = "Parent node id (default: workspace root level).")
        String parent;

        @Option(
                names = "--type",
                description = "documentType (default: markdown).",
                defaultValue = "markdown")
        String type;

        @Option(names = "--description", description = "Optional description.")
        String description;

        @Option(
                names = "--content",
                description = "Markdown file with the initial content ('-' reads stdin). Saved as revision 2.")
        String contentPath;

        @Option(names = "--principal", description = "Owner/acting principal id. Default: from the token's identity claims.")
        String principalOption;

        @Option(
                names = "--json",
                description = "Print the created tree node as JSON.")
        boolean json;

        /**
         * Tenant, principal and content file are all resolved before any request, so a missing
         * tenant claim, a missing identity claim or an unreadable --content file aborts with a
         * CliException before a node exists on the server.
         */
        @Override
        public Integer call() {
            String tenant = tenantCode();
            String who = principal(principalOption);
            String content = readContent(contentPath);

            // 1. Create the document tree node.
            Map<String, Object> body = new LinkedHashMap<>();
            body.put("tenantCode", tenant);
            body.put("workspaceId", workspace.trim());
            body.put("nodeKind", "DOCUMENT");
            body.put("title", title.trim());
            body.put("ownerId", who);
            body.put("documentType", type.trim());
            // Description is sent only when non-blank, so a whitespace-only --description omits
            // the field rather than sending an empty string.
            if (description != null && !description.isBlank()) {
                body.put("description", description.trim());
            }
            // The same resolved principal fills both ownerId and createdBy.
            body.put("createdBy", who);
            VcsApiClient api = api();
            // A blank --parent becomes null for the root-level case; otherwise the trimmed id is
            // passed as the parent.
            JsonNode node = api.createTreeNode(blankToNull(parent), body);
            String documentId = text(node, "documentId");
            String nodeId = text(node, "nodeId");

            // 2. Optional follow-up revision carrying the markdown content.
            String revisionNote = "";
            // content is null only when --content was absent or blank; an empty file or empty
            // stdin yields "" and still creates a revision, with contentJson sent as the string
            // "{}" next to the markdown.
            if (content != null) {
                JsonNode rev = api.createRevision(
                        documentId,
                        Map.of("tenantCode", tenant, "updatedBy", who, "contentJson", "{}", "contentMarkdown", content));
                revisionNote = ", content revision " + text(rev, "revisionNumber");
            }
            // With --json only the tree node response is printed; the revision number gathered
            // above appears only in the plain text line.
            if (json) {
                System.out.println(node == null ? "{}" : node.toPrettyString());
                return 0;
            }
            System.out.println(
                    "Created document '" + title.trim() + "' -> document " + documentId + ", node " + nodeId + revisionNote);
            return 0;
        }

        private static String blankToNull(String s) {
            return s == null || s.isBlank() ? null : s.trim();
        }

        /**
         * Returns null when no path is given, reads all of stdin as UTF-8 for "-", and otherwise
         * reads the trimmed path as a UTF-8 file; any IOException becomes a CliException with exit
         * code 1 naming the given path.
         */
        private static String readContent(String path) {
            if (path == null || path.isBlank()) {
                return null;
            }
            try {
                if ("-".equals(path.trim())) {
                    return new String(System.in.readAllBytes(), StandardCharsets.UTF_8);
                }
                return Files.readString(Path.of(path.trim()), StandardCharsets.UTF_8);
            } catch (IOException e) {
                throw new CliException(
                        1, "cannot read --content " + path + ": " + e.getMessage());
            }
        }
    }

    @Command(
            name = "get",
            description = "Read a document: metadata and markdown content.")
    static class Get extends ContentCommand {

        @Parameters(index = "0", paramLabel = "<documentId>", description = "Document id.")
        String documentId;

        @Option(
                names = "--markdown",
                description = "Print only the raw markdown content (for piping).")
        boolean markdownOnly;

        @Option(
                names = "--json",
                description = "Print the full document as JSON.")
        boolean json;

        /**
         * --json wins over --markdown when both are set, because its branch returns first.
         */
        @Override
        public Integer call() {
            JsonNode doc = api().getDocument(documentId.trim(), tenantCode());
            if (json) {
                System.out.println(doc == null ? "{}" : doc.toPrettyString());
                return 0;
            }
            JsonNode md = doc == null ? null : doc.get("contentMarkdown");
            if (markdownOnly) {
                // A missing or JSON-null contentMarkdown prints an empty line rather than "—" or
                // "null", which keeps piped output free of placeholders.
                System.out.println(md == null || md.isNull() ? "" : md.asText());
                return 0;
            }
            // Each field goes through text(), so absent fields show as "—" instead of null.
            System.out.println("ID:        " + text(doc, "id"));
            System.out.println("TITLE:     " + text(doc, "title"));
            System.out.println("TYPE:      " + text(doc, "documentType"));
            System.out.println("WORKSPACE: " + text(doc, "workspaceId"));
            System.out.println("NODE:      " + text(doc, "nodeId"));
            System.out.println("STATUS:    " + text(doc, "status"));
            // The markdown section, preceded by one blank line, is added only when content is
            // present and not whitespace-only.
            if (md != null && !md.isNull() && !md.asText().isBlank()) {
                System.out.println();
                System.out.println(md.asText());
            }
            return 0;
        }
    }
}
