/*
 * Small shared storage helpers: closing a stream while ignoring errors, waiting until the config
 * index worker is reachable, and deriving a collection from a storage key.
 */
package com.f5.rest.workers.storage;

import com.f5.rest.common.CompletionHandler;
import com.f5.rest.common.RestAvailabilityMonitor;
import com.f5.rest.common.RestWorker;

import java.io.Closeable;
import java.net.URI;
import java.util.concurrent.TimeUnit;

/**
 * Some generic storage-related utilities
 */
public class StorageUtils {
	/**
	 * Quietly close a closeable
	 * @param stream the stream to close
	 */
	public static void quietClose(Closeable stream) {
		// A null stream is ignored, and any exception from close is swallowed.
		try {
			if (stream != null) {
				stream.close();
			}
		} catch (Exception exception) {
			// drop the exception
		}
	}
	
	/**
	 * Wait for the config index worker to be available
	 * @param restWorker the rest worker to use for scheduling
	 * @param completion the completion to send when done
	 */
	public static void waitForConfigIndexWorker(final RestWorker restWorker, final CompletionHandler<Void> completion) {
		URI uri = restWorker.getConfigIndexUri();
		if (uri == null) {
			// wait one second and try again
			restWorker.scheduleTaskOnce(new Runnable() {
				@Override
				public void run() {
					waitForConfigIndexWorker(restWorker, completion);
				}
			}, (int) TimeUnit.SECONDS.toMillis(1));
			
			return;
		}
			
		// config index URI is defined - wait for it to come alive
		RestAvailabilityMonitor monitor = restWorker.createAvailabilityMonitor()
													.addResource(uri)
													.setAllAvailableCompletion(completion);
		
		monitor.start();
	}
	
	/**
	 * Determine the parent information
	 * @param storageKey the storage key
	 * @return the parent collection key
	 */
	public static String getParentCollection(String storageKey) {
		// With no "/" the result is "@". Otherwise the part before the last "/" is returned, so
		// "a/b" gives "a".
		int idx = storageKey.lastIndexOf("/");
		if (idx < 0) {
			return "@";
		}

		String parent = storageKey.substring(0, idx);
		String item = storageKey.substring(idx + 1);
		
		if (item.equals("worker")) {
			// move up one level
			idx = parent.lastIndexOf("/");
			// Goes up one more level only when the parent itself has a "/" past index 0:
			// "a/b/worker" gives "a", while "a/worker" stays "a".
			if (idx > 0) {
				parent = parent.substring(0, idx);
			}
		}
		
		return parent;
	}
	
	/**
	 * Determine if the given storage key is in quota based on the "/" separators in the remainder of the key
	 * @param prefixLength the length of the prefix
	 * @param storageKey the storage key to evaluate
	 * @return true if the remainder has no "/" or the part after it is "worker", false otherwise
	 */
	public static boolean isInCollectionQuota(int prefixLength, String storageKey) {
		// The search starts at prefixLength, so "abc/x" with prefix 4 is in quota. "abc/x/worker"
		// is in quota because the rest after the "/" is exactly "worker", while "abc/x/y" is not.
		int idx = storageKey.indexOf("/", prefixLength);
		if (idx < 0) {
			return true;
		}
		
		// see if the next item is '/worker'
		String suffix = storageKey.substring(idx + 1);
		return (suffix.equals("worker"));
	}
}
