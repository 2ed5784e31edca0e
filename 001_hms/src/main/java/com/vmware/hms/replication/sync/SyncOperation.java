/*
 * Drives one synchronization of a replication group from start to cleanup and reports it through a
 * task. After construction, init loads the group's first VM, destination site and replication
 * server from the repository. start then checks stored errors and remote connectivity, fixes the
 * expected instance sequence number, marks the group as syncing, asks the subclass to create a new
 * instance, creates a task and schedules a ProgressLoop on the shared executor. The loop polls the
 * subclass's ProgressProvider, pushes progress to the task and runs checkHealth, then reschedules
 * itself, retries the instance request or reports an error to the ReplicationSyncManager.
 * Notifications that arrive before start finishes are queued and replayed once the operation is
 * started, and complete runs the subclass cleanup and resets or marks the group's stored sync
 * status.
 */
package com.vmware.hms.replication.sync;

import com.vmware.hms.HmsRuntimeException;
import com.vmware.hms.HmsTask;
import com.vmware.hms.HmsTaskManager;
import com.vmware.hms.NotInitializedException;
import com.vmware.hms.db.LocksManager;
import com.vmware.hms.db.entities.GroupEntity.SyncStatus;
import com.vmware.hms.db.entities.HbrServerInfoEntity;
import com.vmware.hms.db.entities.PrimaryGroupEntity;
import com.vmware.hms.db.entities.PrimaryVirtualMachineEntity;
import com.vmware.hms.db.repository.PrimaryGroupRepository;
import com.vmware.hms.event.EventService;
import com.vmware.hms.event.group.PrimaryGroupSyncProgressUpdatedEvent;
import com.vmware.hms.fault.FaultFactory;
import com.vmware.hms.net.HmsServer;
import com.vmware.hms.net.HmsServerView;
import com.vmware.hms.net.ServerRegistryHms;
import com.vmware.hms.updates.ChangeMonitor;
import com.vmware.hms.util.GroupMoRef;
import com.vmware.hms.util.IdGenerator;
import com.vmware.hms.util.LocalVcMoRef;
import com.vmware.jvsl.sessions.net.ThreadLocalStorage;
import com.vmware.jvsl.sessions.net.VcServerView;
import com.vmware.jvsl.util.MoRef;
import com.vmware.vim.binding.hms.Group;
import com.vmware.vim.binding.hms.fault.FullSyncOngoingFault;
import com.vmware.vim.binding.hms.fault.InvalidVmPowerState;
import com.vmware.vim.binding.hms.fault.SyncMonitoringAbortedFault;
import com.vmware.vim.binding.hms.fault.SyncOngoingFault;
import com.vmware.vim.binding.hms.remote.fault.HmsServerNotRegistered;
import com.vmware.vim.binding.vim.HbrManager;
import com.vmware.vim.binding.vim.TaskInfo;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.fault.ReplicationVmFault;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound;
import com.vmware.vim.binding.vmodl.fault.SystemError;
import com.vmware.vim.vmomi.client.exception.ConnectionException;
import com.vmware.vim.vmomi.core.RequestContext;

import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Configurable;
import org.springframework.transaction.annotation.Transactional;

/**
 * Represents a synchronization process.
 *
 */
@Configurable(preConstruction = true)
public abstract class SyncOperation {

   @Autowired
   protected SyncOpConfig config;

   @Autowired
   protected LocksManager lockManager;

   @Autowired
   protected HmsTaskManager taskManager;

   @Autowired
   protected PrimaryGroupRepository primaryGroupRepo;

   @Autowired
   protected ChangeMonitor changeMonitor;

   @Autowired
   protected ServerRegistryHms serverRegistry;

   @Autowired
   protected EventService eventService;

   /**
    * Checks that the remote site can reach this site and, when a specific replication server is
    * assigned, that the remote site can reach that server; both start and checkHealth go through
    * it.
    */
   @Resource(name = "cachedRemoteSiteConnectionInfo")
   protected ConnectionInfoProvider connectionInfo;

   /**
    * Runs ProgressLoop: startProgressLoop submits it once, and each run reschedules itself here
    * after the configured progress check interval.
    */
   @Resource(name = "syncProgressThreadPool")
   ScheduledExecutorService syncProgressExecutor;

   protected static final Logger log = LoggerFactory.getLogger(SyncOperation.class);

   // Delay between retries of the group instance creation while the group
   // is not yet known to the replication side
   private static final int RETRY_AWAIT_TIME_MS = 3000;

   // operation initial data
   protected final String groupMoid;
   /**
    * Receives the success notification from checkSeqNrAndComplete and the error notifications from
    * the progress loop.
    */
   protected final ReplicationSyncManager syncManager;
   /**
    * Taken from the request context at construction and separate from operationId, which start and
    * setOperationId set and which decides whether progress events are logged.
    */
   protected final String opId;
   /**
    * Decides whether getLocalVcUserView hands out the admin view instead of the user view.
    */
   protected final boolean useAdminView;

   /**
    * Reference to the first VM of the group, set by init and used when creating a mirrored task
    * and in log output.
    */
   protected ManagedObjectReference vmRef;
   protected UUID remoteSiteUUID;
   /**
    * Null when the group's replication server info is a broker, in which case the
    * remote-site-to-server connection check is skipped.
    */
   protected UUID remoteHbrServerUuid;

   // changing data
   private volatile Calendar lastReplicationStateChangeTime;
   /**
    * Last replication state reported for the group; checkHealth treats only lwd, fullsync and
    * prune as syncing.
    */
   private volatile Group.CommonInfo.ReplicationState replicationState;
   /**
    * Set through setLastGroupError; checkHealth throws it only after it has stayed set past the
    * error toleration period, measured from lastGroupErrorChangeTime.
    */
   protected volatile Exception lastGroupError;
   private volatile Calendar lastGroupErrorChangeTime;
   /**
    * Updated by the progress loop from each ProgressInfo; the change time only moves when the
    * state actually changes, so the idle deadline measures continuous idleness.
    */
   private volatile HbrManager.ReplicationVmInfo.State primaryReplicationState;
   private volatile Calendar primaryReplicationStateChangeTime;
   /**
    * Counts retries made by retryRequestInstanceCreation and is never reset, so the retry limit
    * applies to the whole operation.
    */
   private volatile int requestInstanceRetryCounter = 0;
   /**
    * Stays -1 until start or initStarted sets it; any instance whose sequence number is at least
    * this value completes the operation.
    */
   protected volatile long expectedInstanceSeqNr = -1;

