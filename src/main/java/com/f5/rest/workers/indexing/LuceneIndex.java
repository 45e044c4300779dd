/*
 * Keeps one open LuceneIndex per name in a static registry, writes through a single IndexWriter,
 * and reads through a SearcherManager bound to that writer. addDoc flattens a JSON document into
 * exact string terms, numeric double fields, a list of present paths and per-path sort values.
 * search parses an OData filter, applies an optional scope, sorts, and pages over the hits. Each
 * write schedules at most one delayed commit on the owner worker; commit and close cancel it, and
 * close also unregisters the index so that the next getLuceneIndex opens a new one.
 */
package com.f5.rest.workers.indexing;

import com.f5.rest.common.RestWorker;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimerTask;

import org.apache.lucene.analysis.core.KeywordAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.DoubleDocValuesField;
import org.apache.lucene.document.DoubleField;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.SortedDocValuesField;
import org.apache.lucene.document.StoredField;
import org.apache.lucene.document.StringField;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.SearcherManager;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.SortField;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.store.RAMDirectory;
import org.apache.lucene.util.BytesRef;
import org.apache.lucene.util.Version;

/**
 * A Lucene index of JSON documents, each under a unique string key.
 * <p>
 * Every primitive of a document is indexed under its slash-joined path (e.g. "a/b"; array
 * elements share their array's path): strings and booleans as exact terms, numbers, and strings in
 * ISO date-time form (as epoch milliseconds), as doubles. The first value of each path is also
 * kept for sorting. Filters are OData expressions (see ODataExpressionParser).
 * <p>
 * Changes are seen by searches at once; they are committed to disk by commit(), by close(), and a
 * few seconds after a change when the index has an owner worker.
 */
public class LuceneIndex {

    /**
     * Each document's key, indexed as an exact term for replace and delete and as sorted doc
     * values for the final tie-break.
     */
    static final String KEY_FIELD = "$key";
    static final String SOURCE_FIELD = "$source";
    /**
     * Holds the path of every non-null value of a document, so that filters can tell a missing or
     * null value from any other.
     */
    static final String FIELDS_FIELD = "$fields";
    /**
     * Numeric copies of a path go to the path plus "#n", so numbers from "a/b" land in "a/b#n" and
     * stay apart from its string terms.
     */
    private static final String NUMERIC_FIELD_SUFFIX = "#n";

    /**
     * Longer strings are indexed by their prefix: Lucene refuses terms over 32766 UTF-8 bytes.
     */
    private static final int MAX_TERM_CHARS = 8000;
    /**
     * Later writes within this delay share one pending commit.
     */
    private static final int COMMIT_DELAY_MILLIS = 5000;

    /**
     * Shared across callers so that one directory gets one IndexWriter, since Lucene's write lock
     * would refuse a second. Guarded by its own monitor.
     */
    private static final Map<String, LuceneIndex> OPEN_INDEXES = new HashMap<String, LuceneIndex>();

    private final String name;
    private final boolean isSourceStored;
    private final RestWorker owner;
    private final Directory directory;
    private final IndexWriter writer;
    private final SearcherManager searcherManager;
    private final IndexSchema schema = new IndexSchema();
    /**
     * The pending delayed commit, or null; guarded by this object's monitor.
     */
    private TimerTask commitTask;
    /**
     * Volatile so that the commit task, running on another thread, sees a close.
     */
    private volatile boolean isClosed;

    private LuceneIndex(String name, Directory directory, boolean isSourceStored, RestWorker owner) throws IOException {
        this.name = name;
        this.directory = directory;
        this.isSourceStored = isSourceStored;
        this.owner = owner;
        IndexWriterConfig config = new IndexWriterConfig(Version.LUCENE_4_10_4, new KeywordAnalyzer());
        // Appends to an index already in the directory, or creates one.
        config.setOpenMode(IndexWriterConfig.OpenMode.CREATE_OR_APPEND);
        this.writer = new IndexWriter(directory, config);
        // true applies deletes on refresh, so searches never see replaced or deleted documents,
        // even before a commit.
        this.searcherManager = new SearcherManager(this.writer, true, null);
    }

