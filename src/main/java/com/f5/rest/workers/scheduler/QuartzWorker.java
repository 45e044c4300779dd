/*
 * Runs a Quartz scheduler inside a REST worker and maps POST, PATCH and DELETE requests that carry
 * a SchedulerWorkerState onto Quartz jobs and triggers. Each job and its trigger are named by the
 * state's id in one fixed group. onStart must run first: it creates and starts the scheduler and
 * registers the job-chaining listener that POST uses to run dependent jobs after their parent.
 * createTrigger turns the schedule type and its fields into a trigger, and PATCH and POST write
 * the trigger's next fire time back into the body before echoing it. Every job is a StandardJob
 * that gets the state, this worker and the server port through its job data map.
 */
package com.f5.rest.workers.scheduler;

import com.f5.rest.common.RestHelper;
import com.f5.rest.common.RestOperation;
import com.f5.rest.common.RestServer;
import com.f5.rest.common.RestWorker;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.joda.time.DateTime;
import org.quartz.JobBuilder;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SchedulerFactory;
import org.quartz.TimeOfDay;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.TriggerKey;
import org.quartz.listeners.JobChainingJobListener;

public class QuartzWorker extends RestWorker {
    public static final String WORKER_URI_PATH = RestHelper.buildUriPath(
            "shared/", "task-scheduler/", "quartz");
    public static final String SCHEDULE_WORKER_STATE = "schedulerWorkerState";
    public static final String TASK_BODY = "taskBody";
    public static final String QUARTZ_WORKER = "quartzWorker";
    public static final String ID = "id";
    public static final String SERVER_PORT = "serverPort";
    public static final String SCHEDULE_COLLECTION_WORKER_URI = "scheduleCollectionWorkerURI";
    public static final String JOB_GROUP_NAME = "f5-scheduled-jobs";
    /**
     * Set only in onStart; every request handler dereferences it, so each handler relies on
     * onStart having run.
     */
    private Scheduler sched;
    /**
     * onPost adds links to this listener so that a dependent job is fired when its parent job
     * completes.
     */
    private JobChainingJobListener jobChain;

    @Override
    public void onStart(RestServer server) throws Exception {
        SchedulerFactory schedFact = new org.quartz.impl.StdSchedulerFactory();

        sched = schedFact.getScheduler();

        sched.start();
        jobChain = new JobChainingJobListener("JOB_CHAIN");
        sched.getListenerManager().addJobListener(jobChain);

        // The base worker is started only after the scheduler exists and is listening for job
        // completion.
        super.onStart(server);
    }

    @Override
    public void onPatch(RestOperation patch) {
        SchedulerWorkerState body = patch.getTypedBody(SchedulerWorkerState.class);
        getLogger().fine("Patch received on collection id " + body.id);

        try {
            // The flags are checked in order and only the first true one acts; a null flag counts
            // as false. Running now fires the job once and leaves its trigger unchanged.
            if (body.overrideAndRunNow != null && body.overrideAndRunNow == true) {
                sched.triggerJob(JobKey.jobKey(body.id.toString(), JOB_GROUP_NAME));
            } else if (body.rescheduleJob != null && body.rescheduleJob == true) {
                // No job detail is passed, because Quartz's rescheduleJob binds the new trigger to
                // the same job as the trigger it replaces.
                Trigger trigger = createTrigger(body.scheduleType, body, null);
                sched.rescheduleJob(TriggerKey.triggerKey(body.id.toString(), JOB_GROUP_NAME), trigger);
                body.nextRunTime = dateToISO8601(trigger.getNextFireTime());
            } else if (body.restartJob != null && body.restartJob == true) {
                // The new trigger is bound to the stored job with forJob, because
                // scheduleJob(trigger) needs the trigger to name its job.
                Trigger trigger = createTrigger(body.scheduleType,
                        body,
                        sched.getJobDetail(JobKey.jobKey(body.id.toString(), JOB_GROUP_NAME)));
                // A disabled schedule still has its paused trigger, so it is replaced. Otherwise
                // scheduleJob adds a new trigger, and Quartz rejects that if a trigger with this
                // key exists.
                if (body.status == SchedulerWorkerState.Status.DISABLED) {
                    sched.rescheduleJob(TriggerKey.triggerKey(body.id.toString(), JOB_GROUP_NAME), trigger);
                } else {
                    sched.scheduleJob(trigger);
                }
                body.nextRunTime = dateToISO8601(trigger.getNextFireTime());
                // Forcing ENABLED makes the status block below resume the trigger that was just
                // installed.
                body.status = SchedulerWorkerState.Status.ENABLED;
                getLogger().fine("Schedule " + body.id + " has been restarted");
            }
            // Runs after whichever branch acted, so a DISABLED body pauses even a just-rescheduled
            // trigger. A null status leaves the trigger's paused or running state as it was.
            if (body.status == SchedulerWorkerState.Status.ENABLED) {
                sched.resumeTrigger(TriggerKey.triggerKey(body.id.toString(), JOB_GROUP_NAME));
            } else if (body.status == SchedulerWorkerState.Status.DISABLED) {
                sched.pauseTrigger(TriggerKey.triggerKey(body.id.toString(), JOB_GROUP_NAME));
            }
        } catch (SchedulerException e) {
            patch.fail(e);
            return;
        }

        // The body is echoed back with any updated nextRunTime and status.
        completePatch(patch, body, body);
    }

