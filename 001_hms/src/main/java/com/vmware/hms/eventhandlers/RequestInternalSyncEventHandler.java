/*
 * Handles a request for an internal sync of a replication group by queuing a task that asks the
 * sync manager for a sync and then blocks until that sync finishes. The handler returns at once,
 * and all sync work runs inside the task started through the task manager. Inside the task, the
 * power state of the group's first VM decides whether the sync is online or offline. A requested
 * sync type that does not fit that state fails the task. A sync refused because another one is
 * ongoing is retried after waiting for the ongoing task.
 */
package com.vmware.hms.eventhandlers;

import com.vmware.hms.HmsTask;
import com.vmware.hms.HmsTaskManager;
import com.vmware.hms.db.entities.PrimaryGroupEntity;
import com.vmware.hms.db.entities.PrimaryVirtualMachineEntity;
import com.vmware.hms.db.repository.HmsTaskRepository;
import com.vmware.hms.db.repository.PrimaryGroupRepository;
import com.vmware.hms.event.AsyncEventHandler;
import com.vmware.hms.event.RequestInternalSyncEvent;
import com.vmware.hms.event.RequestInternalSyncEvent.SyncType;
import com.vmware.hms.replication.sync.ReplicationSyncManager;
import com.vmware.hms.task.TaskRunnable;
import com.vmware.hms.util.GroupMoRef;
import com.vmware.hms.vlsi.SynchronousFuture;
import com.vmware.vim.binding.hms.fault.InvalidVmPowerState;
import com.vmware.vim.binding.hms.fault.SyncOngoingFault;
import com.vmware.vim.binding.hms.fault.recovery.InvalidStateForSyncFault;
import com.vmware.vim.binding.vim.HbrManager;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.fault.ReplicationVmFault;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

