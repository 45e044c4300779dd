/*
 * Describes one rpm task: the requested packages, operation and option flags, plus fields for the
 * rpm command, query results, target database and the task's current step.
 */
package com.f5.rest.workers;

import com.f5.rest.workers.task.TaskItemState;

import java.util.List;

/**
 * RpmTaskState is the state object for the rpm task
 * worker
 *
 */
public class RpmTaskState extends TaskItemState {
    public enum RpmOperation {
        INSTALL,
        UNINSTALL,
        QUERY,
        CREATE_DATABASE
    }

    public enum RpmDatabase {
        SHARED;

        /**
         * Get database path.
         *
         * @return rpm database path
         */
        public String getDatabasePath() {
            // SHARED is the only constant, so the default branch returns null only for constants
            // added without a path.
            switch (this) {
                case SHARED:
                    return "/shared/lib/rpm";
                default:
                    return null;
            }
        }
    }

    public enum RpmTaskStep {
        CREATE_DATABASE,
        QUEUE_TASK,
        EXECUTE_TASK,
        FINISHED_TASK,
        FAILED_TASK
    }

    public List<String> rpmPackages;
    public RpmOperation operation;
    /**
     * These flags are boxed Booleans and can be null when not supplied, so readers must handle
     * null as well as true and false.
     */
    public Boolean ignoreVersion;
    public Boolean ignoreDependencies;
    public Boolean inspectPackage;

    public String rpmCommand;
    public List<RpmPackageInformation> queryResponse;
    public RpmDatabase rpmDatabase;
    public RpmTaskStep rpmTaskStep;
}
