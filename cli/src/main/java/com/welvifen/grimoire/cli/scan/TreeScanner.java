/*
 * Turns a binding's source, which is either a directory or a single file, into a sorted list of
 * file entries, a map from content hash to bytes, and a tree hash over the entries. The source is
 * resolved inside the repository root and rejected if it escapes it. Directories are walked
 * recursively and filtered through `IncludeExclude`; a file binding yields one entry. `addFile`
 * hashes each file with `TreeHasher` and fills both collections, then `scan` sorts the entries and
 * hashes the tree.
 */
package com.welvifen.grimoire.cli.scan;

import com.welvifen.grimoire.cli.CliException;
import com.welvifen.grimoire.cli.manifest.Binding;
import com.welvifen.grimoire.vcs.protocol.dto.Entry;
import com.welvifen.grimoire.vcs.protocol.hash.TreeHasher;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

/**
 * Scans a binding source into a deterministic tree + content blobs. All paths stored and hashed
 * are {@code /}-separated and root-relative.
 */
public final class TreeScanner {

    /** Scans {@code binding.source()} (resolved against {@code repoRoot}) into entries + blobs + hash. */
    public ScanResult scan(Path repoRoot, Binding binding) {
        // `normalize` collapses `..`, so a source such as `../other` lands outside `repoRoot`, and
        // the component-wise `startsWith` check fails.
        Path source = repoRoot.resolve(binding.source()).normalize();
        if (!source.startsWith(repoRoot)) {
            throw new CliException(1, "binding source escapes repository root: " + binding.source());
        }
        List<Entry> entries = new ArrayList<>();
        Map<String, byte[]> blobs = new LinkedHashMap<>();

        if (binding.isDirectory()) {
            if (!Files.isDirectory(source)) {
                throw new CliException(1, "tracked directory not found: " + binding.source());
            }
            IncludeExclude ie = new IncludeExclude(binding.include(), binding.exclude());
            try (Stream<Path> walk = Files.walk(source)) {
                walk.filter(p -> !p.equals(source))
                        .forEach(p -> {
                            // Backslashes become `/` so the same tree gives the same paths, and
                            // hash, on every platform.
                            String rel = source.relativize(p).toString().replace('\\', '/');
                            if (Files.isDirectory(p)) {
                                // Only files become entries, so empty directories leave no trace
                                // in the tree or its hash.
                                return; // directories are implicit in file paths
                            }
                            // Directory entries were already skipped above, so the filter is
                            // applied only to file paths.
                            if (!ie.accepts(rel)) {
                                return;
                            }
                            addFile(entries, blobs, rel, p);
                        });
            } catch (IOException e) {
                // Covers I/O errors from the walk itself; read errors inside `addFile` are already
                // unchecked.
                throw new UncheckedIOException(e);
            }
        } else {
            if (!Files.isRegularFile(source)) {
                throw new CliException(1, "tracked file not found: " + binding.source());
            }
            // A single-file binding stores only the file name, so `docs/guide.md` becomes the
            // entry `guide.md`.
            String rel = source.getFileName().toString();
            addFile(entries, blobs, rel, source);
        }

        // Walk order depends on the filesystem; sorting by path string makes `treeHash`
        // repeatable.
        entries.sort((a, b) -> a.path().compareTo(b.path()));
        return new ScanResult(entries, blobs, TreeHasher.treeHash(entries));
    }

    private void addFile(List<Entry> entries, Map<String, byte[]> blobs, String rel, Path file) {
        try {
            byte[] bytes = Files.readAllBytes(file);
            String hash = TreeHasher.blobHash(bytes);
            // Keyed by content hash, so files with identical bytes share one blob.
            blobs.put(hash, bytes);
            // May be null when the type cannot be determined; it is stored on the entry as
            // returned.
            String mediaType = Files.probeContentType(file);
            entries.add(Entry.file(rel, hash, bytes.length, mediaType));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
