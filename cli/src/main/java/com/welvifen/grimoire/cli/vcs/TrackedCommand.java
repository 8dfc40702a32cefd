/*
 * Lists every binding in the manifest on its own line, or prints a notice when there are none; it
 * returns 0 in both cases.
 */
package com.welvifen.grimoire.cli.vcs;

import com.welvifen.grimoire.cli.manifest.Binding;

import java.util.List;

import picocli.CommandLine.Command;

@Command(name = "tracked", description = "List tracked bindings.")
public class TrackedCommand extends RepoCommand {

    @Override
    public Integer call() {
        List<Binding> bindings = ctx().manifest().bindings();
        if (bindings.isEmpty()) {
            System.out.println("No bindings tracked.");
            return 0;
        }
        for (Binding b : bindings) {
            // The name is left-aligned and padded to 24 characters; longer names are printed in
            // full.
            System.out.printf("%-24s %s -> %s (%s, branch %s)%n",
                    b.name(), b.source(), b.remote(), b.type(), b.branch());
        }
        return 0;
    }
}
