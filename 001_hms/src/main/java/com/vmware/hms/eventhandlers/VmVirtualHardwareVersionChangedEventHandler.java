/*
 * Forwards a virtual hardware version change of a replicated VM from a primary group to the
 * matching secondary group at the destination site. handleEvent maps the source group id to its
 * remote id and runs processEvent asynchronously while holding a lock on that id. processEvent
 * creates the secondary group, builds a VM reference from the event's VM id and server id, and
 * passes the new hardware version on unchanged. A missing group ends the work with a warning, and
 * every other exception is logged and rethrown unchecked.
 */
package com.vmware.hms.eventhandlers;

import com.vmware.hms.event.AsyncEventHandler;
import com.vmware.hms.event.group.VmVirtualHardwareVersionChangedEvent;
import com.vmware.hms.eventhandlers.impl.AbstractAsyncEventHandlerMixin;
import com.vmware.hms.replication.SecondaryGroupImpl;
import com.vmware.hms.util.GroupMoRef;
import com.vmware.jvsl.util.MoRef;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VmVirtualHardwareVersionChangedEventHandler
   extends AbstractAsyncEventHandlerMixin
   implements AsyncEventHandler<VmVirtualHardwareVersionChangedEvent> {

   private static final Logger logger =
      LoggerFactory.getLogger(VmVirtualHardwareVersionChangedEventHandler.class);

   private void processEvent(VmVirtualHardwareVersionChangedEvent event,
                             String groupMoId) {
      // A malformed destination site id fails here, before the try, so the error is neither logged
      // nor wrapped by this method.
      SecondaryGroupImpl<?, ?> secondaryGroup = SecondaryGroupImpl.create(
         groupMoId,
         UUID.fromString(event.getDestinationSiteId()));
      try {
         ManagedObjectReference vm =
            new MoRef<>(
               VirtualMachine.class,
               event.getVcVmId(),
               event.getVcVmServerId());
         secondaryGroup.vmVirtualHardwareVersionChanged(vm, event.getHardwareVersion());
      } catch (ManagedObjectNotFound e) {
         logger.warn("Group '" + groupMoId  + "' not found - " +
               "vm hardware version changed event could not be processed!");
      } catch (Exception e) {
         logger.error(
            "Unable to change VM hardware version for group: " + groupMoId, e);
         // The checked failure is wrapped because processEvent declares no exceptions it can
         // throw.
         throw new RuntimeException(e);
      }
   }

   @Override
   public CompletableFuture<Void> handleEvent(VmVirtualHardwareVersionChangedEvent event) {

      logger.info("Handling event: " + event);

      String primaryGroupMoId = event.getSourceId();
      String groupMoId =
         GroupMoRef.toRemoteMoid(primaryGroupMoId);
      return asyncExecuteLocked(groupMoId, () -> {
         processEvent(event, groupMoId);
      });
   }
}
