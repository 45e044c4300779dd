/*
 * Deletes stale generations of stored documents for groomer rows whose size is above their
 * high-water mark. It handles one row at a time, until the row drops to its low-water mark or has
 * nothing left to delete. The public groom collects the over-quota rows into an array. The private
 * groom(GroomerRow[]) takes the next non-null entry and iterates storage for it, and the iterator
 * completion spools deletable generations. The list groom then deletes them one by one through
 * sendDelete. Each step continues from a callback, and the completion runnable runs after the last
 * row.
 */
package com.f5.rest.workers.storage;

import com.f5.rest.common.RestHelper;
import com.f5.rest.common.RestLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

/**
 * Grooms storage rows that are over quota
 */
public class StorageGroomer {
	private static final RestLogger LOGGER = new RestLogger(StorageGroomer.class, "");
	
	private final StorageRequestProcessor			storageProcessor;
	/**
	 * startTime is set when a groom starts and endTime when the last row is done; isActive
	 * compares the two.
	 */
	private long									startTime, endTime;
	/**
	 * Held until the last row is done, then run and cleared, so it fires at most once per groom
	 * call.
	 */
	private Runnable								completionRunnable;
	
	/**
	 * Private item structure
	 */
	private static class StorageItem {
		public String storageKey;
		public long generation;
		public long size;
		public boolean isLocked;
	}
	
	/**
	 * Constructor
	 * @param storageProcessor  the storage processor
	 */
	public StorageGroomer(StorageRequestProcessor storageProcessor) {
		this.storageProcessor = storageProcessor;
	}
	
	
	/**
	 * Start a new groomer
	 * @param groomerTable the groomer table to use for grooming
	 * @param completionRunnable the runnable to post when done
	 */
	public void groom(GroomerTable groomerTable, Runnable completionRunnable) {
		this.completionRunnable = completionRunnable;	
		startTime = RestHelper.getCurrentTimeInMillis();

		// look for rows with high-water values that are exceeded
		GroomerRow[] rowList = null;
		if (groomerTable != null) {
			rowList = groomerTable.getTable();
		}
		// A null table or a null row array is treated as empty, so grooming goes straight to the
		// end and runs the completion runnable.
		if (rowList == null) {
			rowList = new GroomerRow[0];
		}
		
		// Sized for every row; slots past idx stay null and the private groom skips them.
		GroomerRow[] overQuota = new GroomerRow[rowList.length];
		int idx = 0;
		
		for (GroomerRow groomerRow : rowList) {
			// Without currentSize, a row is over quota only when hiWater is 0, which is how
			// groom-collection forces a run; otherwise the size must exceed hiWater strictly, so
			// 100 against a hiWater of 100 is not over.
			boolean isOverQuota = (groomerRow.currentSize == null ? groomerRow.hiWater == 0L : groomerRow.currentSize.get() > groomerRow.hiWater);
			if (isOverQuota) {
				overQuota[idx] = groomerRow;
				idx++;
			}
		}
		
		groom(overQuota);
	}
	
	/**
	 * Look for the next item to groom
	 * @param overQuota the set of items that were marked as over quota
	 */
	private void groom(GroomerRow[] overQuota) {
		for (int idx = 0; idx < overQuota.length; idx++) {
			if (overQuota[idx] != null) {
				// run the groomer for this item
				GroomerRow groomerRow = overQuota[idx];
				// Nulling the slot before starting marks the row as taken, so the next call
				// resumes with the following row; the array is the only record of progress.
				overQuota[idx] = null;
				
				groom(groomerRow, overQuota);
				// The remaining rows are picked up when this row's callback chain calls back into
				// this method.
				return;
			}
		}
		
		// if we get here the groomer is done
		endTime = RestHelper.getCurrentTimeInMillis();
		LOGGER.fine("groomer done");
		
		if (completionRunnable != null) {
			completionRunnable.run();
			completionRunnable = null;
		}
	}
	
