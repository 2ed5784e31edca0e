/*
 * Copies a primary group's primary replication error onto the matching secondary group.
 * handleEvent converts the group MoID to the remote MoID and runs handleGroupLocked through
 * asyncExecuteLocked, keyed by that MoID. The error handling matches the configuration-state
 * handler: a missing group is swallowed and an invalid state is rethrown.
 */
package com.vmware.hms.eventhandlers;

import com.vmware.hms.event.AsyncEventHandler;
import com.vmware.hms.event.group.PrimaryGroupPrimaryReplicationErrorUpdatedEvent;
import com.vmware.hms.eventhandlers.impl.AbstractAsyncEventHandlerMixin;
import com.vmware.hms.replication.SecondaryGroupImpl;
import com.vmware.hms.util.GroupMoRef;
import com.vmware.vim.binding.vim.fault.InvalidState;
import com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PrimaryGroupPrimaryReplicationErrorUpdatedEventHandler
      extends AbstractAsyncEventHandlerMixin
      implements AsyncEventHandler<PrimaryGroupPrimaryReplicationErrorUpdatedEvent> {

   private static final Logger log = LoggerFactory
      .getLogger(PrimaryGroupPrimaryReplicationErrorUpdatedEventHandler.class);

   @Override
   public CompletableFuture<Void> handleEvent(PrimaryGroupPrimaryReplicationErrorUpdatedEvent event) {

      log.info("Handling event: " + event);

      String secondaryGroupMoId = GroupMoRef.toRemoteMoid(event.getGroupMoid());

      return this.asyncExecuteLocked(secondaryGroupMoId, () -> this
         .handleGroupLocked(secondaryGroupMoId, event)
      );
   }

   private void handleGroupLocked(String secondaryGroupMoId,
                                  PrimaryGroupPrimaryReplicationErrorUpdatedEvent event) {
      try {
         // The destination site ID must be a UUID string, since UUID.fromString otherwise throws
         // IllegalArgumentException, which is not caught here.
         SecondaryGroupImpl<?, ?> secondaryGroup =
            SecondaryGroupImpl.create(secondaryGroupMoId, UUID.fromString(event.getDestinationSiteId()));
            secondaryGroup.setPrimaryReplicationErrorLocked(event.getPrimaryReplicationError());
      } catch (ManagedObjectNotFound managedObjectNotFound) {
         // A missing group is logged together with the full event and then swallowed, so the
         // future completes normally.
         log.warn("Group '" + secondaryGroupMoId + "' not found. Cannot process event: " + event);
      } catch (InvalidState invalidState) {
         log.error("Can not persist group " + secondaryGroupMoId, invalidState);
         // The exception is wrapped unchecked because handleGroupLocked declares no checked
         // exceptions.
         throw new RuntimeException(invalidState);
      }
   }
}
