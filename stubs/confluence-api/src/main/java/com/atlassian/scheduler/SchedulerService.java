// Stand-in for the host's SchedulerService: job runners and their scheduled jobs.
package com.atlassian.scheduler;

import com.atlassian.scheduler.config.JobConfig;
import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.config.JobRunnerKey;
import com.atlassian.scheduler.status.JobDetails;

import java.util.List;

public interface SchedulerService {
    void registerJobRunner(JobRunnerKey key, JobRunner runner);

    void unregisterJobRunner(JobRunnerKey key);

    List<JobDetails> getJobsByJobRunnerKey(JobRunnerKey key);

    void unscheduleJob(JobId jobId);

    JobDetails getJobDetails(JobId jobId);

    void scheduleJob(JobId jobId, JobConfig config) throws SchedulerServiceException;
}
