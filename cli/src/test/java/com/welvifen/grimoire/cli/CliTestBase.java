package com.welvifen.grimoire.cli;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;
import picocli.CommandLine;

/** Runs the CLI as the program does, in a temporary folder, with {@code user.home} pointed at a temporary home. */
public abstract class CliTestBase {

    public record Result(int exit, String out, String err) {}

    @TempDir
    protected Path dir;

    private String savedHome;

    @BeforeEach
    void isolateHome() throws Exception {
        // Points user.home at the temporary folder, so credentials written by login stay out of
        // the real home. The original value is restored after each test.
        savedHome = System.getProperty("user.home");
        System.setProperty("user.home", Files.createDirectories(dir.resolve("home")).toString());
    }

    @AfterEach
    void restoreHome() {
        System.setProperty("user.home", savedHome);
    }

    /** Executes {@code grimoire args…} and captures what it prints. */
    protected Result run(String... args) {
        PrintStream savedOut = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        StringWriter err = new StringWriter();
        try {
            // Commands print through System.out directly, so it is swapped for the capture. The
            // finally block restores it even when execution throws.
            System.setOut(new PrintStream(out, true));
            CommandLine cl = GrimoireCommand.newCommandLine();
            // Picocli's own output goes to the same capture as System.out, while errors go to a
            // separate buffer.
            cl.setOut(new PrintWriter(System.out, true));
            cl.setErr(new PrintWriter(err, true));
            int exit = cl.execute(args);
            return new Result(exit, out.toString(), err.toString());
        } finally {
            System.setOut(savedOut);
        }
    }

    /** Runs in {@code folder} (via {@code -C}), appending the option to the command's arguments. */
    protected Result runIn(Path folder, String... args) {
        // copyOf pads two slots that are then filled. For example, ("vcs", "init") becomes ("vcs",
        // "init", "-C", folder).
        String[] all = java.util.Arrays.copyOf(args, args.length + 2);
        all[args.length] = "-C";
        all[args.length + 1] = folder.toString();
        return run(all);
    }
}
