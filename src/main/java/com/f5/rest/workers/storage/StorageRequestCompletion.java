package com.f5.rest.workers.storage;

import com.f5.rest.common.CompletionHandler;

/**
 * The completion for an operation
 */
public abstract class StorageRequestCompletion extends CompletionHandler<StorageOperation> {
	
}
