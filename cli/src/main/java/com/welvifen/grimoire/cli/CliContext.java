package com.welvifen.grimoire.cli;

import com.welvifen.grimoire.cli.auth.TokenStore;
import com.welvifen.grimoire.cli.http.VcsApiClient;
import com.welvifen.grimoire.cli.manifest.Binding;
import com.welvifen.grimoire.cli.manifest.LockFile;
import com.welvifen.grimoire.cli.manifest.Manifest;
import com.welvifen.grimoire.cli.manifest.ManifestLoader;
import com.welvifen.grimoire.cli.manifest.ManifestValidator;
import com.welvifen.grimoire.cli.manifest.Remote;
import com.welvifen.grimoire.cli.scan.RepoRootLocator;

import java.nio.file.Path;

/**
 * Everything a command needs: the discovered repo, its parsed and validated manifest + lock, and VCS API clients.
 * Subcommands construct one with {@link #open(Path)} and call {@link #requireBinding} / {@link #apiClient}.
 */
public final class CliContext {

    private final Path repoRoot;
    private final Path grimoireDir;
    private final ManifestLoader manifestLoader = new ManifestLoader();
    private final Manifest manifest;
    private final LockFile lock;
    private final TokenStore tokens;

    public CliContext(Path cwd, TokenStore tokens) {
        this.repoRoot = new RepoRootLocator().locate(cwd);
        this.grimoireDir = repoRoot.resolve(".grimoire");
        this.manifest = manifestLoader.load(grimoireDir.resolve("manifest.yaml"));
        new ManifestValidator().validate(manifest, repoRoot);
        this.lock = LockFile.load(grimoireDir.resolve("lock.yaml"));
        this.tokens = tokens;
    }

    public static CliContext open(Path cwd) {
        return new CliContext(cwd, new TokenStore());
    }

    public Path repoRoot() {
        return repoRoot;
    }

    public Path grimoireDir() {
        return grimoireDir;
    }

    public Manifest manifest() {
        return manifest;
    }

    public LockFile lock() {
        return lock;
    }

    public ManifestLoader manifestLoader() {
        return manifestLoader;
    }

    public Binding requireBinding(String name) {
        return manifest.binding(name).orElseThrow(() -> new CliException(1, "unknown binding: " + name));
    }

    /** An API client for the binding's remote, with auth. Throws if the remote has no URL. */
    public VcsApiClient apiClient(Binding binding) {
        return apiClientForRemote(binding.remote());
    }

    /** An API client for the named remote, with auth. Throws if the remote is unknown or has no URL. */
    public VcsApiClient apiClientForRemote(String remoteName) {
        Remote remote = manifest.remote(remoteName)
                .orElseThrow(() -> new CliException(1, "unknown remote: " + remoteName));
        if (remote.url() == null || remote.url().isBlank()) {
            throw new CliException(1, "remote '" + remote.name() + "' has no url");
        }
        String token = tokens.token(remote.name());
        return new VcsApiClient(remote.url(), token);
    }

    /** The bearer token for the named remote. */
    public String tokenFor(String remoteName) {
        return tokens.token(remoteName);
    }
}
