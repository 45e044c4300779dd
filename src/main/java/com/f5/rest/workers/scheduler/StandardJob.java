/*
 * Quartz job that runs a scheduled REST task on behalf of the schedule's user and records the
 * outcome. Each firing stores the next fire time, or marks the schedule FINISHED, and then starts
 * a chain of asynchronous requests: execute, updateUserReference, makeAuthorizedRequest,
 * callScheduledTask, and finally updateTaskHistory or deleteSchedule. The task is sent only if
 * this machine owns the schedule within its device group. The scheduleState field is set in
 * execute before the chain starts, and the later callbacks read it after execute has returned.
 */
package com.f5.rest.workers.scheduler;

import com.f5.rest.common.CompletionHandler;
import com.f5.rest.common.RestErrorResponse;
import com.f5.rest.common.RestHelper;
import com.f5.rest.common.RestOperation;
import com.f5.rest.common.RestReference;
import com.f5.rest.common.RestRequestCompletion;
import com.f5.rest.common.RestRequestSender;
import com.f5.rest.workers.AuthTokenItemState;
import com.f5.rest.workers.UsersWorkerState;
import com.f5.rest.workers.shared.DevicePartitionWorkerHelper;
import com.f5.rest.workers.task.TaskCollectionWorker;
import com.f5.rest.workers.task.TaskItemState;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.logging.Logger;

