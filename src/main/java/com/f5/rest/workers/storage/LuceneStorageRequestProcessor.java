/*
 * Stores byte values in a Lucene index on disk, one document per storage key and generation, and
 * feeds the size of each added or deleted document to the groomer table as a delta. Writes go
 * through the single IndexWriter. Reads go through a SearcherManager, which every request except
 * initialize refreshes first so that adds and deletes made since the last refresh are visible.
 * initialize scans the live documents to fill the generation map and groomer table, then starts
 * the periodic commit. Lock counts sent for items that are not yet stored are held in memory and
 * attached when the item is set.
 */
package com.f5.rest.workers.storage;

import com.f5.rest.common.RestFileHelper;
import com.f5.rest.common.RestHelper;
import com.f5.rest.common.RestLogger;
import com.f5.rest.common.RestThreadManager;
import com.f5.rest.common.WellKnownPorts;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.core.WhitespaceAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.LongField;
import org.apache.lucene.document.StoredField;
import org.apache.lucene.document.StringField;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.IndexableField;
import org.apache.lucene.index.MultiFields;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.NumericRangeQuery;
import org.apache.lucene.search.PrefixQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.SearcherManager;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Bits;
import org.apache.lucene.util.BytesRef;
import org.apache.lucene.util.Version;

class LuceneStorageRequestProcessor implements StorageRequestProcessor, StorageDatabaseProcessor {
	private static final RestLogger LOGGER = new RestLogger(LuceneStorageRequestProcessor.class, "");

	// version of index used
	private static final Version LUCENE_VERSION = Version.LUCENE_47;

	// names of these fields in the index, a dot prefix marks the private fields
	private static final String PRIMARY_KEY_FIELD_NAME = ".key.generation";
	private static final String STORAGE_KEY_FIELD_NAME = ".key";
	private static final String VALUE_FIELD_NAME = ".value";
	private static final String LOCK_COUNT_FIELD_NAME = ".lockcount";
	private static final String EXPIRATION_TIME_FIELD_NAME = ".expiration";

	// interval between commits, in milliseconds
	// operations since the last commit are deferred to get the performance advantage of fewer sync/flush file operations
	private static final int COMMIT_INTERVAL_MILLIS = 1000 * 60;

	// character used to combine key and generation into one index key
	// use hash, which is not used in base16 of the generation
	private static final char PRIMARY_KEY_SEPARATOR = '#';

	/**
	 * Opened in the constructor and closed last in close(), after the searcher manager and writer
	 * that read and write through it.
	 */
	private Directory indexDirectory;
	private IndexWriter indexWriter;
	private SearcherManager searcherManager;
	/**
	 * Changed by setCommitIntervalMillis, which also reschedules the commit task with the new
	 * value.
	 */
	private long commitIntervalMillis = COMMIT_INTERVAL_MILLIS;
	/**
	 * Handle of the repeating commit task; scheduleCommit and close cancel it before replacing or
	 * clearing it, so this class keeps only one scheduled task.
	 */
	private ScheduledFuture<?> commitFuture;
	private final GroomerTable groomerTable;

	/**
	 * A null groomerTable is replaced by a private table, so later addDelta calls need no null
	 * check.
	 */
	public LuceneStorageRequestProcessor(String storageDirectory, GroomerTable groomerTable) throws Exception {
		// Directory instance also referenced by both the IndexReader and IndexWriter classes
		this.indexDirectory = FSDirectory.open(new File(storageDirectory));

		// Every key field is added as a StringField, which Lucene indexes untokenized, so this
		// analyzer does not split keys.
		Analyzer analyzer = new WhitespaceAnalyzer(LUCENE_VERSION);

		IndexWriterConfig iwConfig = new IndexWriterConfig(LUCENE_VERSION, analyzer);
		// An index already in the directory is kept and appended to; otherwise a new one is
		// created.
		iwConfig.setOpenMode(IndexWriterConfig.OpenMode.CREATE_OR_APPEND);
		this.indexWriter = new IndexWriter(this.indexDirectory, iwConfig);

		// apply all deletes when opening new searchers
		this.searcherManager = new SearcherManager(this.indexWriter, true, null);

		if (groomerTable == null) {
			groomerTable = new GroomerTable(null);
		}
		this.groomerTable = groomerTable;

		if (WellKnownPorts.isTmosPlatform()) {
			// restrict the database folder to owner read, write and execute
			RestFileHelper.setPermissions(storageDirectory, PosixFilePermission.OWNER_EXECUTE, PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE);
		}

		// These two fields are declared further down with the lock-count code, but they must be
		// set here because sendSet and sendLockCount use them.
		this.lockCountLockMap = new TreeMap<String, Object>();
		this.lockCountHelper = new LockCountHelper();
	}

