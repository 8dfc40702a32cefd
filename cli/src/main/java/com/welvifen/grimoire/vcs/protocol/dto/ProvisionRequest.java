package com.welvifen.grimoire.vcs.protocol.dto;

/** Provisions the folder along {@code path} in a workspace, with its repository and binding. */
public record ProvisionRequest(String workspaceId, String path, String name, String tenantCode, String createdBy,
                               String branch) {
}
