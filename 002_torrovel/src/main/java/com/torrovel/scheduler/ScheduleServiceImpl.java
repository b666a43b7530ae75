/*
 * Registers the notification and gardening job runners with the scheduler and manages their
 * interval schedules under two fixed job ids: the plugin key with suffix _1 for notifications and
 * _2 for gardening. Each schedule call computes a delayed, jittered first run, builds a
 * cluster-wide config and schedules it under its id, whether or not a job already exists there.
 * unregisterJobRunner first unschedules every job tied to each runner key, while removeSchedule
 * only unschedules the two fixed ids and leaves the runners registered.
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
	 * Exclusive upper bound, in milliseconds, of the random extra delay added to each first run.
	 */
	private static final int MAX_JITTER = 10 * 1000;
	private static final Random RANDOM = new Random();
	/**
	 * Fixed part of the first-run delay in milliseconds.
	 */
	private static final int MIN_DELAY = 15 * 1000;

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
		// Every job with this runner key is unscheduled, whatever its id, before the runner itself
		// is unregistered.
		List<JobDetails> jobs = schedulerService.getJobsByJobRunnerKey(JobRunnerNotification.SCHEDULED_NOTIFICATION_JOB_KEY);
		for (JobDetails jobDetails : jobs) {
			schedulerService.unscheduleJob(jobDetails.getJobId());
		}
		schedulerService.unregisterJobRunner(JobRunnerNotification.SCHEDULED_NOTIFICATION_JOB_KEY);
	}

	private void unregisterGardening()
	{
		List<JobDetails> jobs = schedulerService.getJobsByJobRunnerKey(JobRunner_BAS_Gardening.SCHEDULED_JOB_GARDENING_KEY);
		for (JobDetails jobDetails : jobs) {
			schedulerService.unscheduleJob(jobDetails.getJobId());
		}
		schedulerService.unregisterJobRunner(JobRunner_BAS_Gardening.SCHEDULED_JOB_GARDENING_KEY);
	}


	@Override
	public void createSchedule(Long intervalNotification, Long intervalGardening) throws Exception
	{
		// Notification is scheduled first; if it throws, gardening is not scheduled at all.
		scheduleNotification(intervalNotification);
		scheduleGardening(intervalGardening);
	}

	private void scheduleNotification(Long interval) throws Exception
	{
		// nextInt gives 0 to 9999, so with 4200 the first run is 15000 + 4200 = 19200 ms from now.
		int jitter = RANDOM.nextInt(MAX_JITTER);
		Date firstRun = new Date(System.currentTimeMillis() + MIN_DELAY + jitter);

		// The runners receive these in their request and log them.
		Map<String, Serializable> parameters = ImmutableMap.<String, Serializable>of(
				"scheduleId", "1",
				"name", "JOB"
		);
		// Only one node of a cluster runs each firing.
		RunMode runMode = RunMode.RUN_ONCE_PER_CLUSTER;

		JobConfig jobConfig = JobConfig.forJobRunnerKey(JobRunnerNotification.SCHEDULED_NOTIFICATION_JOB_KEY)
				.withSchedule(Schedule.forInterval(interval, firstRun))
				.withRunMode(runMode)
				.withParameters(parameters);

		try
		{
			JobId jobId = toJobId("1");

			log.info("JobId is: {}", jobId);
			// Both branches reach scheduleJob with the same id, so this lookup only decides what
			// is logged.
			JobDetails existing = schedulerService.getJobDetails(jobId);
			if (existing == null)
			{
				log.info("Scheduler for job JOB does not exist, create it normally");
			}
			else
			{
				log.info("Scheduler for connection JOB already exists, the schedule will be replaced " + existing);
			}
			schedulerService.scheduleJob(jobId, jobConfig);
			log.info("Successfully scheduled jobId="+jobId);
		}
		catch (SchedulerServiceException sse)
		{
			// Wraps the scheduler's checked exception so callers see a plain Exception with the
			// cause kept.
			throw new Exception("Unable to create schedule for 'JOB'", sse);
		}
	}
	private void scheduleGardening(Long interval) throws Exception
	{
		// Same steps as scheduleNotification, but with id 2, the gardening runner key and its own
		// interval and parameters.
		int jitter = RANDOM.nextInt(MAX_JITTER);
		Date firstRun = new Date(System.currentTimeMillis() + MIN_DELAY + jitter);

		Map<String, Serializable> parameters = ImmutableMap.<String, Serializable>of(
				"scheduleId", "2",
				"name", "GARDENING"
		);
		RunMode runMode = RunMode.RUN_ONCE_PER_CLUSTER;

		JobConfig jobConfig = JobConfig.forJobRunnerKey(JobRunner_BAS_Gardening.SCHEDULED_JOB_GARDENING_KEY)
				.withSchedule(Schedule.forInterval(interval, firstRun))
				.withRunMode(runMode)
				.withParameters(parameters);

		try
		{
			JobId jobId = toJobId("2");

			log.info("JobId is: {}", jobId);
			JobDetails existing = schedulerService.getJobDetails(jobId);
			if (existing == null)
			{
				log.info("Scheduler for job JOB does not exist, create it normally");
			}
			else
			{
				log.info("Scheduler for connection JOB already exists, the schedule will be replaced " + existing);
			}
			schedulerService.scheduleJob(jobId, jobConfig);
			log.info("Successfully scheduled jobId="+jobId);
		}
		catch (SchedulerServiceException sse)
		{
			throw new Exception("Unable to create schedule for 'JOB'", sse);
		}
	}

	// helper method to convert scheduler details ID to a JobId
	private JobId toJobId(String detailsId)
	{
		// For example, "2" gives "com.torrovel.confluence.plugins.mockups.Scheduler_2".
		return JobId.of(Launcher.PLUGIN_KEY + "_" + detailsId);
	}

	@Override
	public void removeSchedule() throws Exception
	{
		// Notification removal comes first; an exception there stops the gardening removal.
		removeNotification();
		removeGardening();
	}

	private void removeNotification() throws Exception
	{
		JobId jobId = toJobId("1");

		// An absent job is skipped, so removing an unscheduled id does nothing.
		JobDetails jobDetails = schedulerService.getJobDetails(jobId);
		if (jobDetails != null)
		{
			// Check whether the job details belong to our plugin
			if (!JobRunnerNotification.SCHEDULED_NOTIFICATION_JOB_KEY.equals(jobDetails.getJobRunnerKey()))
			{
				// Stops before unscheduling when the id is held by a job with another runner key.
				throw new Exception("Job key '" + jobDetails.getJobId() + "' does not belong to me!");
			}
			schedulerService.unscheduleJob(jobDetails.getJobId());
		}
	}
	private void removeGardening() throws Exception
	{
		// Mirrors removeNotification for id 2 and the gardening runner key.
		JobId jobId = toJobId("2");

		JobDetails jobDetails = schedulerService.getJobDetails(jobId);
		if (jobDetails != null)
		{
			// Check whether the job details belong to our plugin
			if (!JobRunner_BAS_Gardening.SCHEDULED_JOB_GARDENING_KEY.equals(jobDetails.getJobRunnerKey()))
			{
				throw new Exception("Job key '" + jobDetails.getJobId() + "' does not belong to me!");
			}
			schedulerService.unscheduleJob(jobDetails.getJobId());
		}
	}
}