    /**
     * Opens the index in a directory, or returns the one already open there.
     *
     * @param directoryPath where the index lives; created if missing. With isInMemory, only a name.
     * @param isInMemory keep the index in memory only.
     * @param isSourceStored store each document's JSON, so that searches can return it.
     * @param owner schedules the delayed commits and logs; may be null.
     */
    public static LuceneIndex getLuceneIndex(String directoryPath, boolean isInMemory, boolean isSourceStored,
            RestWorker owner) throws IOException {
        // Registry key. The "memory:" prefix keeps an in-memory index apart from an on-disk one
        // with the same path.
        String name = (isInMemory ? "memory:" : "") + directoryPath;
        synchronized (OPEN_INDEXES) {
            LuceneIndex index = OPEN_INDEXES.get(name);
            if (index != null) {
                return index;
            }
            Directory directory;
            if (isInMemory) {
                directory = new RAMDirectory();
            } else {
                File file = new File(directoryPath);
                // Fails only when the path is not a directory and cannot be created.
                if (!file.isDirectory() && !file.mkdirs()) {
                    throw new IOException("cannot create index directory " + directoryPath);
                }
                directory = FSDirectory.open(file);
            }
            try {
                index = new LuceneIndex(name, directory, isSourceStored, owner);
            } catch (IOException ex) {
                // The directory is closed if the writer cannot be opened, so a failed open leaves
                // nothing open.
                directory.close();
                throw ex;
            }
            // Registered only after a successful open, so a failed open can be retried.
            OPEN_INDEXES.put(name, index);
            return index;
        }
    }

    /**
     * Adds the document, replacing any document with the same key.
     */
    public void addDoc(String key, JsonObject value) throws IOException {
        Document doc = new Document();
        doc.add(new StringField(KEY_FIELD, key, Field.Store.YES));
        doc.add(new SortedDocValuesField(KEY_FIELD, new BytesRef(key)));
        if (this.isSourceStored) {
            doc.add(new StoredField(SOURCE_FIELD, value.toString()));
        }
        // Fresh sets for each document, so "first value of a path" and presence are tracked within
        // this document only.
        addFields(doc, null, value, new HashSet<String>(), new HashSet<String>());
        // updateDocument removes every document with this key term and adds the new one, keeping
        // keys unique.
        this.writer.updateDocument(new Term(KEY_FIELD, key), doc);
        scheduleCommit();
    }

    public void deleteDoc(String key) throws IOException {
        // Deleting a key that is not there is not an error.
        this.writer.deleteDocuments(new Term(KEY_FIELD, key));
        scheduleCommit();
    }

    /**
     * Deletes every document the filter matches, within the scope if one is given.
     */
    public void deleteByQuery(String filter, Query scope) throws IOException {
        Query query = new ODataExpressionParser(this.schema, scope).toLuceneQuery(filter);
        this.writer.deleteDocuments(query);
        scheduleCommit();
    }

    public long getTotalDocumentCount() throws IOException {
        // Refreshes first so uncommitted writes are counted; numDocs leaves out deleted documents.
        this.searcherManager.maybeRefreshBlocking();
        IndexSearcher searcher = this.searcherManager.acquire();
        try {
            return searcher.getIndexReader().numDocs();
        } finally {
            // Each acquire is paired with a release in finally so that readers are not held open.
            this.searcherManager.release(searcher);
        }
    }

    /**
     * @param top the most keys to return; a negative value means all.
     * @param orderBy comma-separated paths, each optionally followed by asc or desc; when null, keys
     *            are returned in key order.
     * @return the keys of the matching documents, from the skip-th on.
     */
    public List<String> search(String filter, int top, int skip, String orderBy) throws IOException {
        return search(filter, null, top, skip, orderBy, false).keys;
    }

    /**
     * One page of a search.
     */
    static class SearchResult {
        int totalHits;
        final List<String> keys = new ArrayList<String>();
        /**
         * The stored JSON of each key, in the same order (null entries when not stored).
         */
        final List<String> sources = new ArrayList<String>();
    }

