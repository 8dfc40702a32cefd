package com.welvifen.grimoire.vcs.protocol.hash;

import com.welvifen.grimoire.vcs.protocol.dto.Entry;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.List;

/** SHA-256 content hashes for blobs and trees, as lowercase hex. */
public final class TreeHasher {

    private TreeHasher() {}

    public static String blobHash(byte[] bytes) {
        return HexFormat.of().formatHex(sha256().digest(bytes));
    }

    /** A hash over each entry's path, type and blob hash, in path order. */
    public static String treeHash(List<Entry> entries) {
        MessageDigest digest = sha256();
        entries.stream().sorted(Comparator.comparing(Entry::path)).forEach(e -> digest.update(
                (e.path() + '\0' + e.type() + '\0' + e.blobHash() + '\n').getBytes(StandardCharsets.UTF_8)));
        return HexFormat.of().formatHex(digest.digest());
    }

    private static MessageDigest sha256() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
