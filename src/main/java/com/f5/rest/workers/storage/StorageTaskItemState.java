/*
 * Holds the request and result fields of a storage task. command takes one of the constant strings
 * below, path and the optional fields adjust each command, and analysis carries the per-collection
 * results of an analyze.
 */
package com.f5.rest.workers.storage;

import com.f5.rest.workers.task.TaskItemState;

/**
 * Storage Task item worker state object
 */
public class StorageTaskItemState extends TaskItemState {
	/**
	 * These strings are matched by equals and switch cases in StorageTaskCollectionWorker, so the
	 * exact text is the accepted command.
	 */
	public static final String BACKUP_COMMAND = "backup";
	public static final String DUMP_COMMAND = "dump";
	public static final String ANALYZE_COMMAND = "analyze";
	public static final String MINIBACKUP_COMMAND = "minibackup";
	public static final String GROOM_COLLECTION_COMMAND = "groom-collection";
	public static final String GROOM_KEYS_COMMAND = "groom-keys";
	
	//  Input Parameters
	public String						command;
	
	/**
	 * The output path, or the collection to groom for the groom-collection command
	 */
	public String						path;
	
	/**
	 * For DUMP command, if true, the output will be gzipped; if false, not gzipped
	 */
	public Boolean						doCompress;
	
	/**
	 * For ANALYZE command; the number of collections to emit
	 */
	public Integer						numCollections;
	
	/**
	 * For ANALYZE command; the key to use for sorting
	 */
	public String						sortKey;
	
	/**
	 * The result structure
	 */
	public static class AnalysisItem {
		public String		storageKey;
		public int			liveKeyCount;
		public int			deletedKeyCount;		
		public long			liveValueSize;
		public long			archiveValueSize;
		public int			documentCount;
	}
	
	/**
	 * For ANALYZE command; the returned list of collections
	 */
	public AnalysisItem					analysis[];
}