	/**
	 * Each send method checks the key this way before building a primary key; only null and empty
	 * keys are rejected.
	 */
	private static boolean validateKey(String storageKey) {
		if ((storageKey == null) || (storageKey.isEmpty())) {
			return false;
		}
		return true;
	}

	/**
	 * Joins the key and the generation in lowercase hex, for example key "pool" with generation 26
	 * gives "pool#1a". Because parsePrimaryKey splits at the last separator, keys that contain '#'
	 * still round-trip.
	 */
	private static String getPrimaryKey(String storageKey, long generation) {
		String generationString = Long.toHexString(generation);
		StringBuilder builder = new StringBuilder(storageKey.length() + generationString.length() + 2);
		builder.append(storageKey);
		builder.append(PRIMARY_KEY_SEPARATOR);
		builder.append(generationString);
		return builder.toString();
	}

	@Override
	public void initialize(GenerationMap currentGenerationMap) throws Exception {
		// A failure while scanning is logged rather than thrown, and the size log and commit
		// schedule below still run.
		IndexSearcher searcher = this.searcherManager.acquire();
		try {
			initialize(searcher, currentGenerationMap);
			this.searcherManager.release(searcher);
			searcher = null;
		} catch (Exception x) {
			LOGGER.warningFmt("iterate database: %s", x);
			quietRelease(this.searcherManager, searcher);
		}

		logStorageSize();
		scheduleCommit();
	}

	/**
	 * Walks every document id up to maxDoc and skips the ones that are deleted but not yet merged
	 * away. Documents with no value field are also counted, as deleted entries.
	 */
	private void initialize(IndexSearcher searcher, GenerationMap currentGenerationMap) throws IOException {
		IndexReader reader = searcher.getIndexReader();
		int maxDoc = reader.maxDoc();
		if (maxDoc <= 0) {
			// empty database
			return;
		}

		// A null result means the index has no deletions, which is why the check below tests for
		// null first.
		Bits liveBits = MultiFields.getLiveDocs(reader);
		// One-element array used as an out parameter, so parsePrimaryKey can return both the key
		// and the generation.
		long generationArr[] = new long[1];
		for (int idx = 0; idx < maxDoc; idx++) {

			if ((liveBits != null) && (!liveBits.get(idx))) {
				// doc has been deleted, but not yet groomed from index, so don't return it
				continue;
			}

			Document doc = reader.document(idx);
			String storageKey = parsePrimaryKey(doc, generationArr);
			if (storageKey == null) {
				// document does not include primary key
				continue;
			}

			long generation = generationArr[0];

			boolean isDeleted = false;
			int size = 0;
			BytesRef bytesRef = doc.getBinaryValue(VALUE_FIELD_NAME);
			if (bytesRef == null) {
				// value field not in document, so this is deleted document, which may have a lockcount
				isDeleted = true;
			} else if (bytesRef.bytes != null) {
				// The size recorded in the generation map is the length of the backing array,
				// while the groomer delta below comes from documentSize.
				size = bytesRef.bytes.length;
			}
			currentGenerationMap.addGeneration(storageKey, generation, size, isDeleted);
			this.groomerTable.addDelta(storageKey, documentSize(doc));
		}
	}

