package com.welvifen.grimoire.cli;

import com.welvifen.grimoire.cli.auth.AuthCommand;
import com.welvifen.grimoire.cli.remote.RemoteCommand;
import com.welvifen.grimoire.cli.vcs.VcsCommand;

import picocli.CommandLine;
import picocli.CommandLine.Command;
import picocli.CommandLine.IVersionProvider;

/** Root command. Everything runs via subcommands: {@code grimoire <subcommand> ...}. */
@Command(
        name = "grimoire",
        mixinStandardHelpOptions = true,
        versionProvider = GrimoireCommand.ManifestVersionProvider.class,
        description = "Grimoire VCS — track and sync local files/folders with a Grimoire server.",
        subcommands = {AuthCommand.class, RemoteCommand.class, VcsCommand.class})
public class GrimoireCommand implements Runnable {

    /** Reads {@code Implementation-Version} from the jar manifest, falling back to "dev". */
    public static class ManifestVersionProvider implements IVersionProvider {
        @Override
        public String[] getVersion() {
            String v = GrimoireCommand.class.getPackage() == null
                    ? null
                    : GrimoireCommand.class.getPackage().getImplementationVersion();
            return new String[] {"grimoire " + (v == null ? "dev" : v)};
        }
    }

    @Override
    public void run() {
        // No subcommand given — show usage instead of doing nothing.
        new CommandLine(this).usage(System.out);
    }

    /** Build the CommandLine with CLI exceptions mapped to their exit codes, so failures aren't stack traces. */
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
        System.exit(newCommandLine().execute(args));
    }
}
