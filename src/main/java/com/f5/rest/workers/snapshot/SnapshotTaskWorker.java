/*
 * Runs one snapshot task as an asynchronous chain of REST calls steered by two fields of the task
 * state: status picks the step in processNextState, and internalStatus picks the sub-step in
 * executeSnapshotTask. A POST checks the request and creates an empty snapshot resource. The
 * worker then reads each listed collection in turn, turns the items into links pinned to a
 * generation, asks storage to preserve them, and PATCHes the filled snapshot. A cancel PATCH makes
 * the next step delete the snapshot instead. Each move between steps goes through
 * processNextState, and FAILED, FINISHED or CANCELED unregister the worker.
 */
package com.f5.rest.workers.snapshot;

import com.f5.rest.common.RestHelper;
import com.f5.rest.common.RestOperation;
import com.f5.rest.common.RestReference;
import com.f5.rest.common.RestRequestCompletion;
import com.f5.rest.common.RestRequestSender;
import com.f5.rest.common.RestServer;
import com.f5.rest.common.RestWorker;
import com.f5.rest.common.RestWorkerState;
import com.f5.rest.workers.CollectionState;
import com.f5.rest.workers.storage.StorageCommand;
import com.f5.rest.workers.task.TaskCollectionWorker;
import com.f5.rest.workers.task.TaskItemState;

