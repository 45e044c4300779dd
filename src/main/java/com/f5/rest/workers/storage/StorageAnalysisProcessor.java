/*
 * Runs as a storage scan: processItem is called once per stored document and sorts it into a
 * per-collection AnalysisItem, judged against a snapshot of the current generations taken at
 * construction. close runs once, after the last item. It sorts the collections, fills
 * taskItem.analysis if asked, writes the CSV file and closes it. Both methods are synchronized, so
 * items may arrive from several threads while the collections map is shared.
 */
package com.f5.rest.workers.storage;

import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Sums up the stored documents per collection (the key's parent, as given by
 * StorageUtils.getParentCollection). The result is written as CSV to the given path, and when the
 * task asks for numCollections, the first that many collections are put in taskItem.analysis.
 * Collections are sorted by sortKey, the name of an AnalysisItem field: storageKey ascending, any
 * other field descending. The default is documentCount.
 */
class StorageAnalysisProcessor implements StorageDatabaseProcessor {
    private static final String DEFAULT_SORT_KEY = "documentCount";
    private static final String CSV_HEADER =
            "storageKey,liveKeyCount,deletedKeyCount,liveValueSize,archiveValueSize,documentCount\n";

    /**
     * Fixed at construction, so documents written during the scan are judged against the
     * generations of that moment.
     */
    private final Map<String, Long> generationMap;
    private final Comparator<StorageTaskItemState.AnalysisItem> comparator;
    /**
     * A TreeMap keeps the collections in key order. Collections.sort is stable, so collections
     * that tie on the sort field stay in ascending key order.
     */
    private final Map<String, StorageTaskItemState.AnalysisItem> collections =
            new TreeMap<String, StorageTaskItemState.AnalysisItem>();
    /**
     * Null when no pathname was given, or once close has written or given up on the file.
     */
    private Writer writer;

    /**
     * @param pathname             the CSV file to write, or null for no file
     * @param sortKey              the AnalysisItem field to sort by, or null for the default
     * @param currentGenerationMap the current generations, copied here
     * @throws Exception if the sort key is unknown or the file cannot be created
     */
    public StorageAnalysisProcessor(String pathname, String sortKey,
            GenerationMap currentGenerationMap) throws Exception {
        // The comparator is built before the file is opened, so a bad sort key throws before any
        // file is created.
        this.comparator = getComparator((sortKey == null) ? DEFAULT_SORT_KEY : sortKey);
        this.generationMap = currentGenerationMap.cloneMap();
        if (pathname != null) {
            this.writer = new OutputStreamWriter(new FileOutputStream(pathname),
                    StandardCharsets.UTF_8);
        }
    }

    private static Comparator<StorageTaskItemState.AnalysisItem> getComparator(
            final String sortKey) {
        // The key is checked here, once, so a bad name fails at construction and is never silently
        // treated as documentCount when comparing.
        switch (sortKey) {
        case "storageKey":
        case "liveKeyCount":
        case "deletedKeyCount":
        case "liveValueSize":
        case "archiveValueSize":
        case "documentCount":
            break;
        default:
            throw new IllegalArgumentException("invalid sortKey: " + sortKey);
        }

        return new Comparator<StorageTaskItemState.AnalysisItem>() {
            @Override
            public int compare(StorageTaskItemState.AnalysisItem a,
                    StorageTaskItemState.AnalysisItem b) {
                switch (sortKey) {
                case "storageKey":
                    return a.storageKey.compareTo(b.storageKey);
                case "liveKeyCount":
                    // The arguments are swapped so larger counts come first; only storageKey sorts
                    // ascending.
                    return Integer.compare(b.liveKeyCount, a.liveKeyCount);
                case "deletedKeyCount":
                    return Integer.compare(b.deletedKeyCount, a.deletedKeyCount);
                case "liveValueSize":
                    return Long.compare(b.liveValueSize, a.liveValueSize);
                case "archiveValueSize":
                    return Long.compare(b.archiveValueSize, a.archiveValueSize);
                default:
                    // After the check above, only documentCount reaches this branch.
                    return Integer.compare(b.documentCount, a.documentCount);
                }
            }
        };
    }

