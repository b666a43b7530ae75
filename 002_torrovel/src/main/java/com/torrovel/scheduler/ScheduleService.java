package com.torrovel.scheduler;

/**
 * Interval arguments are milliseconds, as Launcher supplies them.
 */
public interface ScheduleService
{
	/**
	 * Registers both the notification and gardening runners.
	 */
	void registerJobRunner();

	void unregisterJobRunner();

	/**
	 * Create a new schedule
	 *
	 * @param intervalNotification The interval at which the notification job will run
	 * @param intervalGardening The interval at which the gardening job will run
	 */
	void createSchedule(Long intervalNotification, Long intervalGardening) throws Exception;

	/**
	 * Remove an existing schedule
	 *
	 */
	void removeSchedule() throws Exception;
}