   /**
    * Id of the latest instance request; each retry builds it from firstRequestedInstanceId plus a
    * retry suffix, so every retry id is distinct.
    */
   protected volatile String requestedInstanceId;
   private volatile String firstRequestedInstanceId;
   /**
    * Task that exposes progress; startTrackingSync assigns it or initStarted restores it, and it
    * is null until then.
    */
   protected volatile HmsTask hmsTask;
   /**
    * Set when the replication side reports that a full sync is already running
    * (FullSyncOngoingFault).
    */
   protected volatile boolean fullSyncOngoing = false;
   /**
    * Package-visible so ProgressLoop can read it; progress events are only logged when it is
    * non-null.
    */
   volatile String operationId;
   /**
    * Created lazily by getProgressProvider and dropped after each retried instance request, so the
    * next poll gets a fresh provider from the subclass.
    */
   private volatile ProgressProvider progressProvider;

   // deferred data
   private final List<Runnable> deferredNotifications = new LinkedList<>();

   // helper flag
   volatile boolean staleInstanceCreated = false;

   // guards and defines operation state
   private enum OpState {
      /**
       * The numbers fix the order used by isGreaterOrEqual, and comparisons such as isStarted rely
       * on it. aborted, taskCompleted, pendingCleanup and completed all count as started, and only
       * pendingCleanup and completed stop the progress loop.
       */
      created(0),
      initialized(1),
      started(2),
      initOrStartFailed(3),
      aborted(4),
      taskCompleted(5),
      pendingCleanup(6),
      completed(7);

      // field
      private int state;

      // constructor
      OpState(int state) {
         this.state = state;
      }

      // method
      public boolean isGreaterOrEqual(OpState opState) {
         // Compares the declared numbers; for example, taskCompleted(5) against started(2) gives
         // true.
         if (this.state>=opState.state) {
            return true;
         }
         return false;
      }
   }

   /**
    * Monitor for writes to opState; reads go through the volatile field without it.
    */
   private final Object stateSync = new Object();
   volatile OpState opState;

   // ctor
   public SyncOperation(String groupMoid,
         ReplicationSyncManager syncManager,
         boolean useAdminView) {

      this.groupMoid = groupMoid;
      this.syncManager = syncManager;
      this.useAdminView = useAdminView;

      // The request context is thread-local, so opId reflects the thread that constructs the
      // operation; without a context it stays null.
      RequestContext reqCtx = ThreadLocalStorage.getRequestContext();
      if (reqCtx != null) {
         this.opId = (String) reqCtx.get("operationID");
      } else {
         this.opId = null;
      }
      // Every operation begins at created; checkInitialized and checkStarted reject calls until
      // init and start advance the state.
      updateState(OpState.created);
   }

   /**
    * Loads the group's first VM, destination site UUID and replication server UUID, then moves to
    * initialized. A missing group, an empty VM list or missing server info moves the state to
    * initOrStartFailed before the exception is rethrown.
    */
   @Transactional(readOnly = true)
   public void init() throws Exception {
      try {
         PrimaryGroupEntity groupEntity = primaryGroupRepo.find(groupMoid);
         if (groupEntity == null) {
            throw new ManagedObjectNotFound(new MoRef(Group.class, groupMoid));
         }
         // only the first VM of the group is used
         List<PrimaryVirtualMachineEntity> vms
            = groupEntity.getPrimaryVirtualMachines();
         if(vms.isEmpty()) {
            throw new IllegalStateException("no vms in the group");
         }
         vmRef = new LocalVcMoRef(VirtualMachine.class, vms.get(0).getVcVmMoId());
         remoteSiteUUID = groupEntity.getDestinationSite().getUuid();
         HbrServerInfoEntity hbrServerInfo = groupEntity.getHbrServerInfoEntity();
         if (hbrServerInfo == null) {
            throw new IllegalStateException("no VR server info");
         }
         // A broker needs no per-server UUID; otherwise the stored string must parse as a UUID or
         // UUID.fromString throws.
         remoteHbrServerUuid = hbrServerInfo.isHbrBroker()
               ? null
               : UUID.fromString(hbrServerInfo.getUuid());
         updateState(OpState.initialized);
      } catch (Exception e) {
         updateState(OpState.initOrStartFailed);
         throw e;
      }
   }

   /**
    * Initalizes a group data required for a started operation.
    */
   @Transactional(readOnly = true)
   public void initStarted() throws Exception {
      // init runs first so the VM, site and server fields are filled and a missing group is
      // rejected before the repository lookup below.
      init();
      PrimaryGroupEntity groupEntity = primaryGroupRepo.find(groupMoid);

      // Restores the task that startTrackingSync recorded through setSyncTask, so complete can
      // later finish that same task.
      if (groupEntity.getSyncTaskMoid() != null) {
         hmsTask = new HmsTask(groupEntity.getSyncTaskMoid());
         hmsTask.load();
      }

      // Restores the value stored with the task, so sequence-number checks continue against the
      // original expectation.
      expectedInstanceSeqNr = groupEntity.getExpectedInstanceSeqNr();

      SyncStatus status = SyncStatus.fromCode(groupEntity.getSyncStatus());
      // The restored operation counts as started either way, since both pendingCleanup and aborted
      // rank above started; pendingCleanup also makes isCleanupPending return true.
      if (status == SyncStatus.PENDING_OFFLINE_SYNC_CLEANUP
            || status == SyncStatus.PENDING_ONLINE_SYNC_CLEANUP) {
         updateState(OpState.pendingCleanup);
      } else {
         updateState(OpState.aborted);
      }
   }