	/**
	 * Run the groomer for one row
	 * @param groomerRow the groomer row to use
	 * @param overQuota the set of over-quota entries still to be groomed
	 */
	private void groom(final GroomerRow groomerRow, final GroomerRow[] overQuota) {
		// decide how to log this entry
		Level level = (groomerRow.storageKey.isEmpty() ? Level.INFO : Level.FINE);

		// A row with an empty storage key logs at INFO and others at FINE; a wildcard row shows a
		// trailing '*'.
		String info = String.format("groom %s%s from %s to %s", groomerRow.storageKey, (groomerRow.isWildcard ? "*" : ""), 
												groomerRow.currentSize, groomerRow.loWater);
		LOGGER.log(level, info);

		// local map to consolidate items
		final Map<String, StorageItem> keyMap = new HashMap<String, StorageItem>();
		
		// the spool list that holds items to groom
		final List<StorageItem> itemList = new ArrayList<StorageItem>();

		// the completion for the iterator
		StorageRequestCompletion completion = new StorageRequestCompletion() {
			@Override
			public void completed(StorageOperation operation) {
				// The iteration delivers one completion per stored generation, then a final one
				// with a null key.
				String storageKey = operation.getKey();
				if (storageKey == null) {
					// all done collecting - run the grooming process
					keyMap.clear();
					
					// reverse the spool list so we groom in reverse order
					Collections.reverse(itemList);
					
					// Hands the spool to the delete loop, which takes entries from the end of the
					// list.
					groom(groomerRow, itemList, overQuota);
					return;
				}
				
				// get the storage item we are tracking
				StorageItem current = keyMap.get(storageKey);

				// the default operation is to replace the current with the new one
				
				if (current == null) {
					// this is the first time we've seen this item
					current = new StorageItem();
					current.storageKey = storageKey;
					current.generation = operation.getGeneration();
					current.size = operation.getDocumentSize();
					current.isLocked = (operation.getLockCount() > 0);
					
					// The first generation seen for a key is only tracked; nothing is spooled
					// until another generation of the same key arrives.
					keyMap.put(storageKey, current);
					return;
				}
				
				// An older generation arriving after a newer one is spooled only if its lock count
				// is 0, and the tracked record stays unchanged.
				if (current.generation > operation.getGeneration()) {
					// this is an earlier generation of a key we're tracking - see if it can be deleted
					if (operation.getLockCount() == 0) {
						StorageItem item = new StorageItem();
						item.storageKey = current.storageKey;
						item.generation = operation.getGeneration();
						item.size = operation.getDocumentSize();
						
						itemList.add(item);
					}
					return;
				}
				
				// if we get here, the new item is the same or newer than the one we have
				// if the current one is unlocked, remove it
				
				if (!current.isLocked) {
					// Example for one unlocked key: generation 3 arrives first and is tracked;
					// then 5 arrives, so 3 is spooled and 5 is tracked; then 4 arrives and is
					// spooled by the branch above. Only 5 survives.
					StorageItem item = new StorageItem();
					item.storageKey = current.storageKey;
					item.generation = current.generation;
					item.size = current.size;
					
					itemList.add(item);
				}
				
				// The arriving generation becomes the tracked one, so the last tracked generation
				// of each key is never spooled.
				current.generation = operation.getGeneration();
				current.size = operation.getDocumentSize();
				current.isLocked = (operation.getLockCount() > 0);
			}
			
			@Override
			public void failed(Exception exception, StorageOperation operation) {
				// report the iterator failure
				LOGGER.warningFmt("groomer iterator: %s", exception);
				// A failed item is still followed by the completion with no key; only a failure
				// of that last completion ends the iteration here.
				if (operation.getKey() == null) {
					// When the final completion fails, the spool is dropped without any deletes
					// and the next row starts.
					keyMap.clear();
					itemList.clear();
					groom(overQuota);
				}
			}
		};
		
		// go fire off the iteration
		storageProcessor.iterate(groomerRow.storageKey, groomerRow.isWildcard, completion);
	}
	
	/**
	 * Groom a group of items
	 * @param groomerRow the groomer row to use
	 */
	private void groom(final GroomerRow groomerRow, final List<StorageItem> itemList, final GroomerRow[] overQuota) {

		// test to see if we're under the low-water mark and we can stop
		boolean isComplete = (groomerRow.currentSize == null ? itemList.isEmpty() : groomerRow.currentSize.get() <= groomerRow.loWater);
		// Checked before every delete, so the loop stops once the value read from currentSize is
		// at or below loWater; without currentSize it runs until the spool is empty.
		if (isComplete) {
			LOGGER.fineFmt("done with %s", groomerRow.storageKey);
			itemList.clear();
			groom(overQuota);
			return;
		}
		
		// test to see if the list is empty
		if (itemList.isEmpty()) {
			// The list is empty while the row is still above loWater. The log level depends on the
			// row: an empty key logs severe, a positive loWater logs a warning, and a loWater of 0
			// logs at fine.
			if (groomerRow.storageKey.isEmpty()) {
				LOGGER.severeFmt("REST storage is over quota, and nothing can be groomed! size=%s", groomerRow.currentSize);
			} else if (groomerRow.loWater > 0) {
				LOGGER.warningFmt("collection \"%s\" is over quota, and nothing can be groomed." + 
									" size=%s", groomerRow.storageKey, groomerRow.currentSize);
			} else {
				// low water of zero is passively groomed - print to fine 
				LOGGER.fineFmt("collection \"%s\" groomed. size=%s", groomerRow.storageKey, 
									groomerRow.currentSize);
			}
			groom(overQuota);
			return;
		}
		
		// groom the next item in the list
		final StorageItem itemToRemove = itemList.remove(itemList.size() - 1);
		
		// create a completion to continue this process
		LOGGER.fineFmt("delete %s %s", itemToRemove.storageKey, itemToRemove.generation);
		// After the reverse in the iterator completion, taking the last entry deletes items in the
		// order they were spooled. Both outcomes call back into this method, so a failed delete is
		// skipped, not retried.
		StorageRequestCompletion completion = new StorageRequestCompletion() {
			@Override
			public void completed(StorageOperation operation) {
				// delete is done - grab the next item
				groom(groomerRow, itemList, overQuota);
			}
			
			@Override
			public void failed(Exception exception, StorageOperation operation) {
				// report the delete failure and continue
				LOGGER.warningFmt("groomer delete: %s", exception);
				groom(groomerRow, itemList, overQuota);
			}
		};
		
		// The delete names the exact key and generation, and carries the size recorded during
		// iteration.
		StorageOperation operation = StorageOperation.create()
				.setKey(itemToRemove.storageKey, itemToRemove.generation)
				.setDocumentSize(itemToRemove.size)
				.setCompletion(completion);
		storageProcessor.sendDelete(operation);
	}
	
	/**
	 * @return true if active
	 */
	public boolean isActive() {
		// True between the start of a groom and its end; false before any groom, since both times
		// start at 0.
		return (endTime < startTime);
	}
}
