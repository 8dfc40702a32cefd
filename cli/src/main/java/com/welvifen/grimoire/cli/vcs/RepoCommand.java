/*
 * Resolves -C/--directory, which defaults to the current directory, to an absolute, normalized
 * path. Each ctx() call opens a new CliContext on that path.
 */
package com.welvifen.grimoire.cli.vcs;

import com.welvifen.grimoire.cli.CliContext;

import java.nio.file.Path;
import java.util.concurrent.Callable;

import picocli.CommandLine.Option;

/** Base for commands that operate inside a Grimoire-tracked repository. */
abstract class RepoCommand implements Callable<Integer> {

    @Option(names = {"-C", "--directory"}, description = "Run as if grimoire was started in this directory.")
    Path directory = Path.of(".");

    protected Path cwd() {
        return directory.toAbsolutePath().normalize();
    }

    protected CliContext ctx() {
        return CliContext.open(cwd());
    }
}
