package com.f5.rest.workers.autodeploy;

import com.f5.rest.workers.task.TaskItemState;

/**
 * Represents the state of the task to untar a config file and optionally reload the configuration.
 */
public class ConfigInstallTaskItemState extends TaskItemState {

    /** The tar file to install is expected to be saved in the file
     * uploads collection first and this will be the base name of the file.
     */
    public String baseFileName;

    /** the destination directory, can be null for '/' (default), '/config', or "/tmp" */
    public String destDir;

    /** Reload the entire configuration. Default is 'true'. */
    public Boolean reloadConfig;
}
