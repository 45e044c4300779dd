/*
 * Runs one event analysis task and merges its histogram results. A start POST either asks the
 * local event aggregator to filter events (single-tier), or drives a multi-tier state machine:
 * enumerate the group's devices, find each device's aggregation task, create a per-device analysis
 * task, then poll each one until it ends. Every step and result arrives back here as a PATCH.
 * onPatch checks the status order, merges histograms, handles cancel and forwards the merged state
 * to the parent task collection worker. The shared state is the task document `state` and
 * `perDeviceAnalysisTaskMap`, keyed by device URI. Queries carrying remoteRef are passed through
 * to a per-device host.
 */
package com.f5.rest.workers.analytics;

import com.f5.rest.common.RestHelper;
import com.f5.rest.common.RestOperation;
import com.f5.rest.common.RestReference;
import com.f5.rest.common.RestRequestCompletion;
import com.f5.rest.common.RestServer;
import com.f5.rest.common.RestWorker;
import com.f5.rest.common.RestWorkerState;
import com.f5.rest.workers.DeviceGroupCollectionWorker;
import com.f5.rest.workers.DeviceGroupDeviceCollectionState;
import com.f5.rest.workers.RestDeviceResolverDeviceState;
import com.f5.rest.workers.analytics.EventAnalysisTaskState.MultiTierTaskConfiguration;
import com.f5.rest.workers.analytics.EventAnalysisTaskState.MultiTierTaskStatus;
import com.f5.rest.workers.analytics.EventPropertyTimeHistogram.EventPropertyHistogramBin;
import com.f5.rest.workers.device.IdentifiedDeviceState;
import com.f5.rest.workers.task.TaskItemState.Status;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class EventAnalysisWorker extends RestWorker {
	
	/**
	 * Long.MAX_VALUE removes any practical cap on queued operations; each multi-tier step and poll
	 * result comes back to this worker as its own PATCH.
	 */
	public EventAnalysisWorker() {
		super.setSynchronized(true);
		super.setIndexed(false);
		super.setPersisted(false);
		super.setReplicated(false);
		super.setMaxPendingOperations(Long.MAX_VALUE);
	}
	
	public @Override void onStart(RestServer host) throws Exception {
		// The link and kind are set before startup so a GET issued before any start POST still
		// reports them.
		this.state.selfLink = makePublicUri(getUri());
		this.state.kind = makeKind(getUri().getPath(), this.state);
		super.onStart(host);
	}
	
	@Override
	public void onGet(RestOperation op) {
		// Returns the live in-memory state object; nothing is re-read or filtered.
		op.setBody(this.state);
		op.complete();
	}
	
	@Override
	public void onQuery(RestOperation get) {
		// This override is used to forward to the remote aggregation query worker's GET
		// results, since that worker holds the doc corresponding to the results of the task.
		// A remoteRef parameter must be passed, indicating the remote worker to forward the
		// request (and pass the results) to
		String forwardingTarget = get.getParameter("remoteRef");
		// Without a remoteRef the method throws rather than failing the operation.
		if (forwardingTarget != null && !forwardingTarget.isEmpty()) {
			
			URI remoteQueryResult = null;
			try {
				// remoteRef holds host[:port] followed by a path, as built in
				// handlePerDeviceTaskProgress, so only the scheme is prefixed here.
				remoteQueryResult = new URI("https://"+forwardingTarget);
			} catch (URISyntaxException e) {
				get.fail(e);
				return;
			}
			
			// Only hosts that match the host and port of a known per-device task's selfLink are
			// forwarded to; anything else fails with IllegalArgumentException.
			if (!isPerDeviceTaskHost(remoteQueryResult)) {
				get.fail(new IllegalArgumentException("remoteRef"));
				return;
			}
			
			RestOperation delegateIt = RestOperation.
					createIdentified().
					setBasicAuthorization("admin", "").
					setUri(remoteQueryResult).
					setCompletion(new RestRequestCompletion(){
	
							@Override
							public void completed(RestOperation op) {
								// The remote body is relayed as a raw string, without being parsed
								// into a typed state.
								get.setBody(op.getBodyAsString()).complete();		
							}

							@Override
							public void failed(Exception t, RestOperation op) {
								getLogger().warningFmt("Forwardered query to %s,  failed:%s", op.getUri(), RestHelper.throwableStackToString(t));
								get.fail(t);
							}
						}
					);
			
			sendGet(delegateIt);
			
		} else {
			throw new IllegalArgumentException("URI query not supported");
		}
	}

	@Override
	public void onPatch(RestOperation patch) {
		EventAnalysisTaskState patchState = patch.getTypedBody(EventAnalysisTaskState.class);
		// A PATCH without a status is rejected before any state changes.
		if (patchState.status == null) {
			throw new IllegalArgumentException("status");
		}
		
		//Ignore out of order states, like in progress,
		//if we've already received a later state. 
		if (this.state.status == null || patchState.status == null  ||  (patchState.status.ordinal() >= this.state.status.ordinal())) {
			this.state.status = patchState.status; //case for initial state
		} else {
			this.getLogger().warningFmt("Ignoring status update from patch with status:%s", patchState.status);
		}
		
		
		
		//If the histograms count is 0, it might be a multi-tier patch with progress and/or status info. If its
		//single tier, then the histograms have the payload.
		if (patchState.histograms != null && patchState.histograms.size() > 0) { //could be null, its an empty list here, cuz clone
			onSingleTierPatch(patchState);
		} else {
			if (patchState.multiTierConfig != null && patchState.multiTierConfig.multiTierTaskStatus != null) {
				// The step is copied into state first, so state reflects the step that the merge
				// below belongs to.
				this.state.multiTierConfig.multiTierTaskStatus = patchState.multiTierConfig.multiTierTaskStatus;
				onMultiTierPatch(patchState);
			}
		}
		
		//Support for receiving cancel from multi-tier aware EAW TCW
		if (patchState.status == Status.CANCEL_REQUESTED) {
			
			//High level multi-tier EAW task will only have these two set.
			if (state.eventAggregationReference == null) {
				// A high-level multi-tier task has no aggregation reference of its own, so it
				// takes the reference and id from the cancel request.
				state.eventAggregationReference = patchState.eventAggregationReference;
				state.id = patchState.id;
			}
			if (state.id == null) {
				state.id  = patchState.id;
			}
			
			cancelTask();
		}
		
		// 202 signals acceptance; the parent update below is still sent asynchronously after the
		// reply.
		patch.setStatusCode(202);
		completePatch(patch, patchState, this.state);
		
		// While STARTED, only tasks whose first histogram is relative-to-now send interim updates
		// to the parent. Fixed-window tasks send only when another status is reached.
		if (this.state.status == Status.STARTED) {
			EventPropertyTimeHistogram h = state.histograms.get(0);
			if (h.isRelativeToNow == false) {
				return;
			}
		}
		
		// patchState goes to the parent. For multi-tier updates onMultiTierPatch has already
		// replaced its histograms and index metadata with the merged totals.
		EventAnalysisTaskCollectionWorker.sendUpdateToTCW(this, this.state.selfLink, patchState, new RestRequestCompletion(){

			@Override
			public void completed(RestOperation op) {
				getLogger().finestFmt("EventAnalysisWorker: Parent was patched successfully at %s", state.selfLink);
				EventAnalysisTaskState tcwState = op.getTypedBody(EventAnalysisTaskState.class);
				// Adopting the parent's FINISHED makes the ordinal check reject later out-of-order
				// updates for this task.
				if (tcwState.status == Status.FINISHED) {
					state.status = Status.FINISHED;
				}
				return;
				
			}

			@Override
			public void failed(Exception t, RestOperation op) {
				getLogger().fineFmt("EventAnalysisWorker: Failure trying to update the TCW for %s after retrying 10 times", state.selfLink);
				
			}}
		);
	}

	/**
	 * Single-tier results replace the event total with the patch's value.
	 */
	private void updateIndexMetadataOnSingleTierPatch(final EventAnalysisTaskState body) {
		this.state.indexMetadata.totalEventCount = body.indexMetadata.totalEventCount;
	}
	
	/**
	 * Multi-tier totals are summed per device; onMultiTierPatch resets indexMetadata before the
	 * loop, so repeated patches do not double count.
	 */
	private void updateIndexMetadataOnMultiTierPatch(final EventAnalysisTaskState body) {
		this.state.indexMetadata.totalEventCount += body.indexMetadata.totalEventCount;
	}
	
	/**
	 * Each incoming histogram is matched to a local one by id and skipped if it would lower the
	 * event count. Example: local total 100, incoming 80 on a non-relative histogram is ignored; a
	 * relative-to-now one with a newer lastUpdateMicros is accepted.
	 */
	public void onSingleTierPatch(EventAnalysisTaskState body) {
		for (EventPropertyTimeHistogram h : body.histograms) {
			if (this.state.histograms.size() == 0) {
				// An empty local list stops the loop at once; the list is still replaced below.
				break; //task probably started and canceled, and this is a late patch
			}
			
			// findHistogram returns 0 when no id matches, so an id-less histogram lands in the
			// first slot.
			int histogramIndex = findHistogram(h);
			EventPropertyTimeHistogram ourHistogram = state.histograms.get(histogramIndex);
			
			if ((h.totalEventCount < ourHistogram.totalEventCount) && ((ourHistogram.isRelativeToNow == false) || (h.lastUpdateMicros <= ourHistogram.lastUpdateMicros))){
				getLogger().infoFmt("Ignoring histogram update. Current total: %d, histogram in patch total:%d",	ourHistogram.totalEventCount, h.totalEventCount);
				continue;
			}
			
			this.state.histograms.set(histogramIndex, h);
			
		}
		
		//Pass the whole chunk up to the EAW TCW in case of on-device task, this way
		//the multi-tier results can hold the list, w/o any merging when more patches come in
		this.state.histograms = body.histograms;
        
		updateIndexMetadataOnSingleTierPatch(body);
        
	}
	
	/**
	 * Totals are rebuilt from scratch on every multi-tier PATCH. All counters, bin values and
	 * result references are zeroed, then every per-device task's latest snapshot is merged again.
	 */
	private void onMultiTierPatch(EventAnalysisTaskState body) {
		//Reset histograms. We don't do any delta processing on events, we just accept whatever each device
		//sends, and merge it into our own
		for (EventPropertyTimeHistogram histogram : this.state.histograms) {
			histogram.totalEventCount = 0;
			histogram.lastUpdateMicros = RestHelper.getNowMicrosUtc();
			if (histogram.bins == null) {
				// A histogram without bins gets an empty list, so handlePerDeviceTaskProgress can
				// append bins to it.
				histogram.bins = new ArrayList<>();
				continue;
			}
			for (EventPropertyHistogramBin bin : histogram.bins) {
				bin.lastUpdateTimeMicrosUtc = RestHelper.getNowMicrosUtc();
				bin.updateCount = 0;
				bin.totalValue = 0;
				bin.currentValue = 0;
				if (bin.resultReferences == null) {
					continue;
				}
				bin.resultReferences.clear();
			}
		}
		
		// A fresh metadata object restarts the per-device sum at zero.
		this.state.indexMetadata = new EventAnalyticsIndexMetadata();
		
		for (EventAnalysisTaskState t : this.perDeviceAnalysisTaskMap.values()) {
			handlePerDeviceTaskProgress(t);
			updateIndexMetadataOnMultiTierPatch(t);
		}
		
		// Writing the merged result into the request body is what carries it to the parent in
		// onPatch.
		body.histograms = this.state.histograms;
		body.indexMetadata = this.state.indexMetadata;
		
		
	}
	
	protected void handlePerDeviceTaskProgress(EventAnalysisTaskState perDeviceTask) {
		
		// Failed or canceled devices contribute nothing to the merged totals.
		if (perDeviceTask.status == Status.FAILED || perDeviceTask.status == Status.CANCELED) {
			return;
		}
		
		// After this task is FINISHED, only per-device tasks that are also FINISHED are merged.
		if (this.state.status == Status.FINISHED && perDeviceTask.status != this.state.status) {
			//we're finished, so stop accepting updates from per device tasks that aren't
			getLogger().warningFmt("Ignoring multi-tier PATCH update for device %s, status %s", perDeviceTask.selfLink, perDeviceTask.status);
			return;
		}
		
		if (perDeviceTask.histograms == null) {
			getLogger().warningFmt("Ignoring multi-tier PATCH update for device %s, status %s, no histograms", perDeviceTask.selfLink, perDeviceTask.status);
			return;
		}
		
		
		
		// Bins are matched by position. The parent total is the sum of each device's
		// totalEventCount.
		for (EventPropertyTimeHistogram h : perDeviceTask.histograms) {
			int histogramIndex = findHistogram(h);
			EventPropertyTimeHistogram parentHist = this.state.histograms.get(histogramIndex);
			
			parentHist.totalEventCount += h.totalEventCount;
			
			if (h.bins == null) {
				continue;
			}
			
			for (int binIndex = 0; binIndex < h.bins.size();binIndex++) {
				EventPropertyHistogramBin perDeviceBin = h.bins.get(binIndex);
				// The parent has fewer bins than this device, so the device bin is cloned to
				// create the slot. Its updateCount is zeroed and its references are emptied
				// because both are added again below.
				if (parentHist.bins.size() < binIndex + 1) {
					//first time
					parentHist.bins.add(RestHelper.clone(perDeviceBin, EventPropertyHistogramBin.class));
					parentHist.bins.get(binIndex).updateCount = 0;
					if (perDeviceBin.resultReferences != null) {
						parentHist.bins.get(binIndex).resultReferences.clear();
					} else {
						parentHist.bins.get(binIndex).resultReferences = new ArrayList<>();
					}
				}
				
				
				EventPropertyHistogramBin parentBin = parentHist.bins.get(binIndex);
				// updateCount and totalValue are always summed; only currentValue depends on the
				// histogram mode.
				parentBin.updateCount += perDeviceBin.updateCount;
				parentBin.totalValue += perDeviceBin.totalValue;
				
				switch (h.mode) {
				case MAX:
					parentBin.currentValue = Math.max(parentBin.currentValue,  perDeviceBin.currentValue);
					break;
				case MIN:
					//We start with 0 for everything. Only take the first one we get at the beginning. After that, start comparing
					parentBin.currentValue = parentBin.updateCount == 1 ? perDeviceBin.currentValue : Math.min(parentBin.currentValue, perDeviceBin.currentValue);
					break;
				case SINGLE:
					parentBin.currentValue = perDeviceBin.currentValue;
					break;
				case SUM:
					parentBin.currentValue += perDeviceBin.currentValue;
					break;
				default:
					break; //TBD Percentile and more
				}
				getLogger().finestFmt("Adding %d events, (%s)bin %d, device %s, total %d",
						perDeviceBin.updateCount, h.id.toString(), binIndex, perDeviceTask.selfLink, parentBin.updateCount);
				if (perDeviceBin.resultReferences != null) {
					
					for (EventAggregationRestReference perDeviceResultRef : perDeviceBin.resultReferences) {
						
						// The port suffix is added only when the device selfLink has an explicit
						// port; getPort returns -1 otherwise.
						String port = "";
						if (perDeviceTask.selfLink.getPort() > 0) {
							port = ":" + Integer.toString(perDeviceTask.selfLink.getPort());
						}
						
						// The reference points back at this worker with
						// remoteRef=host[:port]+path. Example: device devhost:8443 with path /a/b
						// gives remoteRef=devhost:8443/a/b, which onQuery later forwards to.
						URI refUri = RestHelper.buildUriWithQuerySafe(makePublicUri(this.getUri()), "remoteRef", perDeviceTask.selfLink.getHost() + port + perDeviceResultRef.link.getPath());
						parentBin.resultReferences.add(
								new EventAggregationRestReference(refUri, perDeviceResultRef.getEventConversionDateTimeLowerBound(),
										perDeviceResultRef.getEventConversionDateTimeUpperBound(), perDeviceResultRef.getEventCount()));
						
					}
					//sort by first event time
					Comparator<EventAggregationRestReference> comparator = new Comparator<EventAggregationRestReference>(){
						@Override
						public int compare(EventAggregationRestReference arg0, EventAggregationRestReference arg1) {
							return arg0.getEventConversionDateTimeLowerBound().compareTo(arg1.getEventConversionDateTimeLowerBound());
						}};
						
						// The list is re-sorted after each device's references are appended, so it
						// stays ordered by lower time bound: ascending, or descending when
						// hasDescendingOrderedURIs is set.
						if (h.hasDescendingOrderedURIs == false) {
							Collections.sort(parentBin.resultReferences, comparator);
						} else {
							Collections.sort(parentBin.resultReferences, Collections.reverseOrder(comparator));
						}
	
				}
			}
			
		}
	}
	
	private boolean isPerDeviceTaskHost(URI target) {
		// A URI without a host, or with user info, never matches a device.
		if (target.getHost() == null || target.getUserInfo() != null) {
			return false;
		}
		int targetPort = target.getPort() > 0 ? target.getPort() : -1;
		// Locks the same map monitor used when query callbacks write aggregation references.
		synchronized (perDeviceAnalysisTaskMap) {
			for (EventAnalysisTaskState t : perDeviceAnalysisTaskMap.values()) {
				if (t.selfLink == null || t.selfLink.getHost() == null) {
					continue;
				}
				int taskPort = t.selfLink.getPort() > 0 ? t.selfLink.getPort() : -1;
				if (t.selfLink.getHost().equalsIgnoreCase(target.getHost()) && taskPort == targetPort) {
					return true;
				}
			}
		}
		return false;
	}
	
	private int findHistogram(EventPropertyTimeHistogram h) {
        for (int i = 0; i < this.state.histograms.size(); i++) {
        	if (h.id.equals(this.state.histograms.get(i).id)) {
        		return i;
        	}
        }
        
        // Returns 0 when no id matches, including an empty list, where the caller's get(0) would
        // throw.
        return 0;  //On-device master tasks (Subtasks to the Cross-Device master task) don't have an ID,
                   //so just take the first histogram we see
	}
	
	private void cancelTask() {
		
		// A task with a multi-tier configuration cancels its per-device tasks instead of an
		// aggregator.
		if (this.state.multiTierConfig != null) {
			cancelMultiTierTask();
			return;
		}
		
		getLogger().infoFmt("Cancelling task for EAW:%s", this.state.eventAggregationReference.link);
		// The body is the whole state, whose status onPatch has already set to CANCEL_REQUESTED if
		// the ordinal check accepted it.
		RestOperation patch = RestOperation.create().
				setBody(this.state).
				setUri(makeLocalUri(this.state.eventAggregationReference.link)).
				setCompletion(new RestRequestCompletion(){

					@Override
					public void completed(RestOperation op) {
						// On both success and failure the task patches itself to CANCELED, so an
						// aggregator error does not leave the cancel pending.
						selfPatch(Status.CANCELED, null);
					}

					@Override
					public void failed(Exception t, RestOperation op) {
						getLogger().warningFmt("failure canceling task from event aggregator %s: %s",state.eventAggregationReference.link, RestHelper.throwableStackToString(t));
						selfPatch(Status.CANCELED, null);
					}}
				);

		sendPatch(patch);
	}
	
	private void cancelMultiTierTask() {
		//these will be null on first pass
		for (EventAnalysisTaskState t : this.perDeviceAnalysisTaskMap.values()) {
			getLogger().infoFmt("Cancelling per device task:%s", t.selfLink);
			EventAnalysisTaskState body = new EventAnalysisTaskState();
			body.status = Status.CANCEL_REQUESTED;
			// Marking the entry locally makes the next scheduled completion check for it abort,
			// unless a poll response overwrites the status first.
			t.status = body.status;
			
			RestOperation cancelPatch = RestOperation.createIdentified().setUri(t.selfLink)
				.setBody(body)
				.setCompletion(new RestRequestCompletion(){

					@Override
					public void completed(RestOperation op) {
					}

					@Override
					public void failed(Exception ex, RestOperation op) {
						getLogger().warningFmt("failure canceling per device task %s: %s",t.selfLink, RestHelper.throwableStackToString(ex));
					}
				});
				
			sendPatch(cancelPatch);
		}
		
		// Canceled right away, without waiting for any per-device cancel response.
		selfPatch(Status.CANCELED, null); //TBD, wait for the sub tasks to fail?
	}
    
	@Override
	public void onPost(RestOperation startOp) {
		
		EventAnalysisTaskState body = startOp.getTypedBody(EventAnalysisTaskState.class);
		// Only start posts carrying a selfLink and generation 1 are handled; any other POST
		// throws.
		if (body.selfLink != null && body.generation == 1) {
			onStartupPost(startOp);
		} else {
			throw new IllegalStateException("not supported");
        }	
	}
	
	

	public void onStartupPost(RestOperation startOp) {
		
		EventAnalysisTaskState body = startOp.getTypedBody(EventAnalysisTaskState.class);
		// At least one histogram is required, since PATCH handling indexes into the first one.
		if (body.histograms == null || body.histograms.size() == 0) {
			
			throw new IllegalArgumentException("histograms");
		}
		
		// Only a running task rejects a second start; a finished, failed or canceled one may be
		// started again.
		if (this.state.status == Status.STARTED) {
			throw new IllegalStateException("Already started");
		}
		
		
		try {
			EventAnalysisTaskState.validate(body);
		} catch (IllegalArgumentException iae) {
			startOp.fail(iae);
			return;
		}
		
		for (EventPropertyTimeHistogram h : body.histograms) {
			// Fresh ids let findHistogram match results coming back from aggregators or devices.
			h.id = UUID.randomUUID();
		}
		
		// The posted body becomes the task state, so any fields it carried replace the previous
		// state entirely.
		this.state = body;
		this.state.selfLink = makePublicUri(getUri());
		this.state.status = Status.STARTED;
		
		// The POST completes before any work begins; progress and results arrive later as PATCHes.
		completePost(startOp, this.state, this.state);
		
		// An aggregation reference means single-tier; without one the multi-tier state machine
		// starts at device enumeration.
		if (this.state.eventAggregationReference != null) { 
			//Set filter and start aggregation
			issueEventAggregatorFilterRequest(body);
		} else {
			//discover remote aggregation workers if needed and create Analysis tasks 
			//state machine starts from enumerate
			processNextMultiTier(MultiTierTaskStatus.ENUMERATING_DEVICES);
		}
			
	}
	
	private void processNextMultiTier(MultiTierTaskStatus next) {
		
		// Any status other than STARTED (canceled, failed, finished) stops the chain at the next
		// step.
		if (this.state.status != Status.STARTED) {
			getLogger().warning("Aborting multi tier task, current status:" + this.state.status);
			return;
		}
		
		getLogger().fineFmt("current:%s,  next:%s", this.state.multiTierConfig.multiTierTaskStatus, next);
		// Records the step about to run through a self PATCH; the PATCH is sent without waiting
		// for it.
		selfPatch(this.state.status, next);
		
		try {
		
			switch (next) {
				case CREATING_ANALYSIS_TASKS_PER_DEVICE:
					createAnalysisTaskPerDevice();
					return;
				case ENUMERATING_DEVICES:
					enumerateDevicesFromGroup();
					return;
				case MONITORING_ANALYSIS_TASKS:
					monitorAnalysisTasks();
					return;
				case QUERYING_FOR_EVENT_AGGREGATION_TASKS:
					queryDevicesForEawTask();
					return;
				case FINISHED:
					selfPatch(Status.FINISHED, MultiTierTaskStatus.FINISHED);
					return;
				default:
					return;
			
			}
		
		} catch (Throwable t) {
			getLogger().severe(RestHelper.throwableStackToString(t));
			selfPatch(Status.FAILED, null, t);
			return;
		}
	}
	
	private void enumerateDevicesFromGroup() {
		
		//append the devices suffix if the user didn't include it
		if (!this.state.multiTierConfig.deviceGroupReference.link.getPath().endsWith(DeviceGroupCollectionWorker.DEVICES_URI_SUFFIX)) {
			
			// The devices suffix is appended only when the group link does not already end with
			// it.
			this.state.multiTierConfig.deviceGroupReference =
					new RestReference(RestHelper.extendUriSafe(this.state.multiTierConfig.deviceGroupReference.link, DeviceGroupCollectionWorker.DEVICES_URI_SUFFIX));
		}
		//clone so we don't try to save multi tier stuff on the local device
		final EventAnalysisTaskState clone = RestHelper.clone(this.state, EventAnalysisTaskState.class);
		// The per-device template drops the multi-tier configuration and this task's identity and
		// resets generation to 0, so each device copy starts without them.
		clone.multiTierConfig = null;
		clone.selfLink = null;
		clone.id = null;
		clone.generation = 0;
		
		RestOperation getDevices = RestOperation.create().
				setUri(makeLocalUri(this.state.multiTierConfig.deviceGroupReference.link)).
				setCompletion(new RestRequestCompletion() {

					@Override
					public void completed(RestOperation op) {
						DeviceGroupDeviceCollectionState rsp = op.getTypedBody(DeviceGroupDeviceCollectionState.class);
						if (rsp.items == null || rsp.items.isEmpty()) {
							throw new IllegalStateException("no devices in device group");
						}
						
						for (RestDeviceResolverDeviceState d : rsp.items) {
							// Devices that are not ACTIVE get no per-device task.
							if (d.state != IdentifiedDeviceState.State.ACTIVE) {
								//its a faillure state, so don't try to PATCH it. Something is wrong
								getLogger().warningFmt("Ignoring device %s,  in state %s", d.deviceUri, d.state);
								continue;
							}
							
							getLogger().fineFmt("Found device %s,  in state %s", d.deviceUri, d.state);
							
							if (RestHelper.isLocalHost(d.address, d.httpsPort) || (d.isMock != null && d.isMock == true)) {
								//it'll be localhost if we've added ourselves to a device group with "localhost"
								d.deviceUri = RestHelper.buildUri("https", "localhost");
							}
							
							// Each device gets its own clone, so later writes to one entry's link,
							// status or histograms do not reach the others.
							EventAnalysisTaskState perDeviceTask = RestHelper.clone(clone, EventAnalysisTaskState.class);
							perDeviceAnalysisTaskMap.put(d.deviceUri, perDeviceTask);
						}
						
						processNextMultiTier(MultiTierTaskStatus.QUERYING_FOR_EVENT_AGGREGATION_TASKS);
					}

					@Override
					public void failed(Exception t, RestOperation op) {
						selfPatch(Status.FAILED, null,t);
					}
			});
		
		sendGet(getDevices);
	}
	
	private void queryDevicesForEawTask() {
	    final AtomicInteger remaining = new AtomicInteger();
	    final AtomicInteger failures = new AtomicInteger();
	    
		// Every callback below reports to checkIfMultipleRequestsDone exactly once, so the last
		// reply advances the state machine. With an empty map no request is sent and the machine
		// does not advance.
		remaining.set(perDeviceAnalysisTaskMap.size());
		for (URI deviceUri : perDeviceAnalysisTaskMap.keySet()) {
			URI remoteEawTcwUri = RestHelper.extendUriSafe(deviceUri, "mgmt", EventAggregationTaskCollectionWorker.WORKER_URI_PATH);
			// The configured aggregation-task filter is passed as an OData-style $filter query on
			// the remote collection.
			remoteEawTcwUri = RestHelper.buildUriWithQuerySafe(remoteEawTcwUri, "$filter", this.state.multiTierConfig.eventAggregationTaskFilter);
			URI deviceGroupName = null;
			if (this.state.multiTierConfig != null && this.state.multiTierConfig.deviceGroupReference != null) {
				deviceGroupName = this.state.multiTierConfig.deviceGroupReference.link;
			}
			final URI deviceGroup = deviceGroupName; 
			getLogger().fineFmt("Querying remote EAW TCW: %s", remoteEawTcwUri);
			final URI key = deviceUri;
			RestOperation query = RestOperation.createIdentified().
					setBasicAuthorization("admin", "").
					setUri(remoteEawTcwUri).
					setCompletion(new RestRequestCompletion() {

						@Override
						public void completed(RestOperation op) {
							EventAggregationTaskCollectionState rsp = op.getTypedBody(EventAggregationTaskCollectionState.class);
							if (rsp.items == null || rsp.items.isEmpty()) {
								checkIfMultipleRequestsDone(MultiTierTaskStatus.CREATING_ANALYSIS_TASKS_PER_DEVICE, remaining, failures,
										new IllegalStateException(String.format("No tasks matched query:%s . Check to make sure all Aggregation Tasks are started on all devices in group:%s", key, deviceGroup)));
								return; //no aggregation tasks started
							}
							
							int validCount = 0;
							for (RestWorkerState result : rsp.items) {
								
								// Null items are skipped; an all-null page counts as no match.
								if (result == null) { //If sharding, entire page could be index nulls
									continue;
								}
								
								validCount++;
								synchronized(perDeviceAnalysisTaskMap) {
									EventAnalysisTaskState subTask = perDeviceAnalysisTaskMap.get(key);
									// The reference is normalised to end in "worker"; only the
									// first non-null item is used.
									if (result.selfLink.getPath().endsWith("worker") == false) {
										subTask.eventAggregationReference = new RestReference(RestHelper.extendUriSafe(result.selfLink, "worker"));
									} else {
										subTask.eventAggregationReference = new RestReference(result.selfLink);
									}
								}
								getLogger().fineFmt("Found task %s on device %s", result.selfLink, deviceUri);
								break; //no duplicate tasks
							}
							
							if (validCount > 0) {
								checkIfMultipleRequestsDone(MultiTierTaskStatus.CREATING_ANALYSIS_TASKS_PER_DEVICE, remaining, failures, null);
							} else {
								checkIfMultipleRequestsDone(MultiTierTaskStatus.CREATING_ANALYSIS_TASKS_PER_DEVICE, remaining, failures,
										new IllegalStateException(String.format("No tasks matched query:%s . Check to make sure all Aggregation Tasks are started on all devices in group:%s", key, deviceGroup)));
								
								return;
							}
						}

						@Override
						public void failed(Exception t, RestOperation op) {
							checkIfMultipleRequestsDone(MultiTierTaskStatus.CREATING_ANALYSIS_TASKS_PER_DEVICE, remaining, failures,
									new IllegalStateException(String.format("Failure querying %s: %s", op.getUri(), RestHelper.throwableStackToString(t))));
							
						}
					});
			sendGet(query);
		
		}
	}
	
	private void createAnalysisTaskPerDevice() {
	    final AtomicInteger remaining = new AtomicInteger();
	    final AtomicInteger failures = new AtomicInteger();
	    
		remaining.set(perDeviceAnalysisTaskMap.size());
		for (Map.Entry<URI, EventAnalysisTaskState> entry : perDeviceAnalysisTaskMap.entrySet()) {
			// Each device's task is posted to that device's analysis task collection.
			URI remoteAnalysisTcwUri = RestHelper.extendUriSafe(entry.getKey(), "mgmt", EventAnalysisTaskCollectionWorker.WORKER_URI_PATH);
			final EventAnalysisTaskState perDeviceTask = entry.getValue();
			RestOperation createTaskPost = RestOperation.createIdentified().
					setUri(remoteAnalysisTcwUri).
					setBody(perDeviceTask).
					setBasicAuthorization("admin", "").
					setCompletion(new RestRequestCompletion() {

						@Override
						public void completed(RestOperation op) {
							RestWorkerState rsp = op.getTypedBody(RestWorkerState.class);
							String path = rsp.selfLink.getPath();
							if (!path.endsWith("worker")) {
								path = RestHelper.buildUriPath(path, "worker");
							}
							// The new task's link combines the collection's host and port with the
							// returned path, forced to end in "worker", so later polls and cancels
							// reach the remote task.
							perDeviceTask.selfLink = RestHelper.buildUri("https", remoteAnalysisTcwUri.getHost(), remoteAnalysisTcwUri.getPort(), new String[]{path});
							getLogger().fineFmt("Created analysis task:%s", perDeviceTask.selfLink);
							perDeviceTask.status = Status.STARTED;
							// Success and failure both report to the join; with 3 devices and 1
							// failure the state machine still moves on to monitoring.
							checkIfMultipleRequestsDone(MultiTierTaskStatus.MONITORING_ANALYSIS_TASKS, remaining, failures, null);
						}

						@Override
						public void failed(Exception t, RestOperation op) {
							getLogger().warningFmt("Failure creating analysis task on device TCW: %s", remoteAnalysisTcwUri);
							checkIfMultipleRequestsDone(MultiTierTaskStatus.MONITORING_ANALYSIS_TASKS, remaining, failures, t);
						}
			});

			sendPost(createTaskPost);
		}
	}
	
	
	
	/**
	 * Join point for a fan-out. Each call counts one reply and adds a failure when t is non-null;
	 * only the call that brings remaining to 0 proceeds. If every device failed the task fails;
	 * otherwise it advances to next.
	 */
	private void checkIfMultipleRequestsDone(MultiTierTaskStatus next, AtomicInteger remaining, AtomicInteger failures, Exception t) {
		getLogger().fineFmt("Remaining:%d,  failures:%d, ex:%s", remaining.get(), failures.get(), t != null ? t.getMessage() : "");
		int f = failures.get();
		if (t != null) {
			f = failures.incrementAndGet();	
		}
		
		int r = remaining.decrementAndGet();
		if (r != 0) {
			return;
		}
		
		int totalExpected = this.perDeviceAnalysisTaskMap.size();
		// The total is the map size at the time of the last reply.
		if (f == totalExpected) {
			//every device failed or returned no EAW tasks
			selfPatch(Status.FAILED, null, new IllegalStateException("Failed to retrieve any EAW tasks from devices", t));
			return;
		}
		
		// Partial failure is recorded with the current status and the last caller's exception,
		// which may be null even when earlier replies failed.
		if (f > 0) {
			//Something failed, include it.
			selfPatch(this.state.status, null, t);
		}
		processNextMultiTier(next);
	}
	
	/**
	 * Per-device polling context. remaining and failures are shared by all devices in one
	 * monitoring round, while perDeviceGetFailures counts only this device's failed polls.
	 */
	static class PerDeviceTaskCompletionContext {
		
		public PerDeviceTaskCompletionContext(AtomicInteger remaining, AtomicInteger fail, EventAnalysisTaskState perDeviceTask) {
			// These assignments replace the field initializers below, so every context shares the
			// round's counters.
			this.remaining = remaining;
			this.failures = fail;
			this.task = perDeviceTask;
		}
		
		AtomicInteger remaining = new AtomicInteger();
		AtomicInteger failures = new AtomicInteger();
		final AtomicInteger perDeviceGetFailures = new AtomicInteger();
		final EventAnalysisTaskState task;
	}
	
	
	private void monitorAnalysisTasks() {
	    final AtomicInteger remaining = new AtomicInteger();
	    remaining.set(perDeviceAnalysisTaskMap.size());
	    final AtomicInteger failures = new AtomicInteger();
	    
	    for (EventAnalysisTaskState perDeviceTask : perDeviceAnalysisTaskMap.values()) {
	    	// The first check for each device runs with no delay.
	    	PerDeviceTaskCompletionContext ctx = new PerDeviceTaskCompletionContext(remaining, failures, perDeviceTask);
	    	schedulePerDeviceTaskCompletionCheck(ctx, false);
	    }
	}
	
	private void schedulePerDeviceTaskCompletionCheck(final PerDeviceTaskCompletionContext ctx, boolean delay) {
		
		// A task in any status other than STARTED or CREATED, such as CANCEL_REQUESTED, counts as
		// done without a failure.
		if (ctx.task.status != Status.STARTED && ctx.task.status != Status.CREATED) {
			getLogger().warningFmt("Aborting completion check for per device task %s,  status %s", ctx.task.selfLink, ctx.task.status);
			checkIfMultipleRequestsDone(MultiTierTaskStatus.FINISHED,  ctx.remaining, ctx.failures, null);
			return;
		}
		
		// The interval is configured in seconds, so 5 gives a 5000 ms delay; with no delay the
		// check is scheduled at 0 ms.
		final int delayInMs = delay == true ? (int)TimeUnit.SECONDS.toMillis(this.state.multiTierConfig.completionCheckIntervalSeconds) : 0;
		scheduleTaskOnce(new Runnable() {

			@Override
			public void run() {
				checkPerDeviceTaskCompletion(ctx);
			}}, delayInMs);
	}
	
	private void checkPerDeviceTaskCompletion(final PerDeviceTaskCompletionContext ctx) {
		
		RestOperation getTaskState = RestOperation.createIdentified()
				.setUri(ctx.task.selfLink)
				.setBasicAuthorization("admin", "")
				.setCompletion(new RestRequestCompletion(){

					@Override
					public void completed(RestOperation op) {
						EventAnalysisTaskState rsp = op.getTypedBody(EventAnalysisTaskState.class);
						// The per-device entry is overwritten with the remote snapshot, which
						// onMultiTierPatch merges on every multi-tier PATCH.
						ctx.task.status = rsp.status;
						ctx.task.failureMessage = rsp.failureMessage;
						ctx.task.numericProgress = rsp.numericProgress;
						ctx.task.progress = rsp.progress;
						ctx.task.histograms = rsp.histograms;
						ctx.task.indexMetadata = rsp.indexMetadata;
						
						if (rsp.status != Status.FINISHED && rsp.status != Status.FAILED) {
							//Keep waiting
							getLogger().fineFmt("!!Task not yet finished!! :%s", ctx.task.selfLink);
							// The self PATCH carries a step, which makes onPatch re-merge every
							// device's latest snapshot and report interim progress.
							selfPatch(state.status, MultiTierTaskStatus.MONITORING_ANALYSIS_TASKS, null);
							// A CANCELED reply also lands here, and the rescheduled check then
							// aborts on its status and counts it as done.
							schedulePerDeviceTaskCompletionCheck(ctx, true);
							return;
						}
						
						if (rsp.status == Status.FINISHED) {
							getLogger().fineFmt("Task finished :%s", ctx.task.selfLink);
							checkIfMultipleRequestsDone(MultiTierTaskStatus.FINISHED,  ctx.remaining, ctx.failures, null);
							return;
						}
						
						if (rsp.status == Status.FAILED) {
							getLogger().warningFmt("Task failed %s: %s", ctx.task.selfLink, rsp.failureMessage);
							// A device failure is counted, but the round still ends in the
							// FINISHED step unless every device failed.
							checkIfMultipleRequestsDone(MultiTierTaskStatus.FINISHED,  ctx.remaining, ctx.failures, new IllegalStateException(rsp.failureMessage));
							return;
						}
						
					}

					@Override
					public void failed(Exception t, RestOperation op) {
						int pdfc = ctx.perDeviceGetFailures.incrementAndGet();
						getLogger().infoFmt("Failure getting status from %s: %s", ctx.task.selfLink, RestHelper.throwableStackToString(t));
						// Polls are retried after the interval; the tenth consecutive GET failure
						// counts this device as failed.
						if (pdfc < 10) {
							schedulePerDeviceTaskCompletionCheck(ctx, true);
							return;
						}
						checkIfMultipleRequestsDone(MultiTierTaskStatus.FINISHED,  ctx.remaining, ctx.failures, new IllegalStateException(String.format("Exceeded failure threshold polling device task:%s", ctx.task.selfLink), t));
						
					}
				});
		sendGet(getTaskState);
	}
	
	private void issueEventAggregatorFilterRequest(EventAnalysisTaskState analysisTask) {
		
		// analysisTask is the same object as state after onStartupPost, so the task's own
		// generation also becomes 0.
		analysisTask.generation = 0;
		RestOperation patch = RestOperation.create().
				setBody(analysisTask).
				setUri(makeLocalUri(this.state.eventAggregationReference.link)).
				setCompletion(new RestRequestCompletion(){

					@Override
					public void completed(RestOperation op) {
						//Successfully triggered pipeline by telling local aggregator
						//to filter, asynchronous results will be patched here
						
						return;
					}

					@Override
					public void failed(Exception t, RestOperation op) {
						state.failureMessage = RestHelper.throwableStackToString(t);
						getLogger().warningFmt("Patch to event source failed with %s", state.failureMessage);
						selfPatch(Status.FAILED, null);
					}}
				);

		sendPatch(patch);
	}
	
	protected void selfPatch(final Status status, MultiTierTaskStatus next) {
		selfPatch(status, next, null);
		
	}
	
	/**
	 * The body has no histograms, so onPatch treats it as a step update when next is set, and as a
	 * status-only change when next is null. The ordinal rule also applies here, so a self PATCH
	 * with an earlier status is ignored.
	 */
	protected void selfPatch(final Status status, MultiTierTaskStatus next, Throwable t) {
		EventAnalysisTaskState body = new EventAnalysisTaskState();
		body.multiTierConfig = new MultiTierTaskConfiguration();
		body.status = status;
		body.multiTierConfig.multiTierTaskStatus = next;
		if (t != null) {
			body.failureMessage = RestHelper.throwableStackToString(t);
			getLogger().warning(body.failureMessage);
		}
		
		// Sent to this worker's own URI with no completion; errors are not observed here.
		sendPatch(RestOperation.create().
				setUri(getUri()).
				setBody(body));
	}
	
	/**
	 * Replaced wholesale by the start POST; until then it holds only the link and kind set in
	 * onStart.
	 */
	private EventAnalysisTaskState state = new EventAnalysisTaskState();
    /**
     * Keyed by device URI and filled during enumeration. The values are mutated by query, create
     * and poll callbacks, and HashMap iteration order is unspecified.
     */
    private final HashMap<URI, EventAnalysisTaskState> perDeviceAnalysisTaskMap = new HashMap<URI, EventAnalysisTaskState>();
	
}
