package com.welvifen.grimoire.vcs.protocol.dto;

/** The id of the commit the server created. */
public record CommitResponse(String commitId) {
}
