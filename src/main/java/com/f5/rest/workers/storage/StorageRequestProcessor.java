package com.f5.rest.workers.storage;

/**
 * Interface describing how a storage request processor acts
 */
public interface StorageRequestProcessor {

	/**
	 * Initialize the processor to get started
	 * @param currentGenerationMap the current generation map
	 * @throws Exception on error
	 */
	public void initialize(GenerationMap currentGenerationMap) throws Exception;
	
	/**
	 * Send a get
	 * @param operation the operation to execute
	 */
	public void sendGet(StorageOperation operation);
	
	/**
	 * Set a value
	 * @param operation the operation to execute
	 * @param notifyOnMiss true if a callback should be called on a miss
	 */
	public void sendSet(StorageOperation operation, boolean notifyOnMiss);
	
	/**
	 * Delete a value
	 * @param operation the operation to execute
	 */
	public void sendDelete(StorageOperation operation);
	
	/**
	 * Close the processor 
	 */
	public void close();

	/**
	 * Iterate over the collection and call back to the completion. A completion with
	 * a null key means the iteration is done; errors are reported as an exception.
	 * @param storageKey the starting collection
	 * @param subTree true if the whole subtree should be iterated
	 * @param completion the completion to use to respond
	 */
	public void iterate(String storageKey, boolean subTree, StorageRequestCompletion completion);

	/**
	 * Increment or decrement the lock count
	 * @param operation the operation to execute
	 */
	public void sendLockCount(StorageOperation operation);
	
	/**
	 * Find expired items and return the list in the completion operation.
	 * @param operation the operation to execute
	 */
	public void sendFindExpired(StorageOperation operation);
}
