/*
 * Describes where a push comes from. It gives REMOTE_REPO with the git origin URL when git reports
 * one for the folder. Otherwise it gives WORKING_COPY with this machine's host name and the
 * absolute repository path, e.g. "laptop:/work/notes".
 */
package com.welvifen.grimoire.cli.vcs;

import com.welvifen.grimoire.vcs.protocol.dto.SourceOrigin;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

/** Where a push comes from: the folder's git {@code origin} URL, else this working copy (host and path). */
final class PushOrigin {

    private PushOrigin() {}

    static SourceOrigin detect(Path repoRoot) {
        String gitUrl = gitOriginUrl(repoRoot);
        if (gitUrl != null) {
            return new SourceOrigin("REMOTE_REPO", gitUrl);
        }
        return new SourceOrigin("WORKING_COPY", hostName() + ":" + repoRoot.toAbsolutePath().normalize());
    }

    private static String gitOriginUrl(Path repoRoot) {
        try {
            // Stderr is merged into stdout so a single read drains the process; a non-zero exit,
            // as when no origin is set, or empty output gives null.
            Process git = new ProcessBuilder("git", "-C", repoRoot.toString(), "config", "--get", "remote.origin.url")
                    .redirectErrorStream(true).start();
            String out = new String(git.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
            return git.waitFor() == 0 && !out.isEmpty() ? out : null;
        } catch (IOException e) {
            return null; // no git on this machine
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
    }

    private static String hostName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (IOException e) {
            // A failed host name lookup falls back to "localhost" instead of aborting the push.
            return "localhost";
        }
    }
}
