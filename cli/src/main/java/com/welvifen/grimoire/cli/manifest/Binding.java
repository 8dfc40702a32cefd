package com.welvifen.grimoire.cli.manifest;

/** A tracked binding from the manifest; a null {@code type} counts as a directory. */
public record Binding(String name, String remote, String remoteNodeId, String source,
                      String type, String branch, java.util.List<String> include,
                      java.util.List<String> exclude) {

    /**
     * Case-insensitive, so "Directory" also counts; null only arises from direct construction.
     */
    public boolean isDirectory() {
        return type == null || type.equalsIgnoreCase("directory");
    }
}
