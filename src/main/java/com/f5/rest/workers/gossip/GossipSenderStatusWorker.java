/*
 * Keeps a persisted record, taken from GossipResourceUpdateSender, of when each gossip peer last
 * received a send that left nothing queued. Once started, it posts the sender's current map to
 * itself every hour and once more on shutdown. The post handler checks that the map is present and
 * hands the state to completePost, and a get returns whatever loadState reads back. Each timer run
 * schedules the next one whether its post succeeded or failed, and shutdown cancels the timer
 * before the final save.
 */
package com.f5.rest.workers.gossip;

import com.f5.rest.common.RestHelper;
import com.f5.rest.common.RestOperation;
import com.f5.rest.common.RestRequestCompletion;
import com.f5.rest.common.RestServer;
import com.f5.rest.common.RestWorker;
import com.f5.rest.common.RestWorkerState;

import java.net.URI;
import java.util.Map;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public class GossipSenderStatusWorker extends RestWorker {
	/**
	 * One hour in milliseconds between self-posts.
	 */
	private static final int POLL_PERIOD = (int)TimeUnit.HOURS.toMillis(1);

	public static class GossipSenderStatusWorkerState extends RestWorkerState {
		/**
		 * Peer URI mapped to the microsecond UTC time of its last complete send.
		 */
		Map<URI, Long> lastCompleteUpdateMap;
	}

	private GossipResourceUpdateSender updateSender;
	private TimerTask workerTask;

	protected GossipSenderStatusWorker(GossipResourceUpdateSender updateSender) {
		this.updateSender = updateSender;
	}

	@Override
	public void onStart(RestServer server) throws Exception {
		createLogger();
		super.setHelper(true);
		super.setSynchronized(true);
		super.setPersisted(true);
		super.setReplicated(false);
		super.setIndexed(false);

		super.onStart(server);

		scheduleWorkerTask();
	}

	@Override
	public void onPost(RestOperation request) {
		GossipSenderStatusWorkerState postState =
				request.getTypedBody(GossipSenderStatusWorkerState.class);

		// A body without the map is failed with IllegalArgumentException before anything is
		// stored.
		if ((postState == null) || (postState.lastCompleteUpdateMap == null)) {
			request.fail(new IllegalArgumentException("lastCompleteUpdateMap"));
			return;
		}

		// selfLink is set to the public form of this worker's URI before the state is completed.
		postState.selfLink = RestHelper.makePublicUri(getUri());
		completePost(request, postState, postState);
	}

	@Override
	public void onGet(RestOperation getRequest) {
		loadState(new RestRequestCompletion() {
			@Override
			public void completed(RestOperation request) {
				// The loaded state is passed through to the caller as a string body.
				getRequest.setBody(request.getBodyAsString());
				getRequest.complete();
			}

			@Override
			public void failed(Exception exception, RestOperation request) {
				getRequest.fail(exception);
			}
		});
	}

	private void selfPostCompleteUpdateMap(RestRequestCompletion completion) {
		GossipSenderStatusWorkerState postState = new GossipSenderStatusWorkerState();
		postState.lastCompleteUpdateMap = this.updateSender.getLastCompleteUpdateMicrosMap();

		// When no peer has a complete send yet, the post is skipped and the completion is called
		// directly with a null operation, so completions must not rely on their argument.
		if (postState.lastCompleteUpdateMap.isEmpty()) {
			completion.completed(null);	// nothing to save
			return;
		}

		RestOperation request = RestOperation.create()
				.setUri(getUri())
				.setBody(postState)
				.setCompletion(completion);
		sendPost(request);
	}

	@Override
	public void onShutdown() {
		// stop scheduling poller task
		if (this.workerTask != null) {
			this.workerTask.cancel();
			this.workerTask = null;
		}

		// poke itself to persist the completion times
		RestRequestCompletion completion = new RestRequestCompletion() {
			@Override
			public void completed(RestOperation request) {
				getLogger().fineFmt("updated %s on shutdown", getUri());
				// The base shutdown runs only after the save attempt ends, on either path.
				GossipSenderStatusWorker.super.onShutdown();
			}

			@Override
			public void failed(Exception exception, RestOperation request) {
				getLogger().warningFmt(
						"Failed to save %s on shutdown: %s",
						getUri(), RestHelper.throwableStackToString(exception));
				GossipSenderStatusWorker.super.onShutdown();
			}
		};
		selfPostCompleteUpdateMap(completion);
	}

	private void scheduleWorkerTask() {
		this.workerTask = scheduleTaskOnce(new Runnable() {
			@Override
			public void run() {
				RestRequestCompletion completion = new RestRequestCompletion() {
					@Override
					public void completed(RestOperation request) {
						getLogger().fineFmt("updated %s", getUri());
						// Rescheduling from inside the completion keeps one pending task and
						// starts each period after the previous save finishes.
						scheduleWorkerTask();
					}

					@Override
					public void failed(Exception exception, RestOperation request) {
						getLogger().warningFmt(
								"Failed to update %s: %s",
								getUri(), RestHelper.throwableStackToString(exception));
						scheduleWorkerTask();
					}
				};
				selfPostCompleteUpdateMap(completion);
			}
		}, POLL_PERIOD);
	}
}
