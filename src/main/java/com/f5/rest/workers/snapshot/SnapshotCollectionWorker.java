package com.f5.rest.workers.snapshot;

import com.f5.rest.common.RestCollectionWorker;
import com.f5.rest.common.RestHelper;
import com.f5.rest.common.RestOperation;
import com.f5.rest.common.RestRequestCompletion;
import com.f5.rest.common.RestRequestSender;
import com.f5.rest.workers.storage.StorageCommand;

/**
 * SnapshotCollectionWorker holds the snapshot collection and unpreserves the referenced items on DELETE.
 */
public class SnapshotCollectionWorker extends RestCollectionWorker<SnapshotItemState, SnapshotCollectionState> {
    public static final String WORKER_URI_PATH = RestHelper.buildUriPath("shared/", "snapshot");

    public SnapshotCollectionWorker() {
        super(SnapshotItemState.class, SnapshotCollectionState.class);
    }

    /**
     * DELETE is not passed straight to the base class. Storage is told to unpreserve first, and
     * the delete completes from the storage callback.
     */
    @Override
    public void onDelete(final RestOperation deleteRequest) {
        // Unpreserve Snapshot references
        this.unPreserveReferences(deleteRequest);
    }

    /**
     * Call the Storage rest worker to unPreserve the snapshot items in the specified list
     *
     * @param deleteRequest
     *        the actual delete request received by CollectionWorker from the client.
     */
    private void unPreserveReferences(final RestOperation deleteRequest) {
        // Both outcomes finish the client's DELETE. A failed unpreserve is only logged, so the
        // snapshot is removed even if storage still holds its items preserved.
        RestRequestCompletion storageCompletion = new RestRequestCompletion() {
            @Override
            public void completed(RestOperation op) {
                SnapshotCollectionWorker.this.completeDelete(deleteRequest, false);
            }

            @Override
            public void failed(Exception ex, RestOperation op) {
                SnapshotCollectionWorker.this.getLogger().severeFmt("Failed to unPreserve snapshot items. Exception %s", RestHelper.throwableStackToString(ex));
                SnapshotCollectionWorker.this.completeDelete(deleteRequest, false);
            }
        };

        SnapshotItemState state = this.getStateFromRequest(deleteRequest);
        StorageCommand storageCommand = new StorageCommand();
        storageCommand.command = "unpreserve";
        // The list comes from the generations the task recorded. Kinds with no result yet add
        // nothing.
        storageCommand.references = SnapshotHelper.buildPreserveItemList(state,getServer());

        if (storageCommand.references == null) {
            // if there are no references to unPreserve just delete the snapshot
            super.onDelete(deleteRequest);
            return;
        }

        RestOperation storagePost = RestOperation.create()
                .setUri(RestHelper.buildLocalUriSafe(this.getServer(), "shared/storage/configuration"))
                .setCompletion(storageCompletion)
                .setBody(storageCommand);

        RestRequestSender.sendPost(storagePost);
    }
}
