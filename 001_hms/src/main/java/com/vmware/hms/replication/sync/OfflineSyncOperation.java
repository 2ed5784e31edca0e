/*
 * Runs a VM sync through the HbrManager's offline-instance calls. Instance creation starts an
 * offline instance and keeps its task reference, which createProgressProvider later hands to the
 * progress factory, so creation must come first. Cleanup stops the offline instance through the
 * admin view and tolerates the failures seen when the VM is gone or is a template.
 */
package com.vmware.hms.replication.sync;

import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.fault.ReplicationVmFault;
import com.vmware.vim.binding.vim.vm.ConfigInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.HostNotReachable;
import com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Configurable;

@Configurable(preConstruction = true)
public class OfflineSyncOperation extends SyncOperation {

   @Autowired
   private ProgressProviderFactory progressProviderFactory;

   private ManagedObjectReference offlineSyncTaskRef;

   public OfflineSyncOperation(String groupMoid, ReplicationSyncManager syncManager,
            boolean useAdminView) {
      super(groupMoid, syncManager, useAdminView);
   }

   @Override
   protected void doNewInstanceCreation(String instanceId, boolean isRetry) throws Exception {
      // On retry any offline instance left by the earlier attempt is stopped first; a failure
      // there is only logged so that the new start still runs.
      if (isRetry) {
         try {
            getLocalVcUserView().getHbrManager().stopOfflineInstance(vmRef,
                     null);
         } catch (Exception exc) {
            log.warn("retrying requestNewInstanceCreation failed", exc);
         }
      }
      offlineSyncTaskRef = getLocalVcUserView().getHbrManager()
               .startOfflineInstance(vmRef, instanceId);
   }

   @Override
   public ProgressProvider createProgressProvider() throws Exception {
      // offlineSyncTaskRef stays null until doNewInstanceCreation has run.
      return progressProviderFactory.createOfflineSyncProgressProvider(offlineSyncTaskRef,
               getLocalVcUserView());
   }

   @Override
   protected void cleanup() throws Exception {
      try {
         getLocalVcAdminView().getHbrManager().stopOfflineInstance(vmRef,
                  null);
      } catch( ReplicationVmFault replVmFault ) {
         log.error("Error cleaning sync: " + toString(), replVmFault);
      } catch( ManagedObjectNotFound monf ) {
         log.error("Error cleaning sync because VM was not found: " + toString(), monf);
      } catch( HostNotReachable hnrFault ) {
         // Check if the VM is a template. If yes - ignore this error
         VirtualMachine vmStub = getLocalVcAdminView().createStub(VirtualMachine.class,
                  vmRef);
         ConfigInfo vmConfig = vmStub.getConfig();
         // Only a non-template VM rethrows the original HostNotReachable; for a template the error
         // is logged at debug and cleanup ends normally.
         if( !vmConfig.isTemplate() ) {
            throw hnrFault;
         }
         log.debug("Skipping error encountered while cleaning a VM marked as template: "
                  + this.toString());
      }
   }
}
