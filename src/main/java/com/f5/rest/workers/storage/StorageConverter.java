package com.f5.rest.workers.storage;

import com.f5.rest.common.RestLogger;
import com.f5.rest.common.WellKnownPorts;

import java.io.File;
import java.util.concurrent.TimeUnit;

/**
 * This class is responsible for handling a storage directory left behind
 * in an obsolete format, so that the current (Lucene) format can be used.
 */
public class StorageConverter {

    private static final RestLogger LOGGER = new RestLogger(StorageConverter.class, "");

    // Old LevelDB files are recognized based on the "CURRENT" file
    private static final String LEVELDB_MARKER = "CURRENT";

    // Current Lucene files are recognized based on the "segments.gen" file
    private static final String LUCENE_MARKER = "segments.gen";

    /**
     * The Lucene marker is checked first, so a directory holding both markers is treated as
     * current and left untouched.
     */
    public static void convert(String storageDirectory) throws Exception {
        // If there is a marker recognized by the current implementation, we're done
        File marker = new File(storageDirectory, LUCENE_MARKER);
        if (marker.exists()) {
            return;
        }
        
        // If there is no marker recognized by older implementations, we're done
        marker = new File(storageDirectory, LEVELDB_MARKER);
        // A new or empty directory has neither marker and is left alone.
        if (!marker.exists()) {
            return;
        }
        
        // Handle conversion based on product type
        String product = WellKnownPorts.getLocalProductDescription();
        // The product must match "BIG-IP" exactly; any other value, including null, takes the
        // failure path.
        if ("BIG-IP".equals(product)) {
            convertBigIpStorage(storageDirectory);
        } else {
            /*
             * Other products cannot be converted here; fail after a delay.
             */
            String error = "Fatal error: Storage directory " + storageDirectory
                    + " is in an obsolete format! You cannot upgrade directly to this version of "
                    + product + "! Please upgrade to an earlier version, which will convert storage to the modern format."
                    ;
            LOGGER.severeFmt(error);
            LOGGER.info("Sleep for five minutes, then restart restjavad....");
            // The caller is blocked for the full five minutes before the exception is thrown.
            TimeUnit.MINUTES.sleep(5);
            throw new Exception(error);
        }
    }

    private static void convertBigIpStorage(String storageDirectory) throws Exception {
        /*
         * Old LevelDB files are not migrated; all files in the storage directory
         * are deleted instead.
         */
        LOGGER.infoFmt("Deleting old REST storage files from %s...", storageDirectory);
        // The LevelDB marker is deleted with everything else, so a later convert call finds no
        // marker and returns.
        for (File file : new File(storageDirectory).listFiles()) {
            LOGGER.fineFmt("rm %s", file);
            file.delete();
        }
    }

}
