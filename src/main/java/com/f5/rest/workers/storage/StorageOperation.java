/*
 * Carries one request to, or result from, a StorageRequestProcessor: key and generation, body,
 * size, expiry, lock count, found expired items, and the completion to call. Setters return this,
 * so calls chain after create(). The processor reports back through complete() or fail(), which
 * call the stored completion.
 */
package com.f5.rest.workers.storage;

import java.util.List;

/**
 * An in-bound operation to the storage processor 
 */
public class StorageOperation {

	private	String										key;
	private	long										generation;
	private	byte[]										body;
	private	long										documentSize;
	/**
	 * Boxed, so it may be null when no expiration was set.
	 */
	private	Long										expirationMicros;
	private	StorageRequestCompletion					completion;
	private	int											lockCount;
	/**
	 * Filled with results of a find-expired request; clone leaves it out.
	 */
	private List<StorageOperation>						expiredItems;

	/**
	 * Protected constructor
	 */
	protected StorageOperation() {
	}
	
	/**
	 * Creates a storage operation
	 * @return the new StorageOperation
	 */
	public static StorageOperation create() {
		return new StorageOperation();
	}

	/**
	 * Apply the key for the operation
	 * @param key			the storage key
	 * @param generation	the generation number
	 * @return this for chaining
	 */
	public StorageOperation setKey(String key, long generation) {
		this.key = key;
		this.generation = generation;
		return this;
	}

	/**
	 * Get the storage key
	 * @return the storage key
	 */
	public String getKey() {
		return key;
	}

	/**
	 * Get the generation count
	 * @return the generation count
	 */
	public long getGeneration() {
		return generation;
	}

	/**
	 * Set the body bytes for this storage operation
	 * @param body the body bytes
	 * @return this for chaining
	 */
	public StorageOperation setBody(byte[] body) {
		this.body = body;
		return this;
	}
	
	/**
	 * Get the body bytes for this storage operation
	 * @return the body bytes
	 */
	public byte[] getBody() {
		return body;
	}
	
	/**
	 * Set the document size
	 * @param documentSize the document size
	 * @return this for chaining
	 */
	public StorageOperation setDocumentSize(long documentSize) {
		this.documentSize = documentSize;
		return this;
	}
	
	/**
	 * Set the document expiration
	 * @param expirationMicros the time the document should expire
	 * @return this for chaining
	 */
	public StorageOperation setExpirationMicros(Long expirationMicros) {
		this.expirationMicros = expirationMicros;
		return this;
	}
	
	/**
	 * Get the document expiration
	 * @return the expiration in micros
	 */
	public Long getExpirationMicros() {
		return expirationMicros;
	}

	/**
	 * Get the document size
	 * @return the document size
	 */
	public long getDocumentSize() {
		return documentSize;
	}

	/**
	 * Set the completion for the operation
	 * @param completion the completion
	 * @return this for chaining
	 */
	public StorageOperation setCompletion(StorageRequestCompletion completion) {
		this.completion = completion;
		return this;
	}

	/**
	 * Complete the operation successfully
	 */
	public void complete() {
		// Without a completion, both complete and fail do nothing.
		if (completion == null) {
			return;
		}
		
		// If the completion's completed method throws, the same operation goes to its failed
		// method with that exception, so a handler's own error reaches its failure path.
		try {
			completion.completed(this);
		} catch (Exception exception) {
			completion.failed(exception, this);
		}
	}
	
	/**
	 * Fail the operation
	 * @param exception the cause of the failure
	 */
	public void fail(Exception exception) {
		if (completion == null) {
			return;
		}
		
		completion.failed(exception, this);
	}

	/**
	 * Set the lock count
	 * @param lockCount the lock count
	 * @return this for chaining
	 */
	public StorageOperation setLockCount(int lockCount) {
		this.lockCount = lockCount;
		return this;
	}

	/**
	 * Get the lock count for this entry
	 * @return the lock count
	 */
	public int getLockCount() {
		return lockCount;
	}

	/**
	 * Set the list of expired items found during the expired search
	 * @param expiredItems the list of expired items
	 * @return this for chaining
	 */
	public StorageOperation setExpiredItems(List<StorageOperation> expiredItems) {
		this.expiredItems = expiredItems;
		return this;
	}
	
	/**
	 * @return the list of expired items
	 */
	public List<StorageOperation> getExpiredItems() {
		return expiredItems;
	}

	/**
	 * Clones this operation, without the list of expired items
	 * @return the cloned item
	 */
	@Override
	public StorageOperation clone() {
		// A shallow copy: the body array and the completion are shared with the original, so
		// callers swap in their own completion with setCompletion, as the backup path does.
		// expiredItems stays null.
		StorageOperation that = new StorageOperation();
		that.key = this.key;
		that.generation = this.generation;
		that.body = this.body;
		that.expirationMicros = this.expirationMicros;
		that.documentSize = this.documentSize;
		that.completion = this.completion;
		that.lockCount = this.lockCount;
		return that;	
	}
}