	/**
	 * Splits at the last separator: "a#b#1f" gives key "a#b" and generation 31. It returns null
	 * when the field is missing, has no separator, or has an empty key part. A suffix that is not
	 * valid hex throws NumberFormatException to the caller.
	 */
	private String parsePrimaryKey(Document doc, long[] generation) {
		String value = doc.get(PRIMARY_KEY_FIELD_NAME);
		if (value == null) {
			return null;
		}
		int idx = value.lastIndexOf(PRIMARY_KEY_SEPARATOR);
		if (idx <= 0) {
			return null;
		}
		generation[0] = Long.parseLong(value.substring(idx + 1), 16);
		return value.substring(0, idx);
	}

	/**
	 * Swallows any release error so the exception that caused the cleanup is the one reported. A
	 * null searcher means it was already released on the success path.
	 */
	private static void quietRelease(SearcherManager manager, IndexSearcher searcher) {
		try {
			if (searcher != null) {
				manager.release(searcher);
			}
		} catch (Exception xq) {
		}
	}

	@Override
	public void sendGet(StorageOperation operation) {
		String storageKey = operation.getKey();
		long generation = operation.getGeneration();
		if (!validateKey(storageKey)) {
			operation.fail(new IllegalArgumentException("invalid key: "+storageKey));
			return;
		}
		String primaryKey = getPrimaryKey(storageKey, generation);

		// indexed field so can query using the term query, which is faster than query parser
		// and only exact match
		Query query = new TermQuery(new Term(PRIMARY_KEY_FIELD_NAME, primaryKey));

		IndexSearcher searcher = null;
		Document doc = null;
		try {
			// The refresh makes documents written since the last commit visible to this search.
			this.searcherManager.maybeRefreshBlocking();
			searcher = this.searcherManager.acquire();
			TopDocs docs = searcher.search(query, 1);
			if ((docs.scoreDocs != null) && (docs.scoreDocs.length > 0)) {
				// key found, so get its data
				ScoreDoc scoreDoc = docs.scoreDocs[0]; // get first and only score doc
				doc = searcher.doc(scoreDoc.doc);
			}
			this.searcherManager.release(searcher);
			// Cleared after release so that the catch block cannot release the same searcher a
			// second time.
			searcher = null;
		} catch (Exception x) {
			quietRelease(this.searcherManager, searcher);
			operation.fail(x);
			return;
		}

		if (doc == null) {
			Exception x = new KeyNotFoundException(storageKey);
			operation.fail(x);
			return;
		}

		// A document stored without a value, such as one that only carries a lock count, is
		// reported as not found, the same as a missing key.
		BytesRef bytesRef = doc.getBinaryValue(VALUE_FIELD_NAME);
		if ((bytesRef == null) || (bytesRef.bytes == null)) {
			// no value, so return not found
			Exception x = new KeyNotFoundException(storageKey);
			operation.fail(x);
			return;
		}

		operation.setBody(bytesRef.bytes);
		operation.complete();
	}

