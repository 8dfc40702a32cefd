package com.welvifen.grimoire.cli.scan;

import com.welvifen.grimoire.vcs.protocol.dto.Entry;

import java.util.List;
import java.util.Map;

/**
 * The result of scanning one binding: the tree entries (sorted by path), the content blobs keyed
 * by hash, and the deterministic tree hash.
 */
public record ScanResult(List<Entry> entries, Map<String, byte[]> blobs, String treeHash) {
}