   public String getGroupMoid() {
      return groupMoid;
   }

   /**
    * Must be called after a synchronization operation has started.
    *
    * @return The sequence number of the next instance that is expected from this operation.
    */
   public long getExpectedInstanceSeqNr() {
      // Throws IllegalStateException when called before the state reaches started.
      checkStarted();
      return expectedInstanceSeqNr;
   }

   /**
    * Sets a new replication state for the group. If the operation hasn't been started, the
    * notification will be stored in a deferred notification queue and called after the operation
    * has started.
    *
    * @param replicationState
    *           new replication state to set
    */
   public void setGroupReplicationState(final Group.CommonInfo.ReplicationState replicationState) {
      // Holding this monitor makes the isStarted check and the queueing atomic with
      // handleDeferredNotifications, which replays and clears the list under the same monitor.
      synchronized (deferredNotifications) {
         if (isStarted()) {
            setGroupReplicationStateInternal(replicationState);
         } else {
            deferredNotifications.add(new Runnable() {
               @Override
               public void run() {
                  log.trace("Deferred set group replication state to '" + replicationState
                        + "'. SyncOp: " + SyncOperation.this.toString());
                  setGroupReplicationStateInternal(replicationState);
               }
            });
         }
      }
   }

   /**
    * Records the time together with the state; checkHealth measures the not-syncing period from
    * this time.
    */
   private void setGroupReplicationStateInternal(Group.CommonInfo.ReplicationState replicationState) {
      this.lastReplicationStateChangeTime = Calendar.getInstance();
      this.replicationState = replicationState;
   }

   /**
    * Sets the last error that occurred for the group. If the operation hasn't been started, the
    * notification will be stored in a deferred notification queue and called after the operation
    * has started.
    *
    * @param lastGroupError
    *           the exception that occurred for the group.
    */
   public void setLastGroupError(Exception lastGroupError)  {
      // Same deferral scheme as setGroupReplicationState; a null error is accepted and clears the
      // error that checkHealth would otherwise throw.
      synchronized (deferredNotifications) {
         if (isStarted()) {
            setLastGroupErrorInternal(lastGroupError);
         } else {
            deferredNotifications.add(new Runnable() {
               @Override
               public void run() {
                  String errorName = "null";
                  if (lastGroupError != null) {
                     errorName = lastGroupError.getClass().getName();
                  }
                  log.trace("Deferred set lastGroupError to '" + errorName + "'. SyncOp: "
                        + SyncOperation.this.toString());
                  setLastGroupErrorInternal(lastGroupError);
               }
            });
         }
      }
   }


   /**
    * The change time starts the toleration period that checkHealth waits out before throwing this
    * error.
    */
   private void setLastGroupErrorInternal(Exception lastGroupError) {
      this.lastGroupErrorChangeTime = Calendar.getInstance();
      this.lastGroupError = lastGroupError;
   }

   /**
    *
    * Notifies the operation that a new instance has been created for the group. If the operation
    * hasn't been started, the check is deferred until the operation has started.
    *
    * @param instanceSeqNr
    *           sequence number of the new instance that was created.
    */
   public void setNewInstanceSeqNr(final long instanceSeqNr) {
      // Same deferral scheme; before start the expected sequence number is not yet fixed, so the
      // comparison has to wait.
      synchronized (deferredNotifications) {
         if (isStarted()) {
            checkSeqNrAndComplete(instanceSeqNr);
         } else {
            deferredNotifications.add(new Runnable() {
               @Override
               public void run() {
                  log.trace("Deferred check for instance seqNr '" + instanceSeqNr + "'. SyncOp: "
                        + SyncOperation.this.toString());
                  checkSeqNrAndComplete(instanceSeqNr);
               }
            });
         }
      }
   }

   private void checkSeqNrAndComplete(long instanceSeqNr)  {

      // Valid only once started, since getExpectedInstanceSeqNr throws otherwise; both callers
      // reach this point only after isStarted is true.
      long expectedSeqNr = getExpectedInstanceSeqNr();

      // With an expected number of 7, an instance numbered 7 or 8 completes the sync. An instance
      // numbered 6 is logged and flags a stale instance for the progress loop to retry.
      if (instanceSeqNr >= expectedSeqNr) {
         syncManager.notifySuccessfulCompletion(this);
      } else {
         log.warn("Instance for group " + groupMoid
               + " has arrived with sequence number "
               + instanceSeqNr
               + " but expected sequence number is "
               + expectedSeqNr);
         staleInstanceCreated = true;
      }

   }

   /**
    * Updates the primary replication state.
    *
    * @param state The actual replication state
    */
   final void setPrimaryReplicationState(HbrManager.ReplicationVmInfo.State state) {
      // Keeping the old change time on repeated identical states lets checkHealth measure how long
      // the primary has stayed idle.
      if (state.equals(primaryReplicationState)) {
         return;
      }

      primaryReplicationStateChangeTime = Calendar.getInstance();
      primaryReplicationState = state;
   }

   public boolean isTaskAssigned() {
      return (hmsTask != null);
   }

   public boolean isCleanupPending() {
      return opState.equals(OpState.pendingCleanup);
   }

   public ManagedObjectReference getTaskRef() {
      // Returns null rather than throwing when no task was created or restored.
      if (!isTaskAssigned()) {
         return null;
      }

      return hmsTask._getRef();
   }