    @Override
    public void onDelete(RestOperation delete) {
        SchedulerWorkerState body = delete.getTypedBody(SchedulerWorkerState.class);

        getLogger().fine("Delete received on collection id " + body.id);

        try {
            // In Quartz, deleting a job also removes its triggers.
            sched.deleteJob(JobKey.jobKey(body.id.toString(), JOB_GROUP_NAME));
        } catch (SchedulerException e) {
            delete.fail(e);
            return;
        }

        completeDelete(delete, body, body);
    }

    @Override
    public void onPost(RestOperation post) {
        SchedulerWorkerState body = post.getTypedBody(SchedulerWorkerState.class);
        JobDetail job;

        UUID jobName = body.id;
        /*
         * The job gets the state, this worker and the server port through
         * its job data map, so the job itself can stay generic
         */
        JobDataMap jobDataMap = new JobDataMap();
        jobDataMap.put(QuartzWorker.SCHEDULE_WORKER_STATE, body);
        jobDataMap.put(QuartzWorker.QUARTZ_WORKER, this);
        jobDataMap.put(QuartzWorker.SERVER_PORT, this.getServer().getPort());
        // Without storeDurably, Quartz deletes the job once no trigger refers to it, for example
        // after its last firing. A durable job stays stored. Both variants ask for recovery after
        // a scheduler failure.
        if (body.deleteWhenFinished != null && body.deleteWhenFinished == true) {
            job = JobBuilder.newJob(StandardJob.class)
                    .requestRecovery(true)
                    .withIdentity(jobName.toString(), JOB_GROUP_NAME)
                    .setJobData(jobDataMap)
                    .build();
        } else {
            job = JobBuilder.newJob(StandardJob.class)
                    .requestRecovery(true)
                    .withIdentity(jobName.toString(), JOB_GROUP_NAME)
                    .setJobData(jobDataMap)
                    .storeDurably()
                    .build();
        }
        try {
            // Inside the try, so any exception while building the collection worker URI fails the
            // request.
            jobDataMap.put(QuartzWorker.SCHEDULE_COLLECTION_WORKER_URI, RestHelper.buildLocalUri(this.getServer(), SchedulerCollectionsWorker.WORKER_URI_PATH));
            // A dependent job gets no trigger of its own. addJob with replace false fails if the
            // id already exists, and the last argument lets a non-durable job be stored without a
            // trigger. The chain link fires it after the parent job completes, so nextRunTime
            // stays unset.
            if (body.dependentUUID != null && !body.dependentUUID.isEmpty()) {
                // TODO: Fail this request if the parent is not available?
                sched.addJob(job, false, true);
                jobChain.addJobChainLink(JobKey.jobKey(body.dependentUUID.toString(), JOB_GROUP_NAME), job.getKey());
            } else {
                Trigger trigger = createTrigger(body.scheduleType, body, null);
                sched.scheduleJob(job, trigger);
                body.nextRunTime = dateToISO8601(trigger.getNextFireTime());
                // When the schedule is created, its first run is its next run.
                body.firstRunTime = body.nextRunTime;
            }
        } catch (Exception e) {
            post.fail(e);
            return;
        }
        completePost(post, body, body);
    }

