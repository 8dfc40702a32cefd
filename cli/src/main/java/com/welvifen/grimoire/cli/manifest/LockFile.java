/*
 * Keeps the lock file, a YAML document that maps each binding name to its remote node, repository,
 * branch, base commit and tree hash. load reads the file into an in-memory map, callers change it
 * with get, put and remove, and save rewrites the whole file from that map. Nothing reaches disk
 * until save is called.
 */
package com.welvifen.grimoire.cli.manifest;

import com.welvifen.grimoire.cli.CliException;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/** The YAML lock file: lock entries keyed by binding name. */
public final class LockFile {

    private final Path path;
    /**
     * A TreeMap keeps bindings sorted by name, so the saved YAML has a stable order; putting an
     * existing name replaces its entry.
     */
    private final Map<String, LockEntry> entries = new TreeMap<>();

    private LockFile(Path path) { this.path = path; }

    public static LockFile load(Path lockPath) {
        LockFile lf = new LockFile(lockPath);
        // A missing or non-regular file gives an empty lock rather than an error; save creates it
        // later.
        if (!Files.isRegularFile(lockPath)) return lf;
        try (Reader r = Files.newBufferedReader(lockPath)) {
            // SafeConstructor limits loading to plain YAML types such as maps, lists and scalars.
            Object root = new Yaml(new SafeConstructor(new LoaderOptions())).load(r);
            // A root that is not a map, or a "bindings" value that is not a map, silently gives an
            // empty lock.
            if (root instanceof Map<?, ?> map && map.get("bindings") instanceof Map<?, ?> binds) {
                for (Map.Entry<?, ?> e : binds.entrySet()) {
                    // Bindings whose value is not a map are skipped.
                    if (!(e.getValue() instanceof Map<?, ?> v)) continue;
                    // Keys are stringified, so a numeric YAML key 42 becomes "42".
                    lf.entries.put(String.valueOf(e.getKey()), new LockEntry(
                            str(v, "remoteNodeId"), str(v, "repositoryId"), str(v, "branch"),
                            str(v, "baseCommitId"), str(v, "treeHash")));
                }
            }
            return lf;
        } catch (IOException e) {
            throw new CliException(1, "failed to read lock file: " + e.getMessage());
        }
    }

    public Optional<LockEntry> get(String binding) { return Optional.ofNullable(entries.get(binding)); }

    public void put(String binding, LockEntry entry) { entries.put(binding, entry); }

    public boolean remove(String binding) { return entries.remove(binding) != null; }

    public void save() {
        Map<String, Object> root = new LinkedHashMap<>();
        // The version is written but load does not read it.
        root.put("version", 1);
        Map<String, Object> binds = new LinkedHashMap<>();
        for (Map.Entry<String, LockEntry> e : entries.entrySet()) {
            LockEntry le = e.getValue();
            Map<String, Object> m = new LinkedHashMap<>();
            // Null fields are omitted; load reads absent keys as null, so entries survive a save
            // and load round trip.
            if (le.remoteNodeId() != null) m.put("remoteNodeId", le.remoteNodeId());
            if (le.repositoryId() != null) m.put("repositoryId", le.repositoryId());
            if (le.branch() != null) m.put("branch", le.branch());
            if (le.baseCommitId() != null) m.put("baseCommitId", le.baseCommitId());
            if (le.treeHash() != null) m.put("treeHash", le.treeHash());
            binds.put(e.getKey(), m);
        }
        root.put("bindings", binds);
        DumperOptions opts = new DumperOptions();
        opts.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        try {
            // Parent directories are created first so the first save works in a fresh directory.
            Files.createDirectories(path.getParent());
            // The file is truncated and rewritten in full, not merged with what is on disk.
            try (Writer w = Files.newBufferedWriter(path)) {
                new Yaml(opts).dump(root, w);
            }
        } catch (IOException e) {
            throw new CliException(1, "failed to write lock file: " + e.getMessage());
        }
    }

    private static String str(Map<?, ?> m, String key) {
        Object v = m.get(key);
        // Non-string scalars are stringified, so an unquoted numeric commit id still comes back as
        // text.
        return v == null ? null : String.valueOf(v);
    }
}