	/**
	 * With checkForConflict false, addDocument does not replace an existing document, so two
	 * documents can share one primary key.
	 */
	@Override
	public void sendSet(StorageOperation operation, boolean checkForConflict) {
		String storageKey = operation.getKey();
		long generation = operation.getGeneration();
		if (!validateKey(storageKey)) {
			operation.fail(new IllegalArgumentException("invalid key: "+storageKey));
			return;
		}

		byte[] body = operation.getBody();

		String primaryKey = getPrimaryKey(storageKey, generation);

		Document doc = new Document();

		// StringField values are indexed so can query using this data, StoredField values are only stored
		// primary key is stored so the raw data in the index can easily be viewed
		Field field = new StringField(PRIMARY_KEY_FIELD_NAME, primaryKey, Field.Store.YES);
		doc.add(field);

		field = new StringField(STORAGE_KEY_FIELD_NAME, storageKey, Field.Store.YES);
		doc.add(field);

		Long expirationMicros = operation.getExpirationMicros();
		if (expirationMicros != null) {
			field = new LongField(EXPIRATION_TIME_FIELD_NAME, expirationMicros, Field.Store.YES);
			doc.add(field);
		}

		if (body != null) {
			field = new StoredField(VALUE_FIELD_NAME, new BytesRef(body));
			doc.add(field);
		}

		// see if the caller passed any locks on the primary key
		int lockCount = operation.getLockCount();
		// A lock count from the caller takes precedence. A count cached by sendLockCount is used
		// only when the caller passes 0, and it is removed from the cache here, before the
		// conflict check runs.
		if (lockCount == 0) {
			// not passed by the caller, so see if a lockcount was stored for the item before the item was created
			lockCount = this.lockCountHelper.getLockCountAndRemoveItem(primaryKey);
		}
		if (lockCount > 0) {
			field = new StoredField(LOCK_COUNT_FIELD_NAME, lockCount);
			doc.add(field);
		}

		IndexSearcher searcher = null;
		try {
			if (checkForConflict) {
				// ensure no existing key
				Query query = new TermQuery(new Term(PRIMARY_KEY_FIELD_NAME, primaryKey));
				this.searcherManager.maybeRefreshBlocking();
				searcher = this.searcherManager.acquire();
				TopDocs docs = searcher.search(query, 1);
				this.searcherManager.release(searcher);
				searcher = null;
				if ((docs.scoreDocs != null) && (docs.scoreDocs.length > 0)) {
					Exception x = new KeyGenerationConflictException(storageKey, generation);
					operation.fail(x);
					return;
				}
			}
			// Only the groomer delta is recorded here; the write becomes durable at the next
			// scheduled commit.
			this.indexWriter.addDocument(doc);
			this.groomerTable.addDelta(storageKey, documentSize(doc));
			operation.complete();
		} catch (Exception x) {
			quietRelease(this.searcherManager, searcher);
			operation.fail(x);
		}
	}

	/**
	 * MiniBackupProcessor forwards each item it copies through this method.
	 */
	@Override
	public void processItem(StorageOperation operation) {
		// adds the item without checking for an existing key
		sendSet(operation, false);
	}

	@Override
	public void sendDelete(StorageOperation operation) {
		final String storageKey = operation.getKey();
		if (!validateKey(storageKey)) {
			operation.fail(new IllegalArgumentException("invalid key: "+storageKey));
			return;
		}

		Query query;
		final long generation = operation.getGeneration();
		// A positive generation deletes exactly one primary key. Zero or a negative generation
		// deletes every generation stored under the key, through the plain storage-key field.
		if (generation > 0) {
			String primaryKey = getPrimaryKey(storageKey, generation);
			// indexed field so can query using the term query, which is faster than query parser
			query = new TermQuery(new Term(PRIMARY_KEY_FIELD_NAME, primaryKey));

		} else {
			// delete all instances of the key
			query = new TermQuery(new Term(STORAGE_KEY_FIELD_NAME, storageKey));
		}

		// A caller that already knows the size can pass it and skip the search below; zero or less
		// triggers a search to measure it.
		long totalSize = operation.getDocumentSize();

		IndexSearcher searcher = null;
		try {
			if (totalSize <= 0) {
				// see how big the key already is
				this.searcherManager.maybeRefreshBlocking();
				searcher = this.searcherManager.acquire();
				int maxDoc = searcher.getIndexReader().maxDoc();

				// Passing maxDoc as the hit limit makes the search return every match, so the size
				// removed from the groomer covers all deleted generations.
				TopDocs docs = searcher.search(query, maxDoc);
				if (docs.scoreDocs != null) {
					// key found, so get data size so can update groomer
					for (ScoreDoc scoreDoc : docs.scoreDocs) {
						Document doc = searcher.doc(scoreDoc.doc);
						totalSize += documentSize(doc);
					}
				}
				this.searcherManager.release(searcher);
				searcher = null;
			}

			this.indexWriter.deleteDocuments(query);

			this.groomerTable.addDelta(storageKey, -totalSize);
			operation.complete();
		} catch (Exception x) {
			quietRelease(this.searcherManager, searcher);
			operation.fail(x);
		}
	}

