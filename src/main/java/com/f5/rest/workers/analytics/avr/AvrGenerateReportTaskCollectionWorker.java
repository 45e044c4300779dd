/*
 * Accepts report-generation task requests for one analytics module, whose name each subclass
 * passes to the constructor and which is written onto every posted item. A POST is first checked
 * and normalized by validatePostFields; only when that passes does the base TaskCollectionWorker
 * create the task, otherwise the request is failed with the item marked FAILED. A DELETE loads the
 * stored item and, when it has a reportResultsLink, deletes that results resource before letting
 * the base worker remove the task. GET requests carrying a user reference are routed through an
 * authorization completion, and tasks not updated for over an hour match the purge rule, which is
 * paired with a one-minute purge period.
 */
package com.f5.rest.workers.analytics.avr;

import com.f5.rest.common.RestHelper;
import com.f5.rest.common.RestOperation;
import com.f5.rest.common.RestRequestCompletion;
import com.f5.rest.common.RestRequestSender;
import com.f5.rest.common.RestServer;
import com.f5.rest.common.RestWorkerState;
import com.f5.rest.workers.CollectionState;
import com.f5.rest.workers.GenericCollectionExampleState;
import com.f5.rest.workers.task.TaskCollectionWorker;
import com.f5.rest.workers.task.TaskItemState;
import com.f5.rest.workers.task.TaskPurgeRule;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.concurrent.TimeUnit;

