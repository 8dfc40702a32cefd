package com.welvifen.grimoire.vcs.protocol.dto;

import java.util.List;

/** A commit's tree. */
public record ManifestResponse(String commitId, String treeHash, List<Entry> entries) {
}
