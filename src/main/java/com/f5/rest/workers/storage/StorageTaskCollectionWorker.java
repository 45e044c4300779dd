/*
 * Runs storage maintenance tasks, where the task item's command picks an export (backup, dump,
 * analyze, minibackup), grooming of one collection, or grooming of deleted keys. An export
 * iterates all of storage from the empty key and hands a copy of each item to a processor chosen
 * by the command. It counts operations in flight in a shared BackupState, so the processor closes
 * and the task finishes only after the iteration end and every write have completed. The groom
 * commands run a StorageGroomer or StorageDeletedKeyGroomer over the worker's storage processor
 * and finish the task from its completion runnable.
 */
package com.f5.rest.workers.storage;

import com.f5.rest.common.RestHelper;
import com.f5.rest.common.WellKnownPorts;
import com.f5.rest.workers.CollectionState;
import com.f5.rest.workers.task.AbstractTaskCollectionWorker;
import com.f5.rest.workers.task.TaskItemState;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Storage Task collection worker
 */
public class StorageTaskCollectionWorker extends
		AbstractTaskCollectionWorker<StorageTaskItemState, StorageTaskCollectionWorker.StorageTaskCollectionState> {
	/**
	 * Appended to dump paths when compression is requested and the path does not already end with
	 * it.
	 */
	private static final String					GZIP_SUFFIX = ".gz";
	
	private StorageWorker						storageWorker;
	
	/**
	 * Collection state for storage tasks
	 */
	public static class StorageTaskCollectionState extends
		CollectionState<StorageTaskItemState> {
		// no new members
	};

	/**
	 * Structure to use as backup state
	 */
	private static class BackupState {
		/**
		 * Shared by every completion of one export task: the output processor, the count of
		 * operations not yet finished, and the task to report on.
		 */
		StorageDatabaseProcessor	processor;
		AtomicInteger				inProgressCount;
		StorageTaskItemState		taskItem;
	}
	
	/**
	 * Constructor
	 */
	public StorageTaskCollectionWorker(StorageWorker storageWorker) {
		super(StorageTaskItemState.class,
				StorageTaskCollectionState.class);
		this.storageWorker = storageWorker;
		setPublic(false);
		setReplicated(false);
	}

	/**
	 * Validate the task request
	 */
	@Override
	public void validateTaskRequest(StorageTaskItemState taskItemState)
			throws Exception {
		// processTaskStep switches on the command, so a task without one is rejected here.
		if (taskItemState.command == null) {
			throw new IllegalArgumentException("No command specified.");
		}
	}

	/**
	 * Process a step during a task execution
	 */
	@Override
	public void processTaskStep(StorageTaskItemState taskItem, Object userData) {
		// Any command not listed below fails the task with a message naming it.
		switch (taskItem.command) {
		case StorageTaskItemState.BACKUP_COMMAND:
		case StorageTaskItemState.DUMP_COMMAND:
		case StorageTaskItemState.ANALYZE_COMMAND:
		case StorageTaskItemState.MINIBACKUP_COMMAND:
			doBackup(taskItem);
			break;
			
		case StorageTaskItemState.GROOM_COLLECTION_COMMAND:
			doGroomCollection(taskItem);
			break;
			
		case StorageTaskItemState.GROOM_KEYS_COMMAND:
			doGroomKeys(taskItem);
			break;
			
		default:
			failTask(taskItem, "invalid command: " + taskItem.command);
			break;
		}
	}
	
	/**
	 * Handle the backup, dump, analyze or minibackup command
	 * @param taskItem the task item state
	 */
	private void doBackup(final StorageTaskItemState taskItem) {
		// determine the output file
		if ((taskItem.path == null) && backupToFile(taskItem)) {
			// A path is generated only when the caller gave none and the output goes to a file;
			// analyze with numCollections set gets no path.
			taskItem.path = generatePathName(taskItem.command);
			if (taskItem.path == null) {
				failTask(taskItem, "Failed to generate file pathname for storage backup.");
				return;
			}
		}
		
		// open the processor
		final BackupState backupState = new BackupState();
		backupState.taskItem = taskItem;
		try {
			if (taskItem.command.equals(StorageTaskItemState.BACKUP_COMMAND)) {
				backupState.processor = new LuceneStorageRequestProcessor(taskItem.path, null);
			} else if (taskItem.command.equals(StorageTaskItemState.DUMP_COMMAND)) {
				// A null doCompress counts as false.
				boolean doCompress = Boolean.TRUE.equals(taskItem.doCompress);
				if (doCompress && !taskItem.path.endsWith(GZIP_SUFFIX)) {
					// Example: "out.txt" with compression becomes "out.txt.gz", and the changed
					// path stays on the task item.
					taskItem.path += GZIP_SUFFIX;
				}
				
				backupState.processor = new DumpStorageRequestProcessor(taskItem.path, doCompress, storageWorker.currentGenerationMap);
			} else if (taskItem.command.equals(StorageTaskItemState.ANALYZE_COMMAND)) {
				backupState.processor = new StorageAnalysisProcessor(taskItem.path, taskItem.sortKey, storageWorker.currentGenerationMap);
			} else if (taskItem.command.equals(StorageTaskItemState.MINIBACKUP_COMMAND)) {
				backupState.processor = new MiniBackupProcessor(taskItem.path, storageWorker.currentGenerationMap);
			}
		} catch (Exception exception) {
			// A processor that cannot be built fails the task before any iteration starts.
			failTask(taskItem, exception.toString());
			return;
		}
		
		// the count of operations in progress
		backupState.inProgressCount = new AtomicInteger(1); // iterator
		
		// build the completion for the iterator
		StorageRequestCompletion completion = new StorageRequestCompletion() {
			@Override
			public void completed(StorageOperation operation) {
				// Every completion, including the final null-key one, goes through writeKeyValue.
				writeKeyValue(operation, backupState);
			}
			
			@Override
			public void failed(Exception exception, StorageOperation operation) {
				// report and continue
				getLogger().warningFmt("while reading for backup: %s", exception);
			}
		};
		
		// iterate over all of storage
		storageWorker.storageProcessor.iterate("", true, completion);
	}
	
	/**
	 * Determine if we're backing up to a file
	 * @param taskItem the task item
	 * @return true if the output goes to a file
	 */
	private boolean backupToFile(StorageTaskItemState taskItem) {
		if (taskItem.command.equals(StorageTaskItemState.ANALYZE_COMMAND)) {
			// Analyze writes to a file only when numCollections is absent; every other command
			// always writes to a file.
			return (taskItem.numCollections == null);
		}
		
		return true;
	}
	
	/**
	 * Backup a key-value pair
	 * @param operation the operation with the file contents
	 * @param backupState the backup to hold state
	 */
	private void writeKeyValue(StorageOperation operation, final BackupState backupState) {
		// A null key marks the end of the iteration, and finishing here drops the count of one
		// that the iterator itself holds.
		String storageKey = operation.getKey();
		if (storageKey == null) {
			// we are all done - get rid of the iterator
			finishOperation(backupState);
			return;
		}

		// increment the operation count
		backupState.inProgressCount.incrementAndGet();
		
		// build a completion for the write
		StorageRequestCompletion completion = new StorageRequestCompletion() {
			@Override
			public void completed(StorageOperation operation) {
				finishOperation(backupState);
			}
			
			@Override
			public void failed(Exception exception, StorageOperation operation) {
				// report and continue
				getLogger().warningFmt("while writing backup: %s", exception);
				finishOperation(backupState);
			}
		};
		
		// process the item
		operation = operation.clone().setCompletion(completion);
		// The clone gets its own completion, so the write reports back here while the iterator's
		// operation keeps its completion.
		backupState.processor.processItem(operation);
	}

	/**
	 * Finish the operation
	 * @param backupState the backup state
	 */
	private void finishOperation(BackupState backupState) {
		// count this operation as done
		if (backupState.inProgressCount.decrementAndGet() == 0) {
			// we are all done
			// close the processor
			final StorageTaskItemState taskItem = backupState.taskItem;
			
			// Reached only when the count hits 0. With two items the count goes 1, 2, 3; each
			// finished write and the end-of-iteration completion lower it once, so the third
			// decrement closes the processor in any arrival order.
			try {
				backupState.processor.close(taskItem);
			} catch (Exception exception) {
				// A close failure fails the task instead of marking it finished.
				failTask(taskItem, exception.toString());
				return;
			}
			
			taskItem.status = TaskItemState.Status.FINISHED;
			sendStatusUpdate(taskItem);
		}
	}
	
	/**
	 * Generates a pathname for the backup file
	 * @param command the command that was sent
	 * @return the path where the backup should go
	 */
	private String generatePathName(String command) {
		// A null directory yields a null path, and doBackup then fails the task.
		String storageDirectory = WellKnownPorts.getStorageDirectory();
		if (storageDirectory == null) {
			return null;
		}
		
		// The directory is joined directly to the current time in whole seconds, so 12345678 ms
		// gives "12345". Dump adds ".txt", analyze adds ".csv", and backup and minibackup get no
		// extension.
		String name = storageDirectory + RestHelper.getCurrentTimeInMillis() / 1000L;
		
		if (command.equals(StorageTaskItemState.DUMP_COMMAND)) {
			name += ".txt";
		} else if (command.equals(StorageTaskItemState.ANALYZE_COMMAND)) {
			name += ".csv";
		}
		
		return name;
	}
	
	/**
	 * Handle the collection groom command
	 * @param taskItem the task item state
	 */
	private void doGroomCollection(final StorageTaskItemState taskItem) {
		// For this command, path names the collection to groom.
		if (taskItem.path == null) {
			failTask(taskItem, "Specify the collection to groom in the 'path' field.");
			return;
		}
		
		// build a groomer table
		GroomerRow groomerRow = new GroomerRow();
		groomerRow.storageKey = taskItem.path;
		groomerRow.isWildcard = false;
		
		// see if the pattern is on the key
		int length = groomerRow.storageKey.length();
		// Example: "/shared/items*" becomes key "shared/items" with isWildcard true, so the whole
		// subtree is iterated; at most one leading slash is removed below.
		if (groomerRow.storageKey.charAt(length - 1) == '*') {
			groomerRow.storageKey = groomerRow.storageKey.substring(0, length - 1);
			groomerRow.isWildcard = true;
		}
		
		if (groomerRow.storageKey.startsWith("/")) {
			groomerRow.storageKey = groomerRow.storageKey.substring(1);
		}
		
		// force the groomer to groom everything here
		groomerRow.loWater = 0L;
		groomerRow.hiWater = 0L;
		groomerRow.currentSize = null; // we let the current size be missing, because we know that there's something to groom
		
		GroomerTable groomerTable = new GroomerTable();
		groomerTable.setTable(new GroomerRow[] { groomerRow });
		
		// kick off the groomer
		StorageGroomer groomer = new StorageGroomer(storageWorker.storageProcessor);
		groomer.groom(groomerTable, new Runnable() {
			@Override
			public void run() {
				// groom operation completed - send out an update
				taskItem.status = TaskItemState.Status.FINISHED;
				sendStatusUpdate(taskItem);
			}
		});
	}
	
	/**
	 * Do the groom deleted keys command
	 * @param taskItem the task to update when done
	 */
	private void doGroomKeys(final StorageTaskItemState taskItem) {
		// build a deleted key groomer
		StorageDeletedKeyGroomer groomer = new StorageDeletedKeyGroomer(storageWorker.storageProcessor, storageWorker.currentGenerationMap);
		// The task is marked finished only when the deleted-key groomer runs this runnable.
		groomer.groom(new Runnable() {
			@Override
			public void run() {
				// all done
				// groom operation completed - send out an update
				taskItem.status = TaskItemState.Status.FINISHED;
				sendStatusUpdate(taskItem);
			}
		});
	}
}
