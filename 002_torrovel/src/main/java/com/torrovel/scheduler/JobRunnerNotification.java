/*
 * Marks the notification job runner type and derives its scheduler registration key from the
 * interface's class name.
 */
package com.torrovel.scheduler;

import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.config.JobRunnerKey;

public interface JobRunnerNotification extends JobRunner
{
	public static final JobRunnerKey SCHEDULED_NOTIFICATION_JOB_KEY = JobRunnerKey.of(JobRunnerNotification.class.getName());
}