   /**
    * Starts the synchronization operation.
    *
    * @param nextInstanceSequenceNumber If equals to null, the operation will automatically query
    *           the remote server to get the next instance sequence number for the group. Otherwise,
    *           the nextInstanceSequenceNumber received in this parameter will be used.
    * @param operationId ID of the current operation
    * @return A reference to an HmsTask object that can be used to track the progress of the
    *         synchronization process.
    * @throws Exception In case the operation could not be started, for example there is no
    *            connectivity to the remote site.
    */
   public synchronized ManagedObjectReference start(
         Long nextInstanceSequenceNumber, String operationId) throws Exception {
      // Requires init to have run; the finally block below then moves the state to started or
      // initOrStartFailed.
      checkInitialized();
      // refer to the finally block
      boolean failedToStart = false;
      this.operationId = operationId;

      try {
         // A stored group error aborts the start before any remote call is made.
         preliminaryCheckForReplicationErrors(groupMoid);

         // Check that the remote site is connected
         connectionInfo.checkRemoteToThisSiteConnection(remoteSiteUUID);

         if (remoteHbrServerUuid != null) {
            connectionInfo.checkRemoteSiteToHbrServerConnection(
                  remoteSiteUUID, remoteHbrServerUuid);
         }

         // start up the operation
         if (nextInstanceSequenceNumber == null) {
            Group remoteGroup = getRemoteGroup();
            this.expectedInstanceSeqNr = remoteGroup.getNextInstanceSequenceNumber();
         } else {
            this.expectedInstanceSeqNr = nextInstanceSequenceNumber;
         }

         // Both ids start out equal; later retries build their ids from firstRequestedInstanceId.
         requestedInstanceId = firstRequestedInstanceId = IdGenerator.getInstance()
               .generateInstanceSyncId();
         // The stored sync status is set to online or offline sync under the group lock before the
         // instance is requested.
         markAsSyncing();
         try {
            requestNewInstanceCreation(requestedInstanceId, false);
         } finally {
            // the group status is loaded even if the instance request failed
            loadGroupStatus(groupMoid);
         }
         // On success a mirrored task tied to the VM is created and the progress loop begins.
         return startTrackingSync(true);
      } catch (SyncOngoingFault sof) {
         // A sync already running on the replication side is not treated as a start failure. A
         // plain task is created to track it, its reference is attached to the fault, and the
         // fault is rethrown to the caller.
         if (sof instanceof FullSyncOngoingFault) {
            this.fullSyncOngoing = true;
         }
         ManagedObjectReference ongoingSyncTaskRef = startTrackingSync(false);
         sof.setOngoingTask(ongoingSyncTaskRef);
         throw sof;
      } catch (Exception e) {
         failedToStart = true;
         throw e;
      } finally {
         // The state change and the replay of queued notifications sit here so they run on every
         // exit path, including the SyncOngoingFault path.
         if (failedToStart) {
            updateState(OpState.initOrStartFailed);
         } else {
            updateState(OpState.started);
            handleDeferredNotifications();
         }
      }
   }

   /**
    * Checks if the operation has been started (see: {@link #start(Long, String)})
    *
    * @return true if the operation has been started.
    */
   public boolean isStarted() {
      // True for started and every later state, including aborted and pendingCleanup.
      return opState.isGreaterOrEqual(OpState.started);
   }

   /**
    * Completes the synchronization operation and performs cleanup.
    *
    * @param state The final task state
    * @param e In case the task has failed, this param should contain an Exception object.
    *           Otherwise it should be null.
    * @return true if the cleanup was successful.
    * @throws Exception in case an error occurred while cleaning up, and the sync operation should
    *            be aborted.
    */
   public synchronized boolean complete(TaskInfo.State state, Exception e) throws Exception {
      checkInitialized();
      // Repeated calls after completion return true without running cleanup again.
      if (opState.isGreaterOrEqual(OpState.completed)) {
         return true;
      }

      boolean cleanupError = false;
      try {
         // The subclass cleanup runs first; its failure does not stop the task from being
         // completed below.
         cleanup();
      } catch (Exception exc) {
         log.error("Cleanup failed:" + this.toString(), exc);
         // the group is put into the pending cleanup state below, unless it already is there
         cleanupError = true;
      }

      // A failed cleanup while the operation is already pending cleanup returns false without
      // touching the task or the stored status again.
      if (cleanupError && opState.isGreaterOrEqual(OpState.pendingCleanup)) {
         return !cleanupError;
      }

      // The flag chooses between marking the group pending cleanup and resetting it to not
      // syncing.
      completeSynchronizationTask(state, e, cleanupError);

      if (cleanupError) {
         updateState(OpState.pendingCleanup);
      } else {
         updateState(OpState.completed);
      }

      return !cleanupError;
   }

   /**
    * Retries only a SystemError whose message contains "has no replication group", waiting
    * RETRY_AWAIT_TIME_MS between attempts up to the configured maximum. With a maximum of 2 this
    * means at most three calls and about 6 seconds of waiting before the last error is thrown. Any
    * other exception propagates at once.
    */
   protected void requestNewInstanceCreation(String instanceId, boolean isRetry) throws Exception {
      int retryAttempts = 0;
      while (true) {
         try {
            doNewInstanceCreation(instanceId, isRetry);
            break;
         } catch (SystemError e) {
            if (e.getMessage().contains("has no replication group")
                  && retryAttempts < config.getMaxRequestInstanceRetryCount()) {
               log.warn("Error occurred during group instance creation.", e);

               // Thread.sleep blocks the calling thread, which is the progress loop thread when
               // this runs during a retry; an interrupt surfaces as InterruptedException.
               Thread.sleep(RETRY_AWAIT_TIME_MS);
               log.debug("Retrying group instance creation for vm " + vmRef.getValue());
               retryAttempts++;
            } else {
               throw e;
            }
         }
      }
   }

   /**
    * Subclass hook that performs the actual instance request; isRetry says whether an earlier
    * request preceded it.
    */
   protected abstract void doNewInstanceCreation(String instanceId, boolean isRetry) throws Exception;

   /**
    * Subclass hook run by complete; an exception here leaves the group in a pending cleanup
    * status.
    */
   protected abstract void cleanup() throws Exception;

   /**
    * Subclass hook whose provider the progress loop polls for progress and for the primary
    * replication state.
    */
   protected abstract ProgressProvider createProgressProvider() throws Exception;

   /**
    * Returns the progress provider of this operation, creating it on first use.
    *
    * @see #checkHealth()
    * @return ProgressProvider
    * @throws Exception
    */
   final ProgressProvider getProgressProvider() throws Exception {
      // Not synchronized: ProgressLoop calls it from one scheduled run at a time, and
      // resetProgressProvider forces a new provider on the next call.
      if (progressProvider == null) {
         progressProvider = createProgressProvider();
      }
      return progressProvider;
   }

