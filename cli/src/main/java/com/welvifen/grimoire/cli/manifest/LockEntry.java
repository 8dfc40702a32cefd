package com.welvifen.grimoire.cli.manifest;

/**
 * A persisted binding-to-node link stored in the lock file.
 */
public record LockEntry(String remoteNodeId, String repositoryId, String branch,
                        String baseCommitId, String treeHash) {
}
