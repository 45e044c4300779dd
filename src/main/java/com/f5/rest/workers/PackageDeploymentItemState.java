/*
 * Holds the inputs and progress of one package deployment task: the target device's address and
 * credentials, the RPM files, flags for deploying, restarting and forcing the install, and the
 * current step.
 */
package com.f5.rest.workers;

import com.f5.rest.workers.task.TaskItemState;

import java.util.List;

public class PackageDeploymentItemState extends TaskItemState {
    /**
     * Administrator user name
     */
    public String administratorUserName;

    /**
     * Administrator password
     */
    public String administratorPassword;

    /**
     * Address of the target device
     */
    public String deviceAddress;

    /**
     * File paths to the RPMs
     */
    public List<String> rpmFiles;

    /**
     * Should RESTd be restarted after installing the packages
     */
    public Boolean shouldRestartRestServer;

    /**
     * Should the package be deployed
     */
    public Boolean shouldDeploy;

    /**
     * Execution step
     */
    public DeploymentStep step;

    public Boolean forceInstall;

    /**
     * Values for step: four working stages, then FAILURE and SUCCESS.
     */
    public enum DeploymentStep {
        GET_PACKAGE_VERSIONS,
        UPLOAD,
        INSTALL,
        RESTART_SERVER,
        FAILURE,
        SUCCESS,
    }
}