public class AvrGenerateReportTaskCollectionWorker
		extends TaskCollectionWorker<AvrGenerateReportTaskItemState, AvrGenerateReportTaskCollectionWorker.AvrReportTaskCollectionState, AvrGenerateReportTaskWorker> {
	/**
	 * Final segment of every path produced by buildUriPath.
	 */
	private static final String WORKER_URI_SUFFIX = "generate-report";
	/**
	 * Module name supplied by the subclass; copied into each posted item and passed to the example
	 * builder.
	 */
	private String analyticsModule;
	/**
	 * True once the example item was populated; reset to false if population throws, so the next
	 * call tries again.
	 */
	private boolean exampleStatePrepared = false;

	/**
	 * Collection state type handed to the base worker; it adds nothing to CollectionState.
	 */
	public static class AvrReportTaskCollectionState extends CollectionState<AvrGenerateReportTaskItemState> {}
	
	/**
	 * Registers the item, collection and per-task worker classes with the base and remembers which
	 * module this instance serves.
	 */
	public AvrGenerateReportTaskCollectionWorker(String analyticsModule) {
		super(AvrGenerateReportTaskItemState.class, AvrReportTaskCollectionState.class,
				AvrGenerateReportTaskWorker.class);
		this.analyticsModule = analyticsModule;
	}

	@Override
	public void onStart(RestServer server) throws Exception {
		// Set before super.onStart so the non-replicated setting is already in place when the base
		// worker starts.
		super.setReplicated(false);
		super.onStart(server);
	}

	@Override
	public void onPost(RestOperation request) {
		// validatePostFields has already failed the request on a bad body, so returning here keeps
		// the base from also creating a task.
		if (!validatePostFields(request)) {
			return;
		}
		// The body now holds the item rewritten by validatePostFields, so the base receives the
		// module name, status and any defaults it filled in.
		super.onPost(request);

	}

	/**
	 * Returns true when the body is an acceptable report request, rewriting the body along the way
	 * with the module name, CREATED status and default pagination and time range. Every rule break
	 * throws IllegalArgumentException inside the try, and the catch records the message, marks the
	 * item FAILED and fails the request.
	 */
	private boolean validatePostFields(RestOperation request) { 	
		AvrGenerateReportTaskItemState taskItemState = request.getTypedBody(AvrGenerateReportTaskItemState.class);     
        taskItemState.analyticsModule =  analyticsModule;
        // Only the catch block changes this status, and the return value is derived from it.
        taskItemState.status = TaskItemState.Status.CREATED;
    	try {
    		// Set when existing-entities is requested; such requests skip the metric and default
    		// time range rules and get stricter entity filter checks.
    		boolean dimensionRequest = false;
            // Validate request types        
            if(taskItemState.reportFeatures == null || taskItemState.reportFeatures.size() == 0) {
            	// Rejects a null or empty list, so the loop below always sees at least one
            	// feature.
            	throw new IllegalArgumentException("Must specify at least one report feature");
            }
	     	// Names seen so far; used to reject duplicates and queried by the combination rules
	     	// below.
	     	HashSet<String> reportFeatures = new HashSet<String>();
	        for (String type : taskItemState.reportFeatures) {
	        	// An unknown name is reported before the duplicate check, since add is only
	        	// reached for one of the four known features.
	        	if (!AvrGeneralDeclration.AVR_REPORT_FEATURES_TIME_AGGREGATED.equals(type) &&
	        			!AvrGeneralDeclration.AVR_REPORT_FEATURES_TIME_SERIES.equals(type) &&
	        			!AvrGeneralDeclration.AVR_REPORT_FEATURES_EXISTING_ENTITIES.equals(type) &&
	        			!AvrGeneralDeclration.AVR_REPORT_FEATURES_COUNT.equals(type)) {
	        		throw new IllegalArgumentException("Unsupported request type ("+ type +")");
	        	}
	        	else if (!reportFeatures.add(type)) {
	        		// add returns false for a name already seen, e.g. [time-aggregated,
	        		// time-aggregated] fails on the second entry.
	        		throw new IllegalArgumentException("Can't request a feature more than once ("+ type +")");
	        	} 
	        	else if (AvrGeneralDeclration.AVR_REPORT_FEATURES_EXISTING_ENTITIES.equals(type)) {
	        		dimensionRequest = true;
                }
	        }
	        // existing-entities and time-aggregated exclude each other in one request.
	        if(reportFeatures.contains(AvrGeneralDeclration.AVR_REPORT_FEATURES_EXISTING_ENTITIES) &&
	        		reportFeatures.contains(AvrGeneralDeclration.AVR_REPORT_FEATURES_TIME_AGGREGATED)) {
	        	throw new IllegalArgumentException("Currently \""+ AvrGeneralDeclration.AVR_REPORT_FEATURES_TIME_AGGREGATED +  "\" and \""+
	        								AvrGeneralDeclration.AVR_REPORT_FEATURES_EXISTING_ENTITIES +"\" can't be requested in same request");
	        }
	        
	        // time-series needs time-aggregated: [time-series] alone fails, [time-aggregated,
	        // time-series] passes.
	        if(reportFeatures.contains(AvrGeneralDeclration.AVR_REPORT_FEATURES_TIME_SERIES) &&
	        		!reportFeatures.contains(AvrGeneralDeclration.AVR_REPORT_FEATURES_TIME_AGGREGATED)) {
	        	throw new IllegalArgumentException("Can't request \""+ AvrGeneralDeclration.AVR_REPORT_FEATURES_TIME_SERIES +  "\" feature without \""+
	        									AvrGeneralDeclration.AVR_REPORT_FEATURES_TIME_AGGREGATED+ "\" feature");
	        }
	        
	        // entities-count needs time-aggregated or existing-entities, so [entities-count] alone
	        // fails while [existing-entities, entities-count] passes.
	        if(reportFeatures.contains(AvrGeneralDeclration.AVR_REPORT_FEATURES_COUNT) &&
	        		!reportFeatures.contains(AvrGeneralDeclration.AVR_REPORT_FEATURES_TIME_AGGREGATED) &&
	        		!reportFeatures.contains(AvrGeneralDeclration.AVR_REPORT_FEATURES_EXISTING_ENTITIES)) {
	        	String message = "Can't request \""+ AvrGeneralDeclration.AVR_REPORT_FEATURES_COUNT +  "\" feature without \"" +
	        					AvrGeneralDeclration.AVR_REPORT_FEATURES_TIME_AGGREGATED + "\" or \"" +
	        					AvrGeneralDeclration.AVR_REPORT_FEATURES_EXISTING_ENTITIES + "\" feature";

	        	throw new IllegalArgumentException(message);
	        }
	      	
	        // A null list fails here; an empty list gets through the loop but fails the
	        // single-dimension check below.
	        if (taskItemState.viewDimensions == null) {
	        	throw new IllegalArgumentException("Must specify the required dimensions when generating a report");
	        }
	        else {
	        	// Names are checked before the count, so a null name is reported even when several
	        	// dimensions are sent.
	        	for(AvrDimension dim : taskItemState.viewDimensions) {
	    			if(dim.dimensionName == null) {
	    				throw new IllegalArgumentException("Must specify the required dimension for each element in \"viewDimensions\"");
	    			}
	    		}
	        	// Exactly one dimension is accepted; the existing-entities filter check later
	        	// relies on viewDimensions.get(0).
	        	if (taskItemState.viewDimensions.size() != 1) {
	            	throw new IllegalArgumentException("Currently only one dimensionName is supported");
	        	}
	        }
    		
			// Without existing-entities the feature rules above leave time-aggregated present, and
			// such requests need at least one viewMetric.
			if (!dimensionRequest) {
				if (taskItemState.viewMetrics == null || taskItemState.viewMetrics.size() == 0){
               	 throw new IllegalArgumentException("timeAggregated or timeSeries features must have at least one viewMetric");    			
	    		}
			}

	      	
	         //PAGINATION	        
	        if(taskItemState.pagination == null) {
	        	// Missing pagination defaults to skipping nothing and returning 10 results.
	        	taskItemState.pagination = new AvrPaginationOptions();
	        	taskItemState.pagination.skipResults = 0;
	        	taskItemState.pagination.numberOfResults = 10;
	        } else if(taskItemState.pagination.skipResults < 0 
   				 || taskItemState.pagination.numberOfResults < 1){
   		 // Negative skipResults or a page size below 1 is rejected; together with the next check,
   		 // valid sizes are 1 to 100.
   		 throw new IllegalArgumentException("Pagination parameters is illegal. Number of results must be greater than 0.");
         } else if(taskItemState.pagination.numberOfResults > 100) {
        	 throw new IllegalArgumentException("Pagination parameters is illegal. Number of results can't be greater than 100.");
        	 
         }
        
	         //TIMERANGE 
	        if (taskItemState.timeRange == null && !dimensionRequest){
	        	// Current time is truncated to whole seconds before conversion, so the default
	        	// range ends on a second boundary.
	        	long currentUnixTime = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());

	        	taskItemState.timeRange = new AvrTimeRange();
	        	taskItemState.timeRange.to = TimeUnit.SECONDS.toMicros(currentUnixTime);
				// Default range is the last hour in microseconds, e.g. now = 1000 s gives to =
				// 1,000,000,000 and from = to - 3,600,000,000 = -2,600,000,000.
				taskItemState.timeRange.from = taskItemState.timeRange.to - TimeUnit.HOURS.toMicros(1);
			} else if (!dimensionRequest && taskItemState.timeRange.to == 0) {
				// A supplied range with to = 0 ends now; from keeps the caller's value, and
				// existing-entities requests keep their range untouched.
				long currentUnixTime = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
				taskItemState.timeRange.to = TimeUnit.SECONDS.toMicros(currentUnixTime);
			}
	       

	       //ENTITIES FILTER LIST
	        ArrayList<AvrEntityFilter> entityFilters = null;   
	        
	        // entityFilters is a list of filter lists; an empty outer list means no filter checks,
	        // more than one inner list is rejected.
	        if(taskItemState.entityFilters != null 
	        		&& taskItemState.entityFilters.size() !=0 ) {
	        	if (taskItemState.entityFilters.size() != 1){
	        		throw new IllegalArgumentException("Currently supporting one entity filter.");
	        	}
	        	// Stays null when no outer list was sent, which skips every entity filter check
	        	// below.
	        	entityFilters = taskItemState.entityFilters.get(0);
	        }

	        if(entityFilters != null && entityFilters.size() !=0 ) {
	        		// Each filter needs a dimension name and a non-empty values list, whatever the
	        		// feature set.
	        		for(AvrEntityFilter filter: entityFilters) {
	        			if(filter.dimensionName == null 
		        				|| filter.values == null 
		    	        		|| filter.values.size() ==0 ) {
		        			throw new IllegalArgumentException("Entity filter is illegal. Must specify both entity type and values.");
	        			}
	        		}
	            	// Existing-entities requests allow one filter, on the requested dimension,
	            	// using EQUAL or LIKE, with exactly one value for LIKE; e.g. a LIKE filter
	            	// with values [a, b] fails.
	            	if (dimensionRequest){
	            		// get(0) is safe here because the enclosing check proved the list
	            		// non-empty.
	            		AvrEntityFilter filter = entityFilters.get(0);
	            		if (entityFilters.size() != 1){
	            			throw new IllegalArgumentException("Entity filter is illegal. Dimension request can't have more than one filter.");
	            		}
	            		// Null predicate is rejected first, so the next message can call toString
	            		// on it.
	            		if(filter.predicate == null){
	            			throw new IllegalArgumentException("Entity filter is illegal. Dimension request must have predicate (" +
	            					AvrFilterPredicates.AvrFilterPredicate.OPERATOR_TYPE_EQUAL.toString() + " or " +
	            					AvrFilterPredicates.AvrFilterPredicate.OPERATOR_TYPE_LIKE.toString() +").");
	            		}
	            		if(filter.predicate != AvrFilterPredicates.AvrFilterPredicate.OPERATOR_TYPE_EQUAL
	            				&& filter.predicate != AvrFilterPredicates.AvrFilterPredicate.OPERATOR_TYPE_LIKE){
	            			
	            			throw new IllegalArgumentException("Entity filter is illegal. Filter predicate ("+ filter.predicate.toString()+ ") must be " +
	            					AvrFilterPredicates.AvrFilterPredicate.OPERATOR_TYPE_EQUAL.toString() + " or " +
	            					AvrFilterPredicates.AvrFilterPredicate.OPERATOR_TYPE_LIKE.toString() + ".");
	            		}
	            		else if (!filter.dimensionName.equals(taskItemState.viewDimensions.get(0).dimensionName)) {
	            			// Compared with the single view dimension, whose existence the earlier
	            			// count check guarantees.
	            			throw new IllegalArgumentException("Entity filter is illegal. The filter entity type (" +  filter.dimensionName +")  "+
	            							"must be the same as entity type (" + taskItemState.viewDimensions.get(0).dimensionName + ").");
	            		}
	            		else if(filter.predicate == AvrFilterPredicates.AvrFilterPredicate.OPERATOR_TYPE_LIKE
	            				&& filter.values.size() != 1) {
	            			throw new IllegalArgumentException("Entity filter is illegal. Dimension request can't have more than one value.");
	            		}
	            	}	        	
	        }	       
	       //Metric Filter List
	        if(taskItemState.metricFilters != null 
	        		&& taskItemState.metricFilters.size() !=0 ) {
	        	
	        	// As with entity filters, only one inner metric filter list is accepted.
	        	if (taskItemState.metricFilters.size() != 1){
	        		throw new IllegalArgumentException("Currently supporting one metric filter list");
	        	}
		        for (ArrayList<AvrMetricFilter> metricFilters : taskItemState.metricFilters) {
		        	// A null or empty inner list passes without further checks.
		        	if(metricFilters != null 
			        		&& metricFilters.size() !=0 ) {
		            	for(AvrMetricFilter filter: metricFilters){
		            		// Each metric filter needs a predicate and a non-empty metric name and
		            		// value.
		            		if(filter.metricName == null || filter.predicate == null 
		            				||	filter.value == null || filter.metricName.isEmpty() || filter.value.isEmpty()){
		            			throw new IllegalArgumentException("Metric filter is illegal. Must specify metric value and predicate");
		            		}

		            	}
		            }	
		        }

	        }
	        
	        
    	} catch(Exception exception) {
			 // Any exception, not only the validation ones, lands here and turns into a FAILED
			 // item with its message.
			 taskItemState.errorMessage = exception.getMessage();
			 taskItemState.status = TaskItemState.Status.FAILED;
			 request.fail(exception);
		}
    	// The body is replaced with the modified item on both paths, so a failed request still
    	// carries errorMessage and status.
    	request.setBody(taskItemState);
   	   	// True only when no exception was caught.
   	   	return taskItemState.status != TaskItemState.Status.FAILED;
	}
	
    /**
     * Deletes in order: load the stored item by id, delete its results resource if one is linked,
     * then let the base remove the task. A failure at the load or at the results delete fails the
     * original request and leaves the task in place.
     */
    @Override
    public void onDelete(RestOperation request) {
        // Only the id is taken from the request; reportResultsLink is read from the stored copy.
        AvrGenerateReportTaskItemState state =
                request.getTypedBody(AvrGenerateReportTaskItemState.class);
        RestRequestCompletion storageRequestCompletion = new RestRequestCompletion() {
            @Override
            public void completed(RestOperation loadRequest) {
                AvrGenerateReportTaskItemState storageState = loadRequest.getTypedBody(AvrGenerateReportTaskItemState.class);
                RestRequestCompletion reportResultDeleteCompletion = new RestRequestCompletion() {
                    @Override
                    public void failed(Exception ex, RestOperation operation) {
                        request.fail(ex);
                    }

                    @Override
                    public void completed(RestOperation operation) {
                        // Task removal runs only after the results delete has completed.
                        AvrGenerateReportTaskCollectionWorker.super.onDelete(request);
                    }
                };
                if (storageState.reportResultsLink != null) {
				// The stored link is turned into a local URI on this server's port, with this
				// collection as referer.
				RestOperation deleteResultsRequest = RestOperation.create()
                		.setCompletion(reportResultDeleteCompletion)
                		.setUri(RestHelper.makeLocalUri(storageState.reportResultsLink,getServer().getPort()))
                		.setReferer(getUri().toString());
           	 		RestRequestSender.sendDelete(deleteResultsRequest); 
                } else {
               	 // With no results link the task is removed at once.
               	 AvrGenerateReportTaskCollectionWorker.super.onDelete(request);
                }
            }

            @Override
            public void failed(Exception exception, RestOperation loadRequest) {
                request.fail(exception);
            }
        };
        // Starts the chain; nothing is deleted until the stored item has loaded.
        loadChildResourceState(state.id.toString(), storageRequestCompletion);
	}	
	
    @Override
    public void onGet(RestOperation request) {
        // Only requests with a user reference are wrapped; the original completion is handed to
        // AvrOnGetAuthzCompletion together with the user's link, so the response passes through it
        // first.
        if (request.getAuthUserReference() != null) {
            RestRequestCompletion originalCompletion = request.getCompletion();
            request.setCompletion(new AvrOnGetAuthzCompletion(getServer(), originalCompletion,
            		request.getAuthUserReference().link.toString(), true));
        }
        super.onGet(request);
    }
	
    @Override
    protected TaskPurgeRule getTaskPurgeRule() {
        return new TaskPurgeRule() {
            @Override
            public boolean isToPurge(TaskItemState taskItem) {
                //Get 1 hour earlier calendar.
                Calendar cutoffTime = Calendar.getInstance();
                // Cutoff is recomputed on every call, so it follows the current time.
                cutoffTime.add(Calendar.HOUR, -1);

                // lastUpdateMicros is in microseconds, so the cutoff in milliseconds is converted
                // before comparing.
                long cutoffMicros = TimeUnit.MILLISECONDS.toMicros(cutoffTime.getTimeInMillis());
                if (taskItem.lastUpdateMicros < cutoffMicros) {
                    return true;
                }
                return false;
            }
        };
    }
    
    @Override
    protected RestWorkerState getExampleState() {
    	
    	// Once populated, the base example is returned without populating again.
    	if(exampleStatePrepared) {
			return super.getExampleState();
		}

		// Set before populating; the catch clears it, so a failed attempt still returns the
		// unpopulated example and the next call retries.
		exampleStatePrepared = true;
		// Relies on the base example being a GenericCollectionExampleState with at least one item;
		// that first item is filled in for this module.
		GenericCollectionExampleState<AvrGenerateReportTaskItemState> exampleState = (GenericCollectionExampleState<AvrGenerateReportTaskItemState>) super.getExampleState();
		AvrGenerateReportTaskItemState exampleItem = exampleState.items.get(0);

		ExampleStateBuilder exampleBuilder = new ExampleStateBuilder(analyticsModule);
		
		// populate example state
		try {
			exampleBuilder.populateExample(exampleItem);
		} catch (Exception e) {
			getLogger().severe("Could not populate /example for report module " + analyticsModule + " due to : " + RestHelper.throwableStackToString(e));
			exampleStatePrepared = false;
		}

        return exampleState;
    }
	
	@Override
    protected long getTaskPurgePeriodInMillis() {
        // Purge period paired with the one-hour purge rule: one minute.
        return TimeUnit.MINUTES.toMillis(1);
    }
    
    /**
     * Returns the module name given at construction.
     */
    public String GetanalyticsModule() {
    	return this.analyticsModule;
    }
    
    /**
     * Static so subclasses can build their WORKER_URI_PATH constants at class load; e.g. cpu
     * yields a path from tm/, analytics/, cpu and generate-report.
     */
    protected static String buildUriPath(String avrModule) {
    	return RestHelper.buildUriPath("tm/", "analytics/", avrModule, WORKER_URI_SUFFIX).toString();
    }

}
