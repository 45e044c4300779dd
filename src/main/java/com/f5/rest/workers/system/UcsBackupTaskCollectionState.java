/*
 * Backup collection state extended with the time and log lines of the last restore, filled in when
 * the whole collection is read.
 */
package com.f5.rest.workers.system;

import com.f5.rest.workers.CollectionState;

import java.util.Date;
import java.util.List;

/**
 * Collection state for UCS Backup.
 */
public class UcsBackupTaskCollectionState extends CollectionState<UcsBackupTaskItemState> {
    public Date lastRestoreDateTime;
    public List<String> lastRestoreLog;
}
