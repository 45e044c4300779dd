/*
 * Exercises a LuceneIndex kept in a per-test temporary folder. setUp fills it with five JSON
 * documents whose key order runs opposite to their rank order. Each test then queries or changes
 * the index through search, addDoc, deleteDoc, deleteByQuery and commit. tearDown closes whichever
 * index instance the test left in the field, including one a test reopened.
 */
package com.f5.rest.workers.indexing;

import static org.junit.Assert.assertEquals;

import com.google.gson.JsonParser;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LuceneIndexTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private String directory;
    private LuceneIndex index;

    @Before
    public void setUp() throws Exception {
        this.directory = this.folder.newFolder("index").getPath();
        // The TemporaryFolder rule gives each test a fresh folder, so no test sees documents
        // another one wrote.
        this.index = LuceneIndex.getLuceneIndex(this.directory, false, false, null);
        // keys in reverse order of rank, so that key order and rank order differ
        String[] names = { "e", "d", "c", "b", "a" };
        for (int i = 0; i < names.length; i++) {
            // For i = 0 this adds k5 with rank 0, name e, time 2020-01-01 and group even. For i =
            // 4 it adds k1 with rank 4, name a, time 2020-01-05 and group even. That leaves only
            // k4 and k2 in the odd group.
            add("k" + (names.length - i), "{rank:" + i + ", name:'" + names[i] + "', time:'2020-01-0" + (i + 1)
                    + "T00:00:00Z', group:'" + (i % 2 == 0 ? "even" : "odd") + "'}");
        }
    }

    @After
    public void tearDown() throws Exception {
        this.index.close();
    }

    private void add(String key, String json) throws Exception {
        this.index.addDoc(key, JsonParser.parseString(json).getAsJsonObject());
    }

    @Test
    public void pagesAndOrders() throws Exception {
        // no order: key order
        assertEquals(Arrays.asList("k1", "k2", "k3", "k4", "k5"), this.index.search(null, -1, 0, null));
        // A bare field name sorts ascending: ranks 0, 1 and 2 belong to k5, k4 and k3, and the
        // limit of 3 cuts off the rest.
        assertEquals(Arrays.asList("k5", "k4", "k3"), this.index.search(null, 3, 0, "rank"));
        // Skipping 2 and taking 2 gives ranks 2 and 3, which are keys k3 and k2.
        assertEquals(Arrays.asList("k3", "k2"), this.index.search(null, 2, 2, "rank asc"));
        // Time ascending puts k1, dated January 5, last, so skipping 4 leaves only it.
        assertEquals(Arrays.asList("k1"), this.index.search(null, 10, 4, "time"));
        // Skipping all 5 documents yields an empty list rather than an error.
        assertEquals(Arrays.asList(), this.index.search(null, 10, 5, "rank"));
        assertEquals(Arrays.asList("k5", "k4"), this.index.search(null, 2, 0, "name desc"));
        // Sort keys apply left to right. The odd group comes first (k4 rank 1, then k2 rank 3),
        // followed by the even group ordered by rank.
        assertEquals(Arrays.asList("k4", "k2", "k5", "k3", "k1"), this.index.search(null, -1, 0, "group desc, rank"));
        // The filter keeps the even documents above rank 0, which are k3 and k1, and then orders
        // them by time.
        assertEquals(Arrays.asList("k3", "k1"), this.index.search("group eq 'even' and rank gt 0", 5, 0, "time"));
    }

    @Test
    public void countsReplacesAndDeletes() throws Exception {
        assertEquals(5, this.index.getTotalDocumentCount());
        // Adding an existing key replaces its document. The count stays 5, and the old name 'a' no
        // longer matches anything.
        add("k1", "{rank:9, name:'z', time:'2021-01-01T00:00:00Z', group:'odd'}");
        assertEquals(5, this.index.getTotalDocumentCount());
        assertEquals(Arrays.asList("k1"), this.index.search("name eq 'z'", 5, 0, null));
        assertEquals(Arrays.asList(), this.index.search("name eq 'a'", 5, 0, null));

        this.index.deleteDoc("k2");
        // The count reflects the delete even though nothing has been committed.
        assertEquals(4, this.index.getTotalDocumentCount());

        // The remaining documents are k1 (2021), k3, k4 and k5. The inclusive bound removes k5
        // (January 1) and k4 (January 2).
        this.index.deleteByQuery("time le datetimeoffset'2020-01-02T00:00:00Z'", null);
        assertEquals(Arrays.asList("k1", "k3"), this.index.search(null, -1, 0, null));
        assertEquals(2, this.index.getTotalDocumentCount());
    }

    @Test
    public void keepsCommittedDocumentsAcrossReopen() throws Exception {
        this.index.deleteDoc("k5");
        // The delete is committed before close. Reopening the same directory must then show 4
        // documents, with rank 1 still mapping to k4.
        this.index.commit();
        this.index.close();
        // The reassigned instance is the one tearDown closes.
        this.index = LuceneIndex.getLuceneIndex(this.directory, false, false, null);
        assertEquals(4, this.index.getTotalDocumentCount());
        assertEquals(Arrays.asList("k4"), this.index.search("rank eq 1", 1, 0, null));
    }
}