    /**
     * The trigger takes the job's name, so PATCH can find it by the same id. startDate stays null
     * without timeToStartOn, so DAYS_OF_THE_WEEK requires a start time. A schedule type that
     * matches no case returns null.
     */
    private Trigger createTrigger(SchedulerWorkerState.ScheduleType triggerType, SchedulerWorkerState body, JobDetail jobDetail) {
        Trigger trigger = null;
        TriggerBuilder<Trigger> tb = TriggerBuilder.newTrigger();
        DateTime startDate = null;
        if (body.timeToStartOn == null) {
            tb.startNow();
        } else {
            startDate = SchedulerCollectionsWorker.dateParser.parseDateTime(body.timeToStartOn);
            tb.startAt(startDate.toDate());
        }
        if (body.endDate != null) {
            tb.endAt(SchedulerCollectionsWorker.dateParser.parseDateTime(body.endDate).toDate());
        }
        UUID triggerName = body.id;
        tb.withIdentity(triggerName.toString(), JOB_GROUP_NAME);
        if (jobDetail != null) {
            tb.forJob(jobDetail);
        }
        switch (triggerType) {
        case BASIC_WITH_INTERVAL:
            // When the rerun flag is false, this builds with "do nothing" on misfire. When it is
            // true, it leaves Quartz's default smart misfire policy, and the other cases follow
            // the same pattern.
            if (!body.whenScheduleMisfiresTryAndRerun) {
                trigger = tb.withSchedule(org.quartz.CalendarIntervalScheduleBuilder.calendarIntervalSchedule()
                        .withInterval(body.interval, body.intervalUnit)
                        .withMisfireHandlingInstructionDoNothing()
                        ).build();
            }
            else {
                trigger = tb.withSchedule(org.quartz.CalendarIntervalScheduleBuilder.calendarIntervalSchedule()
                        .withInterval(body.interval, body.intervalUnit))
                        .build();
            }
            break;
        case BASIC_WITH_REPEAT_COUNT:
            if (!body.whenScheduleMisfiresTryAndRerun) {
                // Here interval is milliseconds, and repeatCount excludes the first firing.
                // Example: interval 60000 and repeatCount 2 give three firings, one minute apart.
                // The non-rerun variant uses ignore-misfires rather than do-nothing.
                trigger = tb.withSchedule(org.quartz.SimpleScheduleBuilder.simpleSchedule()
                        .withRepeatCount(body.repeatCount)
                        .withIntervalInMilliseconds(body.interval)
                        .withMisfireHandlingInstructionIgnoreMisfires()
                        ).build();
            }
            else {
                trigger = tb.withSchedule(org.quartz.SimpleScheduleBuilder.simpleSchedule()
                        .withRepeatCount(body.repeatCount)
                        .withIntervalInMilliseconds(body.interval))
                        .build();
            }
            break;
        case DAYS_OF_THE_WEEK:
            // A window from the start minute to one minute later, with an hourly step, allows one
            // firing per selected day. Example: a 09:30 start ends at 09:31, so the next slot,
            // 10:30, falls outside and only 09:30 fires.
            TimeOfDay startTime = TimeOfDay.hourAndMinuteFromDate(startDate.toDate());
            TimeOfDay endTime = TimeOfDay.hourAndMinuteFromDate(startDate.plusMinutes(1).toDate());

            // Overwrites the body's field as well, so the echoed state shows the translated days.
            body.daysOfTheWeekToRun = offSetDaysOfTheWeek(body, startDate);
            if (!body.whenScheduleMisfiresTryAndRerun) {
                trigger = tb.withSchedule(org.quartz.DailyTimeIntervalScheduleBuilder.dailyTimeIntervalSchedule()
                        .startingDailyAt(startTime)
                        .withIntervalInHours(1)
                        .endingDailyAt(endTime)
                        .onDaysOfTheWeek(body.daysOfTheWeekToRun)
                        .withMisfireHandlingInstructionDoNothing()
                        ).build();
            }
            else {
                trigger = tb.withSchedule(org.quartz.DailyTimeIntervalScheduleBuilder.dailyTimeIntervalSchedule()
                        .startingDailyAt(startTime)
                        .withIntervalInHours(1)
                        .endingDailyAt(endTime)
                        .onDaysOfTheWeek(body.daysOfTheWeekToRun))
                        .build();
            }
            break;
        case DAY_AND_TIME_OF_THE_MONTH:
            if (!body.whenScheduleMisfiresTryAndRerun) {
                // The day, hour and minute are read by Quartz in the server's time zone.
                trigger = tb.withSchedule(org.quartz.CronScheduleBuilder.monthlyOnDayAndHourAndMinute(
                        body.dayOfTheMonthToRunOn, body.hourToRunOn, body.minuteToRunOn)
                        .withMisfireHandlingInstructionDoNothing()
                        ).build();
            }
            else {
                trigger = tb.withSchedule(org.quartz.CronScheduleBuilder.monthlyOnDayAndHourAndMinute(
                        body.dayOfTheMonthToRunOn, body.hourToRunOn, body.minuteToRunOn))
                        .build();
            }
            break;
        case CRON:
            if (!body.whenScheduleMisfiresTryAndRerun) {
                trigger = tb.withSchedule(org.quartz.CronScheduleBuilder.cronSchedule(body.cronExpression)
                        .withMisfireHandlingInstructionDoNothing()
                        ).build();
            }
            else {
                trigger = tb.withSchedule(org.quartz.CronScheduleBuilder.cronSchedule(body.cronExpression))
                        .build();
            }
            break;
        }

        return trigger;
    }

