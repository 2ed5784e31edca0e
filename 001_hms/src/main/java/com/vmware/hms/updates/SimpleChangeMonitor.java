/*
 * Wraps each notification in a record and passes it straight to the recorder on the caller's
 * thread, with no delay or buffering. Anything the recorder throws reaches the notifier directly.
 */
package com.vmware.hms.updates;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 * Simple concrete {@link ChangeMonitor} which just wraps the monitor events
 * into a {@link ChangeRecord} and passes it to the {@link ChangeRecorder}.
 * 
 */
public class SimpleChangeMonitor implements ChangeMonitor {

    private final ChangeRecorder recorder;

    public SimpleChangeMonitor(ChangeRecorder recorder) {
        this.recorder = recorder;
    }

    @Override
    public void onCollectionChange(ManagedObjectReference moRef,
            ChangeRecord.CollectionChangeType changeType,
            ManagedObjectReference collectionParentRef,
            String collectionProperty) {
        // Uses the collection constructor, so the record reports isCollectionChange as true and
        // its objectChangeType is null.
        ChangeRecord record = new ChangeRecord(moRef, changeType,
                collectionParentRef, collectionProperty);

        recorder.record(record);
    }


    @Override
    public void onObjectChange(ManagedObjectReference moRef,
            ChangeRecord.ChangeType changeType) {
        // Uses the object constructor, so isCollectionChange is false and the three collection
        // fields are null.
        ChangeRecord record = new ChangeRecord(moRef, changeType);

        recorder.record(record);
    }
}
