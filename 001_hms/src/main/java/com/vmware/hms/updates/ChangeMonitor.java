package com.vmware.hms.updates;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 * Observes various VMODL object changes and translates them to
 * structured change entities aka {@link ChangeRecord}.
 * <p/>
 * For each change notification, records are passed to a
 * {@link ChangeRecorder}.
 * 
 */
public interface ChangeMonitor {
    /**
     * Notification method when changes happen to collections which are referenced
     * by <i>watched</i> entities.
     * 
     * @param moRef the changed object
     * @param changeType type of collection change
     * @param collectionParentRef the collection ref changed
     * @param collectionProperty which property of the main object got changed
     */
    void onCollectionChange(ManagedObjectReference moRef,
                            ChangeRecord.CollectionChangeType changeType,
                            ManagedObjectReference collectionParentRef,
                            String collectionProperty);

    /**
     * Notification method when changes happen to <i>watched</i> entities.
     * 
     * @param moRef changed object
     * @param changeType type of change (create, update or remove)
     */
    void onObjectChange(ManagedObjectReference moRef, ChangeRecord.ChangeType changeType);
}