    SearchResult search(String filter, Query scope, int top, int skip, String orderBy, boolean isSourceRequired)
            throws IOException {
        Query query = new ODataExpressionParser(this.schema, scope).toLuceneQuery(filter);
        Sort sort = toSort(orderBy);
        // A negative skip is treated as 0.
        skip = Math.max(0, skip);
        SearchResult result = new SearchResult();

        this.searcherManager.maybeRefreshBlocking();
        IndexSearcher searcher = this.searcherManager.acquire();
        try {
            int maxDoc = searcher.getIndexReader().maxDoc();
            // Collects enough hits to cover skip plus top, capped at maxDoc; summing as long keeps
            // skip + top from overflowing an int. Example: skip 20, top 10 and maxDoc 1000 collect
            // 30 hits and return hits 20 to 29.
            long wanted = (top < 0) ? maxDoc : Math.min((long) skip + top, maxDoc);
            // At least one, because Lucene rejects a hit count of zero, which an empty index or
            // top 0 would otherwise give.
            int count = (int) Math.max(1, wanted);
            TopDocs hits = searcher.search(query, count, sort);
            // totalHits counts every match, including those past the collected page.
            result.totalHits = hits.totalHits;
            Set<String> fieldsToLoad = new HashSet<String>();
            fieldsToLoad.add(KEY_FIELD);
            if (isSourceRequired) {
                fieldsToLoad.add(SOURCE_FIELD);
            }
            ScoreDoc[] scoreDocs = hits.scoreDocs;
            // top 0 returns no keys but still reports totalHits; a skip past the collected hits
            // returns none.
            for (int i = skip; i < scoreDocs.length && (top < 0 || i < (long) skip + top); i++) {
                // Loads only the key and, when asked, the source, not every stored field.
                Document doc = searcher.doc(scoreDocs[i].doc, fieldsToLoad);
                result.keys.add(doc.get(KEY_FIELD));
                if (isSourceRequired) {
                    result.sources.add(doc.get(SOURCE_FIELD));
                }
            }
        } finally {
            this.searcherManager.release(searcher);
        }
        return result;
    }

    public void commit() throws IOException {
        synchronized (this) {
            // The pending delayed commit is cancelled because this commit covers its changes.
            if (this.commitTask != null && this.owner != null) {
                this.owner.cancelTask(this.commitTask);
            }
            this.commitTask = null;
        }
        // The commit runs outside this object's monitor, so scheduleCommit is not held up by it.
        this.writer.commit();
    }

    /**
     * Commits and closes the index; getLuceneIndex opens it anew afterwards.
     */
    public void close() throws IOException {
        // Set first so that a delayed commit failing on the closing writer is not logged.
        this.isClosed = true;
        synchronized (OPEN_INDEXES) {
            // Removes the entry only if it is this instance, so closing a stale instance does not
            // drop a newer index.
            if (OPEN_INDEXES.get(this.name) == this) {
                OPEN_INDEXES.remove(this.name);
            }
        }
        // The nested finally blocks close the writer and then the directory even if an earlier
        // step throws; an exception from a later close replaces an earlier one.
        try {
            commit();
            this.searcherManager.close();
        } finally {
            try {
                this.writer.close();
            } finally {
                this.directory.close();
            }
        }
    }

    /**
     * At most one commit is pending at a time. Without an owner nothing is scheduled, and changes
     * reach disk only through commit or close.
     */
    private synchronized void scheduleCommit() {
        if (this.owner == null || this.commitTask != null) {
            return;
        }
        this.commitTask = this.owner.scheduleTaskOnce(new Runnable() {
            @Override
            public void run() {
                synchronized (LuceneIndex.this) {
                    // Cleared before committing, so writes that arrive during the commit schedule
                    // a new one instead of being left uncommitted.
                    LuceneIndex.this.commitTask = null;
                }
                try {
                    LuceneIndex.this.writer.commit();
                } catch (Exception ex) {
                    // a closed index has nothing left to commit
                    if (!LuceneIndex.this.isClosed) {
                        LuceneIndex.this.owner.getLogger().warningFmt("index commit failed for %s: %s",
                                LuceneIndex.this.name, ex);
                    }
                }
            }
        }, COMMIT_DELAY_MILLIS);
    }