	/**
	 * Counts characters of both key strings plus the value bytes. For example, key "ab" at
	 * generation 1 with a 10-byte value gives 4 + 2 + 10 = 16. It expects both key fields to be
	 * stored and throws NullPointerException otherwise.
	 */
	public long documentSize(Document doc) {
		String value = doc.get(PRIMARY_KEY_FIELD_NAME);
		long size = value.length();
		value = doc.get(STORAGE_KEY_FIELD_NAME);
		size += value.length();

		BytesRef bytesRef = doc.getBinaryValue(VALUE_FIELD_NAME);
		if (bytesRef != null) {
			size += bytesRef.length;
		}
		return size;
	}

	/**
	 * The first commit runs one interval after scheduling, then one runs every interval. The task
	 * catches and logs commit errors itself, because an exception escaping a fixed-rate task would
	 * stop all later runs.
	 */
	private void scheduleCommit() {
		if (this.commitFuture != null) {
			this.commitFuture.cancel(false);
			this.commitFuture = null;
		}
		Runnable taskRunner = new Runnable() {

			@Override
			public void run() {
				long now = RestHelper.getNowMicrosUtc();
				try {
					indexWriter.commit();
				} catch (Exception x) {
					LOGGER.infoFmt("commit: %s", x);
				}
				long delta = RestHelper.getNowMicrosUtc() - now;
				LOGGER.finestFmt("commit %s micros", delta);
			}
		};
		// The commit task uses the shared blocking schedule pool rather than a thread owned by
		// this class.
		this.commitFuture = RestThreadManager.getBlockingSchedulePool().scheduleAtFixedRate(taskRunner, this.commitIntervalMillis, this.commitIntervalMillis, TimeUnit.MILLISECONDS);
	}

	@Override
	public void close() {
		// The task is cancelled before the writer closes; cancel(false) does not interrupt a
		// commit that is already running.
		if (this.commitFuture != null) {
			this.commitFuture.cancel(false);
			this.commitFuture = null;
		}
		quietClose(this.searcherManager);
		this.searcherManager = null;

		quietClose(this.indexWriter);
		this.indexWriter = null;

		quietClose(this.indexDirectory);
		this.indexDirectory = null;
	}

	@Override
	public void close(StorageTaskItemState taskItem) {
		close();
	}

	private static void quietClose(Closeable stream) {
		try {
			if (stream != null) {
				stream.close();
			}
		} catch (Exception xq) {
		}
	}

	/**
	 * After the scan, one more operation carrying only the completion is completed, also when the
	 * scan failed, so the caller is notified that the iteration has ended.
	 */
	@Override
	public void iterate(String storageKey, boolean isPrefix, StorageRequestCompletion completion) {
		IndexSearcher searcher = null;
		try {
			this.searcherManager.maybeRefreshBlocking();
			searcher = this.searcherManager.acquire();

			iterate(searcher, storageKey, isPrefix, completion);

			this.searcherManager.release(searcher);
			searcher = null;
		} catch (Exception x) {
			LOGGER.warningFmt("iterate database: %s", x);
			quietRelease(this.searcherManager, searcher);
		}

		StorageOperation operation = StorageOperation.create().setCompletion(completion);
		operation.complete();
	}

	/**
	 * Caps the hits taken from keyed and expiration queries; a whole-index scan for an empty key
	 * is not capped.
	 */
	private static final int ITERATE_CHUNK_SIZE = 16000;

