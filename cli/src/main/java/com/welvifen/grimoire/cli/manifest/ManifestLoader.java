/*
 * Converts the manifest YAML file to and from the Manifest record. load parses the file with
 * SnakeYAML's SafeConstructor into plain maps and lists, and fromMap turns those into Remote and
 * Binding records, filling in defaults for missing fields. save builds insertion-ordered maps from
 * the record and dumps them in block style. Every failure, including a missing file, malformed
 * content or an I/O error, surfaces as a CliException with code 1.
 */
package com.welvifen.grimoire.cli.manifest;

import com.welvifen.grimoire.cli.CliException;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/** Loads and writes the manifest YAML (SnakeYAML). */
public final class ManifestLoader {

    public Manifest load(Path manifestPath) {
        // Checked before opening, so a missing path or a directory gives a manifest-not-found
        // error rather than an I/O message.
        if (!Files.isRegularFile(manifestPath)) {
            throw new CliException(1, "manifest not found: " + manifestPath);
        }
        try (Reader r = Files.newBufferedReader(manifestPath)) {
            // An empty file makes SnakeYAML return null, which fromMap rejects as empty or
            // malformed.
            return fromMap(new Yaml(new SafeConstructor(new LoaderOptions())).load(r));
        } catch (IOException e) {
            throw new CliException(1, "failed to read manifest: " + e.getMessage());
        }
    }

    @SuppressWarnings("unchecked")
    Manifest fromMap(Object root) {
        if (!(root instanceof Map<?, ?> map)) {
            throw new CliException(1, "manifest is empty or malformed");
        }
        // A missing or non-numeric version becomes 0, which the validator rejects as unsupported;
        // a value such as 1.9 is truncated to 1.
        int version = map.get("version") instanceof Number n ? n.intValue() : 0;

        List<Remote> remotes = new ArrayList<>();
        Object rem = map.get("remotes");
        // Remotes are a map keyed by remote name; any other shape yields an empty list, and a
        // remote whose value is not a map keeps a null url and authUrl.
        if (rem instanceof Map<?, ?> remMap) {
            for (Map.Entry<?, ?> e : remMap.entrySet()) {
                String url = null;
                String authUrl = null;
                if (e.getValue() instanceof Map<?, ?> v) {
                    if (v.get("url") != null) {
                        url = String.valueOf(v.get("url"));
                    }
                    if (v.get("authUrl") != null) {
                        authUrl = String.valueOf(v.get("authUrl"));
                    }
                }
                remotes.add(new Remote(String.valueOf(e.getKey()), url, authUrl));
            }
        }

        List<Binding> bindings = new ArrayList<>();
        Object binds = map.get("bindings");
        // Bindings must be a list; entries that are not maps are skipped without an error.
        if (binds instanceof List<?> list) {
            for (Object o : list) {
                if (o instanceof Map<?, ?> b) {
                    // A missing type defaults to directory and a missing branch to main, while
                    // include and exclude stay null when absent.
                    bindings.add(new Binding(
                            str(b, "name"),
                            str(b, "remote"),
                            str(b, "remoteNodeId"),
                            str(b, "source"),
                            b.get("type") == null ? "directory" : str(b, "type"),
                            b.get("branch") == null ? "main" : str(b, "branch"),
                            (List<String>) b.get("include"),
                            (List<String>) b.get("exclude")));
                }
            }
        }
        return new Manifest(version, remotes, bindings);
    }

    public void save(Path manifestPath, Manifest manifest) {
        Map<String, Object> root = new LinkedHashMap<>();
        root.put("version", manifest.version());
        Map<String, Object> remotes = new LinkedHashMap<>();
        for (Remote r : manifest.remotes()) {
            Map<String, Object> remote = new LinkedHashMap<>();
            // A null url is written as an empty string, so after a save and reload the url is an
            // empty string rather than null.
            remote.put("url", r.url() == null ? "" : r.url());
            // A null or blank authUrl is omitted, so it reloads as null.
            if (r.authUrl() != null && !r.authUrl().isBlank()) {
                remote.put("authUrl", r.authUrl());
            }

            remotes.put(r.name(), remote);
        }
        root.put("remotes", remotes);

        List<Map<String, Object>> bindings = new ArrayList<>();
        for (Binding b : manifest.bindings()) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("name", b.name());
            m.put("remote", b.remote());
            // remoteNodeId, include and exclude are written only when present, while type and
            // branch are always written, so the defaults filled in at load time end up stored
            // explicitly.
            if (b.remoteNodeId() != null) {
                m.put("remoteNodeId", b.remoteNodeId());
            }
            m.put("source", b.source());
            m.put("type", b.type());
            m.put("branch", b.branch());
            if (b.include() != null) {
                m.put("include", b.include());
            }
            if (b.exclude() != null) {
                m.put("exclude", b.exclude());
            }

            bindings.add(m);
        }
        root.put("bindings", bindings);

        DumperOptions opts = new DumperOptions();
        // Block style writes nested maps and lists as indented lines instead of inline braces and
        // brackets.
        opts.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        try {
            // Missing parent directories are created before the writer opens the file.
            Files.createDirectories(manifestPath.getParent());
            try (Writer w = Files.newBufferedWriter(manifestPath)) {
                new Yaml(opts).dump(root, w);
            }
        } catch (IOException e) {
            throw new CliException(1, "failed to write manifest: " + e.getMessage());
        }
    }

    /**
     * Returns null for a missing key and otherwise the value's string form, so a numeric name such
     * as 42 becomes the string "42".
     */
    private static String str(Map<?, ?> m, String key) {
        Object v = m.get(key);
        return v == null ? null : String.valueOf(v);
    }
}
