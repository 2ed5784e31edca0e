/*
 * Builds ProgressProvider objects that poll a running sync for progress. The online and full-sync
 * providers read a VM's replication state through the admin vCenter gateway, and the offline
 * provider reads a vCenter task through a given server view. The providers reach the injected
 * registry and SyncOpConfig on every poll, so the factory must be fully wired before any
 * getProgress call. Each provider keeps its own state between polls.
 */
package com.vmware.hms.replication.sync;

import com.vmware.hms.HmsRuntimeException;
import com.vmware.hms.gateway.vc.VcGateway;
import com.vmware.hms.net.ServerRegistryHms;
import com.vmware.jvsl.sessions.net.VcServerView;
import com.vmware.vim.binding.vim.HbrManager.ReplicationVmInfo;
import com.vmware.vim.binding.vim.Task;
import com.vmware.vim.binding.vim.TaskInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import org.springframework.beans.factory.annotation.Autowired;

public class ProgressProviderFactory {

    @Autowired
    private ServerRegistryHms serverRegistry;

    @Autowired
    private SyncOpConfig syncOpConfig;

    /**
     * Progress changes only when the reported image id equals instanceId and progress info is
     * present. Otherwise the last accepted value is repeated; for example, 40 for this instance
     * and then a reply for another image gives 40, then 40. State is always taken from the newest
     * reply.
     */
    public ProgressProvider createOnlineSyncProgressProvider(
            final ManagedObjectReference vmRef, final String instanceId) {
        return new ProgressProvider() {
            // Last accepted progress, per provider instance. It starts at 0, so a first poll with
            // no match reports 0.
            Integer currentProgress = 0;

            @Override
            public ProgressInfo getProgress() throws Exception {
                ReplicationVmInfo replInfo = getVcGateway().tryQueryReplicationState(vmRef,
                        syncOpConfig.getPrimaryIdleStateTolerationPeriod());
                if (replInfo.getImageId() != null && replInfo.getImageId().equals(instanceId)
                        && replInfo.getProgressInfo() != null) {
                    currentProgress = replInfo.getProgressInfo().getProgress();
                }

                ProgressInfo pi = new ProgressInfo();
                pi.setProgress(currentProgress);
                // Enum.valueOf throws if the state string is null or names no constant.
                pi.setState(ReplicationVmInfo.State.valueOf(replInfo.getState()));
                return pi;
            }
        };
    }

    /**
     * State is always reported as syncing, whatever the task's state. A task error is rethrown,
     * and an error state without an error object becomes an HmsRuntimeException.
     */
    public ProgressProvider createOfflineSyncProgressProvider(
            final ManagedObjectReference taskRef, final VcServerView vcView) {
        return new ProgressProvider() {
            //save the value just if it is TaskInfo.State.success
            ProgressInfo successProgressInfo;
            @Override
            public ProgressInfo getProgress() throws Exception {
                // After success is seen, no further stub or remote read happens, and the same
                // object is returned.
                if (successProgressInfo != null) {
                    return successProgressInfo;
                }
                Task task = vcView.createStub(Task.class, taskRef);
                TaskInfo ti = task.getInfo();
                // Errors are checked before success, so a failed task is never cached.
                if (ti.getError() != null) {
                    throw ti.getError();
                } else if (TaskInfo.State.error.equals(ti.getState())) {
                    throw new HmsRuntimeException("Unknown offline sync task fault");
                }

                ProgressInfo pi = new ProgressInfo();
                pi.setProgress(ti.getProgress());
                pi.setState(ReplicationVmInfo.State.syncing);
                if (TaskInfo.State.success.equals(ti.getState())) {
                    successProgressInfo = pi;
                }

                return pi;
            }
        };
    }

    /**
     * Progress is taken only while the state is syncing and progress info exists. Other states
     * keep the last value (initially 0), and the state is passed through.
     */
    public ProgressProvider createFullSyncProgressProvider(
            final ManagedObjectReference vmRef) {
        return new ProgressProvider() {
            Integer currentProgress = 0;
            @Override
            public ProgressInfo getProgress() throws Exception {
                ReplicationVmInfo replInfo = getVcGateway().tryQueryReplicationState(vmRef,
                        syncOpConfig.getPrimaryIdleStateTolerationPeriod());
                ReplicationVmInfo.State state = ReplicationVmInfo.State.valueOf(replInfo.getState());
                if (ReplicationVmInfo.State.syncing.equals(state)) {
                    if (replInfo.getProgressInfo() != null) {
                        currentProgress = replInfo.getProgressInfo().getProgress();
                    }
                }
                ProgressInfo pi = new ProgressInfo();
                pi.setProgress(currentProgress);
                pi.setState(state);
                return pi;
            }
        };
    }

    /**
     * The gateway is looked up on every call, not captured when a provider is created.
     */
    private VcGateway getVcGateway() {
        return serverRegistry.getAdminVcGateway();
    }

}
