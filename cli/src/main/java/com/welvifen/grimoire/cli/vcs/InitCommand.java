package com.welvifen.grimoire.cli.vcs;

import com.welvifen.grimoire.cli.CliException;
import com.welvifen.grimoire.cli.manifest.Manifest;
import com.welvifen.grimoire.cli.manifest.ManifestLoader;
import com.welvifen.grimoire.cli.manifest.ManifestValidator;
import com.welvifen.grimoire.cli.manifest.Remote;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import picocli.CommandLine;

/**
 * {@code grimoire vcs init} — create the {@code .grimoire/} tracking directory:
 * {@code manifest.yaml}, a {@code .gitignore} for {@code local-state.json} and
 * credentials, and a best-effort {@code steps.md} next-commands note.
 *
 * <p>Given {@code --host}, the remote is configured in the same step. The
 * authorization server is discovered from the host at login time unless
 * pinned with {@code --auth-url}.
 */
@CommandLine.Command(name = "init", description = "Initialize a .grimoire/ tracking directory.")
public class InitCommand extends RepoCommand {

    @CommandLine.Option(names = "--host",
            description = "Grimoire server URL. When given, a remote is configured in the same step"
                    + " (equivalent to a following 'grimoire remote add').")
    String host;

    @CommandLine.Option(names = "--remote", defaultValue = "origin",
            description = "Name of the remote to create when --host is given (default: origin).")
    String remoteName;

    @CommandLine.Option(names = "--no-steps",
            description = "Skip writing .grimoire/steps.md (the next-commands note, written by default).")
    boolean noSteps;

    @CommandLine.Option(names = "--auth-url",
            description = "Optional explicit authorization server for the remote. Omit to let the CLI"
                    + " discover it from the host at login time (RFC 9728).")
    String authUrl;

    @Override
    public Integer call() {
        Path grimoire = cwd().resolve(".grimoire");
        Path manifest = grimoire.resolve("manifest.yaml");
        // This check comes before anything is written, so an existing tracking directory keeps its
        // files and the command exits with 1.
        if (Files.exists(manifest)) {
            throw new CliException(1, ".grimoire/manifest.yaml already exists");
        }

        List<Remote> remotes = List.of();
        // A blank host counts as absent. No remote is created, and --remote has no effect.
        if (host != null && !host.isBlank()) {
            // A blank --auth-url is stored as null, which means the server is discovered at login.
            remotes = List.of(new Remote(remoteName, host, emptyToNull(authUrl)));
        }
        // The manifest is written first. If the .gitignore write then fails, the manifest remains,
        // and a rerun stops at the exists check above.
        new ManifestLoader().save(manifest, new Manifest(ManifestValidator.SUPPORTED_VERSION, remotes, List.of()));
        writeGitignore(grimoire);
        if (!noSteps) {
            writeSteps(grimoire);
        }

        System.out.println("Initialized empty Grimoire tracking in " + grimoire);
        if (!remotes.isEmpty()) {
            System.out.println("Added remote '" + remoteName + "' -> " + host
                    + (emptyToNull(authUrl) == null
                        ? " (auth: discovered from host)"
                        : " (auth: " + authUrl + ")"));
        }
        if (!noSteps) {
            System.out.println("Next steps written to .grimoire/steps.md"
                    + (remotes.isEmpty() ? " (starts with configuring a remote)" : ""));
        }
        return 0;
    }

    /**
     * Maps both "" and "  " to null.
     */
    private static String emptyToNull(String value) {
        return value == null || value.isBlank() ? null : value;
    }

    /**
     * Writes the next-commands note, never overwriting an existing one. Best
     * effort: a write failure only prints a note and does not fail the init.
     */
    private void writeSteps(Path grimoire) {
        // An existing steps.md is kept. This can happen when .grimoire/ is present without a
        // manifest.
        Path stepsFile = grimoire.resolve("steps.md");
        if (Files.exists(stepsFile)) {
            return;
        }
        try {
            Files.writeString(stepsFile, InitSteps.render(remoteName, host, authUrl));
        } catch (IOException e) {
            System.out.println("note: could not write .grimoire/steps.md (" + e.getMessage() + ")");
        }
    }

    private void writeGitignore(Path grimoire) {
        Path gitignore = grimoire.resolve(".gitignore");
        try {
            // Unlike steps.md, this file is always overwritten. It keeps the local state file and
            // any credentials* files out of git.
            Files.writeString(gitignore, "local-state.json\ncredentials*\n");
        } catch (IOException e) {
            throw new CliException(1, "failed to write .gitignore: " + e.getMessage());
        }
    }
}
