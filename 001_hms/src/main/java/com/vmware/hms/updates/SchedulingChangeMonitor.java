/*
 * Turns each change notification into a record at once, but hands it to the recorder later by
 * scheduling a one-shot task on the given scheduled pool. The wait is 500 milliseconds unless the
 * four-argument constructor supplies another delay and unit. Delivery runs on a pool thread, so
 * the recorder is called from threads other than the notifier's. Each notification is scheduled on
 * its own, and nothing merges them.
 */
package com.vmware.hms.updates;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Simple change monitor based on scheduling feature from the capable thread
 * pools.
 * 
 */
public class SchedulingChangeMonitor implements ChangeMonitor {
    /**
     * Used with DEFAULT_UNIT, so the default wait is half a second.
     */
    private static final long DEFAULT_DELAY = 500;
    private static final TimeUnit DEFAULT_UNIT = TimeUnit.MILLISECONDS;

    private final ScheduledThreadPoolExecutor executor;
    private final ChangeRecorder recorder;
    private final long delay;
    private final TimeUnit unit;

    public SchedulingChangeMonitor(ScheduledThreadPoolExecutor executor, ChangeRecorder recorder) {
        this.executor = executor;
        this.recorder = recorder;
        this.delay = DEFAULT_DELAY;
        this.unit = DEFAULT_UNIT;
    }

    public SchedulingChangeMonitor(ScheduledThreadPoolExecutor executor,
            ChangeRecorder recorder,
            long delay,
            TimeUnit unit) {
        this.executor = executor;
        this.recorder = recorder;
        this.delay = delay;
        this.unit = unit;
    }

    @Override
    public void onCollectionChange(ManagedObjectReference moRef, ChangeRecord.CollectionChangeType changeType,
            ManagedObjectReference collectionParentRef, String collectionProperty) {
        // The record is built on the calling thread, so it captures the arguments as they are at
        // notification time even though recording happens later.
        final ChangeRecord record = new ChangeRecord(moRef, changeType,
                collectionParentRef, collectionProperty);

        scheduleRecord(record); 
    }

    @Override
    public void onObjectChange(ManagedObjectReference moRef, ChangeRecord.ChangeType changeType) {
        final ChangeRecord record = new ChangeRecord(moRef, changeType);

        scheduleRecord(record);
    }

    private void scheduleRecord(final ChangeRecord record) {
        // Each call schedules its own task. If the executor refuses the task, for example after
        // shutdown, schedule throws back to the notifier instead of recording.
        executor.schedule(new Runnable() {
            public void run() {
                recorder.record(record);
            }
        }, delay, unit);
    }
}
