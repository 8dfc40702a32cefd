package com.welvifen.grimoire.cli.sync;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/** A pull preview: which remote-relative paths would be added, modified, or deleted locally. */
public record ChangePlan(List<String> added, List<String> modified, List<String> removed) {

    public boolean isEmpty() {
        return added.isEmpty() && modified.isEmpty() && removed.isEmpty();
    }

    /**
     * Computes the changes between current local files ({@code path → blobHash}) and the desired
     * remote tree ({@code path → blobHash}).
     */
    public static ChangePlan diff(Map<String, String> local, Map<String, String> remote) {
        List<String> added = new ArrayList<>();
        List<String> modified = new ArrayList<>();
        List<String> removed = new ArrayList<>();
        // Walking a TreeSet keeps each list sorted whatever order the input maps use.
        for (String path : new TreeSet<>(remote.keySet())) {
            if (!local.containsKey(path)) {
                added.add(path);
            } else if (!local.get(path).equals(remote.get(path))) {
                modified.add(path);
            }
        }
        // Local paths missing from the remote tree are the ones a pull would delete.
        for (String path : new TreeSet<>(local.keySet())) {
            if (!remote.containsKey(path)) {
                removed.add(path);
            }
        }
        return new ChangePlan(added, modified, removed);
    }
}
