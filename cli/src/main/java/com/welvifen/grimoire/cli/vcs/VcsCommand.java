/*
 * Groups the version-control subcommands under `vcs`, and picocli dispatches each name in the
 * subcommands list to its class.
 */
package com.welvifen.grimoire.cli.vcs;

import picocli.CommandLine;
import picocli.CommandLine.Command;

/** {@code grimoire vcs} - group for version-control commands. */
@Command(name = "vcs",
        description = "Version-control operations against a Grimoire server.",
        subcommands = {
                InitCommand.class,
                TrackCommand.class,
                LinkCommand.class,
                UntrackCommand.class,
                TrackedCommand.class,
                WorkspacesCommand.class,
                StatusCommand.class,
                CheckCommand.class,
                PushCommand.class,
                PullCommand.class,
                SyncCommand.class,
                LogCommand.class,
                DiffCommand.class,
                RestoreCommand.class
        })
public class VcsCommand implements Runnable {

    @Override
    public void run() {
        // Running the group itself performs no operation; it prints the usage help, including the
        // subcommand list, to standard output.
        new CommandLine(this).usage(System.out);
    }
}
