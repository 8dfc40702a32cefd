/*
 * Runs StatusCommand for the same directory and binding and returns its exit code, then prints
 * advice on whether to run push or pull. The resolution flags change only the printed guidance;
 * nothing is pushed or pulled here.
 */
package com.welvifen.grimoire.cli.vcs;

import picocli.CommandLine.Command;
import picocli.CommandLine.Option;
import picocli.CommandLine.Parameters;

@Command(name = "sync", description = "Reconcile a binding (status + resolution guidance).")
public class SyncCommand extends RepoCommand {

    @Parameters(index = "0", description = "Binding to sync.")
    String binding;

    @Option(names = "--accept-local", description = "Resolve divergence by keeping local.")
    boolean acceptLocal;

    @Option(names = "--accept-remote", description = "Resolve divergence by keeping remote.")
    boolean acceptRemote;

    @Option(names = "--manual", description = "Leave conflicts for manual resolution.")
    boolean manual;

    @Override
    public Integer call() {
        // Delegate to StatusCommand logic for the status display.
        StatusCommand status = new StatusCommand();
        // These fields are copied by hand because this instance is built directly rather than
        // populated by picocli.
        status.directory = directory;
        status.binding = binding;
        int rc = status.call();

        if (acceptLocal || acceptRemote || manual) {
            // The CLI only guides the user to re-run push/pull.
            if (acceptRemote) {
                System.out.println("  Resolving by accepting remote — run: grimoire vcs pull " + binding);
            } else if (acceptLocal) {
                System.out.println("  Resolving by accepting local — run: grimoire vcs push " + binding);
            }
        } else {
            System.out.println("  If DIVERGED: re-run with --accept-local (push), --accept-remote (pull), or --manual.");
        }
        return rc;
    }
}
