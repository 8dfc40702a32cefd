/*
 * Provides the `grimoire remote` command, whose add, remove and list subcommands read and rewrite
 * the repository's `.grimoire/manifest.yaml`. Every subcommand first finds the repository root
 * from `-C` (default the current directory) and resolves the manifest under it. Add and remove
 * load the manifest, build a new `Manifest` with the same version and bindings but a changed
 * remote list, and save it back. Remove also validates the result before saving. List only reads
 * the manifest.
 */
package com.welvifen.grimoire.cli.remote;

import com.welvifen.grimoire.cli.CliException;
import com.welvifen.grimoire.cli.manifest.Manifest;
import com.welvifen.grimoire.cli.manifest.ManifestLoader;
import com.welvifen.grimoire.cli.manifest.ManifestValidator;
import com.welvifen.grimoire.cli.manifest.Remote;
import com.welvifen.grimoire.cli.scan.RepoRootLocator;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import picocli.CommandLine;
import picocli.CommandLine.Command;
import picocli.CommandLine.Option;
import picocli.CommandLine.Parameters;

/** {@code grimoire remote} — manage configured remotes (manifest-local). */
@Command(name = "remote", description = "Manage configured Grimoire server remotes.",
        subcommands = {RemoteCommand.Add.class, RemoteCommand.Remove.class,
                RemoteCommand.ListRemotes.class})
public class RemoteCommand implements Runnable {

    @Override
    public void run() {
        // Reached only when no subcommand is given; it prints usage and changes nothing.
        new CommandLine(this).usage(System.out);
    }

    /** Shared options and helpers for the subcommands. */
    abstract static class Base implements Callable<Integer> {
        @Option(names = {"-C", "--directory"}) Path directory = Path.of(".");

        Path manifestPath() {
            // The directory is made absolute and normalized first, so a relative `-C` such as
            // `sub/..` is located from its real position.
            Path root = new RepoRootLocator().locate(directory.toAbsolutePath().normalize());
            return root.resolve(".grimoire").resolve("manifest.yaml");
        }
    }

    @Command(name = "add", description = "Add a remote.")
    public static class Add extends Base {
        @Parameters(index = "0") String name;
        @Parameters(index = "1") String url;
        @Option(names = "--auth-url", description = "Authorization server used by auth login.")
        String authUrl;

        @Override
        public Integer call() {
            ManifestLoader loader = new ManifestLoader();
            Path mp = manifestPath();
            Manifest m = loader.load(mp);
            // A duplicate name ends the command with exit code 1 before anything is written.
            if (m.remote(name).isPresent()) {
                throw new CliException(1, "remote already exists: " + name);
            }
            // Builds a separate list so the loaded manifest's remotes are left as they were; the
            // new remote goes last.
            List<Remote> remotes = new ArrayList<>(m.remotes());
            // `authUrl` is null when `--auth-url` was not passed.
            remotes.add(new Remote(name, url, authUrl));
            loader.save(mp, new Manifest(m.version(), remotes, m.bindings()));
            System.out.println("Added remote '" + name + "' -> " + url
                    + (authUrl == null ? "" : " (auth: " + authUrl + ")"));
            return 0;
        }
    }

    @Command(name = "remove", description = "Remove a remote.")
    public static class Remove extends Base {
        @Parameters(index = "0") String name;

        @Override
        public Integer call() {
            ManifestLoader loader = new ManifestLoader();
            Path mp = manifestPath();
            Manifest m = loader.load(mp);
            // Drops every remote with this name; a name that matches nothing leaves the list as it
            // was and is not an error.
            List<Remote> remotes = m.remotes().stream().filter(r -> !r.name().equals(name)).toList();
            Manifest updated = new Manifest(m.version(), remotes, m.bindings());
            // `mp` is `<root>/.grimoire/manifest.yaml`, so two `getParent()` calls give the
            // repository root. Validation runs before `save`, so the file is written only after it
            // returns.
            new ManifestValidator().validate(updated, mp.getParent().getParent());
            loader.save(mp, updated);
            System.out.println("Removed remote '" + name + "'.");
            return 0;
        }
    }

    @Command(name = "list", description = "List remotes.")
    public static class ListRemotes extends Base {
        @Override
        public Integer call() {
            Manifest m = new ManifestLoader().load(manifestPath());
            // The loop below prints nothing for an empty list, so this message is the only output.
            if (m.remotes().isEmpty()) {
                System.out.println("No remotes configured.");
            }
            for (Remote r : m.remotes()) {
                // The name is left-aligned in 16 columns, so `origin` prints with 10 trailing
                // spaces, then a space and the URL.
                System.out.printf("%-16s %s%n", r.name(), r.url());
            }
            return 0;
        }
    }
}
