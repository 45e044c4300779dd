/*
 * Runs one analytics report as a background task. A POST replaces the task state with its body,
 * answers at once and schedules a runnable. The runnable reports STARTED to the task collection.
 * Once that update is accepted, it connects a Thrift reporting client, builds up to three requests
 * from the feature strings in the state, runs them and turns the results into a result item. It
 * then POSTs that item to the module's result collection. Failures record an error message, set
 * FAILED and send a final status update, after which the worker unregisters itself. One mutable
 * state object is shared by the REST handlers, the runnable and all their callbacks.
 */
package com.f5.rest.workers.analytics.avr;

import com.f5.avr.reporter.error.ErrorParam;
import com.f5.avr.reporter.error.MonpdReporterException;
import com.f5.avr.reporter.request.Request;
import com.f5.avr.reporter.request.RequestType;
import com.f5.avr.reporter.response.ResultSet;
import com.f5.avr.reporter.response.Row;
import com.f5.rest.common.RestHelper;
import com.f5.rest.common.RestOperation;
import com.f5.rest.common.RestRequestCompletion;
import com.f5.rest.common.RestRequestSender;
import com.f5.rest.common.RestServer;
import com.f5.rest.common.RestWorker;
import com.f5.rest.workers.task.TaskCollectionWorker;
import com.f5.rest.workers.task.TaskItemState;

import java.net.URI;
import java.util.HashSet;

import org.apache.thrift.TException;
import org.apache.thrift.transport.TTransportException;

/**
 * Worker class for Analytics report generation.
 */
public class AvrGenerateReportTaskWorker extends RestWorker {	

	/**
	 * Replaced wholesale by each POST or PUT. The runnable and its callbacks re-read this field
	 * each time and write status, errorMessage and reportResultsLink into whatever object it holds
	 * at that moment.
	 */
	private AvrGenerateReportTaskItemState state;

	public AvrGenerateReportTaskWorker() {
		this.state = new AvrGenerateReportTaskItemState();
	}

	@Override
	public void onStart(RestServer server) throws Exception {
		// No dependency URIs are passed; the outcome of loading any stored state arrives in
		// onStartCompleted.
		completeStart(AvrGenerateReportTaskItemState.class, (URI[])null);
	}

	@Override
	protected void onStartCompleted(
	        Object stateLoaded,
	        Exception stateLoadEx,
	        Exception availabilityEx) throws Exception {		
	    if (stateLoaded != null) {
	        // a previously stored state was loaded; restarting a task is not supported
	        getLogger().warning("restart not supported");
	        return;
	    }
	    // Only a fresh start gets here. It registers the kind for this path and stores the public
	    // form of its own URI, which status updates later turn back into a local URI. On the
	    // restart path above, super.onStart is never called.
	    super.makeKind(getUri().getPath(), state);
	    state.selfLink = super.makePublicUri(getUri());
	    super.onStart(getServer());
	}
	
	@Override
	protected void onPost(RestOperation request) {
		// The selfLink set during start is replaced along with everything else, so later status
		// updates go to whatever selfLink the body carries.
		state = request.getTypedBody(AvrGenerateReportTaskItemState.class);
		
		// This operation should be finished without waiting for the result
		request.complete();
		
		// A delay of 0 runs the task once, as soon as the scheduler picks it up.
		scheduleTaskOnce(new AvrReportingTask(), 0);
	}

	@Override
	protected void onPatch(RestOperation request) {
		// Patch is not supported
		request.fail(new UnsupportedOperationException("Patch is not supported for report generation."));
	}

	@Override
	public void onPut(RestOperation put) {
	    // PUT only swaps the state object and starts no work; a task already running reads the new
	    // object from here on.
	    AvrGenerateReportTaskItemState body = put.getTypedBody(AvrGenerateReportTaskItemState.class);
	    state = body;
	    put.complete();
        
    }
	
	private class AvrReportingTask implements Runnable {

		@Override
		public void run() {
			// The report itself runs only from the completion callback, after the collection has
			// accepted the STARTED status.
			state.status = TaskItemState.Status.STARTED;
			TaskCollectionWorker.sendStatusUpdate(
					makeLocalUri(state.selfLink),
					state,
					new RestRequestCompletion() {

						@Override
						public void failed(Exception ex,
						        RestOperation operation) {
							state.errorMessage = "Failed to update the status: " + ex.toString();
                            getLogger().severeFmt(
                                    "%s :%s",
                                    state.errorMessage,
                                    RestHelper.throwableStackToString(ex));
                            
							state.status = TaskItemState.Status.FAILED;
							updateTaskState(true);
						}

						@Override
						public void completed(RestOperation request) {
							runReport();
						}
					}
					);
		}

