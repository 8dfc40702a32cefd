package com.welvifen.grimoire.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.welvifen.grimoire.cli.manifest.LockEntry;
import com.welvifen.grimoire.cli.manifest.LockFile;
import com.welvifen.grimoire.stub.GrimoireStubServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

/** Runs the CLI against the stand-in server, started in-process on a free port. */
public abstract class ServerTestBase extends CliTestBase {

    protected GrimoireStubServer server;
    protected Path repo;

    @BeforeEach
    void startServer() throws Exception {
        // Port 0 lets the server take any free port, and baseUrl() reports the one it bound.
        server = GrimoireStubServer.start(0, 3600, List.of("ci-bot:s3cret:acme", "other:pw:acme"));
        repo = Files.createDirectories(dir.resolve("repo"));
    }

    @AfterEach
    void stopServer() {
        server.stop();
    }

    /** Asserts a successful run and returns what it printed. */
    protected String ok(Path folder, String... args) {
        Result r = runIn(folder, args);
        assertEquals(0, r.exit(), r.out() + r.err());
        return r.out();
    }

    /** {@code vcs init --host}, a service-account login, and a workspace; returns the workspace id. */
    protected String loggedInRepo() {
        // The remote created by init is named origin, which the later commands rely on.
        ok(repo, "vcs", "init", "--host", server.baseUrl());
        ok(repo, "auth", "login", "--client-id", "ci-bot", "--client-secret", "s3cret", "--auth-url", server.baseUrl());
        String created = ok(repo, "workspace", "create", "--name", "Docs");
        // The workspace id is the text inside the first pair of parentheses in the create output.
        return created.substring(created.indexOf('(') + 1, created.indexOf(')'));
    }

    /** A logged-in repository whose {@code docs/} (a.md, LICENSE, sub/b.txt) is tracked as {@code docs} with --create-remote. */
    protected String trackedRepo() throws Exception {
        String workspace = loggedInRepo();
        Files.createDirectories(repo.resolve("docs/sub"));
        Files.writeString(repo.resolve("docs/a.md"), "# A\n");
        Files.writeString(repo.resolve("docs/LICENSE"), "MIT\n");
        Files.writeString(repo.resolve("docs/sub/b.txt"), "b\n");
        // --create-remote provisions the remote repository at team/docs in the new workspace and
        // records it in the lock.
        ok(repo, "vcs", "track", "docs", "--name", "docs", "--remote", "origin",
                "--create-remote", "--workspace", workspace, "--path", "team/docs");
        return workspace;
    }

    /** A second clone of {@code repo}: its manifest and lock as they are now, no tracked files. */
    protected Path cloneRepo(String name) throws Exception {
        // The clone's lock records the same base commit as repo. Once repo pushes, the clone's
        // recorded head is stale.
        Path clone = Files.createDirectories(dir.resolve(name).resolve(".grimoire"));
        for (String f : new String[] {"manifest.yaml", "lock.yaml"}) {
            Files.copy(repo.resolve(".grimoire").resolve(f), clone.resolve(f));
        }
        return clone.getParent();
    }

    protected LockEntry lock(Path folder) {
        // Throws if the lock has no entry for the docs binding.
        return LockFile.load(folder.resolve(".grimoire/lock.yaml")).get("docs").orElseThrow();
    }
}
