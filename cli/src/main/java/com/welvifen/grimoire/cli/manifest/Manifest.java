/*
 * Holds a parsed manifest and looks up bindings and remotes by exact, case-sensitive name,
 * returning the first match in list order when a name repeats.
 */
package com.welvifen.grimoire.cli.manifest;

import java.util.List;
import java.util.Optional;

/** A repository's Grimoire manifest: remotes + tracked directory bindings. */
public record Manifest(int version, List<Remote> remotes, List<Binding> bindings) {

    public Optional<Binding> binding(String name) {
        return bindings.stream().filter(b -> b.name().equals(name)).findFirst();
    }

    public Optional<Remote> remote(String name) {
        return remotes.stream().filter(r -> r.name().equals(name)).findFirst();
    }
}
