/*
 * Runs commands that touch only the filesystem, in the temporary folder CliTestBase provides, with
 * user.home redirected so credentials land under dir/home. Tests set up a repository with vcs
 * init, then check both the printed output and the files written under .grimoire.
 */
package com.welvifen.grimoire.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;

import org.junit.jupiter.api.Test;

/** The jobs that need no server: init, remotes, tracking, log, and the token login. */
class LocalJobsTest extends CliTestBase {

    @Test
    void initWritesManifestGitignoreAndSteps() throws Exception {
        // runIn appends -C dir, so the command works on the temporary folder whatever the
        // process's working directory is.
        Result r = runIn(dir, "vcs", "init");
        assertEquals(0, r.exit(), r.err());
        Path g = dir.resolve(".grimoire");
        assertTrue(Files.readString(g.resolve("manifest.yaml")).contains("version: 1"));
        assertTrue(Files.readString(g.resolve(".gitignore")).contains("credentials*"));
        assertTrue(Files.readString(g.resolve("steps.md")).contains("## 0. Point at a server"));
        // A second init in the same folder fails with exit 1 instead of overwriting the existing
        // files.
        assertEquals(1, runIn(dir, "vcs", "init").exit());
    }

    @Test
    void initWithHostConfiguresTheRemote() throws Exception {
        // Given only --host, the remote's auth is reported as discovered from the host, and
        // steps.md is written with the login command for the chosen remote name "up".
        Result r = runIn(dir, "vcs", "init", "--host", "http://grimoire.test", "--remote", "up");
        assertEquals(0, r.exit(), r.err());
        assertTrue(r.out().contains("Added remote 'up' -> http://grimoire.test (auth: discovered from host)"));
        assertTrue(Files.readString(dir.resolve(".grimoire/manifest.yaml")).contains("url: http://grimoire.test"));
        assertTrue(Files.readString(dir.resolve(".grimoire/steps.md")).contains("grimoire auth login --remote up"));
    }

    @Test
    void remoteAddListRemove() throws Exception {
        runIn(dir, "vcs", "init");
        assertEquals(0, runIn(dir, "remote", "add", "origin", "http://a.test").exit());
        // Reusing a remote name fails even with a different URL.
        assertEquals(1, runIn(dir, "remote", "add", "origin", "http://b.test").exit());
        assertTrue(runIn(dir, "remote", "list").out().contains("http://a.test"));
        Files.createDirectories(dir.resolve("docs"));
        runIn(dir, "vcs", "track", "docs", "--name", "docs", "--remote", "origin");
        // A remote still named by a binding cannot be removed; the list afterwards still shows it.
        assertEquals(1, runIn(dir, "remote", "remove", "origin").exit());
        assertTrue(runIn(dir, "remote", "list").out().contains("http://a.test"));
        runIn(dir, "vcs", "untrack", "docs");
        runIn(dir, "remote", "remove", "origin");
        // Only after docs is untracked does the removal succeed, which leaves the empty-list
        // message.
        assertEquals("No remotes configured.\n", runIn(dir, "remote", "list").out());
    }

    @Test
    void trackTrackedUntrackAndLog() throws Exception {
        runIn(dir, "vcs", "init", "--host", "http://a.test");
        Files.createDirectories(dir.resolve("docs"));
        // init --host created a remote named origin, which this binding refers to.
        Result t = runIn(dir, "vcs", "track", "docs", "--name", "docs", "--remote", "origin", "--branch", "dev");
        assertEquals(0, t.exit(), t.err());
        assertTrue(runIn(dir, "vcs", "tracked").out().contains("docs -> origin (directory, branch dev)"));
        // Run with docs as the folder, log still finds the repository one level up; the binding
        // has never been pushed, so there is no base commit.
        Result log = runIn(dir.resolve("docs"), "vcs", "log", "docs");
        assertTrue(log.out().contains("base commit: (none)"), log.out());
        assertEquals(0, runIn(dir, "vcs", "untrack", "docs").exit());
        assertEquals("No bindings tracked.\n", runIn(dir, "vcs", "tracked").out());
    }

    @Test
    void tokenLoginStatusLogout() throws Exception {
        assertTrue(run("auth", "status").out().contains("no token"));
        assertEquals(0, run("auth", "login", "--token", "t0k3n").exit());
        // The credentials file is readable and writable by its owner only; this check needs a
        // POSIX filesystem.
        assertEquals(PosixFilePermissions.fromString("rw-------"),
                Files.getPosixFilePermissions(dir.resolve("home/.config/grimoire/credentials.properties")));
        // Without --remote, the token login is stored for the remote 'origin'.
        assertTrue(run("auth", "status").out().contains("remote 'origin': authenticated"));
        run("auth", "logout");
        assertTrue(run("auth", "status").out().contains("no token"));
        // A login with neither a token nor client credentials exits 3.
        assertEquals(3, run("auth", "login").exit());
    }
}
