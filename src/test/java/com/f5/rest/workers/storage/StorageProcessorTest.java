/*
 * Drives the storage processors directly, without a host. set sends one write, where a null body
 * means a deletion marker, and asserts that no failure was recorded. Recorder collects every
 * completion. The Lucene test writes, closes and reopens the store on the same folder, then reads
 * back generations and a body. The in-memory test iterates a key prefix and checks what each
 * callback carries.
 */
package com.f5.rest.workers.storage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The storage back ends: the Lucene store keeps its documents across a close and reopen (a host
 * restart), and iteration reports a deletion marker with no body.
 */
public class StorageProcessorTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Records the operations a call completes or fails with. */
    private static class Recorder extends StorageRequestCompletion {
        final List<StorageOperation> completed = new ArrayList<StorageOperation>();
        Exception failure;

        @Override
        public void completed(StorageOperation operation) {
            // A completion without a key is recorded as null, which marks the end of an iteration.
            // All other completions are stored as clones.
            this.completed.add(operation.getKey() == null ? null : operation.clone());
        }

        @Override
        public void failed(Exception exception, StorageOperation operation) {
            this.failure = exception;
        }
    }

    private static void set(StorageRequestProcessor processor, String key, long generation, String body) {
        Recorder recorder = new Recorder();
        processor.sendSet(StorageOperation.create().setKey(key, generation)
                .setBody(body == null ? null : body.getBytes(StandardCharsets.UTF_8)).setCompletion(recorder), false);
        // The recorder is checked right after sendSet returns, so the test expects any failure to
        // have been reported by then.
        assertNull(recorder.failure);
    }

    @Test
    public void luceneStoreSurvivesReopen() throws Exception {
        String directory = this.folder.newFolder("storage").getPath();
        LuceneStorageRequestProcessor store = new LuceneStorageRequestProcessor(directory, null);
        set(store, "test/a", 1, "{\"v\":1}");
        set(store, "test/a", 2, "{\"v\":2}");
        set(store, "test/b", 1, "{\"v\":3}");
        set(store, "test/b", 2, null);
        // Key test/b now ends with a null-body write at generation 2, its deletion marker.
        store.close();

        store = new LuceneStorageRequestProcessor(directory, null);
        try {
            GenerationMap generations = new GenerationMap();
            // initialize fills the map from what the reopened store holds.
            store.initialize(generations);
            assertEquals(Long.valueOf(2), generations.get("test/a"));
            // The marker comes back as the negated generation, -2, while test/a keeps its live
            // generation 2.
            assertEquals(Long.valueOf(-2), generations.get("test/b"));

            Recorder recorder = new Recorder();
            store.sendGet(StorageOperation.create().setKey("test/a", 2).setCompletion(recorder));
            // completed.get(0) holds the clone delivered by the get, read right after the call.
            // Its body is the generation 2 value.
            assertEquals("{\"v\":2}", new String(recorder.completed.get(0).getBody(), StandardCharsets.UTF_8));
        } finally {
            store.close();
        }
    }

    @Test
    public void inMemoryIterationReportsMarkerWithoutBody() {
        InMemoryStorageRequestProcessor store = new InMemoryStorageRequestProcessor();
        set(store, "test/a", 1, "{\"v\":1}");
        set(store, "test/a", 2, null);

        Recorder recorder = new Recorder();
        store.iterate("test", true, recorder);
        // There are three callbacks: generation 1 with its body, generation 2 as the marker, then
        // a keyless one recorded as null.
        assertEquals(3, recorder.completed.size());
        assertArrayEquals("{\"v\":1}".getBytes(StandardCharsets.UTF_8), recorder.completed.get(0).getBody());
        assertEquals(2, recorder.completed.get(1).getGeneration());
        assertNull(recorder.completed.get(1).getBody());
        assertNull(recorder.completed.get(2));
    }
}
