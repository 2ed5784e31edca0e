/*
 * Records the MAC addresses of a prepared recovery VM as NIC entities on the single VM of a
 * primary group. handleEvent maps the source ID to the remote group MoID. Inside
 * asyncExecuteLocked, keyed by that MoID, it calls handle, which finds the group and replaces the
 * VM's recovery NIC list, and then it logs the MAC addresses.
 */
package com.vmware.hms.eventhandlers;

import com.vmware.hms.db.entities.PrimaryGroupEntity;
import com.vmware.hms.db.entities.PrimaryVirtualMachineEntity;
import com.vmware.hms.db.entities.RecoveryVmNicEntity;
import com.vmware.hms.db.repository.PrimaryGroupRepository;
import com.vmware.hms.event.AsyncEventHandler;
import com.vmware.hms.event.group.RecoveryVmPreparedEvent;
import com.vmware.hms.eventhandlers.impl.AbstractAsyncEventHandlerMixin;
import com.vmware.hms.util.GroupMoRef;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

public class RecoveryVmPreparedEventHandler extends AbstractAsyncEventHandlerMixin
      implements AsyncEventHandler<RecoveryVmPreparedEvent> {

   private static final Logger LOG = LoggerFactory.getLogger(RecoveryVmPreparedEventHandler.class);

   @Autowired
   private PrimaryGroupRepository primaryGroupRepository;

   @Override
   public CompletableFuture<Void> handleEvent(RecoveryVmPreparedEvent event) {
      String groupId = GroupMoRef.toRemoteMoid(event.getSourceId());
      return asyncExecuteLocked(groupId, () -> {
         handle(groupId, event);

         // This logging depends only on the event, not on whether handle found the group or
         // changed anything.
         String[] macAddresses = event.getMacAddresses();
         if (macAddresses != null && macAddresses.length > 0) {
            if (LOG.isDebugEnabled()) {
               LOG.debug("handle " + event + " : added mac addresses: " + Arrays.toString(macAddresses));
            }
         } else {
            LOG.debug("handle " + event + ": removed all mac addresses");
         }
      });
   }

   @Transactional
   private void handle(String groupId, RecoveryVmPreparedEvent event) {
      PrimaryGroupEntity entity = primaryGroupRepository.find(groupId);
      // A group that is not found is ignored quietly, with a debug message only.
      if (entity == null) {
         if (LOG.isDebugEnabled()) {
            LOG.debug("handle " + event + " : IGNORE (PrimaryGroup[" + groupId + "] not found)");
         }
         return;
      }
      List<PrimaryVirtualMachineEntity> vms = entity.getVirtualMachines();
      int vmCount = (vms == null) ? 0 : vms.size();
      // Exactly one VM is required: zero VMs (including a null list) or two or more log an error
      // and leave the NICs unchanged.
      if (vmCount != 1) {
         LOG.error("handle " + event + " : FAILURE (unexpected VM count " + vmCount + ")");
         return;
      }

      PrimaryVirtualMachineEntity vm = vms.get(0);
      String[] macAddressesList = event.getMacAddresses();

      // The list is rebuilt from scratch: MACs {a, b} produce two entities tied to this VM, while
      // a null or empty array yields an empty list that clears all recovery NICs.
      List<RecoveryVmNicEntity> recoveryVmNicEntityList = new ArrayList<>();
      if (macAddressesList != null) {
         for (String macAddress : event.getMacAddresses()) {
            RecoveryVmNicEntity recoveryVmNic = new RecoveryVmNicEntity(vm, macAddress);
            recoveryVmNicEntityList.add(recoveryVmNic);
         }
      }
      vm.setRecoveryVmNics(recoveryVmNicEntityList);
   }
}