    public static boolean isCronExpressionValid(String cronExpression) {
        if (org.quartz.CronExpression.isValidExpression(cronExpression)) {
            return true;
        }
        return false;
    }

    /**
     * Formats with Joda's ISO-8601 toString in the JVM default zone.
     */
    private String dateToISO8601(Date nextFireTime) {
        return (new DateTime(nextFireTime.getTime())).toString();
    }

    //this method will translate the daysOfTheWeek from the user's time zone's offset to the local server offset (Quartz simply uses the local server).
    private Set<Integer> offSetDaysOfTheWeek(SchedulerWorkerState body, DateTime startDate) {
        // startDateOffset keeps the offset written in timeToStartOn, while startDate is the same
        // instant as dateParser parsed it. The two differ in weekday only when the offsets push
        // the instant across midnight.
        DateTime startDateOffset = SchedulerCollectionsWorker.dateParser.withOffsetParsed().parseDateTime(body.timeToStartOn);

        Set<Integer> daysOfTheWeek = new HashSet<Integer>();
        // When the weekday is the same in both zones, the requested days need no change.
        if (startDate.getDayOfWeek() == startDateOffset.getDayOfWeek()) {
            return body.daysOfTheWeekToRun;
        }
        // A server raw offset behind the user's puts the server one day earlier. Example: Monday
        // 02:00 at +09:00 is Sunday 17:00 at +00:00, so day 1 becomes 7. Raw offsets leave out
        // daylight saving.
        if (startDate.getZone().toTimeZone().getRawOffset() < startDateOffset.getZone().toTimeZone().getRawOffset()) {
            for (int i : body.daysOfTheWeekToRun) {
                if (--i == 0)
                {
                    i = 7;
                }
                daysOfTheWeek.add(i);
            }
        } else {
            // A server ahead of the user is one day later, so each day moves forward, and 7 wraps
            // to 1.
            for (int i : body.daysOfTheWeekToRun) {
                if (++i == 8)
                {
                    i = 1;
                }
                daysOfTheWeek.add(i);
            }
        }

        return daysOfTheWeek;
    }
}
