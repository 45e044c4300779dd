package com.f5.rest.workers.autodeploy;

import com.f5.rest.common.RestReference;
import com.f5.rest.workers.task.TaskItemState;

/**
 * Represents the state for a software volume installation task.
 */
public class SoftwareVolumeInstallTaskItemState extends TaskItemState {
    /**
     * A REBOOT_INTO_VOLUME task found running at startup is marked FINISHED, not FAILED.
     */
    public static enum PostInstallAction {
        SET_DEFAULT_BOOT_VOLUME,
        REBOOT_INTO_VOLUME,
    }

    /**
     * The collection worker sets ABANDONED_AT_STARTUP when a task is found running at startup.
     */
    public enum SubState {
        WAITING_FOR_INSTALL,
        INSTALL_IN_PROGRESS,
        SET_DEFAULT_BOOT_VOLUME,
        REBOOTING,
        SUPERCEDED,
        IMAGE_CONFLICT,
        ABANDONED_AT_STARTUP;
    }

    /**
     * Represents the image on this device to install.
     */
    public RestReference softwareImageReference;

    /**
     * Represents the volume to install the image on.
     */
    public String softwareVolumeName;

    /**
     * Represents the action to perform after the install.
     */
    public PostInstallAction postInstallAction;

    // Writable, but intentionally not publicly exposed.
    SubState subState;
}
