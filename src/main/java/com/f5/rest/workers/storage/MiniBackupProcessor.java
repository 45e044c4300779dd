package com.f5.rest.workers.storage;

import com.f5.rest.common.RestLogger;

import java.util.Map;

/**
 * Writes a mini-backup that keeps only the items at their current generation, plus any item that
 * carries locks.
 */
public class MiniBackupProcessor implements StorageDatabaseProcessor {
	private static final RestLogger LOGGER = new RestLogger(StorageDatabaseProcessor.class, "");
	private Map<String, Long> generationMap;
	private StorageDatabaseProcessor processor;

	public MiniBackupProcessor(String pathname, GenerationMap currentGenerationMap) throws Exception {
		this.generationMap = currentGenerationMap.cloneMap();
		// A null groomer table makes the inner processor create its own.
		this.processor = new LuceneStorageRequestProcessor(pathname, null);
	}

	@Override
	public void processItem(StorageOperation operation) {
		Long currentGeneration = this.generationMap.get(operation.getKey());
		boolean isLive = ((currentGeneration != null) && (currentGeneration == operation.getGeneration()));
		// A live key is removed from the map once it is copied, so the keys left at close are the
		// ones that never arrived.
		if (isLive || (operation.getLockCount() > 0)) {
			if (isLive) {
				this.generationMap.remove(operation.getKey());
			}
			this.processor.processItem(operation);

		}
		else {
			// not part of the current generation map and not locked, so no copy is needed in the mini-backup
			operation.complete();
			return;
		}
	}

	@Override
	public void close(StorageTaskItemState taskItem) throws Exception {
		for (Map.Entry<String, Long> entry : this.generationMap.entrySet()) {
			// keys of the current generation map that were not processed
			LOGGER.infoFmt("key not found for mini-backup: %s", entry.getKey());
		}
		this.processor.close(taskItem);
	}
}
