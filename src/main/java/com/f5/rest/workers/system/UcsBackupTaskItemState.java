/*
 * Request and status body for one backup task. It carries the archive name, a passphrase used only
 * by the encryption actions, and the action that chooses which save, restore or delete command the
 * task worker runs.
 */
package com.f5.rest.workers.system;

import com.f5.rest.workers.task.TaskItemState;

/**
 * UCS Backup task state.
 */
public class UcsBackupTaskItemState extends TaskItemState {

    /**
     * The action type to choose.
     */
    public enum Action {
        BACKUP,
        RESTORE,
        RESTORE_WITH_NO_LICENSE,
        BACKUP_WITH_NO_PRIVATE_KEYS,
        BACKUP_WITH_ENCRYPTION,
        BACKUP_WITH_NO_PRIVATE_KEYS_WITH_ENCRYPTION,
        RESTORE_WITH_ENCRYPTION,
        RESTORE_WITH_NO_LICENSE_WITH_ENCRYPTION,
        CLEANUP
    }

    /**
     * The UCS file name to be used.
     */
    public String file;
    public String passphrase;

    /**
     * The action to be performed on UCS file.
     */
    public Action action;

}