    /**
     * Walks the JSON depth-first, joining object keys with '/'. Arrays recurse with the same path,
     * so {"a":{"b":[1,2]}} indexes a/b twice and only 1 gets a sort value. Nulls, and a bare
     * primitive with no path, add nothing.
     */
    private void addFields(Document doc, String path, JsonElement element, Set<String> sortedPaths,
            Set<String> presentPaths) {
        if (element == null || element.isJsonNull()) {
            return;
        }
        if (element.isJsonObject()) {
            for (Map.Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet()) {
                String childPath = (path == null) ? entry.getKey() : path + "/" + entry.getKey();
                addFields(doc, childPath, entry.getValue(), sortedPaths, presentPaths);
            }
            return;
        }
        if (element.isJsonArray()) {
            JsonArray array = element.getAsJsonArray();
            for (JsonElement child : array) {
                addFields(doc, path, child, sortedPaths, presentPaths);
            }
            return;
        }
        if (path == null) {
            return;
        }
        // $fields gets each path once, even when an array repeats it.
        if (presentPaths.add(path)) {
            doc.add(new StringField(FIELDS_FIELD, path, Field.Store.NO));
        }
        // only the first value of a path is sortable
        boolean isSorted = sortedPaths.add(path);
        JsonPrimitive primitive = element.getAsJsonPrimitive();
        // Numbers are indexed only as doubles, with no string term.
        if (primitive.isNumber()) {
            addNumber(doc, path, primitive.getAsDouble(), isSorted);
            return;
        }
        // Booleans and strings become exact terms, with booleans as "true" or "false".
        String value = truncateTerm(primitive.getAsString());
        doc.add(new StringField(path, value, Field.Store.NO));
        if (isSorted) {
            doc.add(new SortedDocValuesField(path, new BytesRef(value)));
        }
        // A string that parses as an instant is also indexed as a double of epoch milliseconds, so
        // dates sort by time.
        if (primitive.isString()) {
            Long millis = ODataExpressionParser.parseInstantMillis(value);
            if (millis != null) {
                addNumber(doc, path, millis.doubleValue(), isSorted);
            }
        }
    }

    private static void addNumber(Document doc, String path, double value, boolean isSorted) {
        String field = numericField(path);
        doc.add(new DoubleField(field, value, Field.Store.NO));
        if (isSorted) {
            doc.add(new DoubleDocValuesField(field, value));
        }
    }

    /**
     * Values of a path sort numerically first (numbers and dates), then as strings; documents
     * without the path come last. Ties are broken by key.
     */
    private static Sort toSort(String orderBy) {
        // Each clause adds a numeric sort field and then a string sort field on its path, and the
        // key always breaks ties last. Example: "name desc, id" gives name#n desc, name desc, id#n
        // asc, id asc, $key asc.
        List<SortField> sortFields = new ArrayList<SortField>();
        if (orderBy != null) {
            for (String clause : orderBy.split(",")) {
                String[] parts = clause.trim().split("\\s+");
                // Empty clauses, such as the middle one in "a,,b", are skipped.
                if (parts.length == 0 || parts[0].isEmpty()) {
                    continue;
                }
                // More than two words, or a second word other than asc or desc in any case, is
                // rejected.
                if (parts.length > 2 || (parts.length == 2 && !parts[1].equalsIgnoreCase("asc")
                        && !parts[1].equalsIgnoreCase("desc"))) {
                    throw new IllegalArgumentException("invalid $orderby clause: " + clause);
                }
                boolean isDescending = parts.length == 2 && parts[1].equalsIgnoreCase("desc");
                SortField numeric = new SortField(numericField(parts[0]), SortField.Type.DOUBLE, isDescending);
                // Missing values are placed past the far end in the sort direction, so documents
                // without the path come last whether ascending or descending.
                numeric.setMissingValue(isDescending ? Double.NEGATIVE_INFINITY : Double.POSITIVE_INFINITY);
                sortFields.add(numeric);
                SortField string = new SortField(parts[0], SortField.Type.STRING, isDescending);
                string.setMissingValue(isDescending ? SortField.STRING_FIRST : SortField.STRING_LAST);
                sortFields.add(string);
            }
        }
        sortFields.add(new SortField(KEY_FIELD, SortField.Type.STRING));
        return new Sort(sortFields.toArray(new SortField[sortFields.size()]));
    }

    static String numericField(String path) {
        return path + NUMERIC_FIELD_SUFFIX;
    }

    /**
     * 8000 chars take at most 24000 UTF-8 bytes, within Lucene's term limit. Two longer strings
     * that share their first 8000 chars index the same term.
     */
    static String truncateTerm(String value) {
        return (value.length() > MAX_TERM_CHARS) ? value.substring(0, MAX_TERM_CHARS) : value;
    }
}
