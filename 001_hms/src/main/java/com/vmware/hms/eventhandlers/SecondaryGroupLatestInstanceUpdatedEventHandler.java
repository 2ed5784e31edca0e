/*
 * Records the newest replication instance reported by the secondary site for a group and announces
 * it to ReplicationSyncManager. Unlike the other secondary-group handlers here, it takes no lock
 * and runs on the calling thread. handleEvent does all the work and then returns an already
 * completed future, so a failure is thrown from handleEvent itself instead of through the future.
 */
package com.vmware.hms.eventhandlers;

import com.vmware.hms.db.entities.PrimaryGroupInstanceEntity;
import com.vmware.hms.db.repository.PrimaryGroupInstanceRepository;
import com.vmware.hms.event.AsyncEventHandler;
import com.vmware.hms.event.SecondaryGroupLatestInstanceUpdatedEvent;
import com.vmware.hms.replication.sync.ReplicationSyncManager;
import com.vmware.hms.util.GroupMoRef;
import com.vmware.jvsl.util.MoRef;
import com.vmware.vim.binding.hms.Group;
import com.vmware.vim.binding.hms.GroupInstance;

import java.util.Calendar;
import java.util.concurrent.CompletableFuture;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;

@Slf4j
public class SecondaryGroupLatestInstanceUpdatedEventHandler implements AsyncEventHandler<SecondaryGroupLatestInstanceUpdatedEvent> {

    @Autowired
    private PrimaryGroupInstanceRepository primaryGroupInstanceRepository;

    @Autowired
    private ReplicationSyncManager replicationSyncManager;

    @Override
    public CompletableFuture<Void> handleEvent(SecondaryGroupLatestInstanceUpdatedEvent event) {
        log.info("Handling event: " + event);
        handleGroupInstance(event);
        return CompletableFuture.completedFuture(null);
    }

    /**
     * The event's start time in epoch milliseconds becomes a Calendar in the default time zone and
     * locale, while the group reference keeps the event's moid unconverted.
     */
    private GroupInstance getInstance(SecondaryGroupLatestInstanceUpdatedEvent event) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(event.getTransferStartTime());
        return new GroupInstance(
                event.getInstanceId(),
                calendar,
                event.getTransferSeconds(),
                event.getTransferBytes(),
                event.getHbrInstanceId(),
                event.getSequenceNumber(),
                event.getQuiescedType(),
                new MoRef(Group.class, event.getGroupMoid())
        );
    }

    private void handleGroupInstance(SecondaryGroupLatestInstanceUpdatedEvent event) {
        GroupInstance groupInstance = getInstance(event);
        // The converted id, not the raw event moid, keys both the stored entity and the sync
        // notification.
        String groupMoId = GroupMoRef.toRemoteMoid(event.getGroupMoid());

        PrimaryGroupInstanceEntity instance = new PrimaryGroupInstanceEntity(
                groupInstance.getId(),
                groupInstance.getTransferStartTime().getTimeInMillis(),
                groupInstance.getTransferBytes(),
                groupInstance.getTransferSeconds(),
                groupInstance.getHbrId(),
                groupInstance.getSequenceNumber(),
                groupInstance.getQuiescedType(),
                groupMoId);

        // The instance is handed to the repository before the sync manager hears of it.
        primaryGroupInstanceRepository.put(groupMoId, instance);
        replicationSyncManager.notifyNewInstanceCreated(groupMoId, instance);
    }
}