   private void resetProgressProvider() {
      progressProvider = null;
   }

   /**
    * Checks for replication errors stored in the primary group entity.
    */
   @Transactional(readOnly = true)
   protected void preliminaryCheckForReplicationErrors(String groupMoid) throws Exception {
      // Throws the stored error itself, so the caller sees the original exception type.
      PrimaryGroupEntity groupEntity = primaryGroupRepo.find(groupMoid);
      if (groupEntity == null) {
         throw new ManagedObjectNotFound(new MoRef(Group.class, groupMoid));
      }
      Exception lastGroupError = groupEntity.getLastGroupError();

      if (lastGroupError != null) {
         throw lastGroupError;
      }
   }

   @Transactional(readOnly = true)
   private void loadGroupStatus(String groupMoid) {
      PrimaryGroupEntity groupEntity = primaryGroupRepo.find(groupMoid);
      // The group status is translated into a replication state and recorded with a fresh change
      // time, which restarts the not-syncing timer used by checkHealth.
      Group.Status groupStatus = groupEntity.getGroupStatus();
      Group.CommonInfo.ReplicationState calculatedReplicationState =
            ReplicationSyncManager.calcReplicationStateFromGroupStatus(groupStatus);
      setGroupReplicationStateInternal(calculatedReplicationState);
   }

   /**
    * Starts tracking the progress of the synchronization process. Creates a task object, stores
    * it on the group together with the expected instance sequence number and starts the progress
    * loop.
    *
    * @param isTaskMirrored
    *           true to create a mirrored task, false to create a new task.
    * @throws Exception
    */
   protected ManagedObjectReference startTrackingSync(boolean isTaskMirrored) throws Exception {
      HmsTask task = null;

      // A mirrored task is tied to the VM and named SynchronizeVmTask; a plain new task is used
      // when tracking a sync that was already running.
      if (isTaskMirrored) {
         ManagedObjectReference taskRef = taskManager.createMirroredTask(TaskInfo.State.running,
               "SynchronizeVmTask", vmRef);
         task = new HmsTask(taskRef.getValue());
      } else {
         ManagedObjectReference taskRef = taskManager.createNewTask(TaskInfo.State.running);
         task = new HmsTask(taskRef.getValue());
      }
      task.load();

      try {
         // The task moid and expected sequence number are stored under the group lock, so a later
         // initStarted can restore them.
         java.lang.String groupLock = lockManager.lock(groupMoid);
         try {
            setSyncTask(task._getRef().getValue(), expectedInstanceSeqNr);
         } finally {
            lockManager.release(groupLock);
         }

         // The loop is started before hmsTask is assigned.
         startProgressLoop();
         hmsTask = task;
      } catch (Exception e) {
         log.error("Failed to put the group in syncing state:" + groupMoid,
               e);
         // Any failure here completes the task state as error and rethrows the exception to start.
         completeTask(TaskInfo.State.error, e);
         throw e;
      }
      return hmsTask._getRef();
   }

   /**
    * Completes the synchronization task and updates the sync status of the group.
    *
    * @param state
    *           The state of the task.
    * @param error
    *           In case the task has failed, an exception is used to set it on the {@link HmsTask}.
    * @param pendingCleanup
    *           true to mark the group as pending cleanup instead of resetting its sync status.
    */
   protected void completeSynchronizationTask(TaskInfo.State state, Exception error, boolean pendingCleanup) {
      // The task is completed first, and only then is the group row updated under the group lock.
      completeTask(state, error);

      java.lang.String lock = lockManager.lock(groupMoid);
      try {
         if (pendingCleanup) {
            setGroupPendingCleanupStatus();
         } else {
            resetGroupSyncStatus();
         }
      } finally {
         lockManager.release(lock);
      }
   }

   /**
    * Marks the group as syncing in HMS while holding a lock on the group.
    */
   private void markAsSyncing() {
      // Unlike the other group locks in this class, this one waits only up to the configured group
      // lock timeout.
      java.lang.String lock =
            lockManager.lock(groupMoid, config.getGroupLockTimeout(), TimeUnit.MILLISECONDS);

      try {
         markAsSyncingTransactional();
      } finally {
         lockManager.release(lock);
      }
   }

   @Transactional
   private void markAsSyncingTransactional() {
      PrimaryGroupEntity groupEntity = primaryGroupRepo.find(groupMoid);
      // OnlineSyncOperation gets ONLINE_SYNC; every other subclass gets OFFLINE_SYNC.
      int syncStatus = SyncStatus.OFFLINE_SYNC.getCode();
      if (this instanceof OnlineSyncOperation) {
         syncStatus = SyncStatus.ONLINE_SYNC.getCode();
      }
      groupEntity.setSyncStatus(syncStatus);
   }

   @Transactional
   protected void setSyncTask(String taskMoid, long expectedInstanceSeqNr) {
      PrimaryGroupEntity groupEntity = primaryGroupRepo.find(groupMoid);
      groupEntity.setSyncTaskMoid(taskMoid);
      groupEntity.setExpectedInstanceSeqNr(expectedInstanceSeqNr);
   }

   @Transactional
   protected void resetGroupSyncStatus() {
      // A group that no longer exists is skipped; -1 matches the unset value of
      // expectedInstanceSeqNr.
      PrimaryGroupEntity groupEntity = primaryGroupRepo.find(groupMoid);
      if (groupEntity != null) {
         groupEntity.setSyncStatus(SyncStatus.NOT_SYNCING.getCode());
         groupEntity.setSyncTaskMoid(null);
         groupEntity.setExpectedInstanceSeqNr(-1);
      }
   }

   @Transactional
   private void setGroupPendingCleanupStatus() {
      PrimaryGroupEntity groupEntity = primaryGroupRepo.find(groupMoid);
      if (groupEntity != null) {
         // Same online/offline split as markAsSyncingTransactional; initStarted reads these codes
         // back to enter pendingCleanup.
         int syncStatus = SyncStatus.PENDING_OFFLINE_SYNC_CLEANUP.getCode();
         if (this instanceof OnlineSyncOperation) {
            syncStatus = SyncStatus.PENDING_ONLINE_SYNC_CLEANUP.getCode();
         }
         groupEntity.setSyncStatus(syncStatus);
      }
   }

