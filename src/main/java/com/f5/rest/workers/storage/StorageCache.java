package com.f5.rest.workers.storage;

import java.util.Iterator;
import java.util.Map;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * In-memory cache of resources used by the storage service to reduce back-end I/O.
 */
class StorageCache {

    /**
     * Static, so the limit is shared by every StorageCache instance. At 0, get and set do nothing,
     * but delete and remove still run.
     */
    private static int MAX_CACHE_SIZE = 1024;

    // Maps key to value. This representation makes it quick to lookup a
    // value given a key. The cache treats tuples with null values as if the
    // tuple did not exist.
    private SortedMap<PrimaryKey, CacheValue> data = new TreeMap<PrimaryKey, CacheValue>();

    // Represents which keys to evict first. This representation makes it quick to
    // find the oldest key. The left side of the tuple is the timestamp, the right
    // side of the tuple is the key.
    private SortedSet<TimedCacheKey> timestamps = new TreeSet<TimedCacheKey>();
    
    // Number of entries with non-null values in cache (bounded only in non-standalone mode)
    private int cacheSize = 0;

    // Is StorageCache part of a standalone process?
    private boolean isStandalone;

    /**
     * The timestamp here must always equal the one in this key's TimedCacheKey. That entry is
     * removed by rebuilding the key from this value.
     */
    private static class CacheValue {
        public String value; // json of the resource
        public long timestamp; // system time

        public CacheValue(String value) {
            this.value = value;
            this.timestamp = System.currentTimeMillis();
        }
    }

    /**
     * Sorted by timestamp first, so timestamps.first() is always the least recently read or
     * written key.
     */
    private static class TimedCacheKey implements Comparable<TimedCacheKey> {
        public PrimaryKey key;
        public long timestamp;

        public TimedCacheKey(PrimaryKey key, long timestamp) {
            this.key = key;
            this.timestamp = timestamp;
        }

        @Override
        public int compareTo(TimedCacheKey that) {
            if (this.timestamp < that.timestamp) {
                return -1;
            }
            if (this.timestamp > that.timestamp) {
                return 1;
            }
            // The key breaks ties so that two keys touched in the same millisecond are not equal.
            // Without it the TreeSet would keep only one of them.
            return this.key.compareTo(that.key);
        }
    }
    
    /**
     * Set maximum size of cache.
     * 
     * @param maxSize maximum number of entries; 0 disables the cache
     */
    public static void setMaxSize(int maxSize) {
        MAX_CACHE_SIZE = maxSize;
    }

    /**
     * Construct StorageCache
     * @param isStandalone true if being used in standalone process.
     */
    public StorageCache(boolean isStandalone) {
    	this.isStandalone = isStandalone;
    }
    
    /**
     * Get the value of a particular key from cache.
     *
     * @param key Storage key
     * @param generation 0 or generation number
     * @return json string
     */
    public String get(String key, long generation) {
        if (MAX_CACHE_SIZE == 0) {
            return null;
        }
        
        PrimaryKey cacheKey = new PrimaryKey(key, generation);
        CacheValue cacheValue;
        
        // The value is read inside the lock and returned outside it. Later set calls replace the
        // CacheValue rather than change its value.
        synchronized (this) {
            // Get the value from the cache
            cacheValue = this.data.get(cacheKey);
            // A stored null value counts as a miss and does not refresh its timestamp.
            if ((cacheValue == null) || (cacheValue.value == null)) {
                return null;
            }
    
            // Update the value's timestamp
            long timestamp = System.currentTimeMillis();
            // The old TimedCacheKey is found by its old timestamp, so this call must come before
            // the field is overwritten.
            this.updateTimestamp(cacheKey, cacheValue.timestamp, timestamp);
            cacheValue.timestamp = timestamp;
        }
        
        // Return the value
        return cacheValue.value;
    }