		protected void runReport() {
			// The factory can return null, and that case is handled before any connect attempt.
			AvrThriftClient avrClient = AvrThriftClientImpl.createInstance();
			if (avrClient == null) {
				state.errorMessage = "Failed to create a reporting client";
				getLogger().severeFmt("%s", state.errorMessage);
				
				state.status = TaskItemState.Status.FAILED;
				updateTaskState(true);
				return;
			}
			
			try {
				avrClient.connect();
			} catch (TTransportException connectionException) {
				state.errorMessage = "Failed to connect to reporting server";
				getLogger().severeFmt(
						"%s :%s",
						state.errorMessage,
						RestHelper.throwableStackToString(connectionException));
				
				state.status = TaskItemState.Status.FAILED;
				updateTaskState(true);
				return;
			}
			
			try {
				// A null reportFeatures makes the HashSet constructor throw NullPointerException,
				// which the generic catch below reports as a reporter failure.
				HashSet<String> features = new HashSet<String>(state.reportFeatures);
				
				Request request = null;
				
				Request countRequest = null;
				if (features.contains("time-aggregated")) {
					request = AvrHelper.buildAggregatedRequest(state);
					
					if (features.contains("entities-count")) {
						// The count request is a second copy of the aggregated request turned into
						// COUNT, with rows_first and rows_num cleared so the count is not limited
						// to one page.
						countRequest = AvrHelper.buildAggregatedRequest(state);
						countRequest.setRequest_type(RequestType.COUNT);
						countRequest.setRows_first(null);
						countRequest.setRows_num(null);
					}
				}
				
				if (features.contains("existing-entities")) {
					// If both "time-aggregated" and "existing-entities" are present, this replaces
					// the aggregated request. A count request built above is still run.
					request = AvrHelper.buildDimensionRequest(state);
				}
				
				Request timeseriesRequest = null;
				ResultSet results = avrClient.runReport(request);
				
				ResultSet countResults = null;
				if (countRequest != null) {
                    countResults = avrClient.runReport(countRequest);
                }
				
				ResultSet timeseriesResults = null;
                // A time series needs the feature, requested metrics and at least one row from the
                // main report. With zero rows, timeseriesRequest stays null and no series is
                // populated.
                if (features.contains("time-series") &&
					(state.viewMetrics != null) &&
					(results != null) &&
					(results.getRowset() != null) &&
					(results.getRowset().getRows() != null)) {
					if (results.getRowset().getRows().size() != 0) {						
						// The series request is derived from the main request and the rows it
						// returned, so it covers the same entities.
						timeseriesRequest = AvrHelper.buildTimeseriesRequest(request, results);
						timeseriesResults = avrClient.runReport(timeseriesRequest);
					}
				}
                    
                if (features.contains("time-aggregated")) {
                    createAggregateResultState(results, timeseriesResults, request, timeseriesRequest, countResults);
                }
                
                if (features.contains("existing-entities")) {
                	if (features.contains("entities-count")) {
                		// For dimension reports the count is taken from the main result's total;
                		// no separate count request is run.
                		createDimensionResultState(results, true, request);
                	} else {
                		createDimensionResultState(results, false, request);
                	}                	
				}				
			} catch (MonpdReporterException ex) {
				// The server's message template is filled with display names for its parameters.
				state.errorMessage = "Failed to run a report: " + formatErrorMessage(ex);
				getLogger().severeFmt("%s :%s",
						state.errorMessage,
						RestHelper.throwableStackToString(ex));
				
				state.status = TaskItemState.Status.FAILED;
				updateTaskState(true);
			} catch (IllegalArgumentException ex) {
				state.errorMessage = "Failed to prepare a report to run: " + ex.getMessage();
				getLogger().severeFmt("%s :%s",
						state.errorMessage,
						RestHelper.throwableStackToString(ex));
				
				state.status = TaskItemState.Status.FAILED;
				updateTaskState(true);
			} catch (TException ex) {
				state.errorMessage = "Failed to communicate with reporting server";
				getLogger().severeFmt("%s :%s",
						state.errorMessage,
						RestHelper.throwableStackToString(ex));
				
				state.status = TaskItemState.Status.FAILED;
				updateTaskState(true);
			} catch (Exception ex) {
				state.errorMessage = "Reporter failure :" + ex.toString();
				state.status = TaskItemState.Status.FAILED;
				updateTaskState(true);
				getLogger().severeFmt("Reporter failure :%s", RestHelper.throwableStackToString(ex));
			} finally {
				try {
					// Runs on every path after a successful connect. A failed disconnect is only
					// logged and leaves the task status as it is.
					avrClient.disconnect();
				} catch (Exception ex) {
					getLogger().severeFmt("Reporter failure on disconnect :%s", RestHelper.throwableStackToString(ex));
				}
			}			
		}
		
