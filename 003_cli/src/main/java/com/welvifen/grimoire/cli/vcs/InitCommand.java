package com.welvifen.grimoire.cli.vcs;

import com.welvifen.grimoire.cli.CliException;
import com.welvifen.grimoire.cli.manifest.Manifest;
import com.welvifen.grimoire.cli.manifest.ManifestLoader;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import picocli.CommandLine.Command;

@Command(name = "init", description = "Initialize a .grimoire/ tracking directory.")
public class InitCommand extends RepoCommand {

    @Override
    public Integer call() {
        Path grimoire = cwd().resolve(".grimoire");
        Path manifest = grimoire.resolve("manifest.yaml");
        if (Files.exists(manifest)) {
            throw new CliException(1, ".grimoire/manifest.yaml already exists");
        }
        new ManifestLoader().save(manifest, new Manifest(1, List.of(), List.of()));
        writeGitignore(grimoire);
        System.out.println("Initialized empty Grimoire tracking in " + grimoire);
        return 0;
    }

    private void writeGitignore(Path grimoire) {
        Path gitignore = grimoire.resolve(".gitignore");
        try {
            Files.writeString(gitignore, "local-state.json\ncredentials*\n");
        } catch (IOException e) {
            throw new CliException(1, "failed to write .gitignore: " + e.getMessage());
        }
    }
}
