package com.welvifen.grimoire.cli.manifest;

/** A single remote declaration from the manifest {@code remotes:} section. */
public record Remote(String name, String url, String authUrl) {

    /** Convenience constructor without an auth URL. */
    public Remote(String name, String url) {
        // With authUrl left null, save omits the authUrl key.
        this(name, url, null);
    }
}
