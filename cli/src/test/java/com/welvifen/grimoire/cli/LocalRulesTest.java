/*
 * Checks the rules beneath the local commands by calling them directly, without the command line:
 * manifest validation, include/exclude path matching and sync-status calculation. The last test
 * goes through the CLI to check the message given outside a repository.
 */
package com.welvifen.grimoire.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welvifen.grimoire.cli.manifest.Binding;
import com.welvifen.grimoire.cli.manifest.Manifest;
import com.welvifen.grimoire.cli.manifest.ManifestValidator;
import com.welvifen.grimoire.cli.manifest.Remote;
import com.welvifen.grimoire.cli.scan.IncludeExclude;
import com.welvifen.grimoire.cli.sync.StatusCalculator;
import com.welvifen.grimoire.vcs.protocol.model.SyncStatus;

import java.util.List;

import org.junit.jupiter.api.Test;

/** The rules under the local jobs. */
class LocalRulesTest extends CliTestBase {

    private static Binding binding(String name, String remote, String source) {
        // Only the name, remote and source vary between bindings; the type is always "directory",
        // the branch "main", and the other fields null.
        return new Binding(name, remote, null, source, "directory", "main", null, null);
    }

    @Test
    void validatorRefusesOverlapEscapeAndUnknownRemote() {
        List<Remote> remotes = List.of(new Remote("origin", "http://a.test"));
        ManifestValidator v = new ManifestValidator();
        // The sibling sources docs and src do not overlap, so validate returns without throwing.
        v.validate(new Manifest(1, remotes, List.of(binding("a", "origin", "docs"), binding("b", "origin", "src"))), dir);
        // docs/inner lies inside docs, so both bindings would cover the same files.
        CliException nested = assertThrows(CliException.class, () -> v.validate(new Manifest(1, remotes,
                List.of(binding("a", "origin", "docs"), binding("b", "origin", "docs/inner"))), dir));
        assertTrue(nested.getMessage().contains("overlapping"));
        // docs/../../x normalizes to ../x, which is outside the repository folder dir.
        CliException escape = assertThrows(CliException.class, () -> v.validate(new Manifest(1, remotes,
                List.of(binding("a", "origin", "docs/../../x"))), dir));
        assertTrue(escape.getMessage().contains("escapes"));
        CliException unknown = assertThrows(CliException.class, () -> v.validate(new Manifest(1, remotes,
                List.of(binding("a", "elsewhere", "docs"))), dir));
        // A binding naming a remote that is not in the list fails with exit code 1.
        assertEquals(1, unknown.exitCode());
    }

    @Test
    void doubleStarPrefixAlsoMatchesAtTheRoot() {
        IncludeExclude ie = new IncludeExclude(null, List.of("**/*.tmp"));
        assertTrue(ie.accepts("README.md"));
        assertFalse(ie.accepts("scratch.tmp"));
        assertFalse(ie.accepts("a/b/scratch.tmp"));
        // Once an include list is given, a path matching none of its patterns is refused.
        assertFalse(new IncludeExclude(List.of("**/*.md"), null).accepts("notes.txt"));
    }

    @Test
    void statusCalculatorStates() {
        StatusCalculator c = new StatusCalculator();
        // The cases show the argument order: base commit, base tree, local tree, remote commit,
        // remote tree; with no base at all, any local tree counts as a local change.
        assertEquals(SyncStatus.LOCAL_CHANGES, c.status(null, null, "t1", null, null));
        assertEquals(SyncStatus.CLEAN, c.status("c1", "t1", "t1", "c1", "t1"));
        assertEquals(SyncStatus.LOCAL_CHANGES, c.status("c1", "t1", "t2", "c1", "t1"));
        // A local tree equal to the base tree while the remote moved from c1 to c2 means BEHIND;
        // with the local tree changed as well, the next case is DIVERGED.
        assertEquals(SyncStatus.BEHIND, c.status("c1", "t1", "t1", "c2", "t3"));
        assertEquals(SyncStatus.DIVERGED, c.status("c1", "t1", "t2", "c2", "t3"));
        // A local tree equal to the remote tree (t3) is CLEAN even though the base commit is still
        // c1.
        assertEquals(SyncStatus.CLEAN, c.status("c1", "t1", "t3", "c2", "t3"));
    }

    @Test
    void commandOutsideAnyRepositorySaysToInit() {
        // dir has no .grimoire folder, so the vcs command fails with exit 1 and points at vcs
        // init.
        Result r = runIn(dir, "vcs", "tracked");
        assertEquals(1, r.exit());
        assertTrue(r.err().contains("grimoire vcs init"), r.err());
    }
}
