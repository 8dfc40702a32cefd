/*
 * Checks a parsed manifest against a repository root and throws a CliException with code 1 at the
 * first broken rule. Bindings are checked in list order, and each source is normalized to a
 * slash-separated path relative to the root, then compared with every earlier source for overlap.
 */
package com.welvifen.grimoire.cli.manifest;

import com.welvifen.grimoire.cli.CliException;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Validates a parsed manifest against the repository it is in. Enforces: supported version,
 * named and unique bindings, known remotes, a relative source inside the root, and no
 * overlapping or nested tracked roots.
 */
public final class ManifestValidator {

    public static final int SUPPORTED_VERSION = 1;

    public void validate(Manifest manifest, Path repoRoot) {
        if (manifest.version() != SUPPORTED_VERSION) {
            throw new CliException(1,
                    "unsupported manifest version: " + manifest.version());
        }
        Set<String> names = new HashSet<>();
        List<String> normalizedSources = new ArrayList<>();
        for (Binding b : manifest.bindings()) {
            if (b.name() == null || b.name().isBlank()) {
                throw new CliException(1, "binding is missing a name");
            }
            // Set.add returns false for a name already seen, so the second binding carrying that
            // name fails.
            if (!names.add(b.name())) {
                throw new CliException(1, "duplicate binding name: " + b.name());
            }
            // A null remote is allowed; only a named remote must be declared in the remotes
            // section.
            if (b.remote() != null && manifest.remote(b.remote()).isEmpty()) {
                throw new CliException(1,
                        "binding '" + b.name() + "' references unknown remote: " + b.remote());
            }
            String src = b.source();
            if (src == null || src.isBlank()) {
                throw new CliException(1,
                        "binding '" + b.name() + "' has no source");
            }
            // Unix-style absolute paths and drive prefixes such as C:foo are rejected before
            // resolving, since resolve would otherwise ignore the root for an absolute path.
            if (src.startsWith("/") || src.matches("^[A-Za-z]:.*")) {
                throw new CliException(1,
                        "absolute source not allowed: " + src);
            }
            // Normalizing collapses .. segments, so a source like a/../../x lands outside the root
            // and fails the startsWith check.
            Path resolved = repoRoot.resolve(src).normalize();
            if (!resolved.startsWith(repoRoot)) {
                throw new CliException(1,
                        "source escapes the repository root: " + src);
            }
            // Backslashes become slashes so that the prefix tests in overlaps behave the same on
            // Windows; a source of "." normalizes to the root itself and becomes the empty string.
            String rel = repoRoot.relativize(resolved).toString().replace('\\', '/');
            for (String other : normalizedSources) {
                if (overlaps(rel, other)) {
                    throw new CliException(1,
                            "overlapping/nested tracked roots: '" + rel + "' and '" + other + "'");
                }
            }
            normalizedSources.add(rel);
        }
    }

    private static boolean overlaps(String a, String b) {
        if (a.equals(b)) {
            return true;
        }
        // an empty path is the repository root itself, which contains every other source
        if (a.isEmpty() || b.isEmpty()) {
            return true;
        }
        // Appending the slash keeps siblings that share a prefix apart: docs and docs-old do not
        // overlap, while docs and docs/api do.
        return a.startsWith(b + "/") || b.startsWith(a + "/");
    }
}
