/*
 * Applies a status reported by the secondary site to the matching primary group. handleEvent maps
 * the secondary group id to the local primary id and runs the update under a lock on that id on
 * the incoming event handler executor. The status travels with the group version it was computed
 * for, so the group can drop an update older than the one it already holds. A group that no
 * longer exists is only logged.
 */
package com.vmware.hms.eventhandlers;

import com.vmware.hms.event.AsyncEventHandler;
import com.vmware.hms.event.group.SecondaryGroupStatusUpdatedEvent;
import com.vmware.hms.eventhandlers.impl.AbstractAsyncEventHandlerMixin;
import com.vmware.hms.replication.PrimaryGroupImpl;
import com.vmware.hms.replication.VersionedGroupStatus;
import com.vmware.hms.util.GroupMoRef;
import com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SecondaryGroupStatusUpdatedEventHandler extends AbstractAsyncEventHandlerMixin
      implements AsyncEventHandler<SecondaryGroupStatusUpdatedEvent> {

   private static final Logger log = LoggerFactory.getLogger(SecondaryGroupStatusUpdatedEventHandler.class);

   @Override
   public CompletableFuture<Void> handleEvent(SecondaryGroupStatusUpdatedEvent event) {
      log.debug("Handling event: " + event);
      String groupMoId = GroupMoRef.toRemoteMoid(event.getGroupMoid());
      // Resolved before the lock, so an unknown status name fails handleEvent itself.
      VersionedGroupStatus newStatus = toVersionedStatus(event);
      return asyncExecuteLocked(groupMoId, () -> processEvent(event, groupMoId, newStatus));
   }

   static VersionedGroupStatus toVersionedStatus(SecondaryGroupStatusUpdatedEvent event) {
      Long version = event.getSourceVersion();
      return new VersionedGroupStatus(event.getStatus(),
            version == null ? VersionedGroupStatus.UNKNOWN_VERSION : version.longValue());
   }

   private void processEvent(SecondaryGroupStatusUpdatedEvent event, String groupMoId,
                             VersionedGroupStatus newStatus) {
      PrimaryGroupImpl<?> group = PrimaryGroupImpl.create(groupMoId, UUID.fromString(event.getDestinationSiteId()));
      try {
         group.secondaryGroupStatusChanged(newStatus);
      } catch (ManagedObjectNotFound e) {
         log.warn("Group '" + groupMoId + "' not found - status update " + newStatus + " dropped.");
      }
   }
}
