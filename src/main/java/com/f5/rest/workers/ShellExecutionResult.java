/*
 * Immutable pair of a shell command's exit status and output, both set once in the constructor and
 * only read afterwards.
 */
package com.f5.rest.workers;

/**
 * The exit status and the collected output of a finished shell command.
 */
public class ShellExecutionResult {

    private final int exitStatus;

    private final String output;

    public ShellExecutionResult(int exitStatus, String output) {
        this.exitStatus = exitStatus;
        this.output = output;
    }

    public int getExitStatus() {
        return exitStatus;
    }

    public String getOutput() {
        return output;
    }
}