import java.net.URI;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class SnapshotTaskWorker extends RestWorker {

	/**
	 * Task progress that is published in status updates. The POST body replaces it in onPost, and
	 * its status and internalStatus drive processNextState and executeSnapshotTask.
	 */
	SnapshotTaskItemState taskState = new SnapshotTaskItemState();
	/**
	 * Content of the snapshot resource. It is posted to create the snapshot, filled per collection
	 * link, and then sent again as the PATCH body in finishSnapshotTask.
	 */
	SnapshotItemState state = new SnapshotItemState();
	/**
	 * Local link of the created snapshot, set when the snapshot POST completes. finishSnapshotTask
	 * PATCHes this link.
	 */
	RestReference snapshotReference;
	/**
	 * Local form of the task's selfLink; every status update in processNextState is sent here.
	 */
	private URI statusUpdateUri;
	/**
	 * User of the POST request. When it is not null or empty, it goes with an empty password as
	 * basic authorization on the collection GETs and on the storage preserve POST.
	 */
	private String authUser;

	public SnapshotTaskWorker() {
	}

	@Override
        public void onStart(RestServer server) throws Exception {
	    // invoked when the worker is registered with the host
            super.setSynchronized(true);
            // The state loaded on start is typed as SnapshotTaskItemState and reaches
            // onStartCompleted as loadedState.
            this.completeStart(SnapshotTaskItemState.class, (URI[]) null);
        }

        @Override
        protected void onStartCompleted(Object loadedState, Exception stateLoadEx, Exception availabilityEx)
                throws Exception {
            // invoked after onStart and after initializing. If this is a re-start, you have access to previous state
            if (loadedState != null) {
                // Earlier state is not resumed. Returning here also skips the kind and selfLink
                // setup and the super.onStart call below.
                this.getLogger().warning("restart not supported");
                return;
            }
            // On a fresh start the task state gets its kind from this worker's path and a public
            // selfLink before the base start runs.
            super.makeKind(this.getUri().getPath(), this.taskState);
            this.taskState.selfLink = this.makePublicUri(this.getUri());

            super.onStart(getServer());
        }

	@Override
	protected void onPost(RestOperation request) {
		// The request body replaces the whole task state, including the kind and selfLink set at
		// start; the selfLink used below comes from this body.
		this.taskState = request.getTypedBody(SnapshotTaskItemState.class);
		if (this.taskState == null) {
			request.fail(new IllegalArgumentException("Missing required state"));
			return;
		}
		// A POST must list at least one collection and must not set status, because status is
		// assigned by this worker's own steps.
		if (this.taskState.collectionReferences == null || this.taskState.collectionReferences.isEmpty()
				|| this.taskState.status != null) {
			request.fail(new IllegalArgumentException("Missing required arguments to collect snapshot or status is being set in POST request which is not supported"));
			return;
		}

		// Status updates go to the local form of the body's selfLink, so the body has to carry
		// one.
		this.statusUpdateUri = this.makeLocalUri(this.taskState.selfLink);
		this.authUser = request.getAuthUser();

		// The POST request stays open until the snapshot resource exists, and
		// createSnapshotResource then completes or fails it.
		createSnapshotResource(request, getServer());
	}

	@Override
    protected void onPut(RestOperation putRequest) {
        // PUT goes straight to completePut with the raw and the typed body, without the checks
        // that POST and PATCH apply.
        this.completePut(putRequest, putRequest.getBodyAsString(), putRequest.getTypedBody(SnapshotTaskItemState.class));
    }

    // if patch request is to cancel task
	// then cancel task
	// otherwise reject the request;
	@Override
	protected void onPatch(RestOperation request) {
		SnapshotTaskItemState patchState = request.getTypedBody(SnapshotTaskItemState.class);
		// Only a change of status is accepted, so a body without status fails with the field name
		// as its message.
		if (patchState.status == null) {
			request.fail(new IllegalArgumentException("status"));
			return;
		}
		// isCancelRequest compares the current and the requested status. On a cancel only the
		// status changes, to CANCEL_REQUESTED, and the patch completes with the full task state.
		// The running chain sees this at its next processNextState and calls cancelSnapshotTask.
		if (TaskCollectionWorker.isCancelRequest(this.taskState.status, patchState.status)) {
			this.taskState.status = TaskItemState.Status.CANCEL_REQUESTED;
			request.setBody(this.taskState);
			this.completePatch(request, this.taskState, this.taskState);
		} else {
			request.fail(new IllegalArgumentException(String.format("Cannot modify the snapshot task state except cancelling the task for snapshot %s. Requested state %s", this.state.name, patchState.status.toString())));
		}
	}

	// Creating Snapshot Resource, populate the result per kind
	private void createSnapshotResource(final RestOperation createRequest, RestServer server) {
		// Under CREATED, the first processNextState calls createSnapshotTask, which moves the task
		// to STARTED.
		this.taskState.status = TaskItemState.Status.CREATED;
		this.taskState.startTime = new Date();
		// Every collection link becomes a key with a null value. addItemToSnapshotResult fills
		// only keys that are present, and buildPreserveItemList skips keys that are still null.
		this.state.resultPerKind = new HashMap<>();
		for (RestReference input : this.taskState.collectionReferences) {
			this.state.resultPerKind.put(input.link, null); // Snapshot result will be set when the GET call is processed for the input
		}
		this.state.name = this.taskState.name;
		this.state.description = this.taskState.description;
		this.state.creationTime = this.taskState.startTime;

		RestRequestCompletion completion = new RestRequestCompletion() {
			@Override
			public void completed(RestOperation snapshotOperation) {
				SnapshotItemState postedState = snapshotOperation.getTypedBody(SnapshotItemState.class);
				// The returned selfLink is rebuilt as a local URI on this server's port and kept
				// both on the worker and in the task state, so both finishing and cancelling can
				// reach the snapshot.
				SnapshotTaskWorker.this.snapshotReference = new RestReference(RestHelper.makeLocalUri(postedState.selfLink, SnapshotTaskWorker.this.getServer().getPort()));
				SnapshotTaskWorker.this.taskState.snapshotReference = SnapshotTaskWorker.this.snapshotReference;
				SnapshotTaskWorker.this.taskState.internalStatus = SnapshotTaskItemState.SnapshotTaskInternalStatus.SNAPSHOT_GENERATION_STARTED;
				// The client's POST completes here, before any collection is read; the rest runs
				// asynchronously.
				createRequest.complete();
				// With status CREATED and internalStatus SNAPSHOT_GENERATION_STARTED, the steps
				// that follow are createSnapshotTask and then executeSnapshotTask, which starts
				// the collection reads.
				SnapshotTaskWorker.this.processNextState();
			}

			@Override
			public void failed(Exception e, RestOperation snapshotOperation) {
				SnapshotTaskWorker.this.getLogger().severe("Failed to create snapshot resource");
				// On this failure no status update is sent and no further step starts; only the
				// client request fails.
				createRequest.fail(e);
			}

		};

		RestOperation postRequest = null;
		postRequest = RestOperation.create()
				.setUri(RestHelper.buildLocalUriSafe(server, SnapshotCollectionWorker.WORKER_URI_PATH))
				.setCompletion(completion)
				.setBody(this.state);

		RestRequestSender.sendPost(postRequest);
	}


	/**
	 * Moves CREATED to STARTED, and the following processNextState dispatches to
	 * executeSnapshotTask on internalStatus.
	 */
	private void createSnapshotTask() {
		this.taskState.status = TaskItemState.Status.STARTED;
		processNextState();
	}

	/**
	 * Called from executeSnapshotTask for either failure internal status; under FAILED,
	 * processNextState then unregisters the worker.
	 */
	private void failSnapshotTask() {
		this.taskState.status = TaskItemState.Status.FAILED;
		processNextState();
	}

	/**
	 * Reads the collections one at a time. Each GET completion records the items and calls this
	 * method again with the same iterator, so the requests run in sequence, in the order of
	 * collectionReferences. An exhausted iterator ends generation. Example: with references A and
	 * B, the calls go GET A, GET B, then SNAPSHOT_PRESERVE_STARTED.
	 */
	protected void getDataFromCollection(Iterator<RestReference> inputIterator) {
		if (!inputIterator.hasNext()) {	// if all collections are compiled, move the state to SNAPSHOT_PRESERVE_STARTED
		    this.taskState.internalStatus = SnapshotTaskItemState.SnapshotTaskInternalStatus.SNAPSHOT_PRESERVE_STARTED;
			processNextState();
			return;
		}

		final RestReference inputReference = inputIterator.next();

		this.getLogger().fineFmt("Start to GET snapshot for collection %s",inputReference.link.toString());

		RestRequestCompletion completion = new RestRequestCompletion() {
			@Override
			public void completed(RestOperation op) {
				// The body is read as a raw CollectionState; createSnapshotResultElements casts
				// its items to maps.
				@SuppressWarnings({ "unchecked" })
				Class<CollectionState<? extends RestWorkerState>> bodyType = (Class<CollectionState<? extends RestWorkerState>>) (Class<?>) CollectionState.class;
				// cast to get rid of warnings
				CollectionState<? extends RestWorkerState> itemList = op.getBody(bodyType);
				SnapshotTaskWorker.this.getLogger().fineFmt("Received response for GET on collection %s with body %s",inputReference.link.toString(),itemList.toString());
				// An exception while recording the items, such as a missing or non-numeric
				// generation, stops the remaining reads and marks generation failed.
				try {
					SnapshotTaskWorker.this.addItemToSnapshotResult(inputReference, itemList);
					SnapshotTaskWorker.this.getDataFromCollection(inputIterator);
				} catch (Exception e) {
					SnapshotTaskWorker.this.getLogger().fineFmt("Failed to GET the snapshot for %s. Exception %s",inputReference.link.toString(),RestHelper.throwableStackToString(e));
					SnapshotTaskWorker.this.taskState.errorMessage = RestHelper.throwableStackToString(e);
					SnapshotTaskWorker.this.taskState.internalStatus = SnapshotTaskItemState.SnapshotTaskInternalStatus.SNAPSHOT_GENERATION_FAILED;
					SnapshotTaskWorker.this.processNextState();
				}
			}

			@Override
			public void failed(Exception e, RestOperation op) {
				// A failed GET also stops the remaining collections, and executeSnapshotTask then
				// moves the task to FAILED.
				SnapshotTaskWorker.this.getLogger().fineFmt("Failed to GET the snapshot for %s. Exception %s",inputReference.link.toString(),RestHelper.throwableStackToString(e));
				SnapshotTaskWorker.this.taskState.errorMessage = RestHelper.throwableStackToString(e);
				SnapshotTaskWorker.this.taskState.internalStatus = SnapshotTaskItemState.SnapshotTaskInternalStatus.SNAPSHOT_GENERATION_FAILED;
				SnapshotTaskWorker.this.processNextState();
			}
		};

		String fieldList = String.format("%s,%s,%s", "kind", "selfLink", "generation");
	    // Only kind, selfLink and generation are fetched. The link is rebuilt as a local URI on
	    // this server's port, its query kept, and gets the query $select=kind,selfLink,generation added.
	    URI getUri = RestHelper.buildUriWithQuerySafe(RestHelper.makeLocalUri(inputReference.link, this.getServer().getPort(), true), "$select", fieldList);
	    this.getLogger().fineFmt("URI to get the snapshot data from %s", getUri.toString());

		RestOperation getRequest = RestOperation.createIdentified()
				.setUri(getUri)
				.setCompletion(completion);

		if (this.authUser != null && !this.authUser.isEmpty()) {
			getRequest.setBasicAuthorization(this.authUser, "");
		}

		RestRequestSender.sendGet(getRequest);
	}

	/**
	 * PATCHes the filled state onto the snapshot created at the start, so the stored snapshot gets
	 * its per-collection elements. Only a successful PATCH makes the task FINISHED.
	 */
	private void finishSnapshotTask() {
		this.getLogger().fineFmt("Completed Snapshot task for %s", this.state.name);

		RestRequestCompletion completion = new RestRequestCompletion() {
			@Override
			public void completed(RestOperation snapshotOperation) {
				SnapshotTaskWorker.this.taskState.status = TaskItemState.Status.FINISHED;
				SnapshotTaskWorker.this.processNextState();
			}

			@Override
			public void failed(Exception e, RestOperation snapshotOperation) {
				String errorString = "Failed to create snapshot collection. Exception : " + RestHelper.throwableStackToString(e);
				SnapshotTaskWorker.this.getLogger().severe(errorString);
				// Status is still STARTED here, so processNextState routes through
				// executeSnapshotTask to failSnapshotTask.
				SnapshotTaskWorker.this.taskState.errorMessage = errorString;
				SnapshotTaskWorker.this.taskState.internalStatus = SnapshotTaskItemState.SnapshotTaskInternalStatus.SNAPSHOT_GENERATION_FAILED;
				SnapshotTaskWorker.this.processNextState();
			}

		};

		RestOperation putRequest = null;
		putRequest = RestOperation.create()
				.setUri(RestHelper.makeLocalUri(this.snapshotReference.link,this.getServer().getPort()))
				.setCompletion(completion)
				.setBody(this.state);

		RestRequestSender.sendPatch(putRequest);
	}

    /**
     * processNextState calls this on CANCEL_REQUESTED. It marks the task CANCELED and deletes the
     * snapshot resource, whose collection's DELETE handler unpreserves the referenced items.
     * Whether the delete succeeds or fails, the next processNextState unregisters the worker. The
     * method reads taskState.snapshotReference, which is set once the snapshot POST has completed.
     */
    public void cancelSnapshotTask() {
        this.taskState.status = TaskItemState.Status.CANCELED;
        RestOperation deleteSnapshot = RestOperation.create()
                .setUri(RestHelper.makeLocalUri(this.taskState.snapshotReference.link,this.getServer().getPort()))
                .setCompletion(new RestRequestCompletion() {
                    @Override
                    public void completed(RestOperation op) {
                        // The status update then shows that the task no longer points at a
                        // snapshot.
                        SnapshotTaskWorker.this.taskState.snapshotReference = null;
                        SnapshotTaskWorker.this.processNextState();
                    }

                    @Override
                    public void failed(Exception ex, RestOperation op) {
                        SnapshotTaskWorker.this.getLogger().severeFmt("Failed to delete the snapshot reference %s. Exception %s",op.getUri(), RestHelper.throwableStackToString(ex));
                        SnapshotTaskWorker.this.processNextState();
                    }
                });
        RestRequestSender.sendDelete(deleteSnapshot);
    }

	/**
	 * Stores one collection's GET result under its link. A link that is not among the keys set at
	 * creation is logged and ignored, and the reads in getDataFromCollection go on.
	 */
	protected void addItemToSnapshotResult(RestReference input, CollectionState list) {
		SnapshotItemState snapshot = this.state;
		if (snapshot.resultPerKind == null) {
			// this should not happen. Should never reach here
			String errorString = String.format("Snapshot %s not yet initialized.", snapshot.name);
			this.getLogger().severe(errorString);
			this.taskState.errorMessage = errorString;
			this.taskState.internalStatus = SnapshotTaskItemState.SnapshotTaskInternalStatus.SNAPSHOT_GENERATION_FAILED;
			processNextState();
			return;
		}
		if (!snapshot.resultPerKind.containsKey(input.link)) {
			this.getLogger().severeFmt("InputReference %s does not exist in snapshot %s", input.link.toString(),snapshot.name);
			return;
		}
		SnapshotItemState.SnapshotResultPerKind itemResult = snapshot.resultPerKind.get(input.link);
		// The value is null the first time a link arrives, because creation put null for every
		// link.
		if (itemResult == null) {
			itemResult = new SnapshotItemState.SnapshotResultPerKind();
		}
		createSnapshotResultElements(itemResult, list);

		// The put is needed because a newly created entry is not yet in the map.
		snapshot.resultPerKind.put(input.link, itemResult);
	}

	/**
	 * resultElementList is replaced, so a second result for the same link discards the earlier
	 * elements. A collection without items gives an empty list.
	 */
	protected void createSnapshotResultElements(SnapshotItemState.SnapshotResultPerKind result, CollectionState inputList) {
		result.resultElementList = new ArrayList<SnapshotItemState.SnapshotResultElement>();
		result.kind = inputList.kind;
		if (inputList.items == null) {
			return;
		}

		for (Object inputItem : inputList.items) {
			@SuppressWarnings("unchecked")
			Map<String, Object> inputResourceMap = (Map<String, Object>) inputItem;
			SnapshotItemState.SnapshotResultElement resultItem = new SnapshotItemState.SnapshotResultElement();
			setGenerationReference(inputResourceMap, resultItem);
			result.resultElementList.add(resultItem);
		}
	}

	protected void setGenerationReference(Map<String, Object> resourceMap, SnapshotItemState.SnapshotResultElement resultItem) {

		try {
			// JSON numbers arrive as Double, so generation is cast and truncated to int: 7.0 gives
			// 7. The link is then the item's selfLink with the query generation=7 appended.
			resultItem.generation = ((Double)resourceMap.get("generation")).intValue();
			resultItem.generationReference = new RestReference(RestHelper.buildUriWithQuerySafe(new URI((String)resourceMap.get("selfLink")), "generation", resultItem.generation.toString()));
			this.getLogger().fineFmt("Adding generated link %s to snapshot",resultItem.generationReference.link.toString());
		} catch (Exception e) {
			// A missing, mistyped or malformed field turns into an IllegalArgumentException, which
			// the GET completion catches to fail generation.
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * Dispatches the STARTED work on internalStatus. Both failure states and completion stamp
	 * endTime before leaving, and any internalStatus not listed here starts nothing.
	 */
	protected void executeSnapshotTask() {
		switch (this.taskState.internalStatus) {
		    case SNAPSHOT_GENERATION_STARTED:
		        getDataFromCollection(this.taskState.collectionReferences.iterator());
		        break;
		    case SNAPSHOT_PRESERVE_STARTED:
		        preserveSnapshotElements();
		        break;
		    case SNAPSHOT_PRESERVE_FAILED:
		    case SNAPSHOT_GENERATION_FAILED:
		        this.taskState.endTime = new Date();
		        failSnapshotTask();
		        break;
		    case SNAPSHOT_COMPLETED:
		        this.taskState.endTime = new Date();
		        finishSnapshotTask();
		        break;
		}
	}

	/**
	 * Each move between steps goes through here. The whole task state is first sent to
	 * statusUpdateUri, and the next step is chosen from status only after that update completes. A
	 * change to status or internalStatus made before this call is therefore published before it
	 * takes effect. A failed update is only logged and starts no further step.
	 */
	protected void processNextState() {
		this.getLogger().fineFmt("Processing next state %s internal state %s",this.taskState.status,this.taskState.internalStatus);
		TaskCollectionWorker.sendStatusUpdate(this.statusUpdateUri, this.taskState, new RestRequestCompletion() {
			@Override
			public void completed(RestOperation op) {
				switch (SnapshotTaskWorker.this.taskState.status) {
				case CREATED:
					SnapshotTaskWorker.this.createSnapshotTask();
					break;
				case STARTED:
					SnapshotTaskWorker.this.executeSnapshotTask();
					break;
				case FAILED:
	            case FINISHED:
				case CANCELED:
					// The terminal states remove this worker from the server.
					SnapshotTaskWorker.this.getServer().unRegisterWorker(SnapshotTaskWorker.this);
					break;
				case CANCEL_REQUESTED:
					SnapshotTaskWorker.this.cancelSnapshotTask();
					break;
				default:
					break;
				}
			}

			@Override
			public void failed(Exception ex, RestOperation op) {
				SnapshotTaskWorker.this.getLogger().severeFmt("Failed to update SnapshotTaskWorker status. Exception %s",RestHelper.throwableStackToString(ex));
			}
		});
	}

	/**
	 * Issues a preserve command to the StorageWorker to preserve the actual resource that snapshot references.
	 */
	protected void preserveSnapshotElements() {
	    RestRequestCompletion storageCompletion = new RestRequestCompletion() {
	        @Override
	        public void completed(RestOperation op) {
	            // A successful preserve is the last generation step; under SNAPSHOT_COMPLETED,
	            // executeSnapshotTask calls finishSnapshotTask.
	            SnapshotTaskWorker.this.taskState.internalStatus = SnapshotTaskItemState.SnapshotTaskInternalStatus.SNAPSHOT_COMPLETED;
	            SnapshotTaskWorker.this.processNextState();
	        }

	        @Override
	        public void failed(Exception ex, RestOperation op) {
	            SnapshotTaskWorker.this.getLogger().fineFmt("Failed to preserve snapshot references in storage. Exception %s", RestHelper.throwableStackToString(ex));
	            SnapshotTaskWorker.this.taskState.internalStatus = SnapshotTaskItemState.SnapshotTaskInternalStatus.SNAPSHOT_PRESERVE_FAILED;
	            SnapshotTaskWorker.this.taskState.errorMessage = RestHelper.throwableStackToString(ex);
	            SnapshotTaskWorker.this.processNextState();
	        }
	    };

	    StorageCommand storageCommand = new StorageCommand();
	    storageCommand.command = "preserve";
	    // The list is built from the filled state, one storage item per result element with the
	    // element's local path and generation; the snapshot collection's DELETE builds the same
	    // list to unpreserve it.
	    storageCommand.references = SnapshotHelper.buildPreserveItemList(this.state,getServer());

	    RestOperation postRequest = RestOperation.create()
	            .setUri(RestHelper.buildLocalUriSafe(this.getServer(), "shared/storage/configuration"))
	            .setBody(storageCommand)
	            .setCompletion(storageCompletion);

	    if (this.authUser != null && !this.authUser.isEmpty()) {
	        postRequest.setBasicAuthorization(this.authUser, "");
	    }

	    RestRequestSender.sendPost(postRequest);
	}
}