		private String formatErrorMessage(MonpdReporterException exception) {
            String formattedErrorMessage = null;
            
            // With no parameters the message is returned as is, without any formatting pass.
            if (exception.getErrorParams().isEmpty()) {
                formattedErrorMessage = exception.getErrorMessage();
            } else {
                String[] paramNames = new String[exception.getErrorParams().size()];                
                
                int currentParamIdx = 0;
                for (ErrorParam param : exception.getErrorParams()) {
                    try {
                        switch (param.getParam_type()) {
                        case EP_ENTITY: {
                            // Each parameter becomes a display name. For example, the template
                            // "Unknown measure %s" with one EP_MEASURE parameter gets that
                            // measure's display name.
                            paramNames[currentParamIdx] = AvrMetadata.getInstance().entityToDisplayName(state.analyticsModule, param.getName());                                   
                            break;
                        }
                        case EP_MEASURE: {
                            // A measure's display name is resolved relative to the entity of the
                            // first requested dimension. An empty viewDimensions or a failed
                            // lookup lands in the catch below, which falls back to the raw name.
                            final String firstRequestedEntity = AvrMetadata.getInstance().entityFromDisplayName(
                                    state.analyticsModule, state.viewDimensions.get(0).dimensionName);
                            paramNames[currentParamIdx] = AvrMetadata.getInstance().measureToDisplayName(
                                    state.analyticsModule, param.getName(), firstRequestedEntity);
                            break;
                        }
                        default: {
                            paramNames[currentParamIdx] = param.getName();
                        }
                        }
                    } catch (Exception e) {
                        paramNames[currentParamIdx] = param.getName();
                    }
                    currentParamIdx++;
                }
                
                // The cast spreads the array as varargs so each name fills one format placeholder
                // in order.
                formattedErrorMessage = String.format(exception.getErrorMessage(), (Object[])paramNames);
            }
            
            return formattedErrorMessage;            
            
        }

        protected void storeResults(AvrReportResultItemState reportResultState) {
			try {
				// The result goes to the module's result collection. Only after that POST
				// completes does the task become FINISHED and carry the stored item's selfLink as
				// reportResultsLink.
				RestOperation storeResultsRequest = RestOperation.create().setBody(reportResultState).setCompletion(
						new RestRequestCompletion() {

							@Override
							public void completed(RestOperation request) {
								AvrReportResultItemState response = request.getTypedBody(AvrReportResultItemState.class);
								state.reportResultsLink = response.selfLink;
								state.status = TaskItemState.Status.FINISHED;
								updateTaskState(true);									
							}

							@Override
							public void failed(Exception exception,
							        RestOperation request) {
								state.errorMessage = "Failed to update report results: " + exception.toString();
								getLogger().severeFmt("%s :%s",
										state.errorMessage,
										RestHelper.throwableStackToString(exception));
								
								state.status = TaskItemState.Status.FAILED;
								updateTaskState(true);
							}
							
						})
						.setUri(RestHelper.buildLocalUri(getServer(),
								AvrReportResultCollectionWorker.buildUriPath(state.analyticsModule)))
						.setReferer(getUri().toString());
				
				RestRequestSender.sendPost(storeResultsRequest);
				
			} catch (Exception ex) {
				state.errorMessage = "Failed to store report results: " + ex.toString();
				getLogger().severeFmt("%s :%s",
						state.errorMessage,
						RestHelper.throwableStackToString(ex));
				
				state.status = TaskItemState.Status.FAILED;
				updateTaskState(true);
			}
		}
		
