/*
 * Tracks which items of a REST collection are present, keyed by a primary key read by reflection
 * from one field and, when configured, a separate natural key joined from several fields. put and
 * remove keep three structures in step: the primary-key set, a primary-key-to-generation map and a
 * natural-key-to-primary-key map. The natural-key map is used only when the natural key differs
 * from the primary key, and each structure is created lazily and dropped back to null once empty.
 * Every public method synchronizes on the cache, so a single call sees and leaves a consistent
 * state.
 */
package com.f5.rest.common;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

public class RestCollectionKeyCache<T extends RestWorkerState> {

    private final Field primaryKeyField;
    private final List<Field> naturalKeyFields;
    /**
     * Fixed by the constructor; when false, the natural-key map is never touched and natural-key
     * lookups fall back to the primary key.
     */
    private boolean hasSeparateNaturalKeys = false;
    /**
     * Null until the first put and reset to null when the last key is removed, so every reader
     * checks for null first.
     */
    private Set<String> primaryKeys;
    /**
     * Maps each natural key to the primary key of the item that owns it; the reverse lookup is a
     * linear scan in getNaturalKeyFromPrimaryKey.
     */
    private HashMap<String,String> naturalKeysToPrimaryKeys;
    private HashMap<String,Long> primaryKeysToGenerations; // keys are primary keys
    private final RestLogger logger;



    /**
     * Class constructor
     */
    public RestCollectionKeyCache(Field primaryKeyField, List<Field> naturalKeyFields, RestLogger logger) {
        this.primaryKeyField = primaryKeyField;
        this.naturalKeyFields = naturalKeyFields;
        this.logger = logger;

        //if the natural key differs from the primary key, we'll need to keep a hash of natural key to primary key
        if (naturalKeyFields.size() > 1 || naturalKeyFields.size() == 1 && naturalKeyFields.get(0) != primaryKeyField) {
            this.hasSeparateNaturalKeys = true;
        }
    }



    public synchronized int getPrimaryKeysCount() {
        if (this.primaryKeys == null){
            return 0;
        }
        return this.primaryKeys.size();
    }




    /**
     * Safely gets all primary keys.
     * @return a copy of the primary keys
     */
    public synchronized Set<String> getPrimaryKeys() {
        //should we return protected version of the Set object so that person will not *put* key manually ?
        if (this.primaryKeys == null) {
            return new HashSet<String>();
        }
        return new HashSet<String>(this.primaryKeys);
    }



    public synchronized void put(T item) {
        boolean isNewPk = true;
        // A null or unreadable primary-key field yields a null key here.
        String pk = getPrimaryKey(item);

        if (this.primaryKeys != null && this.primaryKeys.contains(pk)){
            isNewPk = false;
        }
        else {
            if (this.primaryKeys == null) {
                this.primaryKeys = new HashSet<String>();
            }
            this.primaryKeys.add(pk);
        }

        if(primaryKeysToGenerations == null) {
            primaryKeysToGenerations = new HashMap<String, Long>();
        }
        // This runs before the natural-key checks, so the generation is stored even when this call
        // ends by throwing below.
        primaryKeysToGenerations.put(pk, item.generation);

        String nk;
        if (this.hasSeparateNaturalKeys){
            nk = getNaturalKey(item);
            if (isNewPk) {
                if (this.naturalKeysToPrimaryKeys == null) {
                    this.naturalKeysToPrimaryKeys = new HashMap<String,String>();
                }
                // For a new primary key the natural key is mapped without a conflict check,
                // replacing any entry already held under it; containsConflictingNaturalKey reports
                // such a clash.
                this.naturalKeysToPrimaryKeys.put(nk, pk);
            }
            else {
                String existingPk = null;
                if(this.naturalKeysToPrimaryKeys !=null) {
                    existingPk = this.naturalKeysToPrimaryKeys.get(nk);
                }
                if (existingPk == null) {
                    if (this.naturalKeysToPrimaryKeys == null) {
                        this.naturalKeysToPrimaryKeys = new HashMap<String,String>();
                    }
                    // The item's natural key changed, so the stale entry found by scanning for
                    // this primary key is dropped before the new one is added, keeping one natural
                    // key per primary key.
                    String oldNk = getNaturalKeyFromPrimaryKey(pk);
                    if(oldNk != null) {
                        this.naturalKeysToPrimaryKeys.remove(oldNk);
                    }
                    this.naturalKeysToPrimaryKeys.put(nk, pk);
                }
                //we have updated existing work item and didn't change the Natural key
                else if (pk.equals(existingPk)) {
                    //found the existing Natural Key and Primary key pair. That should be it, nothing to do here.
                }
                else {
                    // Another primary key already owns this natural key; the primary-key set and
                    // generation map keep their state from above.
                    throw new IllegalArgumentException(String.format("natural key already in use: %s", nk));
                }
            }
        }                
    }



