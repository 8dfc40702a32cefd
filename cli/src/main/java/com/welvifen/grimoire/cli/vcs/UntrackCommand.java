/*
 * Removes one binding from the local .grimoire state without contacting the server. It finds the
 * repository root from the working directory and loads manifest.yaml. It rewrites the manifest
 * with the same version and remotes minus that binding, then drops the binding's entry from
 * lock.yaml.
 */
package com.welvifen.grimoire.cli.vcs;

import com.welvifen.grimoire.cli.CliException;
import com.welvifen.grimoire.cli.manifest.Binding;
import com.welvifen.grimoire.cli.manifest.LockFile;
import com.welvifen.grimoire.cli.manifest.Manifest;
import com.welvifen.grimoire.cli.manifest.ManifestLoader;
import com.welvifen.grimoire.cli.scan.RepoRootLocator;

import java.nio.file.Path;
import java.util.List;

import picocli.CommandLine.Command;
import picocli.CommandLine.Parameters;

/** {@code vcs untrack <binding>} - remove a binding from manifest + lock (local state only). */
@Command(name = "untrack", description = "Stop tracking a binding (local manifest + lock only).")
public class UntrackCommand extends RepoCommand {

    @Parameters(index = "0", description = "Binding name to remove.")
    String binding;

    @Override
    public Integer call() {
        Path repoRoot = new RepoRootLocator().locate(cwd());
        Path grimoireDir = repoRoot.resolve(".grimoire");
        Path manifestPath = grimoireDir.resolve("manifest.yaml");

        ManifestLoader loader = new ManifestLoader();
        Manifest manifest = loader.load(manifestPath);
        // Unknown names fail here, before any write, so neither file changes.
        if (manifest.binding(binding).isEmpty()) {
            throw new CliException(1, "unknown binding: " + binding);
        }
        // The filter compares exact names, so every manifest entry with that name is dropped.
        List<Binding> remaining = manifest.bindings().stream()
                .filter(b -> !b.name().equals(binding))
                .toList();
        // The manifest is saved before the lock is loaded, so a failure in the lock step leaves
        // the manifest already updated.
        loader.save(manifestPath, new Manifest(
                manifest.version(), manifest.remotes(), remaining));

        LockFile lock = LockFile.load(grimoireDir.resolve("lock.yaml"));
        // lock.yaml is rewritten only when remove returns true, so a binding with no lock entry
        // leaves that file untouched.
        if (lock.remove(binding)) {
            lock.save();
        }
        System.out.println("Untracked binding '" + binding + "' (manifest + lock cleaned).");
        return 0;
    }
}
