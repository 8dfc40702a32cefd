/*
 * Prints a binding's base commit id and tree hash as stored in the local lock, without contacting
 * the server.
 */
package com.welvifen.grimoire.cli.vcs;

import com.welvifen.grimoire.cli.CliContext;
import com.welvifen.grimoire.cli.manifest.Binding;
import com.welvifen.grimoire.cli.manifest.LockEntry;

import java.util.Optional;

import picocli.CommandLine.Command;
import picocli.CommandLine.Parameters;

@Command(name = "log", description = "Show the binding's base/remote commit pointers.")
public class LogCommand extends RepoCommand {

    @Parameters(index = "0", description = "Binding.")
    String binding;

    @Override
    public Integer call() {
        CliContext ctx = ctx();
        Binding b = ctx.requireBinding(binding);
        Optional<LockEntry> locked = ctx.lock().get(b.name());

        System.out.println("Binding: " + b.name());
        // "(none)" appears when there is no lock entry and also when the stored value is null,
        // since Optional.map turns a null result into an empty Optional.
        System.out.println("  base commit: " + locked.map(l -> l.baseCommitId()).orElse("(none)"));
        System.out.println("  tree hash:   " + locked.map(l -> l.treeHash()).orElse("(none)"));
        return 0;
    }
}
