/*
 * Drives failure paths of the server-backed vcs commands, each starting from trackedRepo, which
 * provisions docs on the server. The tests check the exit codes that tell failures apart (1 for
 * refused operations, 2 for a moved branch head, 3 for a refused token) and that local files
 * survive a refused pull.
 */
package com.welvifen.grimoire.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/** The error paths under the vcs jobs. */
class VcsServerErrorsTest extends ServerTestBase {

    @Test
    void pushAfterTheRemoteMovedExitsTwo() throws Exception {
        trackedRepo();
        // The clone is copied before the first push, so its lock still has no base commit; once
        // repo pushes, the clone's push finds the branch head moved and is refused with exit 2.
        Path clone = cloneRepo("clone");
        ok(repo, "vcs", "push", "docs");
        Files.createDirectories(clone.resolve("docs"));
        Files.writeString(clone.resolve("docs/x.md"), "x\n");
        Result r = runIn(clone, "vcs", "push", "docs");
        assertEquals(2, r.exit());
        assertTrue(r.err().contains("has moved"), r.err());
    }

    @Test
    void pullThatWouldDeleteNeedsAllowDeletions() throws Exception {
        trackedRepo();
        ok(repo, "vcs", "push", "docs");
        Files.writeString(repo.resolve("docs/local.md"), "mine\n");
        // local.md is not on the server, so a pull would delete it; without --allow-deletions it
        // exits 1 and leaves the file in place.
        assertEquals(1, runIn(repo, "vcs", "pull", "docs").exit());
        assertTrue(Files.exists(repo.resolve("docs/local.md")));
        assertTrue(ok(repo, "vcs", "pull", "docs", "--allow-deletions").contains("- local.md"));
        assertTrue(Files.notExists(repo.resolve("docs/local.md")));
        Path manifest = repo.resolve(".grimoire/manifest.yaml");
        // Inserts an exclude pattern just before the binding's include key; draft.tmp is then left
        // out of the scan, so pull with only --yes does not delete it.
        Files.writeString(manifest, Files.readString(manifest).replace("  include:", "  exclude:\n  - '**/*.tmp'\n  include:"));
        Files.writeString(repo.resolve("docs/draft.tmp"), "left out\n");
        ok(repo, "vcs", "pull", "docs", "--yes");
        assertTrue(Files.exists(repo.resolve("docs/draft.tmp")));
    }

    @Test
    void statusOfABindingTheServerNoLongerHas() throws Exception {
        trackedRepo();
        Path lock = repo.resolve(".grimoire/lock.yaml");
        // Swapping the lock's repository id for one the server does not know makes status report
        // DELETED_ON_REMOTE instead of failing.
        Files.writeString(lock, Files.readString(lock).replace(lock(repo).repositoryId(), "gone"));
        assertTrue(ok(repo, "vcs", "status").contains("DELETED_ON_REMOTE"));
    }

    @Test
    void aRefusedTokenExitsThree() throws Exception {
        trackedRepo();
        // A token the server never issued is stored without complaint, and the later push is
        // refused with exit 3.
        ok(repo, "auth", "login", "--token", "not-issued-here");
        Result r = runIn(repo, "vcs", "push", "docs");
        assertEquals(3, r.exit());
        assertTrue(r.err().contains("401") || r.err().contains("UNAUTHORIZED"), r.err());
    }
}
