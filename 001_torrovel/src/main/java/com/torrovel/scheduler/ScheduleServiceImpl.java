/*
 * Registers, schedules, unschedules and unregisters the plugin's two jobs, notification and
 * gardening, with the Atlassian SchedulerService. Each job pairs a runner key taken from its
 * runner interface with a fixed JobId built from Launcher.PLUGIN_KEY and a suffix: "1" for
 * notification and "2" for gardening. Because that id never changes, scheduling again replaces the
 * earlier schedule rather than adding a second one. Both jobs run once per cluster, first firing
 * 15 to 25 seconds after scheduling and then at the interval given.
 */
package com.torrovel.scheduler;

import com.atlassian.scheduler.SchedulerService;
import com.atlassian.scheduler.SchedulerServiceException;
import com.atlassian.scheduler.config.JobConfig;
import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.config.RunMode;
import com.atlassian.scheduler.config.Schedule;
import com.atlassian.scheduler.status.JobDetails;
import com.google.common.collect.ImmutableMap;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScheduleServiceImpl implements ScheduleService
{
    Logger log = LoggerFactory.getLogger(ScheduleServiceImpl.class);

    /**
     * nextInt(MAX_JITTER) returns 0 to 9999, so with MIN_DELAY the first run falls 15000 to 24999
     * ms after scheduling.
     */
    private final static int MAX_JITTER = 10000;
    /**
     * Shared by both schedule methods; each call draws its own jitter, so the two jobs usually get
     * different first-run times.
     */
    private final static Random RANDOM = new Random();
    private final static int MIN_DELAY = 15000;

    private final SchedulerService schedulerService;
    private final JobRunnerNotification jobRunner_notification;
    private final JobRunner_BAS_Gardening jobRunner_bas_gardening;

    public ScheduleServiceImpl(SchedulerService schedulerService, JobRunnerNotification jobRunner, JobRunner_BAS_Gardening jobRunner_bas_gardening)
    {
        this.schedulerService = schedulerService;
        this.jobRunner_notification = jobRunner;
        this.jobRunner_bas_gardening = jobRunner_bas_gardening;
    }

    @Override
    public void registerJobRunner()
    {
        registerNotificationRunner();
        registerGardeningRunner();
    }

    private void registerNotificationRunner()
    {
        // This key is what the JobConfig built in scheduleNotification names, linking scheduled
        // runs to this runner instance.
        schedulerService.registerJobRunner(JobRunnerNotification.SCHEDULED_NOTIFICATION_JOB_KEY, jobRunner_notification);
    }

    private void registerGardeningRunner()
    {
        schedulerService.registerJobRunner(JobRunner_BAS_Gardening.SCHEDULED_JOB_GARDENING_KEY, jobRunner_bas_gardening);
    }

    @Override
    public void unregisterJobRunner()
    {
        unregisterNotification();
        unregisterGardening();
    }

    private void unregisterNotification()
    {
        // Every job scheduled under this runner key is unscheduled, not only the fixed id "1",
        // before the runner itself is removed.
        final List<JobDetails> jobs = schedulerService.getJobsByJobRunnerKey(JobRunnerNotification.SCHEDULED_NOTIFICATION_JOB_KEY);
        for (JobDetails jobDetails : jobs)
        {
            schedulerService.unscheduleJob(jobDetails.getJobId());
        }
        schedulerService.unregisterJobRunner(JobRunnerNotification.SCHEDULED_NOTIFICATION_JOB_KEY);
    }

    private void unregisterGardening()
    {
        final List<JobDetails> jobs = schedulerService.getJobsByJobRunnerKey(JobRunner_BAS_Gardening.SCHEDULED_JOB_GARDENING_KEY);
        for (JobDetails jobDetails : jobs)
        {
            schedulerService.unscheduleJob(jobDetails.getJobId());
        }
        schedulerService.unregisterJobRunner(JobRunner_BAS_Gardening.SCHEDULED_JOB_GARDENING_KEY);
    }

    @Override
    public void createSchedule(final Long intervalNotification, final Long intervalGardening) throws Exception
    {
        // If the notification schedule throws, gardening is not scheduled; a gardening failure
        // leaves the notification schedule in place.
        scheduleNotification(intervalNotification);
        scheduleGardening(intervalGardening);
    }

    private void scheduleNotification(Long interval) throws Exception
    {
        // Add 0-10sec. of jitter to 15sec. of delay
        final int jitter = RANDOM.nextInt(MAX_JITTER);
        final Date firstRun = new Date(System.currentTimeMillis() + MIN_DELAY + jitter);

        Map<String, Serializable> parameters = ImmutableMap.<String, Serializable>of("scheduleId", "1", "name", "JOB");
        RunMode runMode = RunMode.RUN_ONCE_PER_CLUSTER;

        // Schedule.forInterval takes a primitive long in milliseconds, so a null interval throws
        // NullPointerException here, before the try and outside the SchedulerServiceException
        // wrapping.
        final JobConfig jobConfig = JobConfig.forJobRunnerKey(JobRunnerNotification.SCHEDULED_NOTIFICATION_JOB_KEY).withSchedule(Schedule.forInterval(interval, firstRun)).withRunMode(runMode).withParameters(parameters);
        try
        {
            final JobId jobId = toJobId("1");

            log.info("JobId is: {}", jobId);

            // The lookup only chooses the log message; scheduleJob runs either way and replaces
            // any job already stored under this id.
            final JobDetails existing = schedulerService.getJobDetails(jobId);

            if (existing == null)
            {
                log.info("Scheduler for job JOB does not exist, create it normally");
            }
            else
            {
                log.info("Scheduler for connection JOB already exists, the schedule will be replaced " + existing);
            }
            schedulerService.scheduleJob(jobId, jobConfig);
            log.info("Successfully scheduled jobId=" + jobId);
        }
        catch (final SchedulerServiceException sse)
        {
            // Only SchedulerServiceException is wrapped; the cause is kept so callers can see the
            // scheduler's reason.
            throw new Exception("Unable to create schedule for 'JOB'", sse);
        }
    }

    private void scheduleGardening(Long interval) throws Exception
    {
        final int jitter = RANDOM.nextInt(MAX_JITTER);
        final Date firstRun = new Date(System.currentTimeMillis() + MIN_DELAY + jitter);

        // scheduleId "2" matches the JobId suffix used below and in removeGardening, as "1" does
        // for notification.
        Map<String, Serializable> parameters = ImmutableMap.<String, Serializable> of("scheduleId", "2", "name", "GARDENING");
        RunMode runMode = RunMode.RUN_ONCE_PER_CLUSTER;

        final JobConfig jobConfig = JobConfig.forJobRunnerKey(JobRunner_BAS_Gardening.SCHEDULED_JOB_GARDENING_KEY).withSchedule(Schedule.forInterval(interval, firstRun)).withRunMode(runMode).withParameters(parameters);
        try
        {
            final JobId jobId = toJobId("2");

            log.info("JobId is: {}", jobId);

            final JobDetails existing = schedulerService.getJobDetails(jobId);

            if (existing == null)
            {
                log.info("Scheduler for job JOB does not exist, create it normally");
            }
            else
            {
                log.info("Scheduler for connection JOB already exists, the schedule will be replaced " + existing);
            }

            schedulerService.scheduleJob(jobId, jobConfig);
            log.info("Successfully scheduled jobId=" + jobId);
        }
        catch (final SchedulerServiceException sse)
        {
            throw new Exception("Unable to create schedule for 'JOB'", sse);
        }
    }

    private JobId toJobId(String detailsId)
    {
        // For suffix "1" the id is PLUGIN_KEY followed by "_1"; the schedule and remove methods
        // rebuild it the same way, so they address the same job.
        return JobId.of(Launcher.PLUGIN_KEY + "_" + detailsId);
    }


    @Override
    public void removeSchedule() throws Exception
    {

        removeNotification();
        removeGardening();

    }

    private void removeNotification() throws Exception
    {
        JobId jobId = toJobId("1");

        final JobDetails jobDetails = schedulerService.getJobDetails(jobId);
        // When nothing is stored under the id, removal does nothing and does not throw.
        if (jobDetails != null)
        {
            if (JobRunnerNotification.SCHEDULED_NOTIFICATION_JOB_KEY.equals(jobDetails.getJobRunnerKey()))
            {
                schedulerService.unscheduleJob(jobDetails.getJobId());
            }
            else
            {
                // A job under this id with a different runner key stays scheduled; the exception
                // also stops removeSchedule before removeGardening runs.
                throw new Exception("Job key '" + jobDetails.getJobId() + "' does not belong to me!");
            }
        }
    }

    private void removeGardening() throws Exception
    {
        JobId jobId = toJobId("2");

        final JobDetails jobDetails = schedulerService.getJobDetails(jobId);
        if (jobDetails != null)
        {
            if (JobRunner_BAS_Gardening.SCHEDULED_JOB_GARDENING_KEY.equals(jobDetails.getJobRunnerKey()))
            {
                schedulerService.unscheduleJob(jobDetails.getJobId());
            }
            else
            {
                throw new Exception("Job key '" + jobDetails.getJobId() + "' does not belong to me!");
            }
        }
    }
}