   /**
    * Update the state of the registered task.
    *
    * @param state
    *           The state of the task
    * @param error
    *           if the state is error, this parameter should contain an actual exception object
    */
   protected void completeTask(TaskInfo.State state, Exception error) {
      // Once taskCompleted or any later state is reached the task is left alone, so repeated
      // completion is ignored.
      if (opState.isGreaterOrEqual(OpState.taskCompleted)) {
         return;
      }
      if (hmsTask != null) {
         switch (state) {
         case success:
            hmsTask.setStateSuccess();
            break;
         case error:
            // FaultFactory unpacks the exception before it is set on the task.
            hmsTask.setStateError(FaultFactory.unpackFault(error));
            break;
         default:
            // Only success and error are accepted when a task exists.
            throw new IllegalArgumentException("state=" + state);
         }
      }
      // Advances the state even when no task was assigned.
      updateState(OpState.taskCompleted);
   }

   private void startProgressLoop() {
      // Submitted once; the loop reschedules itself after that.
      syncProgressExecutor.execute(new ProgressLoop(this));

   }

   /**
    * Called by the progress loop after a health check fails. Returns false once the retry limit is
    * exceeded, so the loop reports the error instead of retrying.
    */
   final boolean retryRequestInstanceCreation(boolean incrementRetryCounter) throws Exception {
      try {
         if (incrementRetryCounter) {
            requestInstanceRetryCounter++;
         }

         // With a maximum of 3, counters 1 to 3 retry and the fourth increment returns false.
         if (requestInstanceRetryCounter > config.getMaxRequestInstanceRetryCount()) {
            log.warn("Max request instance retry count exceeded:" + config.getMaxRequestInstanceRetryCount());
            return false;
         }

         // A first id X becomes X(retry:2) on the second retry.
         requestedInstanceId = firstRequestedInstanceId + "(retry:" + requestInstanceRetryCounter + ")";
         log.info("Retry request for instance creation for sync op: " + this.toString());
         requestNewInstanceCreation(requestedInstanceId, true);
         // Clearing the provider and resetting both change times gives the new instance a fresh
         // provider and the full toleration periods in checkHealth.
         resetProgressProvider();
         lastReplicationStateChangeTime = Calendar.getInstance();
         primaryReplicationStateChangeTime = Calendar.getInstance();
      } catch (SyncOngoingFault sof){
         log.trace("Ongoing sync (" + sof.getOngoingTask() + ") "
               + "while re-requesting new instance for SyncOp:"
               + this.toString());
         if (sof instanceof FullSyncOngoingFault) {
            fullSyncOngoing = true;
         } else {
            fullSyncOngoing = false;
         }
      } catch (Exception ex) {
         log.error("Failed to retry to request a new instance for SyncOp:"
               + this.toString());
         throw ex;
      }
      return true;
   }

   /**
    *
    * Update the synchronization progress of the current task.
    *
    * @param progress
    *           The current progress
    */
   protected synchronized void updateTaskProgress( int progress) {
      // Synchronized with start and complete on the operation monitor; hmsTask must already be
      // assigned.
      hmsTask.updateProgress(progress);
   }

   protected Group getRemoteGroup()
         throws HmsServerNotRegistered, NumberFormatException, NotInitializedException,
         InterruptedException, ExecutionException {

      // The remote group is reached through the remote server's admin view, using the remote form
      // of the group moid.
      HmsServer remoteHmsServer = serverRegistry.getHmsServer(remoteSiteUUID);
      HmsServerView serverView = (HmsServerView)remoteHmsServer.getAdminView();
      Group remoteGroup = serverView.createStub(Group.class,
            new MoRef(Group.class, GroupMoRef.toRemoteMoid(groupMoid)));

      return remoteGroup;
   }

   protected VcServerView getLocalVcUserView()
         throws com.vmware.jvsl.sessions.NotInitializedException, InterruptedException, ExecutionException {
      if (useAdminView) {
         return getLocalVcAdminView();
      } else {
         return serverRegistry.getLocalVcServer().getVcUserView();
      }
   }

   protected VcServerView getLocalVcAdminView()
         throws com.vmware.jvsl.sessions.NotInitializedException, InterruptedException, ExecutionException {
      return (VcServerView) serverRegistry.getLocalVcServer().getAdminView();
   }

