/*
 * Holds the state of one scheduled job: the item the scheduler collection stores, the body sent to
 * and returned from the QuartzWorker, and the body clients send. The id is the primary key,
 * derived from name by the collection worker. Schedule fields are checked per scheduleType before
 * a job is scheduled. Run times, status, history and the user and identity references are filled
 * in by the scheduler rather than the client. Request flags such as overrideAndRunNow, restartJob
 * and preValidate steer how a POST or PATCH is handled.
 */
package com.f5.rest.workers.scheduler;

import com.f5.rest.common.RestOperation;
import com.f5.rest.common.RestReference;
import com.f5.rest.common.RestWorkerState;
import com.f5.rest.common.RestWorkerStateNaturalKey;
import com.f5.rest.common.RestWorkerStatePrimaryKey;

import java.net.URI;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.quartz.DateBuilder;

/**
 * Model for Scheduler worker
 * The following is a list of the custom fields
 *
 * @javadoc optionalfield enum Status status - This is the status of the computed schedule
 *               Possible values:
 *                         ENABLED - The job will run as scheduled (set when the job is scheduled)
 *                         DISABLED - The job is disabled but its data is retained in the collection.
 *                         FINISHED - The schedule has finished running.
 *
 * @javadoc requiredfield String name - The name of the scheduler job.  This name will also be auto converted into
 *               a unique ID.
 *
 * @javadoc optionalfield String dependentUUID - This value must be the UUID value of an existing job.  Used to
 *               link 2 scheduled jobs together.
 *
 * @javadoc requiredfield Set<Integer> daysOfTheWeekToRun - The days of the week to run the schedule on.
 *
 * @javadoc requiredfield Integer dayOfTheMonthToRunOn - The day of the month to run the task on
 *
 * @javadoc requiredfield Integer hourToRunOn - The hour to run the task
 *
 * @javadoc requiredfield Integer minuteToRunOn - The minute to run the task
 *
 * @javadoc optionalfield String endDate - The date to end the schedule.  This date has to be in ISO 8601 format.
 *
 * @javadoc requiredfield String timeToStartOn - The first time in the schedule to fire.  This date has to be in
 *               ISO 8601 format.  Example of time is: "2011-10-08T14:48:00.000Z"
 *
 * @javadoc requiredfield Integer interval - The frequency that the scheduler will run at.
 *
 * @javadoc requiredfield DateBuilder.IntervalUnit intervalUnit - The interval range the time unit
 *               (interval) will be in.  For BASIC_WITH_REPEAT_COUNT this must be MILLISECOND.
 *
 * @javadoc requiredField Integer repeatCount - The number of times to repeat the task.
 *
 * @javadoc requiredField URI taskReferenceToRun - The URI of the worker that is scheduled to run the task.
 *
 * @javadoc requiredField RestOperation.RestMethod taskRestMethodToRun - The rest method to use when running the
 *               task.
 *
 * @javadoc requiredField Object taskBodyToRun - This is the body of the top level object that will be sent to the
 *               taskReferenceToRun specified
 *
 * @javadoc optionalField Integer timeoutInMillis - the time a job has to run before being cancelled.
 *               defaults to 1 minute (60000)
 *
 * @javadoc requiredField String deviceGroupName - This is used to determine what group of devices should
 *               be checked on for this task
 *
 * @javadoc optionalField Boolean whenScheduleMisfiresTryAndRerun - If this value is true then a missed
 *               schedule will be run.  Defaults to false.
 *
 * @javadoc requiredField String cronExpression - The quartz cron expression used to set the scheduled task
 *               when the ScheduleType is CRON.
 *               seconds minute hour day-of-month month day-of-week (optional)year
 *                       Some examples for cron for the repeating tasks are:
 *                          Run every 12 hours:
 *                                 0 0 0/12 * * ?
 *                          Run every 1 minute:
 *                                 0 * * * * ?
 *
 * @javadoc requiredField ScheduleType scheduleType - The type of ScheduleType used by the scheduler.
 *               Possible values:
 *                  BASIC_WITH_INTERVAL
 *                  DAYS_OF_THE_WEEK
 *                  DAY_AND_TIME_OF_THE_MONTH
 *                  BASIC_WITH_REPEAT_COUNT
 *                  CRON
 *
 * @javadoc readOnlyStructure List<TaskHistory> taskHistory - The history of the running tasks for this schedule.
 *             @javadoc readOnlyfield String timeTaskWasRun - The time in ISO 8601 format that the task ran.
 *             @javadoc readOnlyfield Boolean wasSuccesfulRun - If the task was ran succesfully
 *             @javadoc readOnlyfield String errorMessage - Any error that occured when running the task
 *             @javadoc readOnlyfield RestReference taskReference - A reference to the stored task in the history
 *
 * @javadoc readOnlyfield String nextRunTime - The next time in ISO 8601 format that the task will run.
 *
 * @javadoc readOnlyfield String firstRunTime - The first time in ISO 8601 format that the task will run.
 *
 * @javadoc requiredfield RestReference userReference - This is the linked reference to the user id, it is
 *               set by the scheduler
 *
 * @javadoc requiredfield List<RestReference> identityReferences - This is the linked references to the user's
 *               identities, it is set by the scheduler
 *
 * @javadoc optionalfield Boolean rescheduleJob - Request to put the job into the schedule again.
 *
 * @javadoc optionalfield Boolean restartJob - Request to reset the scheduled timer as if scheduling it for the
 *               first time.  You cannot restart a running (ENABLED) job.
 *
 * @javadoc optionalfield Boolean overrideAndRunNow - If this value is true then the job is requested to run
 *               as soon as possible without regard for the schedule.
 *
 * @javadoc optionalfield Boolean preValidate - If this value is true then the task is first sent once with
 *               validateOnly set.  If that fails the client is failed; otherwise the job is scheduled.
 */
