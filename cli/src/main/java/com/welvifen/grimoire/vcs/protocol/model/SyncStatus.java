package com.welvifen.grimoire.vcs.protocol.model;

/** A binding's local state against its remote branch. */
public enum SyncStatus {
    /**
     * The tests show that DIVERGED comes from both a changed local tree and a moved remote head.
     */
    CLEAN, LOCAL_CHANGES, BEHIND, DIVERGED
}