   /**
    * Checks the overall health of the operation: the connections to the remote site, a stale
    * instance, the last group error and how long the replication has not been syncing or the
    * primary has been idle. The progress loop calls this method on every progress check.
    *
    * @throws Exception
    */
   protected void checkHealth() throws Exception {

      // Important: this method is called synchronously by ProgressLoop

      connectionInfo.checkRemoteToThisSiteConnection(remoteSiteUUID);
      // Same connectivity checks as start, repeated on every poll.
      if (remoteHbrServerUuid != null) {
         connectionInfo.checkRemoteSiteToHbrServerConnection(
               remoteSiteUUID, remoteHbrServerUuid);
      }

      if (staleInstanceCreated) {
         throw new StaleInstanceCreatedFault();
      }

      if (lastGroupError != null) {
         // The deadline is the error's change time plus the toleration period. An error set at
         // 10:00:00 with a period of 600000 ms is thrown only by checks after 10:10:00.
         Calendar errorClearDeadline = (Calendar) lastGroupErrorChangeTime.clone();
         errorClearDeadline.add(Calendar.MILLISECOND,
               config.getReplicationErrorTolerationPeriod());
         Calendar now = Calendar.getInstance();
         if (now.after(errorClearDeadline)) {
            throw lastGroupError;
         }
      }

      boolean isSyncing = Group.CommonInfo.ReplicationState.lwd.equals(replicationState)
            || Group.CommonInfo.ReplicationState.fullsync.equals(replicationState)
            || Group.CommonInfo.ReplicationState.prune.equals(replicationState);
      if (!isSyncing) {
         // Same deadline pattern as the error check, based on the last replication state change
         // and the passive state toleration period. The fault message gives the period in whole
         // minutes, so 900000 ms reads as 15 minutes.
         Calendar inactivityDeadline = (Calendar) lastReplicationStateChangeTime.clone();
         inactivityDeadline.add(Calendar.MILLISECOND,
               config.getSecondaryPassiveStateTolerationPeriod());

         Calendar now = Calendar.getInstance();
         if (now.after(inactivityDeadline)) {
            SyncMonitoringAbortedFault smaf = new SyncMonitoringAbortedFault();
            long tolerationMinutes = TimeUnit.MILLISECONDS.toMinutes(
                  config.getSecondaryPassiveStateTolerationPeriod());
            smaf.setMessage("The HBR Server replication wasn't syncing for more than "
                  + tolerationMinutes + " minutes.");
            throw smaf;
         }
      }

      // A null primary state, as before the first poll, never counts as idle.
      boolean isPrimaryIdle = primaryReplicationState != null
            && primaryReplicationState.equals(HbrManager.ReplicationVmInfo.State.idle);
      if (isPrimaryIdle) {
         Calendar idleStateDeadline = (Calendar) primaryReplicationStateChangeTime
               .clone();
         idleStateDeadline.add(Calendar.MILLISECOND,
               config.getPrimaryIdleStateTolerationPeriod());

         Calendar now = Calendar.getInstance();
         if (now.after(idleStateDeadline)) {
            // ProgressLoop catches this and retries the instance request.
            throw new DeltaAbortedException();
         }
      }
   }

   /**
    * Maps replication faults to more specific faults and returns any other exception unchanged.
    */
   protected Exception betterFault(Exception fault) {
      Throwable e = fault;
      final Throwable cause = e;

      if (cause != null) {
         if (cause instanceof ReplicationVmFault) {
            final ReplicationVmFault replFault = (ReplicationVmFault)fault;
            final ReplicationVmFault.ReasonForFault faultReason =
                  ReplicationVmFault.ReasonForFault.valueOf(replFault.getReason());

            // Power-state reasons become InvalidVmPowerState with a message naming the group, and
            // the original fault is kept as the cause.
            if (ReplicationVmFault.ReasonForFault.poweredOff.equals(faultReason)) {
               InvalidVmPowerState invalidStateFault = new InvalidVmPowerState();
               invalidStateFault.setMessage("Failed to start synchronization for group '" + groupMoid
                     + "' because the VM is powered off.");
               invalidStateFault.setFaultCause(replFault);
               e = invalidStateFault;
            } else if (ReplicationVmFault.ReasonForFault.poweredOn.equals(faultReason)) {
               InvalidVmPowerState invalidStateFault = new InvalidVmPowerState();
               invalidStateFault.setMessage("Failed to start synchronization for group '" + groupMoid
                     + "' because the VM is powered on.");
               invalidStateFault.setFaultCause(replFault);
               e = invalidStateFault;
            } else if  (ReplicationVmFault.ReasonForFault.invalidState.equals(faultReason)) {
               // For an invalidState reason, a replication state of active maps to
               // SyncOngoingFault and syncing maps to FullSyncOngoingFault; other or missing
               // states keep the original fault.
               String replStateString = replFault.getState();

               HbrManager.ReplicationVmInfo.State replState = null;
               if (replStateString != null) {
                  replState = 
                        HbrManager.ReplicationVmInfo.State.valueOf(replStateString);
               }
               if (HbrManager.ReplicationVmInfo.State.active.equals(replState)) {
                  SyncOngoingFault syncOngoingFault = new SyncOngoingFault();
                  syncOngoingFault.setFaultCause(replFault);
                  e = syncOngoingFault;
               } else if (HbrManager.ReplicationVmInfo.State.syncing.equals(replState)){
                  FullSyncOngoingFault fullSyncOngoingFault = new FullSyncOngoingFault();
                  fullSyncOngoingFault.setFaultCause(replFault);
                  e = fullSyncOngoingFault;
               }
            }
         }
      } else {
         // Reached only for a null fault, which is replaced by a generic runtime exception naming
         // the group.
         e = new HmsRuntimeException("Starting online sync failed for group:"
               + groupMoid);
      }
      
      return (Exception)e;
   }

   @Override
   public String toString() {
      // N/A stands for an unassigned task or VM, so toString works at any point in the lifecycle.
      String taskMoId = "N/A";
      if (hmsTask != null) {
         taskMoId = hmsTask._getRef().getValue();
      }

      String vmMoid = "N/A";
      if (vmRef != null) {
         vmMoid = vmRef.getValue();
      }

      String str = String.format("{%s, OpId=%s, GroupMoId=%s, ExpInstSeqNr=%s, TaskMoId=%s,"
            + " InstanceId=%s, OpState=%s, VcVmMoid=%s, createInstanceRetryCount=%s,"
            + " fullSyncOngoing=%s, operationId=%s}",
         this.getClass().getSimpleName(),
         opId,
         groupMoid,
         String.valueOf(expectedInstanceSeqNr),
         taskMoId,
         requestedInstanceId,
         opState,
         vmMoid,
         String.valueOf(requestInstanceRetryCounter),
         String.valueOf(fullSyncOngoing),
         this.operationId);
      return str;
   }

   private void checkInitialized() {
      if (!opState.isGreaterOrEqual(OpState.initialized)) {
         throw new IllegalStateException("Not initialized");
      }
   }

   private void checkStarted() {
      if (!opState.isGreaterOrEqual(OpState.started)) {
         throw new IllegalStateException("Not started");
      }
   }

   /**
    * Writes are serialized on stateSync, and each call replaces the state outright rather than
    * comparing it with the current one.
    */
   private void updateState(OpState state) {
      synchronized (stateSync) {
         this.opState = state;
      }
   }