	/**
	 * An empty key scans every live document id. A non-empty key runs an exact or prefix query on
	 * the storage-key field and visits at most ITERATE_CHUNK_SIZE hits.
	 */
	private void iterate(IndexSearcher searcher, String storageKey, boolean isPrefix, StorageRequestCompletion completion) throws IOException {
		IndexReader reader = searcher.getIndexReader();
		int maxDoc = reader.maxDoc();
		if (maxDoc <= 0) {
			// empty database
			return;
		}

		TopDocs topDocs = null;
		Bits liveBits = null;
		if (storageKey.length() > 0) {
			if (maxDoc > ITERATE_CHUNK_SIZE) {
				maxDoc = ITERATE_CHUNK_SIZE;
			}
			Term keyTerm = new Term(STORAGE_KEY_FIELD_NAME, storageKey);
			Query query = isPrefix ? new PrefixQuery(keyTerm) : new TermQuery(keyTerm);
			topDocs = searcher.search(query, maxDoc);
			if (topDocs.scoreDocs == null) {
				return;
			}
			// From here on maxDoc counts hits, and the loop indexes scoreDocs rather than document
			// ids.
			maxDoc = topDocs.scoreDocs.length;
		} else {
			liveBits = MultiFields.getLiveDocs(reader);
		}

		// The same operation instance is refilled and completed for each document, so field values
		// from one item are overwritten by the next.
		StorageOperation operation = StorageOperation.create().setCompletion(completion);
		long[] generation = new long[1];
		for (int idx = 0; idx < maxDoc; idx++) {
			Document doc = null;
			if (topDocs != null) {
				int docIndex = topDocs.scoreDocs[idx].doc;
				doc = searcher.doc(docIndex);

			} else {
				if ((liveBits != null) && (!liveBits.get(idx))) {
					// doc has been deleted, but not yet groomed from index, so don't return it
					continue;
				}

				doc = reader.document(idx);
			}

			storageKey = parsePrimaryKey(doc, generation);
			operation.setKey(storageKey, generation[0]);

			BytesRef bytesRef = doc.getBinaryValue(VALUE_FIELD_NAME);
			operation.setBody((bytesRef == null) ? null : bytesRef.bytes);
			operation.setDocumentSize(documentSize(doc));
			operation.setLockCount(getIntValue(doc.getField(LOCK_COUNT_FIELD_NAME)));
			operation.setExpirationMicros(getLongValue(doc.getField(EXPIRATION_TIME_FIELD_NAME)));
			operation.complete();
		}
	}

	/**
	 * Returns 0 for a missing field or one that has no numeric value, so an unlocked item reads as
	 * lock count 0.
	 */
	private static int getIntValue(IndexableField field) {
		if (field == null) {
			return 0;
		}
		try {
			return field.numericValue().intValue();
		} catch (Exception ignore) {
			return 0;
		}
	}

	/**
	 * Returns null rather than 0, so an item with no expiration stays distinct from one that
	 * expires at time zero.
	 */
	private static Long getLongValue(IndexableField field) {
		if (field == null) {
			return null;
		}
		try {
			return field.numericValue().longValue();
		} catch (Exception ignore) {
			return null;
		}
	}

	/**
	 * Maps each primary key to the object that sendLockCount synchronizes on. usedLockCounter
	 * counts callers across all keys that got a lock and have not yet released it. Every
	 * getLockCountLock must be matched by one deleteLockCountLock, or the map is never cleared.
	 */
	private Map<String, Object> lockCountLockMap;
	private int usedLockCounter;

	// per-key lock object; the map is cleared once no lock is in use
	private Object getLockCountLock(String primaryKey) {
		synchronized (this.lockCountLockMap) {
			this.usedLockCounter++;
			Object lock = this.lockCountLockMap.get(primaryKey);
			if (lock == null) {
				lock = new Object();
				this.lockCountLockMap.put(primaryKey, lock);
			}
			return lock;
		}
	}

	private void deleteLockCountLock() {
		synchronized (this.lockCountLockMap) {
			this.usedLockCounter--;
			// The map is cleared only when no caller holds any lock, so two concurrent callers on
			// the same key get the same lock object.
			if (this.usedLockCounter == 0) {
				this.lockCountLockMap.clear();
			}
		}
	}

	private LockCountHelper lockCountHelper; // holds lockcounts for items not yet created

