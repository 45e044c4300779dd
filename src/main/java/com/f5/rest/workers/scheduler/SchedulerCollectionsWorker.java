/*
 * Keeps the persisted collection of scheduled jobs in step with the QuartzWorker, which does the
 * actual scheduling. On POST and PATCH a job is validated and sent to the QuartzWorker first. The
 * collection item is created, merged or removed only from the completion of that request, so a
 * rejected job never reaches storage. On start, once the QuartzWorker is reachable, every stored
 * job is POSTed to it again and its returned nextRunTime is saved back. With preValidate set, the
 * task itself is first called with validateOnly before the normal POST path runs.
 */
package com.f5.rest.workers.scheduler;

import com.f5.rest.common.RestCollectionMergeResult;
import com.f5.rest.common.RestCollectionWorker;
import com.f5.rest.common.RestHelper;
import com.f5.rest.common.RestOperation;
import com.f5.rest.common.RestRequestCompletion;
import com.f5.rest.common.RestServer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.net.URI;
import java.util.ArrayList;
import java.util.UUID;

import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.DateTimeFormatterBuilder;
import org.joda.time.format.DateTimeParser;
import org.joda.time.format.ISODateTimeFormat;
import org.quartz.DateBuilder;

/**
 *   This worker manages all the tasks that are currently scheduled.
 *   POST will schedule a task
 *   PATCH will schedule a task if the overrideAndRunNow is false or will call an immediate run of the job if
 *         overrideAndRunNow is true.
 *   DELETE will delete a task and it's scheduling
 */