public class SchedulerWorkerState extends RestWorkerState {
    /**
     * Always recomputed from name when the primary key is generated, so a client-supplied id is
     * overwritten.
     */
    @RestWorkerStatePrimaryKey public UUID id;
    /**
     * Set to ENABLED after a successful POST; after a PATCH it is copied from the QuartzWorker
     * reply.
     */
    public Status status;
    @RestWorkerStateNaturalKey public String name;
    public String description;
    /**
     * Required together with timeToStartOn when scheduleType is DAYS_OF_THE_WEEK; a Set, so a
     * repeated day counts once.
     */
    public Set<Integer> daysOfTheWeekToRun;
    public Integer dayOfTheMonthToRunOn;
    public Integer hourToRunOn;
    public Integer minuteToRunOn;
    /**
     * ISO 8601 text; an empty string skips the format check, and the parsed value is not kept.
     */
    public String endDate;
    public String timeToStartOn;
    public Integer interval;
    public DateBuilder.IntervalUnit intervalUnit;
    /**
     * Required with interval for BASIC_WITH_REPEAT_COUNT, where intervalUnit must be MILLISECOND.
     */
    public Integer repeatCount;
    
    /**
     * On POST it is rewritten to a local URI on the server's port before the job is stored.
     */
    public URI taskReferenceToRun;
    /**
     * Sent to the task as is on each run; preValidate sends a parsed copy with validateOnly added,
     * so this must be a JSON object there.
     */
    public Object taskBodyToRun;
    public RestOperation.RestMethod taskRestMethodToRun;
    /**
     * Milliseconds, so the default 60000 is one minute.
     */
    public Integer timeoutInMillis = 60000;
    public String deviceGroupName;
    /**
     * Defaults to false here, and validate turns a null from a request back into false.
     */
    public Boolean whenScheduleMisfiresTryAndRerun = false;
    public String cronExpression;
    public ScheduleType scheduleType;

    /**
     * Emptied on every POST; on PATCH the merged history is kept.
     */
    public List<TaskHistory> taskHistory;
    /**
     * Taken from the QuartzWorker reply on POST, PATCH and start-up rescheduling, never from the
     * client.
     */
    public String nextRunTime;
    public String firstRunTime;
    
    /**
     * On PATCH, true sends the merged state straight to the QuartzWorker without validation; null
     * is treated as false.
     */
    public Boolean overrideAndRunNow;
    /**
     * Filled from the authenticated caller on POST; a PATCH that names a different user is
     * refused.
     */
    public RestReference userReference;
    /**
     * Filled from the caller on POST; on PATCH a list differing in size or members is refused, but
     * order may differ.
     */
    public List<RestReference> identityReferences;
    
    /**
     * Cleared after the task accepts the validateOnly call, so stored items hold false.
     */
    public Boolean preValidate = false;
    
    public Boolean rescheduleJob = false;
    /**
     * Refused while status is ENABLED.
     */
    public Boolean restartJob = false;
    
    /**
     * When non-empty it must match an existing primary key, and the scheduleType checks are then
     * skipped entirely.
     */
    public String dependentUUID;
    
    public Boolean deleteWhenFinished = false; 
    
    public static enum Status {
        ENABLED,
        DISABLED,
        FINISHED
    }
    
    public static enum ScheduleType {
        BASIC_WITH_INTERVAL,
        DAYS_OF_THE_WEEK,
        DAY_AND_TIME_OF_THE_MONTH,
        BASIC_WITH_REPEAT_COUNT,
        CRON
    }
    
    /**
     * One recorded run of the task; the scheduler worker only ever resets this list, to empty on
     * POST.
     */
    public static class TaskHistory {
        public String timeTaskWasRun;
        public Boolean wasSuccesfulRun;
        public String errorMessage;
        public RestReference taskReference;
    }
}
