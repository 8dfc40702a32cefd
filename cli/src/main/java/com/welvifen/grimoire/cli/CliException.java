package com.welvifen.grimoire.cli;

/** A user-facing CLI failure carrying an exit code and an optional server error code. */
public class CliException extends RuntimeException {
    private final int exitCode;
    private final String errorCode;

    /**
     * The two-argument form leaves errorCode null, so callers of errorCode() must handle a missing
     * value.
     */
    public CliException(int exitCode, String message) { this(exitCode, message, null); }

    public CliException(int exitCode, String message, String errorCode) {
        super(message);
        this.exitCode = exitCode;
        this.errorCode = errorCode;
    }

    public int exitCode() { return exitCode; }
    public String errorCode() { return errorCode; }
}
