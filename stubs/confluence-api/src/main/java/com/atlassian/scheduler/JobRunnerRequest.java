// Stand-in for the host's JobRunnerRequest: the job a runner is asked to run.
package com.atlassian.scheduler;

import com.atlassian.scheduler.config.JobConfig;
import com.atlassian.scheduler.config.JobId;

public interface JobRunnerRequest {
    JobId getJobId();

    JobConfig getJobConfig();
}
