package com.welvifen.grimoire.cli.sync;

import com.welvifen.grimoire.cli.CliException;
import com.welvifen.grimoire.cli.scan.IncludeExclude;
import com.welvifen.grimoire.vcs.protocol.dto.Entry;
import com.welvifen.grimoire.vcs.protocol.hash.TreeHasher;
import com.welvifen.grimoire.vcs.protocol.model.EntryType;

import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

/**
 * Applies a remote tree over local files with the pull deletion policy: removed local files are
 * deleted only with {@code --allow-deletions} or {@code --yes}. Added/modified files are written
 * through a temporary file and moved into place, atomically where supported.
 */
public final class PullApplier {

    /** Fetches content blobs by hash. */
    @FunctionalInterface
    public interface BlobFetcher {
        byte[] fetch(String blobId);
    }

    /**
     * Previews and (when allowed) applies the pull.
     *
     * @param sourceRoot the resolved local binding source
     * @param directory whether the binding is a directory (a directory tree) or a single file
     * @param filter the binding's include/exclude rules; local files they leave out are not touched
     * @param remoteEntries the desired remote tree
     * @param fetcher blob fetcher
     * @param allowDeletions {@code --allow-deletions} was passed
     * @param assumeYes {@code --yes} was passed (implies explicit deletion consent)
     * @param out where to print the change preview
     */
    public void apply(Path sourceRoot, boolean directory, IncludeExclude filter, List<Entry> remoteEntries,
                      BlobFetcher fetcher, boolean allowDeletions, boolean assumeYes, PrintStream out) {
        // Only FILE entries become desired paths, and other entry types are ignored. The map is
        // keyed by path and holds the blob hash, so a later entry with the same path replaces an
        // earlier one.
        Map<String, String> desired = new LinkedHashMap<>();
        for (Entry e : remoteEntries) {
            if (e.type() == EntryType.FILE) {
                // a single-file binding's one entry is the local file, whatever name the remote gave it
                desired.put(directory ? e.path() : sourceRoot.getFileName().toString(), e.blobHash());
            }
        }
        // The scan applies the binding's include/exclude rules. Files those rules leave out never
        // reach the plan, so they are never listed as removed and never deleted.
        Map<String, String> local = scanLocal(sourceRoot, directory, filter);
        ChangePlan plan = ChangePlan.diff(local, desired);
        // Nothing is printed beyond this line, and no file is touched.
        if (plan.isEmpty()) {
            out.println("Already up to date.");
            return;
        }
        preview(plan, out);
        // This check runs after the preview, so the user sees what would go. It also throws before
        // any write, so a refused pull leaves additions and modifications unapplied too.
        if (!plan.removed().isEmpty() && !allowDeletions && !assumeYes) {
            throw new CliException(1, plan.removed().size()
                    + " local file(s) would be deleted — re-run with --allow-deletions (or --yes) to proceed");
        }

        // Writes happen before deletions. Each blob is fetched separately, so a failure partway
        // through leaves the files already written in place.
        for (String path : plan.added()) {
            writeFile(target(sourceRoot, directory, path), fetcher.fetch(desired.get(path)));
        }
        for (String path : plan.modified()) {
            writeFile(target(sourceRoot, directory, path), fetcher.fetch(desired.get(path)));
        }
        for (String path : plan.removed()) {
            deleteFile(target(sourceRoot, directory, path));
        }
    }

    /**
     * In single-file mode every path maps to sourceRoot itself. In directory mode a path such as
     * "../x" normalizes outside sourceRoot and is refused. Path.startsWith compares whole name
     * elements, so "docs2" is not under "docs". The check assumes sourceRoot is already
     * normalized, as PullCommand passes it.
     */
    private Path target(Path sourceRoot, boolean directory, String relPath) {
        Path t = directory ? sourceRoot.resolve(relPath).normalize() : sourceRoot;
        // Guard against path escape.
        if (!t.normalize().startsWith(directory ? sourceRoot : sourceRoot.getParent())) {
            throw new CliException(1, "refusing to write outside the binding: " + relPath);
        }
        return t;
    }

    /** Current local files keyed by their remote-relative path with their blob hash. */
    private Map<String, String> scanLocal(Path sourceRoot, boolean directory, IncludeExclude filter) {
        Map<String, String> local = new LinkedHashMap<>();
        try {
            if (directory) {
                // A missing directory scans as empty, so every remote file is planned as an
                // addition.
                if (!Files.isDirectory(sourceRoot)) {
                    return local;
                }
                // Files.walk is closed by try-with-resources. The root itself is dropped by the
                // regular-file filter.
                try (Stream<Path> walk = Files.walk(sourceRoot)) {
                    walk.filter(file -> Files.isRegularFile(file)).forEach(p -> {
                        // Backslashes become '/' so that keys built on Windows match the remote's
                        // paths.
                        String rel = sourceRoot.relativize(p).toString().replace('\\', '/');
                        if (filter.accepts(rel)) {
                            local.put(rel, hash(p));
                        }
                    });
                }
            } else if (Files.isRegularFile(sourceRoot)) {
                local.put(sourceRoot.getFileName().toString(), hash(sourceRoot));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return local;
    }

    /**
     * The whole file is read into memory to hash it.
     */
    private String hash(Path p) {
        try {
            return TreeHasher.blobHash(Files.readAllBytes(p));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private void writeFile(Path target, byte[] bytes) {
        try {
            Files.createDirectories(target.getParent());
            // The temporary file sits in the target's own directory, so the move is a rename
            // within one file system. For example, "a.md" is written first as "a.md.grimoire.tmp".
            Path tmp = target.resolveSibling(target.getFileName() + ".grimoire.tmp");
            Files.write(tmp, bytes);
            try {
                Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException atomicUnsupported) {
                Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException e) {
            throw new CliException(1, "failed to write " + target + ": " + e.getMessage());
        }
    }

    private void deleteFile(Path target) {
        try {
            // A file that is already gone does not count as a failure.
            Files.deleteIfExists(target);
        } catch (IOException e) {
            throw new CliException(1, "failed to delete " + target + ": " + e.getMessage());
        }
    }

    /**
     * Additions print as "+", modifications as "~" and removals as "-", each indented by two
     * spaces.
     */
    private void preview(ChangePlan plan, PrintStream out) {
        plan.added().forEach(p -> out.println("  + " + p));
        plan.modified().forEach(p -> out.println("  ~ " + p));
        plan.removed().forEach(p -> out.println("  - " + p));
    }
}
