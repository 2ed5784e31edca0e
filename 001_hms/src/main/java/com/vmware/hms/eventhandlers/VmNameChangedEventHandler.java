/*
 * Applies a virtual machine rename, reported against a primary group, to the matching secondary
 * group at the destination site. handleEvent turns the event's source group id into its remote
 * form and then runs processEvent asynchronously under a lock keyed by that remote id, so work for
 * one group is serialized. A missing group is only logged, while a persistence failure is rethrown
 * unchecked out of the locked task.
 */
package com.vmware.hms.eventhandlers;

import com.vmware.hms.event.AsyncEventHandler;
import com.vmware.hms.event.group.VmNameChangedEvent;
import com.vmware.hms.eventhandlers.impl.AbstractAsyncEventHandlerMixin;
import com.vmware.hms.replication.SecondaryGroupImpl;
import com.vmware.hms.util.GroupMoRef;
import com.vmware.jvsl.util.MoRef;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.fault.InvalidState;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VmNameChangedEventHandler
   extends AbstractAsyncEventHandlerMixin
   implements AsyncEventHandler<VmNameChangedEvent> {

   private static final Logger logger =
      LoggerFactory.getLogger(VmNameChangedEventHandler.class);

   private void processEvent(VmNameChangedEvent event, String groupMoId) {
      // UUID.fromString throws IllegalArgumentException for a malformed destination site id, and
      // this call sits outside the try, so neither catch clause sees that failure.
      SecondaryGroupImpl<?, ?> secondaryGroup = SecondaryGroupImpl.create(
         groupMoId,
         UUID.fromString(event.getDestinationSiteId()));
      try {
         ManagedObjectReference vm =
            new MoRef<>(VirtualMachine.class,
                        event.getVcVmId(),
                        event.getVcVmServerId());
         secondaryGroup.vmNameChanged(vm, event.getVmName());
      } catch (ManagedObjectNotFound e) {
         logger.warn(
            "Group '" + groupMoId + "' not found - " +
            "vm name changed event could not be processed!");
      } catch (InvalidState is) {
         logger.error("Can not persist group " + groupMoId, is);
         // processEvent declares no checked exceptions, so InvalidState has to be wrapped before
         // it can leave the lambda.
         throw new RuntimeException(is);
      }
   }

   @Override
   public CompletableFuture<Void> handleEvent(VmNameChangedEvent event) {

      logger.info("Handling event: " + event);

      String primaryGroupMoId = event.getSourceId();
      // The lock key and the group id given to processEvent are both this remote form, never the
      // primary id.
      String groupMoId =
         GroupMoRef.toRemoteMoid(primaryGroupMoId);
      return asyncExecuteLocked(groupMoId, () -> {
         processEvent(event, groupMoId);
      });
   }
}
