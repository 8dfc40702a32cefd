package com.welvifen.grimoire.vcs.protocol.dto;

import java.util.List;

/** The blob hashes the server is missing. */
public record BlobCheckResponse(List<String> missing) {
}
