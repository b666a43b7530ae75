// Stand-in for the host's scheduler service: runs the registered JobRunner of each job on its
// interval schedule with a ScheduledExecutorService.
package com.atlassian.scheduler;

import com.atlassian.scheduler.config.JobConfig;
import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.config.JobRunnerKey;
import com.atlassian.scheduler.config.Schedule;
import com.atlassian.scheduler.status.JobDetails;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class StubSchedulerService implements SchedulerService {
    private static final Logger LOG = Logger.getLogger(StubSchedulerService.class.getName());

    /**
     * One daemon thread runs every job, jobs live only in memory and the run mode is never read,
     * unlike the host's scheduler, which keeps cluster-wide jobs in its database.
     */
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "stub-scheduler");
        t.setDaemon(true);
        return t;
    });
    private final Map<JobRunnerKey, JobRunner> runners = new ConcurrentHashMap<>();
    private final Map<JobId, Job> jobs = new ConcurrentHashMap<>();

    @Override
    public void registerJobRunner(JobRunnerKey key, JobRunner runner) {
        runners.put(key, runner);
    }

    @Override
    public void unregisterJobRunner(JobRunnerKey key) {
        runners.remove(key);
    }

    public Set<JobRunnerKey> getRegisteredJobRunnerKeys() {
        return runners.keySet();
    }

    @Override
    public List<JobDetails> getJobsByJobRunnerKey(JobRunnerKey key) {
        List<JobDetails> result = new ArrayList<>();
        for (Job job : jobs.values()) {
            if (job.getJobRunnerKey().equals(key)) {
                result.add(job);
            }
        }
        return result;
    }

    @Override
    public synchronized void unscheduleJob(JobId jobId) {
        Job job = jobs.remove(jobId);
        if (job != null) {
            job.future.cancel(false);
        }
    }

    @Override
    public JobDetails getJobDetails(JobId jobId) {
        return jobs.get(jobId);
    }

    @Override
    public synchronized void scheduleJob(JobId jobId, JobConfig config) throws SchedulerServiceException {
        Schedule schedule = config.getSchedule();
        if (schedule == null) {
            throw new SchedulerServiceException("No schedule for job " + jobId);
        }
        unscheduleJob(jobId);
        Job job = new Job(jobId, config);
        long delay = schedule.getFirstRunTime() == null ? 0
                : Math.max(0, schedule.getFirstRunTime().getTime() - System.currentTimeMillis());
        long interval = schedule.getIntervalInMillis();
        Runnable task = () -> run(job);
        job.future = interval > 0 ? executor.scheduleAtFixedRate(task, delay, interval, TimeUnit.MILLISECONDS)
                : executor.schedule(task, delay, TimeUnit.MILLISECONDS);
        jobs.put(jobId, job);
    }

    /** Runs a scheduled job's runner once, now, in the calling thread; null if job or runner is missing. */
    public JobRunnerResponse runNow(JobId jobId) {
        Job job = jobs.get(jobId);
        return job == null ? null : execute(job);
    }

    public void shutdown() {
        executor.shutdownNow();
    }

    private void run(Job job) {
        try {
            JobRunnerResponse response = execute(job);
            LOG.fine("Job " + job.getJobId() + ": " + response);
        } catch (RuntimeException e) {
            LOG.log(Level.WARNING, "Job " + job.getJobId() + " failed", e);
        }
    }

    private JobRunnerResponse execute(Job job) {
        JobRunner runner = runners.get(job.getJobRunnerKey());
        return runner == null ? null : runner.runJob(job);
    }

    private static final class Job implements JobDetails, JobRunnerRequest {
        private final JobId jobId;
        private final JobConfig config;
        private ScheduledFuture<?> future;

        Job(JobId jobId, JobConfig config) {
            this.jobId = jobId;
            this.config = config;
        }

        @Override
        public JobId getJobId() {
            return jobId;
        }

        @Override
        public JobRunnerKey getJobRunnerKey() {
            return config.getJobRunnerKey();
        }

        @Override
        public JobConfig getJobConfig() {
            return config;
        }

        @Override
        public String toString() {
            return "Job{" + jobId + ", " + config.getJobRunnerKey() + ", " + config.getSchedule() + "}";
        }
    }
}