   /**
    * Runs queued notifications in arrival order. A failing one is logged and the rest still run,
    * and the list is cleared even if iteration fails.
    */
   private void handleDeferredNotifications() {
      synchronized (deferredNotifications) {
         try {
            for (Runnable notification : deferredNotifications) {
               try {
                  notification.run();
               } catch (Exception e) {
                  log.error("Failed to handle deferred notification for sync operation:"
                        + SyncOperation.this.toString(), e);
               }
            }
         } finally {
            deferredNotifications.clear();
         }
      }
   }

   public void setOperationId(String operationId) {
      // Warns only when an existing id is replaced by a different value.
      if (this.operationId != null && !this.operationId.equals(operationId)) {
        log.warn("Updating existing sync operation id to " + operationId);
      }
      this.operationId = operationId;
   }

   /**
    * Periodically checks the progress and the health of a sync operation and reschedules itself
    * until an error is reported or the operation has completed.
    */
   static class ProgressLoop implements Runnable {

      final SyncOperation operation;
      /**
       * Highest progress pushed to the task so far; equal or lower readings are not reported
       * again.
       */
      Integer lastProgress;
      /**
       * Zero means no connection error has occurred since the last healthy poll.
       */
      long firstConnectionExceptionTime;

      ProgressLoop(SyncOperation operation) {
         this.operation = operation;
         this.lastProgress = 0;
      }

      @Override
      public void run() {
         // Stops rescheduling once the operation is pending cleanup or completed; earlier states,
         // including taskCompleted, keep polling.
         if (operation.opState.isGreaterOrEqual(SyncOperation.OpState.pendingCleanup)) {
            SyncOperation.log.trace("Exiting progress loop because the operation has already " +
                  "completed: " + operation.toString());
            return;
         }
         // Errors not handled below are reported through betterFault().
         try {
            Exception exceptionToReport = null;
            try {
               ProgressProvider.ProgressInfo progressInfo = operation.getProgressProvider().getProgress();
               SyncOperation.log.trace(progressInfo + " for sync operation: " + operation.toString());

               Integer currentProgress = progressInfo.getProgress();
               // Only increases are pushed, so readings of 10, 25 and 20 update the task at 10 and
               // 25 only.
               if (currentProgress != null && currentProgress > lastProgress) {
                  operation.updateTaskProgress(currentProgress);

                  // Progress events are written under the group lock, and only when an operationId
                  // has been set.
                  if (operation.operationId != null) {
                     java.lang.String lock = operation.lockManager.lock(operation.groupMoid);
                     try {
                        logProgressUpdatedEvent(currentProgress);
                     } finally {
                        operation.lockManager.release(lock);
                     }
                  }
                  lastProgress = currentProgress;
               }

               operation.setPrimaryReplicationState(progressInfo.getState());

               // Health is checked after the progress update, and a clean check also resets the
               // connection error timer.
               operation.checkHealth();
               firstConnectionExceptionTime = 0;
            } catch (DeltaAbortedException e) {
               SyncOperation.log.warn("Delta was aborted on primary for SyncOp:"
                     + operation.toString());
               // A retry that goes through keeps the loop running; once the limit is exceeded the
               // fault is reported.
               boolean retried = operation.retryRequestInstanceCreation(true);
               if (!retried) {
                  exceptionToReport = e;
               }
            } catch (SyncMonitoringAbortedFault e) {
               SyncOperation.log.warn("Sync monitoring was aborted on primary for SyncOp:"
                     + operation.toString());
               boolean retried = operation.retryRequestInstanceCreation(true);
               if (!retried) {
                  exceptionToReport = e;
               }
            } catch (StaleInstanceCreatedFault e) {
               SyncOperation.log.warn("Instance was created with sequence number less then expected for SyncOp:"
                                      + operation.toString());
               // The flag is cleared first so the next check does not fire again for the same
               // instance. This retry does not count toward the limit, and its result is ignored.
               operation.staleInstanceCreated = false;
               operation.retryRequestInstanceCreation(false);
            } catch (ConnectionException e) {
               // The first connection error starts a timer. With a toleration of 60000 ms, errors
               // within a minute of the first are ignored and the first one after that is
               // reported.
               if (firstConnectionExceptionTime == 0) {
                  firstConnectionExceptionTime = System.currentTimeMillis();
                  SyncOperation.log.warn("Got connection exception while checking sync progress within the toleration period. Ignoring.");
               } else if (System.currentTimeMillis() >
                  firstConnectionExceptionTime + operation.config.getConnectionErrorTolerationPeriod()) {
                  SyncOperation.log.error("Got connection exception while checking sync progress. Failing operation", e);
                  exceptionToReport = e;
               } else {
                  SyncOperation.log.warn("Got connection exception while checking sync progress within the toleration period. Ignoring.");
               }
            } catch (ReplicationVmFault e) {
               // rethrown so that the outer handler reports it through betterFault()
               throw e;
            } catch (Exception e) {
               // Any other error ends the loop.
               exceptionToReport = e;
            }

            // The error is either reported, which ends the loop, or the next check is scheduled.
            if (exceptionToReport != null) {
               operation.syncManager.notifySyncOperationError(operation, exceptionToReport);
            } else {
               operation.syncProgressExecutor.schedule(
                  this, operation.config.getProgressCheckInterval(), TimeUnit.MILLISECONDS);
            }
         } catch (Exception e) {
            // Exceptions that escape the inner handler, such as ReplicationVmFault or a failed
            // retry, are translated by betterFault and reported, and the loop stops.
            operation.syncManager.notifySyncOperationError(operation, operation.betterFault(e));
         }
      }

      @Transactional
      private void logProgressUpdatedEvent(int progress) {
         // The event carries the group's updated aggregate version, its destination site, its
         // event partition, the progress value and the operation id.
         PrimaryGroupEntity group = operation.primaryGroupRepo.find(operation.groupMoid);
         operation.eventService.logEvent(new PrimaryGroupSyncProgressUpdatedEvent(
            operation.groupMoid,
            group.updateAggregateVersion(),
            group.getDestinationSite().getUuid().toString(),
            group.getEventPartitionId(),
            progress,
            operation.operationId));
      }
   }
}
