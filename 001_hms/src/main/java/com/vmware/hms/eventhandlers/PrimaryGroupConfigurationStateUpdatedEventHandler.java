/*
 * Applies a primary group's configuration state to the matching secondary group. handleEvent
 * converts the event's group MoID to the remote MoID. It then runs handleGroupLocked through
 * asyncExecuteLocked, keyed by that MoID, so each event acts on exactly one secondary group.
 */
package com.vmware.hms.eventhandlers;

import com.vmware.hms.event.AsyncEventHandler;
import com.vmware.hms.event.group.PrimaryGroupConfigurationStateUpdatedEvent;
import com.vmware.hms.eventhandlers.impl.AbstractAsyncEventHandlerMixin;
import com.vmware.hms.replication.SecondaryGroupImpl;
import com.vmware.hms.util.GroupMoRef;
import com.vmware.vim.binding.hms.Group;
import com.vmware.vim.binding.vim.fault.InvalidState;
import com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PrimaryGroupConfigurationStateUpdatedEventHandler
      extends AbstractAsyncEventHandlerMixin
      implements AsyncEventHandler<PrimaryGroupConfigurationStateUpdatedEvent> {

   private static final Logger log = LoggerFactory
      .getLogger(PrimaryGroupConfigurationStateUpdatedEventHandler.class);

   @Override
   public CompletableFuture<Void> handleEvent(PrimaryGroupConfigurationStateUpdatedEvent event) {

      log.info("Handling event: " + event);

      String secondaryGroupMoId = GroupMoRef.toRemoteMoid(event.getGroupMoid());

      return this.asyncExecuteLocked(secondaryGroupMoId, () -> this
         .handleGroupLocked(secondaryGroupMoId, event)
      );
   }

   private void handleGroupLocked(String secondaryGroupMoId,
                                  PrimaryGroupConfigurationStateUpdatedEvent event) {
      try {
         // UUID.fromString throws IllegalArgumentException for a malformed destination site ID,
         // and this method does not catch it.
         SecondaryGroupImpl<?, ?> secondaryGroup =
            SecondaryGroupImpl.create(secondaryGroupMoId, UUID.fromString(event.getDestinationSiteId()));
         // The state and the source version travel together as one VersionedConfigurationState,
         // and the event's configuration error is passed alongside.
         secondaryGroup.remoteSetConfigurationStateLocked(
            new Group.VersionedConfigurationState(event.getConfigState(), event.getSourceVersion()),
            event.getConfigError());
      } catch (ManagedObjectNotFound managedObjectNotFound) {
         // A missing group is only logged, so the handler finishes normally and the event is
         // dropped.
         log.warn("Group '" + secondaryGroupMoId + "' not found - "
                     + "configuration state event could not be processed!");
      } catch (InvalidState invalidState) {
         log.error("Can not persist group " + secondaryGroupMoId, invalidState);
         // handleGroupLocked declares no checked exceptions, so InvalidState is wrapped in an
         // unchecked exception to propagate to the caller.
         throw new RuntimeException(invalidState);
      }
   }
}
