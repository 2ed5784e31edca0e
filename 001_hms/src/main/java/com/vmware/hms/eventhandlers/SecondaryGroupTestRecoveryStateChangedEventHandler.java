/*
 * Applies a test recovery state reported by the secondary site to the matching primary group,
 * together with the test recovery error the event carries (null when the test succeeded or was
 * cleaned up). The work runs under a lock on the local group id on the incoming event handler
 * executor; a group that no longer exists is only logged.
 */
package com.vmware.hms.eventhandlers;

import com.vmware.hms.event.AsyncEventHandler;
import com.vmware.hms.event.group.SecondaryGroupTestRecoveryStateChangedEvent;
import com.vmware.hms.eventhandlers.impl.AbstractAsyncEventHandlerMixin;
import com.vmware.hms.replication.PrimaryGroupImpl;
import com.vmware.hms.util.GroupMoRef;
import com.vmware.vim.binding.hms.Group;
import com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SecondaryGroupTestRecoveryStateChangedEventHandler extends AbstractAsyncEventHandlerMixin
      implements AsyncEventHandler<SecondaryGroupTestRecoveryStateChangedEvent> {

   private static final Logger log =
         LoggerFactory.getLogger(SecondaryGroupTestRecoveryStateChangedEventHandler.class);

   @Override
   public CompletableFuture<Void> handleEvent(SecondaryGroupTestRecoveryStateChangedEvent event) {
      log.debug("Handling event: " + event);
      String groupMoId = GroupMoRef.toRemoteMoid(event.getGroupMoid());
      // Resolved before the lock, so an unknown state name fails handleEvent itself.
      Group.TestRecovery.TestRecoveryState newState =
            Group.TestRecovery.TestRecoveryState.valueOf(event.getTestRecoveryState());
      return asyncExecuteLocked(groupMoId, () -> processEvent(event, groupMoId, newState));
   }

   private void processEvent(SecondaryGroupTestRecoveryStateChangedEvent event, String groupMoId,
                             Group.TestRecovery.TestRecoveryState newState) {
      PrimaryGroupImpl<?> group = PrimaryGroupImpl.create(groupMoId, UUID.fromString(event.getDestinationSiteId()));
      try {
         group.secondaryGroupTestRecoveryStateChanged(newState, event.getTestRecoveryError());
      } catch (ManagedObjectNotFound e) {
         log.warn("Group '" + groupMoId + "' not found - test recovery state " + newState + " dropped.");
      }
   }
}
