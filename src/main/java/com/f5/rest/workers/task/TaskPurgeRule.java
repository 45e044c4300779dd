package com.f5.rest.workers.task;

import com.f5.rest.common.RestHelper;

import java.util.concurrent.TimeUnit;

/**
 * Rules defining whether a task item is to be purged.
 */
public abstract class TaskPurgeRule {

    /**
     * Returns whether the specified task item is to be purged.
     * @param taskItem the task item to check for purging
     * @return whether or not the item is to be purged
     */
    public abstract boolean isToPurge(TaskItemState taskItem);

    /**
     * Determines whether the item is stored for too long.
     */
    public static boolean isToPurgeByAgeInSeconds(long itemLastUpdateMicrosUtc,
            long ageInSeconds) {
        // Both times are cut to whole seconds. For example, a last update at 1,000,000,000 µs
        // (1000 s) with ageInSeconds 60 is purged only after second 1060; at exactly 1060 it is
        // kept.
        long now = TimeUnit.MICROSECONDS.toSeconds(RestHelper.getNowMicrosUtc());
        long expireTime = TimeUnit.MICROSECONDS.toSeconds(itemLastUpdateMicrosUtc) + ageInSeconds;
        if (now > expireTime) {
            return true;
        }
        return false;
    }

    /**
     * Maximum number of items supported, -1 if there is no limit.
     * @return max capacity
     */
    public int getMaxCollectionSize() {
        // Defaults to no limit.
        return -1;
    }
}
