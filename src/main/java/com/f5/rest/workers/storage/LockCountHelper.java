/*
 * Keeps integer counts per key in a sorted map. Both methods lock the map itself, and a missing
 * key counts as zero.
 */
package com.f5.rest.workers.storage;

import java.util.TreeMap;

/**
 * Synchronized lock counts keyed by primary key.
 */
class LockCountHelper extends TreeMap<String, Integer> {
	
    private static final long serialVersionUID = 1L;

	public int addLockCount(String primaryKey, int delta) {
		int newCount = 0;
		
		synchronized (this) {
			Integer value = get(primaryKey);
			// For a new key, a delta of 2 then -1 gives 2, then 1.
			newCount = (value == null) ? delta : value +  delta;
			put(primaryKey, newCount);
		}
		return newCount;
	}

	public int getLockCountAndRemoveItem(String primaryKey) {
		Integer value;
		synchronized (this) {
			value = remove(primaryKey);
		}
		return (value == null) ? 0 : value;
	}
}
