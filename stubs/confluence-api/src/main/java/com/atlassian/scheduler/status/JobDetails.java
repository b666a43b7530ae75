// Stand-in for the host's JobDetails: a scheduled job's id and runner key.
package com.atlassian.scheduler.status;

import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.config.JobRunnerKey;

public interface JobDetails {
    JobId getJobId();

    JobRunnerKey getJobRunnerKey();
}