    /**
     * Set the value of a particular key in the cache.
     *
     * @param key Storage key
     * @param generation 0 or generation number
     * @param value json string of the resource
     */
    public void set(String key, long generation, String value) {
        if (MAX_CACHE_SIZE == 0) {
            return;
        }

        PrimaryKey cacheKey = new PrimaryKey(key, generation);
        CacheValue cacheValue = new CacheValue(value);
        
        synchronized (this) {
            // Set the value in the cache
            CacheValue oldValue = this.data.put(cacheKey, cacheValue);
            // 0 means no previous entry, and updateTimestamp then skips the removal.
            long oldTimestamp = (oldValue == null ? 0 : oldValue.timestamp);

            // Update indices
            this.updateTimestamp(cacheKey, oldTimestamp, cacheValue.timestamp);
            // An entry with a null value stays in data and timestamps but is not counted in
            // cacheSize.
            this.updateCacheSize(cacheKey, oldValue, cacheValue);
            
            /*
             * If running in standalone process, let cache grow without bounds.
             */
            if (this.isStandalone) {
            	return;
            }
            
            /*
             * In non-standalone mode, the size of the cache is bounded to keep
             * its RAM footprint small.
             */
            
            // Evict old entries from the cache
            while (this.cacheSize > MAX_CACHE_SIZE) {
                // Evicts the oldest entry. An evicted null-value entry does not lower cacheSize,
                // so the loop continues until a counted entry goes.
                cacheKey = this.timestamps.first().key;
                oldValue = this.data.remove(cacheKey);
                this.updateTimestamp(cacheKey, oldValue.timestamp, 0);
                this.updateCacheSize(cacheKey, oldValue, null);
            }
        }
    }

    // Update the timestamps index
    private void updateTimestamp(PrimaryKey cacheKey, long oldTimestamp, long newTimestamp) {
        // A timestamp of 0 means none. Real timestamps come from currentTimeMillis and are
        // positive.
        if (oldTimestamp > 0) {
            TimedCacheKey timedKey = new TimedCacheKey(cacheKey, oldTimestamp);
            this.timestamps.remove(timedKey);
        }

        if (newTimestamp > 0) {
            TimedCacheKey timedKey = new TimedCacheKey(cacheKey, newTimestamp);
            this.timestamps.add(timedKey);
        }
    }

    // Update the cache size
    private void updateCacheSize(PrimaryKey cacheKey, CacheValue oldValue, CacheValue cacheValue) {
        // Only non-null values were ever counted, so only they are uncounted.
        if ((oldValue != null) && (oldValue.value != null)) {
            this.cacheSize--;
        }

        if ((cacheValue != null) && (cacheValue.value != null)) {
            this.cacheSize++;
        }
    }

    /**
     * Delete the value of a particular key from the cache.
     *
     * @param key Storage key
     * @param generation  0 or generation number
     * @return json string
     */
    public String delete(String key, Long generation) {
        PrimaryKey cacheKey = new PrimaryKey(key, generation);
        CacheValue cacheValue;
        
        synchronized (this) {
            // Delete the key from the cache
            cacheValue = this.data.remove(cacheKey);
            // Null is returned both for an absent key and for a stored null value.
            if (cacheValue == null) {
                return null;
            }
            
            this.updateTimestamp(cacheKey, cacheValue.timestamp, 0);
            this.updateCacheSize(cacheKey, cacheValue, null);
        }
        
        return cacheValue.value;
    }

    /**
     * Remove all keys associated with a particular key, without regard to
     * generation number.
     *
     * @param key Storage key 
     */
    public void remove(String key) {
        // The scan starts at generation 0 of this key and stops at the first entry with a
        // different key.
        PrimaryKey cacheKey = new PrimaryKey(key, 0);
        
        synchronized (this) {
            // Iterate over all keys for this resource
            Iterator<Map.Entry<PrimaryKey, CacheValue>> iterator =
            		this.data.tailMap(cacheKey).entrySet().iterator();
            
            while(iterator.hasNext()) {
                Map.Entry<PrimaryKey, CacheValue> entry = iterator.next();
                cacheKey = entry.getKey();
                
                if (!key.equals(cacheKey.key)) {
                    break;
                }
                
                CacheValue cacheValue = entry.getValue();
                // Removing through the iterator changes data via the tailMap view. A direct
                // data.remove here would break the iteration.
                iterator.remove();
                this.updateTimestamp(cacheKey, cacheValue.timestamp, 0);
                this.updateCacheSize(cacheKey, cacheValue, null);
            }
        }
    }

}