    public synchronized boolean containsConflictingNaturalKey(T item) {
        //this item does not have a separately derived natural key.
        if (false == this.hasSeparateNaturalKeys){
            return false;
        }

        String primaryKey = getPrimaryKey(item);
        String naturalKey = getNaturalKey(item);
        String primaryKeyForNaturalKey = null;
        if(this.naturalKeysToPrimaryKeys != null) {
            primaryKeyForNaturalKey = this.naturalKeysToPrimaryKeys.get(naturalKey);
        }
        
        //there is no conflict with natural key
        if(primaryKeyForNaturalKey == null || primaryKey.equals(primaryKeyForNaturalKey) ) {
            return false;
        }
        //found conflict with natural key
        else {            
            return true;
        }
    }


    /**
     * Not synchronized itself; it is only called from put, which already holds the lock.
     */
    private String getNaturalKeyFromPrimaryKey(String primaryKey) {
        if (this.naturalKeysToPrimaryKeys != null) {
            for(Map.Entry<String, String> entry : this.naturalKeysToPrimaryKeys.entrySet()) {
                if (entry.getValue().equals(primaryKey)) {
                    return entry.getKey();
                }
            }
        }
        return null;
    }


    public synchronized void remove(T item) {
        String primarykey = getPrimaryKey(item);

        if (this.primaryKeys != null) {
            this.primaryKeys.remove(primarykey);
            if(this.primaryKeys.isEmpty()) {
                this.primaryKeys = null;
            } 
        }

        if (this.primaryKeysToGenerations != null) {
            this.primaryKeysToGenerations.remove(primarykey);
            if(this.primaryKeysToGenerations.isEmpty()) {
                this.primaryKeysToGenerations = null;
            } 
        }

        if (this.hasSeparateNaturalKeys){            
            String naturalkey = getNaturalKey(item);

            if (this.naturalKeysToPrimaryKeys != null) {
                // The natural key is recomputed from the item passed in, so the entry removed is
                // the one matching its current field values.
                this.naturalKeysToPrimaryKeys.remove(naturalkey);
                if (this.naturalKeysToPrimaryKeys.isEmpty()) {
                    this.naturalKeysToPrimaryKeys = null;
                }
            }
        }
    }



    public synchronized boolean containsPrimaryKey(String primarykey) {
        if(this.primaryKeys == null) {
            return false;
        }
        return this.primaryKeys.contains(primarykey);
    }




    public synchronized boolean containsNaturalKey(T item) {
        // Without separate natural keys this resolves to the item's own primary key, making the
        // check the same as containsPrimaryKey.
        String pk = getPrimaryKeyFromNatural(item);
        if (pk == null || this.primaryKeys == null) {
            return false;
        }
        return (this.primaryKeys.contains(pk));
    }



    public synchronized boolean contains(T item) {
        // Returns true if the item is known either by its primary key or by its natural key.
        return containsPrimaryKey(getPrimaryKey(item)) || containsNaturalKey(item);
    }

    
    
    public synchronized Long getGenerationFromPrimaryKey(String pk) {
        if(primaryKeysToGenerations == null) {
            return null;
        }
        return primaryKeysToGenerations.get(pk);
    }



    public synchronized String getPrimaryKeyFromNatural(T t) {
        if (false == this.hasSeparateNaturalKeys){
            return getPrimaryKey(t);
        }

        String naturalKey = getNaturalKey(t);
        if (null == naturalKey) {
            return null;
        }

        if (this.naturalKeysToPrimaryKeys != null && this.naturalKeysToPrimaryKeys.containsKey(naturalKey)) {
            return this.naturalKeysToPrimaryKeys.get(naturalKey);
        }
        
        return null;
    }



    /**
     * Gets the natural key as defined by this object's fields.  This is preferred since it
     * handles combination naturalKeys.
     * @param pojoInstance an object instance with field values from kind of which this was constructed
     * @return the key a concatenation of all the natural key fields
     */
    public synchronized String getNaturalKey(Object pojoInstance) {

        StringBuilder naturalKey = new StringBuilder();
        // Non-null field values are appended in list order with no separator, so values "x", null,
        // "z" give "xz", and "ab" plus "c" gives the same key as "a" plus "bc".
        for(Field f : this.naturalKeyFields){
            try{
                Object fObj = f.get(pojoInstance);
                
                if (null == fObj){
                    continue;
                }

                else {
                    naturalKey.append(fObj.toString());
                }
            }
            catch(IllegalAccessException e){
                // An unreadable field is logged and skipped, so the key is built from the
                // remaining fields.
                logger.log(Level.SEVERE,"can't get field " + f.getName(),e);
            }
        }
        // Never null; when every field is null or skipped, the result is an empty string.
        return naturalKey.toString();
    }



    private synchronized String getPrimaryKey(Object pojoInstance) {
        Object fieldValue = null;

        try {
            fieldValue = this.primaryKeyField.get(pojoInstance);
        }
        catch(IllegalAccessException e){
            logger.log(Level.SEVERE,"can't get field " + primaryKeyField.getName(),e);
        }

        // Null when the field holds null or could not be read.
        return (fieldValue == null) ? null : fieldValue.toString();
    }


}
