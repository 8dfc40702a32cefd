/*
 * Drives the content commands end to end through ServerTestBase: each test first calls
 * loggedInRepo, which runs vcs init against the in-process server, logs in as the ci-bot service
 * account and creates the "Docs" workspace, then runs further commands through ok, which asserts
 * exit 0 and returns stdout. Ids the server hands back are cut out of the printed text and passed
 * to later commands, so these tests depend on the exact output wording of create, mkdir and get.
 */
package com.welvifen.grimoire.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/** The content commands (workspace, document, node, vcs workspaces) against the stand-in server. */
class ContentJobsTest extends ServerTestBase {

    /** The id printed last in parentheses, as "(node ID)" or "(ID)". */
    private static String idIn(String out) {
        // Takes the text between the last '(' and the last ')', then keeps what follows its last
        // space; for "(node n7)" that is "node n7" then "n7", and for "(w3)" lastIndexOf(' ') is
        // -1, so the whole "w3" is kept.
        String inner = out.substring(out.lastIndexOf('(') + 1, out.lastIndexOf(')'));
        return inner.substring(inner.lastIndexOf(' ') + 1);
    }

    @Test
    void workspaceListSplitsOwnedAndShared() {
        String id = loggedInRepo();
        // The (?s) flag lets the pattern run over the newline; the table must hold exactly the
        // header and one OWNER row for the workspace loggedInRepo created.
        assertTrue(ok(repo, "workspace", "list").matches("(?s)ID +NAME +CODE +ROLE\n" + id + " +Docs +docs +OWNER\n"));
        // The commands that follow run as "other", a second account in the same tenant that does
        // not own Docs, so it shows as MEMBER under shared and the owned scope is empty.
        ok(repo, "auth", "login", "--client-id", "other", "--client-secret", "pw", "--auth-url", server.baseUrl());
        assertTrue(ok(repo, "workspace", "list", "--scope", "shared").contains("MEMBER"));
        assertTrue(ok(repo, "workspace", "list", "--scope", "owned").startsWith("No workspaces available"));
    }

    @Test
    void workspaceCreateRefusesATakenName() {
        loggedInRepo();
        assertTrue(ok(repo, "workspace", "create", "--name", "Specs").startsWith("Created workspace 'Specs'"));
        // runIn rather than ok, because this second create is expected to fail with exit 1 and the
        // server's error code in stderr.
        Result again = runIn(repo, "workspace", "create", "--name", "Specs");
        assertEquals(1, again.exit());
        assertTrue(again.err().contains("WORKSPACE_NAME_TAKEN"), again.err());
    }

    @Test
    void vcsWorkspacesListsThoseOfTheServiceAccount() {
        String id = loggedInRepo();
        assertTrue(ok(repo, "vcs", "workspaces").contains(id + "  Docs  docs  OWNER"));
    }

    @Test
    void documentCreateWithContentThenGet() throws Exception {
        String ws = loggedInRepo();
        Path md = Files.writeString(dir.resolve("spec.md"), "# Spec\n\nBody.\n");
        String created = ok(repo, "document", "create", "--workspace", ws, "--title", "Spec", "--content", md.toString());
        assertTrue(created.endsWith(", content revision 2\n"), created);
        // The document id sits between "document " (searched from index 20 to skip the leading
        // words) and ", node".
        String doc = created.substring(created.indexOf("document ", 20) + 9, created.indexOf(", node"));
        String plain = ok(repo, "document", "get", doc);
        assertTrue(plain.contains("TITLE:     Spec") && plain.contains("WORKSPACE: " + ws) && plain.contains("Body."), plain);
        // The markdown output is the uploaded file's text plus one extra trailing newline.
        assertEquals("# Spec\n\nBody.\n\n", ok(repo, "document", "get", doc, "--markdown"));
    }

    @Test
    void nodeMkdirLsAndMove() {
        String ws = loggedInRepo();
        String other = idIn(ok(repo, "workspace", "create", "--name", "Other"));
        String folder = idIn(ok(repo, "node", "mkdir", "--workspace", ws, "--title", "Guides"));
        String inner = idIn(ok(repo, "node", "mkdir", "--workspace", ws, "--title", "Inner", "--parent", folder));
        // Guides, which holds Inner, lists as FOLDER* at the workspace root, while Inner, with no
        // children, lists as plain FOLDER.
        assertTrue(ok(repo, "node", "ls", "--workspace", ws).contains(folder + "  FOLDER*  Guides"));
        assertTrue(ok(repo, "node", "ls", "--workspace", ws, "--node", folder).contains(inner + "  FOLDER  Inner"));
        // --root moves Inner out of Guides to the top level, where the root listing then shows it.
        ok(repo, "node", "move", inner, "--workspace", ws, "--root");
        assertTrue(ok(repo, "node", "ls", "--workspace", ws).contains(inner));
        // With --target-workspace the folder ends up at the other workspace's root and no longer
        // appears in ws.
        ok(repo, "node", "move", folder, "--workspace", ws, "--root", "--target-workspace", other);
        assertTrue(ok(repo, "node", "ls", "--workspace", other).contains(folder));
        assertTrue(!ok(repo, "node", "ls", "--workspace", ws).contains(folder));
    }

    @Test
    void contentErrorPaths() throws Exception {
        String ws = loggedInRepo();
        // A move needs exactly one destination: giving neither --root nor --parent fails with exit
        // 1, and so does giving both.
        assertEquals(1, runIn(repo, "node", "move", "n1", "--workspace", ws).exit());
        assertEquals(1, runIn(repo, "node", "move", "n1", "--workspace", ws, "--root", "--parent", "n2").exit());
        Path outside = Files.createDirectories(dir.resolve("outside"));
        // Outside any repository, --host names the server directly, and the earlier login still
        // applies.
        assertTrue(ok(outside, "workspace", "list", "--host", server.baseUrl()).contains("Docs"));
        // A token whose payload yields no tenantCode claim leaves the CLI with no tenant, so
        // workspace list fails with exit 1.
        ok(repo, "auth", "login", "--token", "no-claims");
        Result noTenant = runIn(repo, "workspace", "list");
        assertEquals(1, noTenant.exit());
        assertTrue(noTenant.err().contains("no tenant known"), noTenant.err());
    }
}
