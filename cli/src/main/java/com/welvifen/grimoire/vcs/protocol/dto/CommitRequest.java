package com.welvifen.grimoire.vcs.protocol.dto;

import java.util.List;

/** A new commit on a branch, accepted only while the branch head is still {@code expectedHeadCommitId}. */
public record CommitRequest(String repositoryId, String rootNodeId, String branch, String expectedHeadCommitId,
                            String message, String treeHash, List<Entry> entries, SourceOrigin origin) {
}