	/**
	 * Adds the operation's lock count to the stored count and reports the result. For example, a
	 * stored count of 2 with an operation count of -2 removes the field and adds none back. An
	 * operation count of 0 only reads the count, and a key not in the index has the count cached
	 * in memory instead.
	 */
	@Override
	public void sendLockCount(StorageOperation operation) {
		String storageKey = operation.getKey();
		long generation = operation.getGeneration();
		if (!validateKey(storageKey)) {
			operation.fail(new IllegalArgumentException("invalid key: "+storageKey));
			return;
		}

		String primaryKey = getPrimaryKey(storageKey, generation);
		Term primaryTerm = new Term(PRIMARY_KEY_FIELD_NAME, primaryKey);

		// sync on this key since we do a query and then update the cached or stored lockcount
		Object lock = getLockCountLock(primaryKey);
		IndexSearcher searcher = null;
		try {
			synchronized (lock) {
				this.searcherManager.maybeRefreshBlocking();
				searcher = this.searcherManager.acquire();
				TopDocs docs = searcher.search(new TermQuery(primaryTerm), 1);
				Document doc = null;
				if ((docs.scoreDocs != null) && (docs.scoreDocs.length > 0)) {
					// key found, so get its data
					ScoreDoc scoreDoc = docs.scoreDocs[0]; // get first and only score doc
					doc = searcher.doc(scoreDoc.doc);
				}
				this.searcherManager.release(searcher);
				searcher = null;
				int lockCount = 0;
				if (doc == null) {
					// cache the lockcount in memory, to be applied if the item is created
					lockCount = this.lockCountHelper.addLockCount(primaryKey, operation.getLockCount());
				} else {
					// key found in database
					lockCount = getIntValue(doc.getField(LOCK_COUNT_FIELD_NAME));
					// A zero count is read-only, so the document is not rewritten.
					if (operation.getLockCount() != 0) {
						if (lockCount > 0) {
							doc.removeField(LOCK_COUNT_FIELD_NAME);
						}
						lockCount = lockCount + operation.getLockCount();
						if (lockCount > 0) {
							doc.add(new StoredField(LOCK_COUNT_FIELD_NAME, lockCount));
						}
						// replace the document in one step instead of a separate delete and add
						this.indexWriter.updateDocument(primaryTerm, doc);
					}
				}
				operation.setLockCount(lockCount);
			}
		} catch (Exception x) {
			quietRelease(this.searcherManager, searcher);
			deleteLockCountLock();
			operation.fail(x);
			return;
		}
		deleteLockCountLock();
		operation.complete();
	}

	@Override
	public void sendFindExpired(StorageOperation operation) {
		Long currentTime = RestHelper.getNowMicrosUtc();
		// newLongRange(String field, Long min, Long max, boolean minInclusive, boolean maxInclusive
		Query query = NumericRangeQuery.newLongRange(EXPIRATION_TIME_FIELD_NAME, null, currentTime, true, false);
		IndexSearcher searcher = null;
		ArrayList<StorageOperation> expiredItems = new ArrayList<>();
		try {
			this.searcherManager.maybeRefreshBlocking();
			searcher = this.searcherManager.acquire();
			TopDocs docs = searcher.search(query, ITERATE_CHUNK_SIZE);
			int numDocs = 0;
			if (docs.scoreDocs != null) {
				numDocs = docs.scoreDocs.length;
				expiredItems.ensureCapacity(numDocs);
			}
			long[] generation = new long[1];
			for (int idx = 0; idx < numDocs; idx++) {
				int docIndex = docs.scoreDocs[idx].doc;
				Document doc = searcher.doc(docIndex);
				String storageKey = parsePrimaryKey(doc, generation);
				// Each expired item carries its key, generation and document size, so the caller
				// can delete it with the size already known and skip the measuring search in
				// sendDelete.
				StorageOperation expiredItem = StorageOperation.create().setKey(storageKey, generation[0]).setDocumentSize(documentSize(doc));
				expiredItems.add(expiredItem);
			}
			this.searcherManager.release(searcher);
			searcher = null;
		} catch (Exception x) {
			quietRelease(this.searcherManager, searcher);
			operation.fail(x);
			return;
		}
		operation.setExpiredItems(expiredItems);
		operation.complete();
	}

	private void logStorageSize() {
		if (this.groomerTable == null) {
			return;
		}
		GroomerRow storageRow = this.groomerTable.getStorageGroomerRow();
		if (storageRow == null) {
			return;
		}
		LOGGER.infoFmt("storage database size: %s bytes", storageRow.currentSize);
	}

	/**
	 * Replaces any running commit task, and starts one even when initialize has not been called
	 * yet.
	 */
	public void setCommitIntervalMillis(long commitIntervalMillis) {
		this.commitIntervalMillis = commitIntervalMillis;
		scheduleCommit();
	}

}
