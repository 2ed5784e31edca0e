/*
 * Periodically deletes old task records in pages, bounded per run. Each run of go asks the
 * repository for up to pageSize tasks older than maxTaskAge, removes them, and repeats until a
 * short page or the iteration cap.
 */
package com.vmware.hms;

import com.vmware.hms.db.entities.HmsTaskEntity;
import com.vmware.hms.db.repository.HmsTaskRepository;
import com.vmware.hms.job.RecurringJob;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

/**
 * Deletes old tasks.
 */
public class HmsTaskCleaner extends RecurringJob {

    protected static final Logger logger = LoggerFactory.getLogger(HmsTaskCleaner.class);

    @Autowired
    private HmsTaskRepository taskRepository;
    // Describes how many times per scheduler iteration we want to delete pages
    private static final int ITERATIONS = 500;
    /**
     * Passed unchanged to findOldTasks as its age bound.
     */
    private final long maxTaskAge;
    private final int pageSize;

    /**
     * scheduleInterval goes to RecurringJob; the other two values fix the page query for the
     * lifetime of the job.
     */
    public HmsTaskCleaner(long scheduleInterval, long maxTaskAge, int pageSize) {
        super(scheduleInterval);
        this.maxTaskAge = maxTaskAge;
        this.pageSize = pageSize;
    }

    @Override
    public void go() throws Exception {
        logger.trace("Executing HmsTaskCleaner...");
        // Holds the start time first and becomes the duration after the loop.
        long elapsed = System.currentTimeMillis();

        int totalCount = 0;
        // Caps one run at ITERATIONS pages, so a large backlog is cleared over several scheduled
        // runs.
        for (int i = 0; i < ITERATIONS; i++) {
            int count = deletePage();
            totalCount += count;
            // A page shorter than pageSize means no more old tasks remain. Example: with pageSize
            // 100 and pages of 100, 100 and 37, the run deletes 237 tasks, logs two per-page
            // lines, then stops.
            if (count < pageSize) {
                break;
            }
            logger.info("Successfully deleted " + count + " old tasks.");
        }
        elapsed = System.currentTimeMillis() - elapsed;
        logger.info("Deleted " + totalCount + " tasks in " + elapsed + " msec.");
    }

    // Deletes one page of old tasks in a single transaction
    @Transactional
    protected int deletePage() {
        List<HmsTaskEntity> tasks = taskRepository.findOldTasks(maxTaskAge, pageSize);
        for (HmsTaskEntity task : tasks) {
            taskRepository.remove(task);
        }
        // The number of tasks fetched, each of which was passed to remove.
        return tasks.size();
    }

}