import org.joda.time.DateTime;
import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

    public class StandardJob implements Job {
    	
    	/**
    	 * Taken from the job data map on each firing. Callbacks run after execute returns, so they
    	 * read this field rather than a local variable.
    	 */
    	private SchedulerWorkerState scheduleState;
		@Override
		public void execute(JobExecutionContext jec) throws JobExecutionException {
        	
			JobDataMap map = jec.getJobDetail().getJobDataMap();
			// updateTaskHistory later writes the updated state back under this same key.
			scheduleState = (SchedulerWorkerState)map.get("schedulerWorkerState");
			
			//Update the schedule state with the next run time of this job
			Date nextFireTime = jec.getNextFireTime();
			//Without a next fire time the schedule has run for the last time
			if(nextFireTime != null) {
				// Stored as a Joda ISO-8601 string and copied onto the persisted schedule in
				// updateTaskHistory.
				scheduleState.nextRunTime = new DateTime(nextFireTime.getTime()).toString();
			} else {
				scheduleState.nextRunTime = "";
				// FINISHED makes updateTaskHistory delete the schedule when deleteWhenFinished is
				// set. Otherwise it is copied onto the stored schedule.
				scheduleState.status = SchedulerWorkerState.Status.FINISHED;
			}
			
			//Get the user and group references needed to authorize the task
			//that will be run. 
			updateUserReference(scheduleState, map);
		}
		
		/**
		 * Fetches the user so its current group references can authorize the task. The job
		 * continues only on success; on failure it records a failed run with no task reference.
		 */
		private void updateUserReference(final SchedulerWorkerState taskItem, final JobDataMap map) {
			RestOperation getOperation = RestOperation.create()
					.setMethod(RestOperation.RestMethod.GET)
					.setUri(RestHelper.makeLocalUri(taskItem.userReference.link, (Integer)map.get("serverPort")))
					.setCompletion(new RestRequestCompletion() {
						@Override
						public void completed(RestOperation operation) {
							UsersWorkerState resultObject = operation.getTypedBody(UsersWorkerState.class);
							// A user mirrored from the device and not yet logged in has no group list.
							taskItem.identityReferences = resultObject.groupReferences == null ? new ArrayList<RestReference>()
									: new ArrayList<RestReference>(resultObject.groupReferences);
							// The list ends up as the groups followed by the user, and
							// makeAuthorizedRequest removes the user again for the token.
							taskItem.identityReferences.add(taskItem.userReference);
							
							makeAuthorizedRequest(taskItem, map);
						}

						@Override
						public void failed(Exception ex, RestOperation operation) {
							Logger.getAnonymousLogger().warning("Unable to fetch updated user reference : " +  RestHelper.throwableStackToString(ex));

							updateTaskHistory(null, false, ex, map, scheduleState);
						}
					});
			RestRequestSender.sendRequest(getOperation);
				
		}
		
		protected void makeAuthorizedRequest(SchedulerWorkerState taskItem, final JobDataMap map) {
			AuthTokenItemState tokenState = new AuthTokenItemState();
			tokenState.user =  taskItem.userReference;
			// A copy is used so that removing the user below leaves identityReferences on the
			// schedule intact.
			List<RestReference> groupReferences = new ArrayList<RestReference>(taskItem.identityReferences);
			// Saved so that updateTaskHistory can copy the identity list onto the persisted
			// schedule.
			scheduleState.identityReferences = taskItem.identityReferences;
			//The user itself is kept out of the group references of the token
			groupReferences.remove(taskItem.userReference);
			tokenState.groupReferences = groupReferences;

	        callScheduledTask(map, RestOperation.create().setXF5AuthTokenState(tokenState));
		}

		/**
		 * Builds the task request first, then sends it only from the ownership check's success
		 * callback.
		 */
		private void callScheduledTask(final JobDataMap map, final RestOperation authorizedRestOp) {
	        RestRequestCompletion completion = new RestRequestCompletion() {
	        	@Override
	            public void completed(RestOperation operation) {
	        		
	        		//The task responds with a TaskItemState; record the run as successful
	        		//in the task history
	                TaskItemState rspBody = operation.getTypedBody(TaskItemState.class);
	        		updateTaskHistory(rspBody, true, null, map, scheduleState);                
				}
	        	
	        	@Override
	        	public void failed(Exception ex, RestOperation operation) {
	        		// On failure the error body carries the original request body, which is parsed
	        		// as a TaskItemState so the history can still link to the task. With no error
	        		// body, the history gets no task reference.
	        		RestErrorResponse rspBody = operation.getTypedBody(RestErrorResponse.class);
	        		TaskItemState errorState = rspBody == null ? null
	        				: RestOperation.fromJson(rspBody.getOriginalRequestBody(), TaskItemState.class);
	        		updateTaskHistory(errorState, false, ex, map, scheduleState);                
	        	}
	            
	        };
        	// Passes 10 and one tenth of the schedule timeout. For example, 60000 ms gives 6000,
        	// and intValue truncates any fraction.
        	RestRequestCompletion postCompletion = TaskCollectionWorker.makeCompletionThatWaitsForTaskComplete(10, scheduleState.timeoutInMillis.intValue()/10, 
        			completion, (QuartzWorker) map.get("quartzWorker"));
	        final RestOperation toSend = authorizedRestOp
	        		.setCompletion(postCompletion)
	        		.setMethod(scheduleState.taskRestMethodToRun)
	        		.setUri(RestHelper.makeAuthorizedLocalUri(scheduleState.taskReferenceToRun, map.getInt("serverPort")))
	        		.setBody(scheduleState.taskBodyToRun);

			//Only send the task if this machine owns it within the device group
			DevicePartitionWorkerHelper.checkItemOwnership(map.getInt("serverPort"), scheduleState.id.toString(), 
					scheduleState.deviceGroupName, new CompletionHandler<String>() {
						
						// When the ownership check fails, nothing is sent and no history entry is
						// recorded for this firing.
						@Override
						public void failed(Exception exception, String data) {
							//Don't run the task
							Logger.getAnonymousLogger().info("This machine doesn't own the task " + scheduleState.id + " within the group " + 
							scheduleState.deviceGroupName + " so don't run it on this machine ");										
						}
	        	
						@Override
						public void completed(String data) {
							RestRequestSender.sendRequest(toSend);
						}
			});
	        
		}
		
		/**
		 * Records one run outcome. It fetches the whole schedule collection, updates the item with
		 * a matching id, and PUTs it back. The local state and the job data map are updated as
		 * well.
		 */
		private void updateTaskHistory(TaskItemState rspBody, boolean wasSuccesful, Exception e, JobDataMap map, SchedulerWorkerState scheduleState) {

			// Checking for null before unboxing the Boolean avoids an exception when the flag is
			// unset. A finished schedule with this flag is deleted instead of getting a history
			// entry.
			if(scheduleState.deleteWhenFinished != null && scheduleState.deleteWhenFinished && scheduleState.status == SchedulerWorkerState.Status.FINISHED) {
				deleteSchedule(map, scheduleState);
				return;
			}
			
			final SchedulerWorkerState.TaskHistory taskHistory = new SchedulerWorkerState.TaskHistory();
			if(wasSuccesful) {
				taskHistory.wasSuccesfulRun = true;
			} else {
				taskHistory.wasSuccesfulRun = false;
				// Every failure path passes a non-null exception, so toString is safe to call
				// here.
				taskHistory.errorMessage = e.toString();
			}
			
			if(rspBody == null) {
				try {
					// With no task body, the reference is built from an empty URI. If that throws,
					// the entry keeps a null taskReference.
					taskHistory.taskReference = new RestReference(new URI(""));
				} catch (URISyntaxException e1) {
					Logger.getAnonymousLogger().warning(RestHelper.throwableStackToString(e1));
				}
			} else {
				taskHistory.taskReference = new RestReference(rspBody.selfLink);
			}
			taskHistory.timeTaskWasRun = new DateTime(System.currentTimeMillis()).toString();
			
			final URI schedulerRCW = (URI)map.get("scheduleCollectionWorkerURI");

			RestOperation getOperation = RestOperation.create()
					.setMethod(RestOperation.RestMethod.GET)
					.setUri( schedulerRCW)
					.setCompletion(new RestRequestCompletion() {
						@Override
						public void completed(RestOperation operation) {
							SchedulerWorkerCollectionState resultObject = operation.getTypedBody(SchedulerWorkerCollectionState.class);
							for(SchedulerWorkerState returnedState : resultObject.items) {
								// Schedules are matched by id; only a matching item is changed and
								// PUT back.
								if (returnedState.id.compareTo(scheduleState.id) == 0)
								{									
									returnedState.taskHistory.add(taskHistory);
									returnedState.nextRunTime = scheduleState.nextRunTime;
									returnedState.identityReferences = scheduleState.identityReferences;
									// Status is only ever promoted to FINISHED here, never reset
									// from it.
									if(scheduleState.status == SchedulerWorkerState.Status.FINISHED) {
										returnedState.status = SchedulerWorkerState.Status.FINISHED;
									}
									
									RestOperation putOperation = RestOperation.create()
											.setMethod(RestOperation.RestMethod.PUT)
											.setUri(schedulerRCW)
											.setCompletion(new RestRequestCompletion() {
												@Override
												public void completed(RestOperation operation) {
												}

												@Override
												public void failed(Exception ex,
														RestOperation operation) {
													Logger.getAnonymousLogger().warning("Task History failed to update : " +  RestHelper.throwableStackToString(ex));		
												}
											})
											.setBody(returnedState);
									RestRequestSender.sendRequest(putOperation);
									}
								}
						}

						@Override
						public void failed(Exception ex, RestOperation operation) {
							Logger.getAnonymousLogger().warning("Task History failed to update : " +  RestHelper.throwableStackToString(ex));							
						}
					});
			// The GET is asynchronous, so the local history below is updated before, and
			// regardless of, the remote update.
			RestRequestSender.sendRequest(getOperation);
			scheduleState.taskHistory.add(taskHistory);
			// Writes the state back under the key that execute reads on the next firing.
			map.put("schedulerWorkerState", scheduleState);
		}

		private void deleteSchedule(JobDataMap map, SchedulerWorkerState scheduleState) {
			final URI schedulerRCW = (URI)map.get("scheduleCollectionWorkerURI");
			URI uri = schedulerRCW;
			try {
				// The item URI is the collection URI extended by the schedule id.
				uri = RestHelper.extendUri(schedulerRCW, scheduleState.id.toString());
			} catch (URISyntaxException e) {
				Logger.getAnonymousLogger().warning("Schedule cannot be automatically deleted due to bad URI : " +  RestHelper.throwableStackToString(e));		
			}
			RestOperation deleteOperation = RestOperation.create()
					.setMethod(RestOperation.RestMethod.DELETE)
					.setUri(uri)
					.setCompletion(new RestRequestCompletion() {
						@Override
						public void completed(RestOperation operation) {
						}

						@Override
						public void failed(Exception ex,
								RestOperation operation) {
							Logger.getAnonymousLogger().warning("Schedule failed to automatically delete : " +  RestHelper.throwableStackToString(ex));		
						}	
					});
			RestRequestSender.sendRequest(deleteOperation);
		}
    }