public class RequestInternalSyncEventHandler
        implements AsyncEventHandler<RequestInternalSyncEvent> {

    @Autowired
    HmsTaskManager taskManager;

    @Autowired
    private PrimaryGroupRepository primaryGroupRepo;

    @Autowired
    private HmsTaskRepository taskRepo;    

    @Autowired
    private ReplicationSyncManager syncManager;
    
    /**
     * Integer.MAX_VALUE puts no practical limit on how long waitLocalSyncTask waits for a sync
     * task; the interval below is the sleep passed to the same wait.
     */
    private static final int     SYNCS_TIMEOUT = Integer.MAX_VALUE;
    private static final int     SYNC_WAIT_SLEEP_INTERVAL = 1000;

    
    /**
     * The returned future is already complete because processEvent only queues the task, so the
     * sync's outcome is never reported through it; only exceptions thrown while looking up the
     * group or queuing reach the caller.
     */
    @Override
    public CompletableFuture<Void> handleEvent(RequestInternalSyncEvent event) {
        processEvent(event);
        return CompletableFuture.completedFuture(null);
    }

    private void processEvent(final RequestInternalSyncEvent event) {
        // normalize groupMoId to its remote moid form
        final String groupMoId  = GroupMoRef.toRemoteMoid(event.getGroupMoId());        
        // Element 0 is the destination site's UUID as a string, and it chooses the site the task
        // notifies below.
        String[] siteIds = getDestinationIds(groupMoId);
        Future<ManagedObjectReference> fTask = new BlockingFuture<>();

        TaskRunnable secondarySyncTask = new TaskRunnable() {
           
            @Override
            public void go() throws Exception {
                // If doSync throws, setStateSuccess is skipped, so the task only reaches success
                // after the whole sync, including any retries, has finished.
                doSync(groupMoId, event.getNextInstanceSequenceNumber(), event.getSyncType(),
                        event.getTaskTag());

                task.setStateSuccess();
            }

            @Override
            protected String getTaskInfo() {
                // Adds the event's parameters to the base task info so the queued task can be told
                // apart from other sync tasks.
                return new StringBuilder(super.getTaskInfo())
                        .append("; groupMoId: ").append(groupMoId)
                        .append("; nextInstanceSequenceNumber: ")
                        .append(event.getNextInstanceSequenceNumber())
                        .append("; syncType: ").append(event.getSyncType())
                        .append("; taskTag: ").append(event.getTaskTag())
                        .toString();
            }
        };

        // queue a task to run a sync, tagged with the event's task tag
        this.taskManager
                .runTaskBuilder(secondarySyncTask)
                .name("Secondary sync request")
                .future(fTask)
                .notifyHmsSite(UUID.fromString(siteIds[0]))
                .tag(event.getTaskTag())
                .run();
    }

    /**
     * Picks the sync mode from the VM power state: poweredOn gives an online sync, while
     * poweredOff and suspended give an offline one. A sync type that contradicts the state throws
     * InvalidVmPowerState, and any other sync type follows the power state; for example, a
     * suspended VM with OFFLINE runs doSync with online false.
     */
    private void doSync(String groupMoid, Long nextInstanceSequenceNumber,
            SyncType syncType, String taskTag) throws Exception {
        final VirtualMachine.PowerState vmPowerState = getVmPowerState(groupMoid);

        switch (vmPowerState) {
        case poweredOff:
            if (SyncType.ONLINE == syncType)
                throw new InvalidVmPowerState();

            doSync(groupMoid, false, nextInstanceSequenceNumber, taskTag);

            break;
        case poweredOn:
            if (SyncType.OFFLINE == syncType)
                throw new InvalidVmPowerState();

            doSync(groupMoid, true, nextInstanceSequenceNumber, taskTag);

            break;
        case suspended:
            if (SyncType.ONLINE == syncType)
                throw new InvalidVmPowerState();

            doSync(groupMoid, false,  nextInstanceSequenceNumber, taskTag);
            break;
        // Every other power state value fails the request whatever sync type was asked for.
        default:
            throw new InvalidVmPowerState();
        }
    }

    /**
     * Loops until one sync request completes and its task has been waited on. There is no retry
     * limit, and only SyncOngoingFault loops again. A paused replication VM in invalid state
     * becomes InvalidStateForSyncFault, and every other failure is rethrown unchanged.
     */
    private void doSync(String groupMoid, boolean online, Long nextInstanceSequenceNumber,
            String taskTag) throws Exception {

        while (true) {
            try {
                Future<ManagedObjectReference> fSyncTask = new SynchronousFuture<>();
                syncManager.requestSync(groupMoid, online, false, nextInstanceSequenceNumber,
                        taskTag, fSyncTask, true);

                // Failures of requestSync reach this point as an ExecutionException, whose cause
                // is examined below.
                ManagedObjectReference taskRef = fSyncTask.get();
                waitLocalSyncTask(taskRef);
                break;
            } catch (ExecutionException e) {
                if (e.getCause() instanceof SyncOngoingFault) {
                    // wait for the ongoing sync, then retry the request
                    SyncOngoingFault sof = (SyncOngoingFault) e.getCause();
                    // Records this task tag against the group's sync operation before blocking on
                    // the ongoing sync task named by the fault, then loops to request the sync
                    // again.
                    syncManager.updateSyncOperationId(groupMoid, taskTag);
                    waitLocalSyncTask(sof.getOngoingTask());
                    continue;
                } else if (e.getCause() instanceof ReplicationVmFault) {
                    ReplicationVmFault cause = (ReplicationVmFault) e.getCause();
                    if (ReplicationVmFault.ReasonForFault.invalidState.toString().equals(cause.getReason()) &&
                        HbrManager.ReplicationVmInfo.State.paused.toString().equals(cause.getState())) {

                        throw new InvalidStateForSyncFault();
                    }
                }

                throw e;
            }
        }

    }

    /**
     * Reads only the first VM of the group, so an empty VM list makes get(0) throw, and a stored
     * state string that is not a PowerState constant makes valueOf throw.
     */
    @Transactional(readOnly = true)
    private VirtualMachine.PowerState getVmPowerState(String groupMoid) {
        PrimaryGroupEntity primaryGroup = primaryGroupRepo.find(groupMoid);

        // use the first VM of the group
        PrimaryVirtualMachineEntity vm = primaryGroup.getPrimaryVirtualMachines().get(0);

        return VirtualMachine.PowerState.valueOf(vm.getPowerState());
    }

    /**
     * The sync task is looked up by its managed object reference value in the task repository.
     */
    private void waitLocalSyncTask(ManagedObjectReference taskRef) throws Exception {
        HmsTask.waitLocalTask(taskRef.getValue(), taskRepo, SYNCS_TIMEOUT,
                SYNC_WAIT_SLEEP_INTERVAL, null);
    }

    /**
     * Returns a pair: the destination site UUID string, then the group's event partition id.
     */
    @Transactional(readOnly = true)
    private String[] getDestinationIds(String groupMoId) {
        PrimaryGroupEntity primaryGroup = primaryGroupRepo.find(groupMoId);

        return new String[] { primaryGroup.getDestinationSite().getUuid().toString(),
                primaryGroup.getEventPartitionId() };
    }
}
