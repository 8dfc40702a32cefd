package com.welvifen.grimoire.vcs.protocol.dto;

import java.util.List;

/** Asks the server which of these blob hashes it does not hold yet. */
public record BlobCheckRequest(List<String> hashes) {
}
