/*
 * Groups REST requests that carry a coordination id under one coordination task and decides when
 * that task is committed. The first request for an id posts a new task to the local coordinator
 * and is parked. Later requests for the same id join the parked list until that post finishes, and
 * then the whole list is sent. Completed local updates and a reported validated operation count
 * are tallied per id, and the task is committed once the two match. Separately, a finished local
 * task can be read back and gossiped to peers, once per id.
 */
package com.f5.rest.workers.gossip;

import com.f5.rest.common.CoordinationTask;
import com.f5.rest.common.CoordinationTaskHelper;
import com.f5.rest.common.RestHelper;
import com.f5.rest.common.RestLogger;
import com.f5.rest.common.RestOperation;
import com.f5.rest.common.RestRequestCompletion;
import com.f5.rest.common.RestRequestSender;
import com.f5.rest.common.RestServer;
import com.f5.rest.workers.GossipedResourceUpdate;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public class GossipCoordinationTaskHelper {
	private static RestLogger LOGGER = new RestLogger(GossipCoordinationTaskHelper.class, "");

	private GossipWorker gossipWorker;
	/**
	 * Ids already gossiped to peers. The result of add makes sendCoordinationTaskToPeers act at
	 * most once per id, and entries are never removed here.
	 */
	private Set<String> sentTaskSet;
	/**
	 * Per id, the number of local updates reported through updateComplete. An entry also marks
	 * that the task-creation post for that id has been started.
	 */
	private Map<String, Integer> createdTaskMap;
	/**
	 * Per id, the latest validatedOperationCount seen by noteCoordinationTaskState, compared with
	 * the local count to decide when to commit.
	 */
	private Map<String, Integer> remoteTaskMap;
	/**
	 * Requests held per id while the task is being created. The entry is removed when they are
	 * released, and a missing list means later requests go straight out.
	 */
	private Map<String, List<RestOperation>> requestsToSend;

	GossipCoordinationTaskHelper(GossipWorker gossipWorker) {
		this.gossipWorker = gossipWorker;
		this.sentTaskSet = new TreeSet<String>();
		this.createdTaskMap = new TreeMap<String, Integer>();
		this.requestsToSend = new TreeMap<String, List<RestOperation>>();
		this.remoteTaskMap = new TreeMap<String, Integer>();
	}

	public void sendCoordinationTaskToPeers(
			final String coordinationId) {
		synchronized (this.sentTaskSet) {
			// Set.add returns false for an id already present, so a repeat call for the same task
			// does nothing.
			if (!this.sentTaskSet.add(coordinationId)) {
				return;
			}
		}

		RestRequestCompletion completion = new RestRequestCompletion() {
			@Override
			public void completed(RestOperation request) {
				CoordinationTask t = request.getTypedBody(CoordinationTask.class);
				// A task that is not yet COMPLETED is still gossiped; only a warning is logged.
				if (t.stage != CoordinationTask.TaskStage.COMPLETED) {
					LOGGER.warningFmt(
							"Coordination task %s state is %s. The state should be completed. "
							+ "The task may not get committed on gossip peers.", t.id, t.stage);
				}

				GossipedResourceUpdate update = new GossipedResourceUpdate();
				// The raw JSON of the local task is forwarded unchanged, tagged with its
				// coordination id.
				update.body = request.getBodyAsString();
				update.coordinationId = coordinationId;

				gossipWorker.sendResourceUpdateToPeers(update);
			}

			@Override
			public void failed(Exception exception, RestOperation request) {
				LOGGER.warningFmt(
						"Failed to get coordination task %s. The task may not get committed on gossip peers."
								+ " Exception: %s",
						coordinationId, RestHelper.throwableStackToString(exception));
			}
		};

		RestOperation request = RestOperation.create()
				.setUri(CoordinationTaskHelper.makeLocalTaskUri(
						this.gossipWorker.getServer(), coordinationId))
				.setCompletion(completion);
		RestRequestSender.sendGet(request);
	}

	public void sendRequest(RestOperation request) {
		final String coordinationId = request.getCoordinationId();
		// Requests without a coordination id bypass all task tracking.
		if (coordinationId == null) {
			RestRequestSender.sendRequest(request);
			return;
		}

		boolean createTask;
		synchronized (this) {
			// Whether this call creates the task is decided under the lock, so of two concurrent
			// first requests only one posts to the coordinator and the other joins the list.
			if (!this.createdTaskMap.containsKey(coordinationId)) {
				this.createdTaskMap.put(coordinationId, 0);
				createTask = true;
				List<RestOperation> opList = new ArrayList<RestOperation>();
				opList.add(request);
				this.requestsToSend.put(coordinationId, opList);
			} else {
				createTask = false;
				List<RestOperation> opList = this.requestsToSend.get(coordinationId);
				// The list exists only until sendRequestsWithTask removes it; while it is present,
				// the request waits there for the task to exist.
				if (opList != null) {
					LOGGER.fineFmt("add request to list for task %s", coordinationId);
					opList.add(request);
					return;
				}
			}
		}

		// no need to synchronize here because only one request
		// creates the coordinationId entry in createdTaskMap

		if (!createTask) {
			// Task creation has already finished and released its list, so this request goes out
			// immediately.
			RestRequestSender.sendRequest(request);
			return;
		}

		RestRequestCompletion completion = new RestRequestCompletion() {
			@Override
			public void completed(RestOperation taskRequest) {
				CoordinationTask t = taskRequest.getTypedBody(CoordinationTask.class);
				LOGGER.fineFmt("created task %s", t.id);
				sendRequestsWithTask(coordinationId);
			}

			@Override
			public void failed(Exception exception, RestOperation taskRequest) {
				LOGGER.warningFmt(
						"Failed to create coordination task %s. The task's updates may not get committed."
								+ " Exception: %s",
						coordinationId, exception);
				// Held requests are released even when creation fails, so they are not stranded in
				// the list.
				sendRequestsWithTask(coordinationId);
			}
		};

		CoordinationTask t = new CoordinationTask();
		t.id = coordinationId;

		RestOperation taskRequest = RestOperation.create()
				.setUri(RestHelper.buildLocalUriSafe(
						gossipWorker.getServer(), "shared/coordinator"))
				.setBody(t)
				.setCompletion(completion);
		// The creating request is already first in its own list and is sent together with the
		// others from either completion path.
		RestRequestSender.sendPost(taskRequest);
	}

	private void sendRequestsWithTask(String coordinationId) {
		List<RestOperation> opList;
		synchronized (this) {
			// Removing the list under the lock closes the window in sendRequest: any request
			// arriving afterwards finds no list and is sent directly.
			opList = this.requestsToSend.remove(coordinationId);
		}
		if ((opList != null) && !opList.isEmpty()) {
			for (RestOperation op : opList) {
				RestRequestSender.sendRequest(op);
			}
		} else {
			// A missing or empty list means the requests for this id were already released, for
			// example by an earlier call for the same id.
			LOGGER.warningFmt("Lost incoming requests for task %s", coordinationId);
		}
	}

	public void noteCoordinationTaskState(String body) {
		CoordinationTask t = RestOperation.fromJson(body, CoordinationTask.class);
		Integer localCount;
		synchronized (this) {
			// The remote count is stored even when no local entry exists, so a later
			// updateComplete can still match it.
			this.remoteTaskMap.put(t.id, t.validatedOperationCount);
			localCount = this.createdTaskMap.get(t.id);
		}

		LOGGER.fineFmt(
				"task %s: remoteCount=%s localCount=%s",
				t.id, t.validatedOperationCount, localCount);
		// Example: a local count of 3 and a remote validatedOperationCount of 3 commit now; if the
		// local count is still 2, the commit waits for the next updateComplete.
		if ((localCount != null) && (localCount.intValue() == t.validatedOperationCount)) {
			commitTask(t.id);
		}
	}

	public void updateComplete(String coordinationId) {
		Integer remoteCount;
		Integer localCount;
		synchronized (this) {
			localCount = this.createdTaskMap.get(coordinationId);
			if (localCount == null) {
				// we no longer track the task - odd
				LOGGER.infoFmt("task %s: no longer running locally", coordinationId);
				return;
			}
			// The count is bumped before the comparison, so the third completed update gives 3,
			// which commits if the stored remote count is also 3.
			localCount++;
			this.createdTaskMap.put(coordinationId, localCount);
			remoteCount = this.remoteTaskMap.get(coordinationId);
		}

		LOGGER.fineFmt(
				"task %s: remoteCount=%s localCount=%s",
				coordinationId, remoteCount, localCount);
		// With no remote count reported yet nothing is committed here; noteCoordinationTaskState
		// makes the comparison later.
		if ((remoteCount != null) && (localCount.intValue() == remoteCount)) {
			commitTask(coordinationId);
		}
	}

	private void commitTask(final String coordinationId) {
		RestRequestCompletion completion = new RestRequestCompletion() {
			@Override
			public void completed(RestOperation taskRequest) {
				LOGGER.fineFmt("committed task %s", coordinationId);
			}

			@Override
			public void failed(Exception exception, RestOperation taskRequest) {
				LOGGER.warningFmt(
						"Failed to commit coordination task %s. The task's updates may not get committed."
								+ " Exception: %s",
						coordinationId, exception);
				// On commit failure, any requests still held for this id are released.
				sendRequestsWithTask(coordinationId);
			}
		};

		RestServer server = gossipWorker.getServer();
		CoordinationTaskHelper.commitTask(server, coordinationId, completion);
	}
}
