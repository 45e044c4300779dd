/*
 * Checked exception for a shell command that could not be launched, run or finished, with a
 * message and optionally the underlying cause.
 */
package com.f5.rest.common;

/**
 * Failure to launch, run or finish a shell command.
 */
public class CommandExecuteException extends Exception {
    private static final long serialVersionUID = 1L;

    public CommandExecuteException(String message) {
        super(message);
    }

    public CommandExecuteException(String message, Throwable cause) {
        super(message, cause);
    }
}