    /**
     * A document with a body at the key's current generation is live; a deletion marker at the
     * current (negated) generation counts as a deleted key; any other body is archive.
     */
    @Override
    public synchronized void processItem(StorageOperation operation) {
        String storageKey = operation.getKey();
        // All generations and markers of a key fall into the collection of the key's parent.
        String collectionKey = StorageUtils.getParentCollection(storageKey);
        StorageTaskItemState.AnalysisItem item = this.collections.get(collectionKey);
        if (item == null) {
            item = new StorageTaskItemState.AnalysisItem();
            item.storageKey = collectionKey;
            this.collections.put(collectionKey, item);
        }

        // Every document is counted here, live, archive or deletion marker alike.
        item.documentCount++;
        Long currentGeneration = this.generationMap.get(storageKey);
        long generation = operation.getGeneration();
        byte[] body = operation.getBody();
        if (body != null) {
            // The Long is unboxed only after the null check. With a current generation of 5, a
            // body at generation 5 is live and a body at generation 3 is archive. A key missing
            // from the snapshot is always archive.
            if (currentGeneration != null && currentGeneration == generation) {
                item.liveKeyCount++;
                item.liveValueSize += body.length;
            }
            else {
                item.archiveValueSize += body.length;
            }
        }
        else if (currentGeneration != null && currentGeneration == -generation) {
            item.deletedKeyCount++;
        }
        // Every item is completed, never failed, so the scan goes on whatever the document holds.
        operation.complete();
    }

    @Override
    public synchronized void close(StorageTaskItemState taskItem) throws Exception {
        // The values are copied into a list so that sorting leaves the map untouched.
        List<StorageTaskItemState.AnalysisItem> items =
                new ArrayList<StorageTaskItemState.AnalysisItem>(this.collections.values());
        Collections.sort(items, this.comparator);

        if (taskItem.numCollections != null) {
            // The count is clamped into 0..size. With 3 collections, a numCollections of 10 gives
            // 3 and -1 gives 0.
            int count = Math.max(0, Math.min(taskItem.numCollections, items.size()));
            // toArray copies the first count items, so the analysis array does not depend on the
            // list.
            taskItem.analysis = items.subList(0, count)
                    .toArray(new StorageTaskItemState.AnalysisItem[count]);
        }

        // Without a file, close only fills analysis. A second close also returns here, because the
        // writer was set to null.
        if (this.writer == null) {
            return;
        }
        try {
            this.writer.write(CSV_HEADER);
            for (StorageTaskItemState.AnalysisItem item : items) {
                this.writer.write(String.format("%s,%s,%s,%s,%s,%s\n", csvField(item.storageKey),
                        item.liveKeyCount, item.deletedKeyCount, item.liveValueSize,
                        item.archiveValueSize, item.documentCount));
            }
            // Closing flushes the buffered CSV; the writer is set to null so later calls skip the
            // file.
            this.writer.close();
            this.writer = null;
        } catch (Exception ex) {
            // On a write failure the stream is still closed and the writer dropped before the
            // exception goes to the caller.
            StorageUtils.quietClose(this.writer);
            this.writer = null;
            throw ex;
        }
    }

    /**
     * Quote a field that holds a comma, quote or line break, doubling its quotes.
     */
    private static String csvField(String value) {
        // A plain key is returned unchanged. a,b becomes "a,b", and say"x becomes "say""x" with
        // its quote doubled.
        if (value.indexOf(',') < 0 && value.indexOf('"') < 0 && value.indexOf('\n') < 0
                && value.indexOf('\r') < 0) {
            return value;
        }
        return "\"" + value.replace("\"", "\"\"") + "\"";
    }
}
