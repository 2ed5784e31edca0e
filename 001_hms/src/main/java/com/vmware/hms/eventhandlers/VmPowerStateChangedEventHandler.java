/*
 * Propagates a virtual machine power state change from a primary group to the corresponding
 * secondary group at the destination site. handleEvent converts the source group id to its remote
 * form and schedules processEvent under a lock on that id. processEvent parses the power state
 * name, builds a VM reference from the event's VM id and server id, and hands both to the
 * secondary group. A missing group only logs a warning, and any other failure is logged and
 * rethrown unchecked.
 */
package com.vmware.hms.eventhandlers;

import com.vmware.hms.event.AsyncEventHandler;
import com.vmware.hms.event.group.VmPowerStateChangedEvent;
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

public class VmPowerStateChangedEventHandler
   extends AbstractAsyncEventHandlerMixin
   implements AsyncEventHandler<VmPowerStateChangedEvent> {

   private static final Logger logger =
      LoggerFactory.getLogger(VmPowerStateChangedEventHandler.class);

   private void processEvent(VmPowerStateChangedEvent event, String groupMoId) {
      // This call is outside the try, so an invalid destination site UUID escapes without being
      // logged here.
      SecondaryGroupImpl<?, ?> secondaryGroup = SecondaryGroupImpl.create(
         groupMoId,
         UUID.fromString(event.getDestinationSiteId()));

      try {
         // valueOf needs the exact enum constant name. A string that matches no constant throws
         // IllegalArgumentException, which the generic catch below logs and rethrows.
         VirtualMachine.PowerState vmPowerState =
            VirtualMachine.PowerState.valueOf(event.getPowerState());
         ManagedObjectReference vm =
            new MoRef<>(VirtualMachine.class,
                        event.getVcVmId(),
                        event.getVcVmServerId());
         secondaryGroup.vmPowerStateChanged(vm, vmPowerState);
      } catch (ManagedObjectNotFound e) {
         logger.warn(
            "Group '" + groupMoId  + "' not found - " +
            "vm power state changed event could not be processed!");
      } catch (Exception e) {
         logger.error(
            "Unable to change VM power state for group: " + groupMoId, e);
         // Wrapping lets checked faults leave processEvent, which has no throws clause.
         throw new RuntimeException(e);
      }
   }

   @Override
   public CompletableFuture<Void> handleEvent(VmPowerStateChangedEvent event) {

      logger.info("Handling event: " + event);

      String primaryGroupMoId = event.getSourceId();
      String groupMoId =
         GroupMoRef.toRemoteMoid(primaryGroupMoId);
      // Events that map to the same remote group id run one at a time.
      return asyncExecuteLocked(groupMoId, () -> {
         processEvent(event, groupMoId);
      });
   }
}