public class SchedulerCollectionsWorker extends
        RestCollectionWorker<SchedulerWorkerState, SchedulerWorkerCollectionState> {
    /**
     * Collection path of this worker, built from the "shared/", "task-scheduler/" and "scheduler"
     * segments.
     */
    public final static String WORKER_URI_PATH = RestHelper.buildUriPath("shared/",
                "task-scheduler/", "scheduler");
    /**
     * JSON property name that preValidateTask adds, with the value true, to a copy of the task
     * body before sending it to the task.
     */
    public final static String VALIDATE_ONLY = "validateOnly";
    
    /**
     * Local URI of the QuartzWorker, set in onStart; every schedule, update, delete and start-up
     * reschedule request is sent here.
     */
    private URI quartzWorkerURI;
    /**
     * Static, so one instance is shared by every instance of this worker; validate relies on it,
     * so it is only usable after onStart has assigned it.
     */
    public static DateTimeFormatter dateParser;
    
    public SchedulerCollectionsWorker() {
        super(SchedulerWorkerState.class, SchedulerWorkerCollectionState.class);
    }

    @Override
    public void onStart(RestServer server) throws Exception {
        this.quartzWorkerURI = RestHelper.buildLocalUri(this.getServer(),
                QuartzWorker.WORKER_URI_PATH);
        
        DateTimeParser dateParserFmt1 = ISODateTimeFormat.dateTime().getParser();
        DateTimeParser dateParserFmt2 = ISODateTimeFormat.dateTimeNoMillis().getParser();
        // Joda formatter with no printer and two alternative parsers: ISO date-time with millis
        // ("2011-10-08T14:48:00.000Z") or without ("2011-10-08T14:48:00Z"). The first parser that
        // matches wins, so it can only parse, never print.
        dateParser = new DateTimeFormatterBuilder()
                .append( null, new DateTimeParser[]{
                    dateParserFmt1,
                    dateParserFmt2} )
                .toFormatter();
        
        // Persistence and full-state loading are switched on before completeStart, so the stored
        // collection is loaded and handed to onStartCompleted.
        super.setPersisted(true);
        super.setFullStateRequiredOnStart(true);
        // Stored jobs are re-posted to the QuartzWorker on start, so wait for it to be available.
        completeStart(this.collectionClass, this.quartzWorkerURI);
    }
    
    @Override
    protected void onStartCompleted(Object state, Exception stateLoadEx, Exception availabilityEx)
            throws Exception {
        SchedulerWorkerCollectionState collectionState = (SchedulerWorkerCollectionState)state;
        // An empty or missing item list sends nothing to the QuartzWorker; otherwise every stored
        // job is re-sent before the base start completion runs.
        if (collectionState.items != null && !collectionState.items.isEmpty()) {
            rescheduleJobs(collectionState);
        }
        // The reschedule requests are only sent here; their replies arrive later, so start
        // completion does not wait for stored jobs to be rescheduled.
        super.onStartCompleted(state, stateLoadEx, availabilityEx);
    }

    @Override
    public void onDelete(RestOperation delete) {
        SchedulerWorkerState body = delete.getTypedBody(SchedulerWorkerState.class);
        try {
            // Deletion skips validation; the item leaves the collection only when the QuartzWorker
            // accepts the DELETE, and a Quartz failure fails the client operation.
            callQuartzWorkerWithCollectionUpdate(body, delete, RestOperation.RestMethod.DELETE);
        } catch (Exception e) {
            delete.fail(e);
            return;
        }
    }

    @Override
    public void onPost(RestOperation post) {
        SchedulerWorkerState body = post.getTypedBody(SchedulerWorkerState.class);

        if (body.preValidate) {
            /**
              * If preValidate is true then the task itself is first sent once with validateOnly set.
              * Only if the task accepts it is the job validated and handed to the scheduler.
              * A failure from the task is passed back to the user.
              */
            preValidateTask(body, post);
        } else {
            /**
              * This is a normal scheduler request and will not fail until the scheduler has failed to schedule
              * the job.  If the task submitted to the scheduler fails, the job will still be scheduled as long
              * the information for the task is not invalid.
              */
            validateAndCallScheduler(body, post, RestOperation.RestMethod.POST);
        }
    }

    @Override
    public void onPatch(RestOperation patch) {
        /**
              * The PATCH body is merged with the stored state and the merged state is sent to the
              * QuartzWorker.  Values from earlier patches stay in the merged state, so update the entire
              * desired state each time you do a PATCH.
              *
              * So if you PATCH the collection with:
              *  - repeatCount: 1000
              *  - intervalUnit: "MILLISECOND"
              *  - interval: 1
              *  - userReference: ... etc
              *  - identityReferences ... etc
              * and it was previously:
              *  - repeatCount: 10
              *  - intervalUnit: "DAYS"
              *  - interval: 1
              *  - dayOfTheMonthToRunOn: 1
              *    hourToRunOn: 12
              *    minuteToRunOn: 10
              *
              * and a second patch is:
              *  - repeatCount: 100
              *
              * the SchedulerWorkerState will now have a mix of these values:
              *   - repeatCount: 100
              *   - intervalUnit: "MILLISECOND"
              *   - interval: 1
              *   - userReference: ... etc
              *   - identityReferences ... etc
              *   - dayOfTheMonthToRunOn: 1
              *     hourToRunOn: 12
              *     minuteToRunOn: 10
              */

        RestCollectionMergeResult<SchedulerWorkerState> body = this.getMergeResultFromRequest(patch);
        try {
            // Compares what the client sent against the stored item; a mismatch fails the PATCH
            // before anything is merged into storage or sent to the QuartzWorker.
            preventAuthChange(body.storageState, body.clientState);
        } catch (Exception e) {
            patch.fail(e);
            return;
        }
        
        SchedulerWorkerState patchBody = body.mergedState;
        // A null overrideAndRunNow counts as false. When true, the merged state goes to the
        // QuartzWorker without validate, so schedule fields are not rechecked.
        if (patchBody.overrideAndRunNow != null && patchBody.overrideAndRunNow) {
            callQuartzWorkerWithCollectionUpdate(patchBody, patch, RestOperation.RestMethod.PATCH);
        } else {
            validateAndCallScheduler(patchBody, patch, RestOperation.RestMethod.PATCH);
        }
    }
    
    @Override
    public void generatePrimaryKey(SchedulerWorkerState state) {
        if (state.name == null || state.name.isEmpty()) {
            throw new IllegalArgumentException(
                    "name is a required field, please supply one and resubmit");
        }

        // nameUUIDFromBytes gives a name-based UUID, so the id depends only on the name's bytes in
        // the platform default charset. Two jobs with the same name, for example "nightly", always
        // get the same id.
        byte[] name = state.name.getBytes();
        UUID id = UUID.nameUUIDFromBytes(name); //Force a unique ID on the user regardless of what they enter
        if (id == null) {
            String errorMessage = String.format("id could not be generated for item: %s",
                    RestHelper.toJsonNoHtmlEscaping(state));
            throw new IllegalArgumentException(errorMessage);
        }
        state.id = id;
    }
    
    private void preventAuthChange(SchedulerWorkerState storageState, SchedulerWorkerState clientState)
            throws Exception {
        // The stored userReference and identityReferences are used when the task is run, so a client
        // must not be able to replace them with another user's through an update.
        if (clientState.userReference != null && !clientState.userReference.equals(storageState.userReference)) {
            throw new Exception("Cannot change userReference.");
        }
        // Identity lists are compared regardless of order: equal size plus containment. For
        // example, [A,B] against stored [B,A] passes, while [A] against [A,B] fails on size.
        if (clientState.identityReferences != null && 
                (clientState.identityReferences.size() != storageState.identityReferences.size() ||
                     !clientState.identityReferences.containsAll(storageState.identityReferences))) {
            getLogger().warningFmt("client: %s",
                    RestHelper.toJsonNoHtmlEscaping(clientState.identityReferences));
            getLogger().warningFmt("storage: %s",
                    RestHelper.toJsonNoHtmlEscaping(storageState.identityReferences));
            throw new Exception("Cannot change identityReferences.");
        }
    }
    /**
      *   This takes the userSubmitted body and calls callQuartzWorkerWithCollectionUpdate
      *   It will fail the client operation if there are any problems with the data before calling
      */
    private void validateAndCallScheduler(SchedulerWorkerState body, RestOperation operation,
            RestOperation.RestMethod methodToCall) {
        String validationError = validate(body, operation, methodToCall);
        
        // validate returns the empty string only when every check passed; any other value is the
        // message of the first failed check.
        if (!validationError.isEmpty()) {
            operation.fail(new IllegalArgumentException(validationError));
            return;
        }
        
        // A new job always starts with an empty history, whatever history the client sent; PATCH
        // keeps the merged history.
        if (methodToCall == RestOperation.RestMethod.POST) {
            body.taskHistory = new ArrayList<SchedulerWorkerState.TaskHistory>();
        }
        try {
            callQuartzWorkerWithCollectionUpdate(body, operation, methodToCall);
        } catch (Exception e) {
            operation.fail(e);
            return;
        }
    }
    
    /**
      *  This makes a request to the QuartzWorker.  If the QuartzWorker is happy then the collection gets
      *  updated.  If the QuartzWorker is not happy the collection will NOT be updated and the client
      *  will be failed.
      */
    private void callQuartzWorkerWithCollectionUpdate(final SchedulerWorkerState body,
            final RestOperation quartzOperation, final RestOperation.RestMethod methodToCall) {
        // Taken from the client operation before the request is sent, because the PATCH branch
        // later replaces that operation's body with this merge result.
        final RestCollectionMergeResult<SchedulerWorkerState> patchBody =
                getMergeResultFromRequest(quartzOperation);
        
        RestRequestCompletion completion = new RestRequestCompletion() {
            @Override
            public void completed(RestOperation operation) {
                SchedulerWorkerState quartzBody = operation.getTypedBody(SchedulerWorkerState.class);
                // The method that was sent to the QuartzWorker picks the base collection handler,
                // which then completes the client operation with the original request.
                if (methodToCall == RestOperation.RestMethod.POST) {
                    getLogger().info("Schedule was succesfully scheduled");
                    // A new job is marked ENABLED, and its run times come from the QuartzWorker
                    // reply, not the client.
                    body.status = SchedulerWorkerState.Status.ENABLED;
                    body.nextRunTime = quartzBody.nextRunTime;
                    body.firstRunTime = quartzBody.firstRunTime;
                    SchedulerCollectionsWorker.super.onPost(quartzOperation);
                } else if (methodToCall == RestOperation.RestMethod.PATCH) {
                    getLogger().info("Schedule was succesfully updated");
                    patchBody.mergedState.nextRunTime = quartzBody.nextRunTime;
                    patchBody.mergedState.status = quartzBody.status;
                    // The merge result, now holding the nextRunTime and status reported by the
                    // QuartzWorker, becomes the body the base PATCH handler stores.
                    quartzOperation.setBody(patchBody);
                    SchedulerCollectionsWorker.super.onPatch(quartzOperation);
                } else {
                    getLogger().info("Schedule was succesfully deleted");
                    SchedulerCollectionsWorker.super.onDelete(quartzOperation);
                }
            }
            
            @Override
            public void failed(Exception ex, RestOperation operation) {
                getLogger().warningFmt(
                        "Scheduler failed to start with exception : %s",
                        RestHelper.throwableStackToString(ex));
                // The base collection handler is never called on failure, so storage stays as it
                // was and the client sees the Quartz error.
                quartzOperation.fail(ex);
            }
        };
        
        RestOperation toSend = RestOperation.create()
                .setCompletion(completion)
                .setMethod(methodToCall)
                .setUri(this.quartzWorkerURI)
                .setBody(body);
        // Asynchronous: this returns at once, and the client operation is finished later from the
        // completion above.
        sendRequest(toSend);
    }
    
    private void rescheduleJobs(SchedulerWorkerCollectionState collectionState) {
        // One independent POST per stored job, sent without waiting on the others, so replies and
        // saves can finish in any order and one failure does not affect the rest.
        for (SchedulerWorkerState body : collectionState.items) {
            RestOperation toSend = RestOperation.create()
                    .setCompletion(getRescheduleCompletion(body))
                    .setMethod(RestOperation.RestMethod.POST)
                    .setUri(this.quartzWorkerURI)
                    .setBody(body);
            sendRequest(toSend);
        }
    }
    
    /**
      *  This is the completion that is called when a worker is being restarted.  Each job stored in the
      *  collection is sent to quartz again, and the nextRunTime returned by quartz is saved back into
      *  the collection.
      */
    private RestRequestCompletion getRescheduleCompletion(final SchedulerWorkerState body) {
        final RestRequestCompletion collectionCompletion = new RestRequestCompletion() {
            @Override
            public void completed(RestOperation operation) {
                getLogger().info("Schedule nextRunTime was succesfully updated on restart");
            }
            
            @Override
            public void failed(Exception ex, RestOperation operation) {
                getLogger().infoFmt(
                        "Schedule nextRunTime not updated on restart, error: %s",
                        RestHelper.throwableStackToString(ex));
            }
        };
        
        RestRequestCompletion completion = new RestRequestCompletion() {
            @Override
            public void completed(RestOperation operation) {
                SchedulerWorkerState quartzBody = operation.getTypedBody(SchedulerWorkerState.class);
                    // Only nextRunTime is taken from the reply. The generation is raised by one
                    // before saveState, so the saved item carries a generation one higher than the
                    // one loaded at start.
                    body.nextRunTime = quartzBody.nextRunTime;
                    body.generation = body.generation + 1;
                    // Uses collectionCompletion, which only logs, so a failed save leaves the old
                    // nextRunTime in storage without any retry.
                    SchedulerCollectionsWorker.this.saveState(body, collectionCompletion);
                    getLogger().infoFmt("Schedule was succesfully re-scheduled. Name: %s ID: %s",
                            quartzBody.name, quartzBody.id);
            }
            
            @Override
            public void failed(Exception ex, RestOperation operation) {
                // A job the QuartzWorker refuses at start-up is only logged. Its stored item stays
                // in the collection unchanged, with nothing sent to any client.
                getLogger().warningFmt(
                        "Scheduler failed to re-start with exception : %s",
                        RestHelper.throwableStackToString(ex));
            }
        };
        return completion;
    }
    
    /**
      *  This verifies that the users request is valid and returns "" if the request is valid or a message
      *  saying what was not valid.
      */
    private String validate(SchedulerWorkerState body, RestOperation operation,
            RestOperation.RestMethod methodToCall) {
        // Checks and rewrites that apply to POST only; a PATCH starts at the restartJob check with
        // the merged state.
        if (methodToCall == RestOperation.RestMethod.POST) {
            if (body.taskReferenceToRun == null || body.taskBodyToRun == null || body.taskRestMethodToRun == null) {
                return
                      "In order succesfully schedule a task to run the variables taskReferenceToRun, " +
                      "taskBodyToRun and taskRestMethodToRun must all be set";
            }
            if (body.deviceGroupName == null || body.deviceGroupName.isEmpty()) {
                return "A deviceGroupName must be supplied";
            }

            // The task URI is rewritten to a local URI on this server's port before storing, so
            // the stored job always targets the local server.
            body.taskReferenceToRun = RestHelper.makeLocalUri(body.taskReferenceToRun, getServer().getPort());
            
            // Any userReference or identityReferences from the client are overwritten with those
            // of the authenticated caller. A request whose authentication yields neither is
            // refused.
            body.userReference = operation.getAuthUserReference();
            body.identityReferences = operation.getAuthIdentityReferences();
            if (body.userReference == null || body.identityReferences == null) {
                return "You are not allowed to schedule tasks without supplying authorization";
            }
        } 
        // Example: a PATCH merging restartJob true into a stored job whose status is ENABLED is
        // rejected; a DISABLED or FINISHED job may be restarted.
        if (body.restartJob != null && body.restartJob && body.status == SchedulerWorkerState.Status.ENABLED) {
            return
                  "You cannot restart a running schedule, please disable the schedule or wait for " +
                  "it to finish before restarting";
        }
        
        if (body.dependentUUID != null && !body.dependentUUID.isEmpty()) {
            // A linked job only has to name an existing primary key in keyCache; all the
            // schedule-type checks below are then skipped.
            if (!keyCache.containsPrimaryKey(body.dependentUUID)) {
                return
                      "The UUID provided in dependentUUID does not exist. Please provide a valid " +
                      "existing job to link to";
            }
        } else { //If the job is not linked to another job
            if (body.scheduleType == null) {
                return "A ScheduleType must be supplied!";
            }
            
            if (body.scheduleType.equals(SchedulerWorkerState.ScheduleType.BASIC_WITH_INTERVAL)) {
                if (body.interval == null || body.intervalUnit == null) {
                    return 
                          "For ScheduleType BASIC_WITH_INTERVAL the variables interval and intervalUnit " +
                          "must be set";
                }
            } else if (body.scheduleType.equals(SchedulerWorkerState.ScheduleType.DAY_AND_TIME_OF_THE_MONTH)) {
                if (body.dayOfTheMonthToRunOn == null || body.hourToRunOn == null || body.minuteToRunOn == null) {
                    return
                          "For ScheduleType DAY_AND_TIME_OF_THE_MONTH the variables dayOfTheMonthToRun, " +
                          "hourToRunOn and minuteToRunOn must be set";
                }
            } else if (body.scheduleType.equals(SchedulerWorkerState.ScheduleType.DAYS_OF_THE_WEEK)) {
                if (body.daysOfTheWeekToRun == null || body.timeToStartOn == null) {
                    return
                          "For ScheduleType DAYS_OF_THE_WEEK the variables daysOfTheWeekToRun and " +
                          "timeToStartOn must be set";
                }
            } else if (body.scheduleType.equals(SchedulerWorkerState.ScheduleType.BASIC_WITH_REPEAT_COUNT)) {
                if (body.interval == null || body.repeatCount == null) {
                    return
                          "For ScheduleType BASIC_WITH_REPEAT_COUNT the variables interval and repeatCount " +
                          "must be set";
                }
                // Example: interval 500 with repeatCount 3 and intervalUnit SECOND is rejected;
                // the same values with MILLISECOND pass.
                if (body.intervalUnit != DateBuilder.IntervalUnit.MILLISECOND) {
                    return "For ScheduleType BASIC_WITH_REPEAT_COUNT the intervalUnit must be MILLISECOND";
                }
            } else if (body.scheduleType.equals(SchedulerWorkerState.ScheduleType.CRON)) {
                // The expression check is done by QuartzWorker.isCronExpressionValid, so this
                // accepts exactly what that method accepts.
                if (!QuartzWorker.isCronExpressionValid(body.cronExpression)) {
                    return
                          "Cron expression supplied is not valid.  Please submit a valid expression";
                }
            } else {
                return "Unknown ScheduleType";
            }
        }
        
        if (body.endDate != null && !body.endDate.isEmpty()) {
            try {
                // The parsed value is discarded; only the format is checked, so any ISO string
                // with or without millis passes regardless of whether the date is past or future.
                dateParser.parseDateTime(body.endDate);
            } catch (IllegalArgumentException e) { 
                return "endDate is in an invalid format. Please pass it in ISO 8601 format";
            }
        }
        
        if (body.timeToStartOn != null && !body.timeToStartOn.isEmpty()) {
            try {
                dateParser.parseDateTime(body.timeToStartOn);
            } catch (IllegalArgumentException e) { 
                return "timeToStartOn is in an invalid format. Please pass it in ISO 8601 format";
            }
        }
        
        // A null flag from the request is stored as false, so later readers never see null; this
        // runs only when every check above has passed.
        if (body.whenScheduleMisfiresTryAndRerun == null) {
            body.whenScheduleMisfiresTryAndRerun = false;
        }
        
        return "";
    }
    
    /**
      *  This takes the task from the user (not the full scheduler) and sends it once with validateOnly set.
      *  If the task accepts it the job is validated and scheduled as a normal POST, otherwise the error is
      *  returned to the client.
      */
    private void preValidateTask(final SchedulerWorkerState body, final RestOperation post) {
        RestRequestCompletion completion = new RestRequestCompletion() {
            @Override
            public void completed(RestOperation operation) {
                // The task accepted the validateOnly call, so the flag is cleared before the
                // normal POST validation, and a stored job never carries preValidate true.
                body.preValidate = false;
                validateAndCallScheduler(body, post, RestOperation.RestMethod.POST);
            }
            
            @Override
            public void failed(Exception ex, RestOperation operation) {
                getLogger().warningFmt("The task cannot be scheduled because it is invalid or malformed : %s",
                        RestHelper.throwableStackToString(ex));
                post.fail(ex);
            }
        };

        // The task body is parsed into a fresh JSON tree, so adding validateOnly leaves the stored
        // taskBodyToRun as it was; the body must be a JSON object for getAsJsonObject.
        JsonElement el = RestOperation.create().setBody(body.taskBodyToRun).getParsedBody();
        JsonObject taskBody = el.getAsJsonObject();
        // Parsing the text "true" yields the JSON boolean true, not a string.
        JsonElement refEl = RestOperation.create().setBody("true").getParsedBody();
        taskBody.add(VALIDATE_ONLY, refEl);
        
        URI taskUri = body.taskReferenceToRun;
        // Made local on this server's port the same way validate later rewrites it, so the
        // validation call and the scheduled runs reach the same worker.
        if (taskUri != null) {
            taskUri = RestHelper.makeLocalUri(taskUri, getServer().getPort());
        }
        
        RestOperation toSend = RestOperation.create()
                .setCompletion(completion)
                .setMethod(body.taskRestMethodToRun)
                .setUri(taskUri)
                .setBody(taskBody);
        sendRequest(toSend);
    }
}
