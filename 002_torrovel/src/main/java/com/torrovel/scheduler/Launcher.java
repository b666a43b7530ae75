/*
 * Ties the scheduling to the plugin lifecycle: onStart registers both job runners and then creates
 * their schedules, and onStop unschedules their jobs and unregisters the runners.
 */
package com.torrovel.scheduler;

import com.atlassian.sal.api.lifecycle.LifecycleAware;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Launcher implements LifecycleAware
{
	Logger log = LoggerFactory.getLogger(Launcher.class);
	/**
	 * One minute in milliseconds, so 15 minutes is 900000 and 10 minutes is 600000.
	 */
	private static long MINUTE = 60 * 1000;

	private final ScheduleService mySchedulerService;

	public static String PLUGIN_KEY = "com.torrovel.confluence.plugins.mockups.Scheduler";

	public Launcher(ScheduleService mySchedulerService)
	{
		this.mySchedulerService = mySchedulerService;
	}

	@Override
	public void onStart()
	{
		log.info("starting onStart");
		mySchedulerService.registerJobRunner();
		// Schedule errors are logged and swallowed so onStart finishes; the runner registration
		// above sits outside the try.
		try
		{
			// Notification job every 15 minutes, gardening job every 10 minutes
			mySchedulerService.createSchedule(MINUTE * 15, MINUTE * 10);
			log.info("Schedule created");
		}
		catch (Exception e) { log.error("There was a problem in creating the schedule", e); }
		log.info("finished onStart");
	}

	@Override
	public void onStop()
	{
		mySchedulerService.unregisterJobRunner();
		log.info("Successfully removed scheduled jobs and unregistered jobrunner");
	}
}
