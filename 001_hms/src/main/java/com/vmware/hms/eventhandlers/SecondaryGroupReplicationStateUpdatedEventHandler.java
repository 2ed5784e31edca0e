/*
 * Passes a replication state reported by the secondary site (lwd, fullsync, ...) to the sync that
 * may be running for the matching primary group, so the sync can follow the transfer on the
 * target side. Like the latest-instance handler it takes no lock and runs on the calling thread:
 * the sync manager ignores groups with no sync running, and an unknown state name fails
 * handleEvent itself.
 */
package com.vmware.hms.eventhandlers;

import com.vmware.hms.event.AsyncEventHandler;
import com.vmware.hms.event.group.SecondaryGroupReplicationStateUpdatedEvent;
import com.vmware.hms.replication.sync.ReplicationSyncManager;
import com.vmware.hms.util.GroupMoRef;
import com.vmware.vim.binding.hms.Group;

import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class SecondaryGroupReplicationStateUpdatedEventHandler
      implements AsyncEventHandler<SecondaryGroupReplicationStateUpdatedEvent> {

   private static final Logger log =
         LoggerFactory.getLogger(SecondaryGroupReplicationStateUpdatedEventHandler.class);

   @Autowired
   private ReplicationSyncManager replicationSyncManager;

   @Override
   public CompletableFuture<Void> handleEvent(SecondaryGroupReplicationStateUpdatedEvent event) {
      log.debug("Handling event: " + event);
      String groupMoId = GroupMoRef.toRemoteMoid(event.getGroupMoid());
      Group.CommonInfo.ReplicationState newState =
            Group.CommonInfo.ReplicationState.valueOf(event.getReplicationState());
      replicationSyncManager.notifyGroupReplicationStateChanged(groupMoId, newState);
      return CompletableFuture.completedFuture(null);
   }
}
