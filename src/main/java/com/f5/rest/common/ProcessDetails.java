/*
 * Records the operating-system process id of a launched process, read with Process.pid() when the
 * details are created.
 */
package com.f5.rest.common;

/**
 * Details of a launched process, kept in the state of the task that launched it.
 */
public class ProcessDetails {

    private final long processId;

    private ProcessDetails(long processId) {
        this.processId = processId;
    }

    public static ProcessDetails getProcessDetails(Process process) {
        return new ProcessDetails(process.pid());
    }
}
