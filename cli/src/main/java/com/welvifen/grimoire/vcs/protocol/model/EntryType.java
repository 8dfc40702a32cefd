package com.welvifen.grimoire.vcs.protocol.model;

/** The kind of a tree entry. */
public enum EntryType {
    FILE
}
