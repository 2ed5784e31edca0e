/*
 * Watches five properties of the source virtual machines and passes each reported change to the
 * primary group that owns the VM. The base class drives the monitoring with the property list and
 * the handler given here. For each change, the handler loads the group from its repository,
 * dispatches on the property name to the matching group callback, and persists the group
 * afterwards. Detached groups, a null file layout and an unchanged DataSets flag end the update
 * early, so no persist happens for them.
 */
package com.vmware.hms.replication;

import com.vmware.hms.db.LocksManager;
import com.vmware.hms.db.repository.PrimaryGroupRepository;
import com.vmware.hms.net.ServerRegistryHms;
import com.vmware.jvsl.sessions.NotInitializedException;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.fault.InvalidState;
import com.vmware.vim.binding.vim.vm.FileLayoutEx;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.query.PropertyCollector;

import java.util.concurrent.Executor;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

public class VmPropertyMonitor extends VmPropertyMonitorBase<PrimaryGroupImpl<?>> {

   /**
    * These property paths are compared by equality in handleUpdate, so each must match the name
    * used in getProperties exactly, or its changes fall through to the warning branch.
    */
   private static final String VM_NAME_PROPERTY = "name";

   private static final String VM_CONNECTION_STATE_PROPERTY = "runtime.connectionState";

   private static final String VM_POWER_STATE_PROPERTY = "runtime.powerState";

   private static final String VM_CONFIG_VERSION_PROPERTY = "config.version";

   private static final String VM_LAYOUT_EX_FILE_TYPE_PROPERTY = "layoutEx.file";

   @Autowired
   private PrimaryGroupRepository groupRepository;


   public VmPropertyMonitor(ServerRegistryHms serverRegistry, LocksManager lockManager,
         Executor pcmUpdateHandlerExecutor) throws NotInitializedException {
      super(serverRegistry, lockManager, pcmUpdateHandlerExecutor);
   }

   /**
    * Each name returned here needs its own branch in handleUpdate; the order of the array does not
    * affect dispatch.
    */
   @Override
   protected String[] getProperties() {
      return new String[] {
         VM_NAME_PROPERTY, VM_CONNECTION_STATE_PROPERTY, VM_POWER_STATE_PROPERTY, VM_CONFIG_VERSION_PROPERTY,
         VM_LAYOUT_EX_FILE_TYPE_PROPERTY
      };
   }

   @Override
   protected VmChangeUpdateHandler getVmChangeUpdateHandler() {
      return new VmChangeUpdateHandler();
   }

   protected class VmChangeUpdateHandler extends
         VmPropertyMonitorBase<PrimaryGroupImpl<?>>.AbstractVmChangeUpdateHandler {

      /**
       * Handles one property change inside a transaction. The load at the start and the persist at
       * the end surround the callback, so the group state being checked is the stored one.
       */
      @Override
      @Transactional
      protected void handleUpdate(ManagedObjectReference vmRef, PrimaryGroupImpl<?> group,
            PropertyCollector.ObjectUpdate objectUpdate, PropertyCollector.Change change) throws InvalidState {
         group.load(groupRepository);
         // Returns before persist, so a detached group is neither changed nor written.
         if (group.getEntity().isDetachedFromSourceVms()) {
            // A detached group no longer monitors its source VMs' events
            return;
         }

         if (change.name.equals(VM_NAME_PROPERTY)) {
            String name = (String) change.getVal();
            // Failures in the name and hardware-version callbacks are logged and swallowed so the
            // group is still persisted. Exceptions from the connection-state and power-state
            // callbacks are not caught, so they leave the method and skip the persist.
            try {
               group.onVmNameChanged(vmRef, name);
            } catch (Exception e) {
               log.error("Failed handling change of the name of VM '" + vmRef.getValue() + "' to '" + name + "'", e);
            }
         } else if (change.name.equals(VM_CONNECTION_STATE_PROPERTY)) {
            // The cast relies on the value type that matches the property. A mismatched value
            // raises ClassCastException.
            VirtualMachine.ConnectionState connectionState = (VirtualMachine.ConnectionState) change.getVal();
            group.onVmConnectionStateChanged(vmRef, connectionState);
         } else if (change.name.equals(VM_POWER_STATE_PROPERTY)) {
            VirtualMachine.PowerState powerState = (VirtualMachine.PowerState) change.getVal();
            group.onVmPowerStateChanged(vmRef, powerState);
         } else if (change.name.equals(VM_CONFIG_VERSION_PROPERTY)) {
            String virtualHardwareVersion = (String) change.getVal();
            try {
               group.onVmVirtualHardwareVersionChanged(vmRef, virtualHardwareVersion);
            } catch (Exception e) {
               log.error(
                     "Failed handling change of the virtual hardware version of VM '" + vmRef.getValue() + "' to '"
                           + virtualHardwareVersion + "'",
                     e);
            }
         } else if (change.name.equals(VM_LAYOUT_EX_FILE_TYPE_PROPERTY)) {
            FileLayoutEx.FileInfo[] file = (FileLayoutEx.FileInfo[]) change.getVal();
            boolean dataSetsEnabled = false;
            // A null file list returns before persist and leaves the DataSets flag as it is.
            if (file == null) {
               log.debug("Handling DataSets change of " + VM_LAYOUT_EX_FILE_TYPE_PROPERTY + " of VM {}: null value.",
                     vmRef.getValue());
               return;
            }

            // One file of either DataSets store type is enough. For example, a file list holding a
            // disk descriptor and a dataSetsVmModeStore entry gives true, and a list with neither
            // type gives false.
            for (FileLayoutEx.FileInfo fileInfo : file) {
               if (FileLayoutEx.FileType.dataSetsDiskModeStore.name().equals(fileInfo.type)
                     || FileLayoutEx.FileType.dataSetsVmModeStore.name().equals(fileInfo.type)) {
                  dataSetsEnabled = true;
                  break;
               }
            }

            // When the stored flag already matches, this returns without calling the group setter
            // or persisting.
            if (group.getEntity().isDataSetsEnabled() == dataSetsEnabled) {
               log.debug("Handling DataSets change of " + VM_LAYOUT_EX_FILE_TYPE_PROPERTY
                     + " of VM {}: no update needed.", vmRef.getValue());
               return;
            }

            // A failure here is logged and the method still goes on to persist the group.
            try {
               group.setDataSetsEnabled(dataSetsEnabled);
            } catch (Exception e) {
               log.error("Failed handling DataSets change of " + VM_LAYOUT_EX_FILE_TYPE_PROPERTY
                     + " of VM {}, with value {}.", vmRef.getValue(), change.getVal(), e);
            }
         } else {
            // Unexpected properties are only logged, and the group is still persisted after this.
            log.warn("Unexpected property change:" + change.name + " for object:" + objectUpdate.getObj());
         }

         // Reached by every branch that did not return early, including those that logged a caught
         // failure.
         group.persist(groupRepository);
      }
   }
}
