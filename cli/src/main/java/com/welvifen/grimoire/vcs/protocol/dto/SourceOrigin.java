package com.welvifen.grimoire.vcs.protocol.dto;

/** Where a push came from: {@code REMOTE_REPO} (a git remote URL) or {@code WORKING_COPY} (host and path). */
public record SourceOrigin(String kind, String locator) {
}
