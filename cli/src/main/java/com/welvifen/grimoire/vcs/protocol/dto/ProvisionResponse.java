package com.welvifen.grimoire.vcs.protocol.dto;

/** The provisioned repository and tracked-root node; {@code created} is false when both existed. */
public record ProvisionResponse(String repositoryId, String rootNodeId, boolean created) {
}
