/*
 * Writes a storage dump as one JSON array, optionally gzipped. The constructor opens the file and
 * writes one entry per generation counter. processItem is then called for each item and appends
 * its key, generation and raw body. close must come last: it writes a final null element and the
 * closing bracket, so the array ends after the trailing comma of the last entry.
 */
package com.f5.rest.workers.storage;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

/**
 * Dump storage items as JSON to a file
 *
 */
class DumpStorageRequestProcessor implements StorageDatabaseProcessor {
    private OutputStream ostream;

    /**
     * Create request processor.
     *
     * @param filename             Name of file to write
     * @param doCompress           Set to true if output should be gzipped
     * @param currentGenerationMap Generation counters
     * @throws Exception
     */
    public DumpStorageRequestProcessor(String filename,
                                       boolean doCompress,
                                       GenerationMap currentGenerationMap)
            throws Exception {
        try {
            this.ostream = new FileOutputStream(filename);
            if (doCompress) {
                // Wrapping the file stream means every later write is compressed, and closing
                // ostream closes the file through the gzip layer.
                this.ostream = new GZIPOutputStream(ostream);
            }

            // Write current generation counts
            ostream.write("[\n".getBytes());
            // Each counter becomes an object such as {"key":"a", "current":5}, and every object
            // ends with a comma that a later entry or the final null follows.
            for (Map.Entry<String, Long> entry : currentGenerationMap.cloneMap().entrySet()) {
                String text = String.format(" {\"key\":\"%s\", \"current\":%s},\n",
                        entry.getKey(),
                        entry.getValue()
                );
                ostream.write(text.getBytes());
            }

        } catch (Exception ex) {
            // If any write fails, the stream opened so far is closed before the exception
            // propagates, so the constructor never returns with an open file.
            StorageUtils.quietClose(ostream);
            throw ex;
        }
    }

    @Override
    public void processItem(StorageOperation operation) {
        try {
            // Ignore empty body, a.k.a deleted items
            if (operation.getBody() != null) {
                String header = String.format(" {\"key\":\"%s\", \"generation\":%s, \"value\":\n",
                        operation.getKey(),
                        operation.getGeneration()
                );
                ostream.write(header.getBytes());
                // The body bytes are copied as they are, so the dump is valid JSON only if each
                // body is itself a JSON value.
                ostream.write(operation.getBody());
                ostream.write("\n },\n".getBytes());
            }
            operation.complete();
        } catch (Exception ex) {
            // Write errors are reported through the operation rather than thrown, so iteration
            // over the other items can continue.
            operation.fail(ex);
        }
    }

    @Override
    public void close(StorageTaskItemState taskItem) throws IOException {
        try {
            // The null element follows the comma left by the last entry. It is written before
            // close so that the gzip trailer, if any, comes after it.
            ostream.write(" null\n]\n".getBytes());
            ostream.close();
            ostream = null;
        } catch (IOException ex) {
            StorageUtils.quietClose(ostream);
            throw ex;
        }
    }
}
