/*
 * Walks from the start folder up through each parent and returns the first one holding a regular
 * file .grimoire/manifest.yaml. If none is found up to the filesystem root, it throws a
 * CliException with exit code 1.
 */
package com.welvifen.grimoire.cli.scan;

import com.welvifen.grimoire.cli.CliException;

import java.nio.file.Files;
import java.nio.file.Path;

/** Finds the tracked repository: the nearest folder, upwards, that holds {@code .grimoire/manifest.yaml}. */
public final class RepoRootLocator {

    public Path locate(Path start) {
        for (Path dir = start.toAbsolutePath().normalize(); dir != null; dir = dir.getParent()) {
            if (Files.isRegularFile(dir.resolve(".grimoire").resolve("manifest.yaml"))) {
                return dir;
            }
        }
        throw new CliException(1, "not inside a Grimoire repository (no .grimoire/manifest.yaml in "
                + start + " or above) — run 'grimoire vcs init' first");
    }
}
