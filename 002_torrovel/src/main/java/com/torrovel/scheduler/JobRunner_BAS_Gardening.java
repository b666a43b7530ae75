/*
 * Marks the gardening job runner type and derives its scheduler registration key from the
 * interface's class name.
 */
package com.torrovel.scheduler;

import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.config.JobRunnerKey;

public interface JobRunner_BAS_Gardening extends JobRunner
{
	public static final JobRunnerKey SCHEDULED_JOB_GARDENING_KEY = JobRunnerKey.of(JobRunner_BAS_Gardening.class.getName());
}
