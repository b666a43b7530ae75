// Stand-in for the host's JobRunner: the work of a scheduled job.
package com.atlassian.scheduler;

public interface JobRunner {
    JobRunnerResponse runJob(JobRunnerRequest request);
}
