package com.welvifen.grimoire.cli;

import com.welvifen.grimoire.cli.auth.AuthCommand;
import com.welvifen.grimoire.cli.content.DocumentCommand;
import com.welvifen.grimoire.cli.content.NodeCommand;
import com.welvifen.grimoire.cli.content.WorkspaceCommand;
import com.welvifen.grimoire.cli.remote.RemoteCommand;
import com.welvifen.grimoire.cli.vcs.VcsCommand;

import picocli.CommandLine;
import picocli.CommandLine.Command;
import picocli.CommandLine.IVersionProvider;

/**
 * Grimoire CLI root command. Top-level branches are {@code auth}, {@code remote} and {@code vcs} for the local↔server
 * flow, plus the direct content-API commands {@code workspace (list|create)}, {@code document (create|get)} and
 * {@code node (ls|mkdir|move)}. Failures surface as a short {@code error:} line plus the exit code (see
 * {@link CliException}) rather than a Java stack trace.
 */
@Command(
        name = "grimoire",
        mixinStandardHelpOptions = true,
        scope = CommandLine.ScopeType.INHERIT,
        versionProvider = GrimoireCommand.ManifestVersionProvider.class,
        description = "Grimoire — track/sync local files with a Grimoire server and work its content API.",
        subcommands = {
            // Local clones ↔ Grimoire sync.
            AuthCommand.class,
            RemoteCommand.class,
            VcsCommand.class,
            // Direct content API.
            WorkspaceCommand.class,
            DocumentCommand.class,
            NodeCommand.class
        })
public class GrimoireCommand implements Runnable {

    /** Reads the version from the package's {@code Implementation-Version}, falling back to "dev". */
    public static class ManifestVersionProvider implements IVersionProvider {
        @Override
        public String[] getVersion() {
            String version = GrimoireCommand.class.getPackage() == null
                    ? null
                    : GrimoireCommand.class.getPackage().getImplementationVersion();
            return new String[] {"grimoire " + (version == null ? "dev" : version)};
        }
    }

    @Override
    public void run() {
        // No subcommand given — show the help listing.
        new CommandLine(this).usage(System.out);
    }

    /** Builds the command line with a handler that prints a one-line error and returns the exit code. */
    public static CommandLine newCommandLine() {
        return new CommandLine(new GrimoireCommand()).setExecutionExceptionHandler((ex, cmd, parseResult) -> {
            if (ex instanceof CliException ce) {
                cmd.getErr().println("error: " + ce.getMessage());
                return ce.exitCode();
            }
            cmd.getErr().println("error: " + ex.getMessage());
            return 1;
        });
    }

    public static void main(String[] args) {
        System.exit(GrimoireCommand.newCommandLine().execute(args));
    }
}
