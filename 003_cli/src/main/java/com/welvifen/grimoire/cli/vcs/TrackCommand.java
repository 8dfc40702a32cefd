package com.welvifen.grimoire.cli.vcs;

import com.welvifen.grimoire.cli.CliException;
import com.welvifen.grimoire.cli.manifest.Binding;
import com.welvifen.grimoire.cli.manifest.Manifest;
import com.welvifen.grimoire.cli.manifest.ManifestLoader;
import com.welvifen.grimoire.cli.manifest.ManifestValidator;
import com.welvifen.grimoire.cli.scan.RepoRootLocator;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import picocli.CommandLine.Command;
import picocli.CommandLine.Option;
import picocli.CommandLine.Parameters;

@Command(name = "track", description = "Track a local folder or file as a binding.")
public class TrackCommand extends RepoCommand {

    @Parameters(index = "0", description = "Local path to track (relative to the repo root).")
    String source;

    @Option(names = "--name", required = true, description = "Binding name.")
    String name;

    @Option(names = "--remote", required = true, description = "Remote name.")
    String remote;

    @Option(names = "--remote-node", description = "Existing remote tracked-root node id.")
    String remoteNode;

    @Option(names = "--type", description = "directory | file (default: directory).")
    String type = "directory";

    @Option(names = "--branch", description = "Branch (default: main).")
    String branch = "main";

    @Override
    public Integer call() {
        Path repoRoot = new RepoRootLocator().locate(cwd());
        Path manifestPath = repoRoot.resolve(".grimoire").resolve("manifest.yaml");
        ManifestLoader loader = new ManifestLoader();
        Manifest manifest = loader.load(manifestPath);

        if (manifest.binding(name).isPresent()) {
            throw new CliException(1, "binding already exists: " + name);
        }

        List<Binding> bindings = new ArrayList<>(manifest.bindings());
        bindings.add(new Binding(name, remote, remoteNode, source, type, branch,
                type.equalsIgnoreCase("directory") ? List.of("**/*") : null, null));
        Manifest updated = new Manifest(manifest.version(), manifest.remotes(), bindings);

        new ManifestValidator().validate(updated, repoRoot);
        loader.save(manifestPath, updated);
        System.out.println("Tracked '" + source + "' as binding '" + name + "'.");
        return 0;
    }
}
