/*
 * Runs a VM sync by creating an HbrManager instance on the host, unless the host already reports a
 * sync under way. doNewInstanceCreation queries the replication state, turns a running full or
 * online sync into a fault, and otherwise creates the instance and waits for its task.
 * createProgressProvider then picks the progress source: full-sync progress, or online progress
 * for the host's ongoing image id when one was seen, else for the requested instance id. Cleanup
 * does nothing.
 */
package com.vmware.hms.replication.sync;

import com.vmware.hms.HmsRuntimeException;
import com.vmware.hms.gateway.vc.VcGateway;
import com.vmware.hms.util.VcTaskMonitor;
import com.vmware.jvsl.sessions.net.VcServerView;
import com.vmware.vim.binding.hms.fault.FullSyncOngoingFault;
import com.vmware.vim.binding.hms.fault.SyncOngoingFault;
import com.vmware.vim.binding.vim.HbrManager.ReplicationVmInfo;
import com.vmware.vim.binding.vim.TaskInfo;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Configurable;

@Configurable(preConstruction = true)
public class OnlineSyncOperation extends SyncOperation {

   protected String hostOngoingSyncImageId = null;

   @Autowired
   private ProgressProviderFactory progressProviderFactory;

   public OnlineSyncOperation(String groupMoid, ReplicationSyncManager syncManager,
            boolean useAdminView) {
      super(groupMoid, syncManager, useAdminView);
   }

   // Throws FullSyncOngoingFault or SyncOngoingFault if appropriate (or when vcenter does)
   @Override
   protected void doNewInstanceCreation(String instanceId, boolean isRetry) throws Exception {
      VcServerView vcView = getLocalVcUserView();
      VcGateway localVcGateway = serverRegistry.getUserVcGateway();

      // The query is given the configured idle-state toleration period for the primary.
      ReplicationVmInfo replicationVmInfo = localVcGateway.tryQueryReplicationState(vmRef,
            config.getPrimaryIdleStateTolerationPeriod());

      if (ReplicationVmInfo.State.syncing.name().equals(replicationVmInfo.getState())) {
         // Full sync is in progress.
         throw new FullSyncOngoingFault();
      } else if (ReplicationVmInfo.State.active.name().equals(replicationVmInfo.getState())) {
         // Online sync in progress, we skip createInstance and just query the ongoing imageId.
         hostOngoingSyncImageId = replicationVmInfo.getImageId();
         log.debug("detected host ongoing sync with instanceId=" + hostOngoingSyncImageId);
         // The image id is saved before throwing so a later createProgressProvider follows the
         // host's sync rather than the requested instance.
         throw new SyncOngoingFault();
      }

      com.vmware.vim.binding.vmodl.ManagedObjectReference taskRef
            = vcView.getHbrManager().createInstance(vmRef, instanceId);

      // Blocks until the create task completes, then branches on its final state.
      TaskInfo ti = VcTaskMonitor.waitForCompletingTaskInfo(vcView, taskRef,
            "Create group instance for " + vmRef);

      switch( ti.getState() ) {
         case success:
            return; // we don't need to do anything here.
         case error:
            // The task's error goes through betterFault before it is thrown.
            throw betterFault(ti.getError());
         // Any state other than success or error raises an HmsRuntimeException naming the group.
         default:
            throw new HmsRuntimeException(
                  "Unexpected task state trying to create new instance for group:" + groupMoid);
      }
   }

   @Override
   public ProgressProvider createProgressProvider() {
      ProgressProvider progressProvider = null;
      String instanceId = null;
      if (fullSyncOngoing) {
          progressProvider = progressProviderFactory.createFullSyncProgressProvider(vmRef);
      } else {
          // E.g. if the host reported image id X while Y was requested, progress is tracked for X.
          instanceId = (hostOngoingSyncImageId != null) ? hostOngoingSyncImageId :
              requestedInstanceId;

          progressProvider =
              progressProviderFactory
                  .createOnlineSyncProgressProvider(vmRef, instanceId);
      }
      return progressProvider;
   }

   @Override
   protected void cleanup() throws Exception {
   }
}
