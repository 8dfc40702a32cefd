/*
 * Runs the login and vcs commands against the in-process server, building on the ServerTestBase
 * helpers: loggedInRepo for a service-account login, trackedRepo for a provisioned docs binding,
 * cloneRepo for a second working folder that shares the manifest and lock, and lock for reading
 * the recorded ids. Server-side state is read back through serverBinding, and local results
 * through the lock file and the files pulled.
 */
package com.welvifen.grimoire.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;

/** The login and vcs jobs against the stand-in server. */
class VcsServerJobsTest extends ServerTestBase {

    private JsonNode serverBinding(Path folder) {
        // Opens a CliContext on the folder, builds the API client for the docs binding, and
        // returns the first binding the server lists for the repository id in that folder's lock.
        CliContext ctx = CliContext.open(folder);
        return ctx.apiClient(ctx.requireBinding("docs")).listBindings(lock(folder).repositoryId()).get(0);
    }

    @Test
    void clientCredentialsLoginAndRenewalOfAnExpiredToken() throws Exception {
        loggedInRepo();
        assertTrue(run("auth", "status").out().contains("service account ci-bot"));
        Path credentials = dir.resolve("home/.config/grimoire/credentials.properties");
        Properties p = new Properties();
        try (var in = Files.newInputStream(credentials)) {
            p.load(in);
        }
        // Keys are prefixed with the remote name; an expiresAt of 1 makes the stored token count
        // as expired.
        p.setProperty("origin.token", "expired");
        p.setProperty("origin.expiresAt", "1");
        try (var out = Files.newOutputStream(credentials)) {
            p.store(out, null);
        }
        // The listing succeeding shows the token was renewed before the call; the reload below
        // confirms a new token was written back.
        assertTrue(ok(repo, "workspace", "list").contains("Docs"));
        // Loading into the same Properties overwrites the keys read earlier, so the check sees the
        // file's current token.
        try (var in = Files.newInputStream(credentials)) {
            p.load(in);
        }
        assertNotEquals("expired", p.getProperty("origin.token"));
    }

    @Test
    void serviceAccountLoginDiscoversTheAuthorizationServer() {
        ok(repo, "vcs", "init", "--host", server.baseUrl());
        // No --auth-url is given; the authorization server is found from the host that init
        // recorded for origin.
        String out = ok(repo, "auth", "login", "--remote", "origin",
                "--service-account", "ci-bot", "--service-account-token", "s3cret");
        assertTrue(out.startsWith("Logged in to remote 'origin' as service account 'ci-bot'"), out);
        assertTrue(run("auth", "status").out().contains("service account ci-bot"));
    }

    @Test
    void trackCreateRemoteProvisionsOnceAndRecordsTheLock() throws Exception {
        String workspace = trackedRepo();
        assertTrue(lock(repo).repositoryId() != null && lock(repo).remoteNodeId() != null);
        Files.createDirectories(repo.resolve("more"));
        // A second track with the same workspace and path reuses the repository: the output names
        // the same repository id and marks it as existing.
        String again = ok(repo, "vcs", "track", "more", "--name", "more", "--remote", "origin",
                "--create-remote", "--workspace", workspace, "--path", "team/docs");
        assertTrue(again.contains("repository " + lock(repo).repositoryId()) && again.contains("(existing)"), again);
    }

    @Test
    void pushRecordsTheCommitAndItsOrigin() throws Exception {
        String workspace = trackedRepo();
        String out = ok(repo, "vcs", "push", "docs", "-m", "initial import");
        assertTrue(out.contains("Pushed 'docs' -> commit " + lock(repo).baseCommitId()), out);
        // The first push records the working copy as a source whose locator ends with the
        // repository folder's path.
        JsonNode source = serverBinding(repo).get("sources").get(0);
        assertEquals("WORKING_COPY", source.get("kind").asText());
        assertTrue(source.get("locator").asText().endsWith(repo.toString()));
        Files.createDirectories(repo.resolve("notes"));
        // The branch name holds a slash and a space; push and a CLEAN status afterwards show it
        // reaches the server unchanged.
        ok(repo, "vcs", "track", "notes", "--name", "notes", "--remote", "origin", "--create-remote",
                "--workspace", workspace, "--path", "team/notes", "--branch", "feature/a b");
        ok(repo, "vcs", "push", "notes");
        assertTrue(ok(repo, "vcs", "status", "notes").contains("Status: CLEAN"));
    }

