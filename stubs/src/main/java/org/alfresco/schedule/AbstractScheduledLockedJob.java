/* Stand-in for Alfresco Content Services: only what the jalradex module calls. */
package org.alfresco.schedule;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Runs executeJob under a lock held for the job, so that one job never runs twice at once. */
public abstract class AbstractScheduledLockedJob implements Job {
    private static final Logger LOG = LoggerFactory.getLogger(AbstractScheduledLockedJob.class);
    private static final Map<String, ReentrantLock> LOCKS = new ConcurrentHashMap<>();

    @Override
    public final void execute(JobExecutionContext context) throws JobExecutionException {
        String name = context.getJobDetail().getKey().toString();
        ReentrantLock lock = LOCKS.computeIfAbsent(name, k -> new ReentrantLock());
        if (!lock.tryLock()) {
            LOG.info("Job " + name + " is running already: this run is skipped");
            return;
        }
        try {
            executeJob(context);
        } finally {
            lock.unlock();
        }
    }

    public abstract void executeJob(JobExecutionContext context) throws JobExecutionException;
}
