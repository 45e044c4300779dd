package com.f5.rest.workers.storage;

import com.f5.rest.common.RestWorkerState;

/**
 * Storage Item worker state object
 */
public class StorageItemState extends RestWorkerState {
}
