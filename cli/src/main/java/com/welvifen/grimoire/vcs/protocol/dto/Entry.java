package com.welvifen.grimoire.vcs.protocol.dto;

import com.welvifen.grimoire.vcs.protocol.model.EntryType;

/** One entry of a tree: a root-relative {@code /}-separated path and its content blob. */
public record Entry(String path, EntryType type, String blobHash, long size, String mediaType) {

    public static Entry file(String path, String blobHash, long size, String mediaType) {
        return new Entry(path, EntryType.FILE, blobHash, size, mediaType);
    }
}
