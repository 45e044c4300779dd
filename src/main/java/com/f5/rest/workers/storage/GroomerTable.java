package com.f5.rest.workers.storage;

import com.f5.rest.common.RestLogger;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileReader;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicLong;

/**
 * the common definition of groomer table to be
 * used by GroomerWorker, StorageWorker and
 * QuotaRestHelper
 */
public class GroomerTable {
    private static final RestLogger LOGGER = new RestLogger(GroomerTable.class, "");

    /**
     * Default low-water mark when only one quota is given, e.g. "10G" gives hi 10000000000 and lo
     * 7500000000.
     */
    private static final double LO_WATER_RATIO = 0.75;

    // Groomer rows sorted by storage key
    private GroomerRow[] data;

    // count of the resources managed by the groomer
    private int resourceCount;

    /**
     * default ctor
     */
    public GroomerTable() {

    }

    /**
     * construct with a json configuration file
     *
     * Example:
     * <pre>
     * {
     * "storage*": ["10G", "7G"],
     * "storage/applications/*": "10G",
     * "fastpath/secrets/*": "1M",
     * }
     * </pre>
     *
     * @param filename a json file to defined the quota setting
     */
    public GroomerTable(String filename) throws Exception {
        // With no file, data stays null: lookups return 0 or null, and addDelta only counts
        // resources.
        if (filename == null || !new File(filename).exists()) {
            return;
        }
        SortedSet<GroomerRow> rowSet = new TreeSet<>();
        JsonParser parser = new JsonParser();
        FileReader reader = null;
        JsonElement root = null;
        try {
            reader = new FileReader(filename);
            // A parse error propagates out of the constructor after the reader is closed.
            root = parser.parse(reader);
        } finally {
            StorageUtils.quietClose(reader);
        }

        JsonObject joConfig = root.getAsJsonObject();
        for (Map.Entry<String, JsonElement> entry : joConfig.entrySet()) {
            GroomerRow groomerRow = new GroomerRow();
            String name = entry.getKey();
            try {
                groomerRow.storageKey = name;
                int length = name.length();
                // A trailing '*' marks a prefix row: "storage*" is stored as key "storage" with
                // isWildcard set. An empty name throws here and is skipped as invalid.
                if (name.charAt(length - 1) == '*') {
                    groomerRow.storageKey = name.substring(0, length - 1);
                    groomerRow.isWildcard = true;
                }
                JsonElement element = entry.getValue();
                // A two-element array gives explicit hi and lo marks. Anything else must read as a
                // single quota string, or the row is logged and skipped.
                if (element.isJsonArray() && element.getAsJsonArray().size() == 2) {
                    JsonArray arr = element.getAsJsonArray();
                    groomerRow.hiWater = parseQuota(arr.get(0).getAsString());
                    groomerRow.loWater = parseQuota(arr.get(1).getAsString());
                } else {
                    String quota = element.getAsString();
                    groomerRow.hiWater = parseQuota(quota);
                    groomerRow.loWater = (long) (LO_WATER_RATIO * groomerRow.hiWater);
                }
            } catch (Exception ex) {
                LOGGER.warningFmt("invalid row: %s", name);
                continue;
            }

            groomerRow.currentSize = new AtomicLong();
            // The set keeps only one of rows that compare equal. addDelta relies on the resulting
            // array being in ascending storage-key order.
            rowSet.add(groomerRow);
            LOGGER.infoFmt("%s hi=%s lo=%s", name, groomerRow.hiWater, groomerRow.loWater);
        }

        // With no valid rows, data stays null rather than an empty array.
        if (rowSet.size() > 0) {
            this.data = rowSet.toArray(new GroomerRow[rowSet.size()]);
        }
    }

    /**
     * Accepts digits with an optional single trailing k, m or g (any case) as a decimal
     * multiplier: "7G" gives 7000000000. An empty string gives 0. "1.5G" or "G7" throws.
     */
    private long parseQuota(String quota) {
        long value = 0;
        int length = quota.length();
        int idx = 0;
        while (idx < length) {
            char ch = quota.charAt(idx);
            if (ch >= '0' && ch <= '9') {
                value = value * 10 + (ch - '0');
                idx++;
            } else if ((idx + 1) == length) {
                if (ch == 'k' || ch == 'K') {
                    return value * 1000; // decimal factor 1000
                } else if (ch == 'm' || ch == 'M') {
                    return value * 1000000;
                } else if (ch == 'g' || ch == 'G') {
                    return value * 1000000000;
                } else {
                    throw new NumberFormatException(quota);
                }
            } else {
                throw new NumberFormatException(quota);
            }
        }

        return value;
    }

    /**
     * Update internal state based on changes to the table from an
     * insert or update to a resource in storage
     *
     * @param storageKey storage key of updated resource
     * @param delta      document size or negative for delete
     */
    public void addDelta(String storageKey, long delta) {
        // The resource count changes by one per insert or delete, whether or not any row matches.
        // A zero delta leaves it unchanged.
        if (delta > 0) {
            resourceCount++;
        }
        if (delta < 0) {
            resourceCount--;
        }

        if (this.data == null || delta == 0) {
            return;
        }
        int keyLength = storageKey.length();
        for (GroomerRow groomerRow : this.data) {
            int rowkeyLength = groomerRow.storageKey.length();
            // Compares only the first rowkeyLength characters. Key "storage/x" against row
            // "storage" compares "storage".
            String keyPrefix = (keyLength <= rowkeyLength) ? storageKey : storageKey.substring(0, rowkeyLength);

            int result = keyPrefix.compareTo(groomerRow.storageKey);
            // Rows are ascending, so once the key sorts before a row, no later row can match. A
            // positive result moves on to the next row.
            if (result <= 0) {
                if (result < 0) {
                    return;
                }
                // An equal prefix counts for a wildcard row, or for an exact row only when the
                // whole key is equal.
                if (groomerRow.isWildcard || (keyLength == rowkeyLength)) {
                    groomerRow.currentSize.addAndGet(delta);
                }
            }
        }
    }

    /**
     * getter for the internal groomer row array
     *
     * @return GroomerRow[]
     */
    public GroomerRow[] getTable() {
        return this.data;
    }

    /**
     * return the groomer entry for the storage content
     *
     * @return the wildcard row with an empty storage key, or null if none
     */
    protected GroomerRow getStorageGroomerRow() {
        if (this.data != null) {
            for (GroomerRow groomerRow : this.data) {
                // This is the row configured with the name "*" alone.
                if (groomerRow.storageKey.isEmpty() && groomerRow.isWildcard) {
                    return groomerRow;
                }
            }
        }
        return null;
    }

    /**
     * get the current data set size for the incoming storageKey
     *
     * @param storageKey the storage key to be checked
     * @return current size for the incoming storageKey. 0 if no row matches
     */
    protected long getDataSetSize(String storageKey) {
        if (this.data == null) {
            return 0;
        }
        for (GroomerRow groomerRow : this.data) {
            // Exact match against the stored row key, which excludes any trailing '*'.
            if (groomerRow.storageKey.equals(storageKey)) {
                return groomerRow.currentSize.get();
            }
        }
        return 0;
    }

    /**
     * a utility function to be used by the test code
     *
     * @param newdata GroomerRow array to be used in the groomer table
     */
    public void setTable(GroomerRow[] newdata) {
        // Callers must supply rows in ascending key order with currentSize set, as addDelta
        // expects both.
        this.data = newdata;
    }

    /**
     * @return the resourceCount
     */
    public int getResourceCount() {
        return resourceCount;
    }
}
