package com.welvifen.grimoire.vcs.protocol.dto;

/** One blob's bytes (base64), with the hash the server checks them against. */
public record UploadBlobRequest(String hashAlgorithm, String contentHash, long size, String mediaType,
                                String contentBase64) {
}