    @Test
    void pullIntoASecondClone() throws Exception {
        String workspace = trackedRepo();
        // The clone is made before the push, with no tracked files, so pull writes all three
        // files, lists sub/b.txt as added, and ends on the same base commit as repo.
        Path clone = cloneRepo("clone");
        ok(repo, "vcs", "push", "docs");
        assertTrue(ok(clone, "vcs", "pull", "docs").contains("+ sub/b.txt"));
        assertEquals("# A\n", Files.readString(clone.resolve("docs/a.md")));
        assertEquals(lock(repo).baseCommitId(), lock(clone).baseCommitId());
        Files.writeString(repo.resolve("one.md"), "one\n");
        ok(repo, "vcs", "track", "one.md", "--name", "one", "--remote", "origin", "--type", "file",
                "--create-remote", "--workspace", workspace, "--path", "team/one");
        ok(repo, "vcs", "push", "one");
        Path renamed = cloneRepo("renamed");
        Path manifest = renamed.resolve(".grimoire/manifest.yaml");
        // Pointing the clone's binding at two.md makes pull write the remote content there, and
        // --yes lets it overwrite the local "old".
        Files.writeString(manifest, Files.readString(manifest).replace("source: one.md", "source: two.md"));
        Files.writeString(renamed.resolve("two.md"), "old\n");
        ok(renamed, "vcs", "pull", "one", "--yes");
        assertEquals("one\n", Files.readString(renamed.resolve("two.md")));
    }

    @Test
    void statusDiffAndSyncFollowTheChanges() throws Exception {
        trackedRepo();
        Path clone = cloneRepo("clone");
        ok(repo, "vcs", "push", "docs");
        assertTrue(ok(repo, "vcs", "status").contains("Status: CLEAN"));
        Files.writeString(repo.resolve("docs/a.md"), "# A, edited\n");
        Files.writeString(repo.resolve("docs/new.md"), "new\n");
        Files.delete(repo.resolve("docs/sub/b.txt"));
        assertTrue(ok(repo, "vcs", "status", "docs").contains("Status: LOCAL_CHANGES"));
        // The diff lists additions, then modifications, then deletions, each path relative to the
        // tracked folder.
        assertEquals("  + new.md\n  ~ a.md\n  - sub/b.txt\n", ok(repo, "vcs", "diff", "docs"));
        Files.createDirectories(clone.resolve("docs"));
        Files.writeString(clone.resolve("docs/a.md"), "# A, other edit\n");
        // The clone's own edit while the remote moved is DIVERGED; sync still exits 0, reporting
        // the status and suggesting a pull.
        String sync = ok(clone, "vcs", "sync", "docs", "--accept-remote");
        assertTrue(sync.contains("Status: DIVERGED") && sync.contains("run: grimoire vcs pull docs"), sync);
    }

    @Test
    void checkReportsTheConnectedBinding() throws Exception {
        trackedRepo();
        ok(repo, "vcs", "push", "docs");
        String out = ok(repo, "vcs", "check");
        // check must report the server as reachable, the binding as CONNECTED, and the base commit
        // the lock recorded.
        assertTrue(out.contains("reachable") && out.contains("CONNECTED") && out.contains(lock(repo).baseCommitId()), out);
    }

    @Test
    void restoreMakesANewCommitWithAnEarlierTree() throws Exception {
        trackedRepo();
        ok(repo, "vcs", "push", "docs");
        String first = lock(repo).baseCommitId();
        Files.writeString(repo.resolve("docs/a.md"), "# A v2\n");
        ok(repo, "vcs", "push", "docs");
        // restore takes the earlier commit id and the server's binding id, and creates a new
        // commit with that commit's tree; the pull then brings back the first content.
        String out = ok(repo, "vcs", "restore", "docs", first, "--binding-id", serverBinding(repo).get("id").asText());
        assertTrue(out.contains("new commit"), out);
        ok(repo, "vcs", "pull", "docs");
        assertEquals("# A\n", Files.readString(repo.resolve("docs/a.md")));
    }

    @Test
    void linkAddsAPrimarySourceAndDemotesTheOld() throws Exception {
        trackedRepo();
        ok(repo, "vcs", "push", "docs");
        // --primary makes the new source primary and demotes the earlier working-copy source; the
        // sources list in the order they were added.
        ok(repo, "vcs", "link", "docs", "--url", "https://git.test/docs.git", "--primary");
        JsonNode sources = serverBinding(repo).get("sources");
        assertEquals(2, sources.size());
        assertEquals("https://git.test/docs.git", sources.get(1).get("locator").asText());
        assertTrue(sources.get(1).get("primary").asBoolean() && !sources.get(0).get("primary").asBoolean());
        // An unrecognized --kind is refused with exit 1.
        assertEquals(1, runIn(repo, "vcs", "link", "docs", "--url", "x", "--kind", "wiki").exit());
    }
}
