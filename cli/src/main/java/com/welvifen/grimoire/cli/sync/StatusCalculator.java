package com.welvifen.grimoire.cli.sync;

import com.welvifen.grimoire.vcs.protocol.model.SyncStatus;

import java.util.Objects;

/**
 * Computes the sync state of a binding from the local tree hash, the base recorded at the last
 * sync, and the remote head.
 */
public final class StatusCalculator {

    /**
     * @param baseCommitId commit recorded in the binding at the last sync (null = never synced)
     * @param baseTreeHash tree hash recorded in the binding at the last sync (null = never synced)
     * @param localTreeHash current deterministic local tree hash
     * @param remoteHeadCommitId the remote's current head commit id
     * @param remoteTreeHash remote tree hash — only consulted when both local and remote changed;
     *     may be null otherwise
     */
    public SyncStatus status(String baseCommitId, String baseTreeHash, String localTreeHash,
                             String remoteHeadCommitId, String remoteTreeHash) {
        // Objects.equals treats two nulls as equal, so a null base matches a null hash.
        boolean localChanged = !Objects.equals(localTreeHash, baseTreeHash);
        boolean remoteChanged = !Objects.equals(remoteHeadCommitId, baseCommitId);

        // Never synced and the remote has no head yet.
        if (baseCommitId == null && remoteHeadCommitId == null) {
            return localTreeHash == null ? SyncStatus.CLEAN : SyncStatus.LOCAL_CHANGES;
        }
        if (!localChanged && !remoteChanged) {
            return SyncStatus.CLEAN;
        }
        if (localChanged && !remoteChanged) {
            return SyncStatus.LOCAL_CHANGES;
        }
        // Reaching here means the remote changed, so the local side did not.
        if (!localChanged) {
            return SyncStatus.BEHIND;
        }
        // Both changed: converged iff local content already equals remote content.
        return Objects.equals(localTreeHash, remoteTreeHash) ? SyncStatus.CLEAN : SyncStatus.DIVERGED;
    }
}