		protected void createDimensionResultState(ResultSet dimensionResults, boolean countRequest, Request request) {
			AvrReportResultItemState reportResultState = new AvrReportResultItemState();
			
			reportResultState.results = new AvrReportResults();
			
			if (countRequest) {
				reportResultState.results.entitiesCount = new AvrEntitiesCount();
				// Copied from the result set's total, so no extra round trip is needed.
				reportResultState.results.entitiesCount.totalCollectedEntities = dimensionResults.getTotal();
			}
			
			reportResultState.results.timeAggregated = null;
			reportResultState.results.timeSeries = null;
			
			try {
				reportResultState.results.existingEntities =
						AvrHelper.populateDimensionResults(dimensionResults, request);
			} catch (Exception ex) {
				state.errorMessage = "Failed to populate report results: " + ex.toString();
				getLogger().severeFmt("%s :%s",
						state.errorMessage,
						RestHelper.throwableStackToString(ex));
				
				state.status = TaskItemState.Status.FAILED;
				updateTaskState(true);
				return;
			}
			
			// Links the stored result to the requesting user and to this task.
			reportResultState.creatorUserReference = state.userReference;
			reportResultState.parentTaskList = state.selfLink;
			
			storeResults(reportResultState);
		}
		
		protected void createAggregateResultState(ResultSet aggregatedResults, ResultSet timeseriesResults, Request aggregatedRequest,
							Request timeseriesRequest, ResultSet countResults) {
			AvrReportResultItemState reportResultState = new AvrReportResultItemState();
			
			reportResultState.results = new AvrReportResults();
			
			if (countResults != null) {
                reportResultState.results.entitiesCount = new AvrEntitiesCount();
                // If any part of this check fails, only an error is logged and
                // totalCollectedEntities is left unset; the report still continues.
                if (countResults.getRowset() != null 
                        && countResults.getRowset().getRows() != null
                        && countResults.getRowset().getRows().size() > 0
                        && ((Row) countResults.getRowset().getRows().get(0)).getValues() != null
                        && ((Row) countResults.getRowset().getRows().get(0)).getValues().size() > 2) {
                    // the entity count is the third value of the first row
                    String entitiesNum = (String) ((Row) countResults.getRowset().getRows().get(0)).getValues().get(2); 
                    // A value that does not parse throws NumberFormatException outside this
                    // method's try. Being an IllegalArgumentException, it reaches runReport's
                    // catch as "Failed to prepare a report to run".
                    reportResultState.results.entitiesCount.totalCollectedEntities  = new Long(entitiesNum);
                } else {
                    getLogger().severe("Can't get count resulrts.");
                }
                
            }
			
			reportResultState.results.timeSeries = null;
			reportResultState.results.existingEntities = null;
			
			try {
				reportResultState.results.timeAggregated =
						AvrHelper.populateAggregatedResults(state.analyticsModule, aggregatedResults, aggregatedRequest);
				
				// timeseriesRequest is non-null only when the series query actually ran, so
				// timeSeries otherwise stays null.
				if (timeseriesRequest != null) {
					reportResultState.results.timeSeries =
							AvrHelper.populateTimeseriesResults(state.analyticsModule, timeseriesResults, timeseriesRequest);
				}
			} catch (Exception ex) {
				state.errorMessage = "Failed to populate report results: " + ex.toString();
				getLogger().severeFmt("%s :%s",
						state.errorMessage,
						RestHelper.throwableStackToString(ex));
				
				state.status = TaskItemState.Status.FAILED;
				updateTaskState(true);
				return;
			}			
			
			reportResultState.creatorUserReference = state.userReference;
			reportResultState.parentTaskList = state.selfLink;
			
			storeResults(reportResultState);
		}
		
		/**
		 * Sends the current state to the task collection at selfLink. Both completion and failure
		 * end in done(), and every caller passes true, so the worker always unregisters after its
		 * final update.
		 */
		private void updateTaskState(final boolean unRegisterWorker) {
			TaskCollectionWorker.sendStatusUpdate(
					makeLocalUri(state.selfLink),
					state,
					new RestRequestCompletion() {

						@Override
						public void failed(Exception ex,
						        RestOperation operation) {
							state.errorMessage = "Failed to update the task status: " + ex.toString();
							getLogger().severeFmt(
									"%s :%s",
									state.errorMessage,
									RestHelper.throwableStackToString(ex));
                            
							done();
						}

						@Override
						public void completed(RestOperation request) {
							done();
						}						
						
						private void done() {
							if (unRegisterWorker) {
								// Once unregistered, this worker receives no further requests.
								getServer().unRegisterWorker(AvrGenerateReportTaskWorker.this);
							}
						}						
					}
					);
		}		
	}
}
