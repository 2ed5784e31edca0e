/*
 * Implements the source side of a replication group on top of AbstractGroup, bound to one
 * destination site through destinationSiteUuid. Status, recovery and test-recovery changes from
 * the secondary side are written through versionedGroupStatusRepository, and follow-up work runs
 * only when the repository reports an update. A change to recovered stops VM property monitoring
 * and disables replication. Replication-server details fetched from the remote site are merged
 * into a shared HbrServerInfoEntity under two locks taken in order: the group lock, then a lock
 * keyed by server and destination site. Post-reverse-replication cleanup runs as a managed task
 * that unconfigures the group and can then unregister its VM.
 */
package com.vmware.hms.replication;
import com.vmware.hms.HmsException;
import com.vmware.hms.HmsTask;
import com.vmware.hms.HmsTaskManager;
import com.vmware.hms.NotInitializedException;
import com.vmware.hms.db.entities.BaseGroupInstanceEntity;
import com.vmware.hms.db.entities.DiskEntity;
import com.vmware.hms.db.entities.HbrServerInfoEntity;
import com.vmware.hms.db.entities.PrimaryGroupEntity;
import com.vmware.hms.db.entities.VirtualMachineEntity;
import com.vmware.hms.db.repository.HbrServerInfoRepository;
import com.vmware.hms.db.repository.PrimaryGroupInstanceRepository;
import com.vmware.hms.fault.FaultFactory;
import com.vmware.hms.net.HmsServerView;
import com.vmware.hms.replication.capabilities.ReplicationCapabilities;
import com.vmware.hms.replication.capabilities.VmodlCapabilitiesAdapter;
import com.vmware.hms.replication.issue.GroupConfigurationErrorIssueCalculator;
import com.vmware.hms.replication.issue.GroupIssueCalculatorContext;
import com.vmware.hms.replication.issue.GroupReplicationNotActiveIssueCalculator;
import com.vmware.hms.replication.issue.GroupReplicationPausedIssueCalculator;
import com.vmware.hms.replication.utils.ConfigHelper;
import com.vmware.hms.replication.utils.DiskIdent;
import com.vmware.hms.task.TaskRunnable;
import com.vmware.hms.util.GroupMoRef;
import com.vmware.hms.util.VcTaskMonitor;
import com.vmware.jvsl.sessions.net.PbmServerView;
import com.vmware.jvsl.sessions.net.VcServerView;
import com.vmware.jvsl.util.MoRef;
import com.vmware.vim.binding.hms.Group;
import com.vmware.vim.binding.hms.PrimaryGroup;
import com.vmware.vim.binding.hms.ReplicationCapabilitiesKeyedValue;
import com.vmware.vim.binding.hms.fault.HmsMethodFault;
import com.vmware.vim.binding.hms.remote.HbrServer;
import com.vmware.vim.binding.hms.remote.RemoteSite;
import com.vmware.vim.binding.hms.remote.fault.HmsServerNotRegistered;
import com.vmware.vim.binding.pbm.fault.PBMFault;
import com.vmware.vim.binding.pbm.profile.ProfileId;
import com.vmware.vim.binding.pbm.profile.ResourceTypeEnum;
import com.vmware.vim.binding.vim.TaskInfo;
import com.vmware.vim.binding.vim.vm.device.VirtualDisk;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.NotImplemented;
import com.vmware.vim.vmomi.core.Future;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Configurable;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * preConstruction makes Spring inject the autowired fields below before constructor code runs, so
 * constructors of subclasses may already use them.
 */
@Configurable(preConstruction = true)
public abstract class PrimaryGroupImpl<S extends Group.Spec> extends AbstractGroup<PrimaryGroupEntity> implements PrimaryGroup {

   protected static final Logger log;

   /**
    * Picks the RemoteSite asked for capabilities and is part of the replication-server lock token,
    * so the same server under two destination sites is locked separately.
    */
   protected final UUID destinationSiteUuid;

   @Autowired
   private HbrServerInfoRepository hbrServerInfoRepository;

	@Autowired
	private PrimaryGroupInstanceRepository groupInstanceInfoRepository;

   @Autowired
   protected HmsTaskManager taskManager;

   @Autowired
   private VmPropertyMonitor vmPropertyMonitor;

   @Autowired
   protected VmodlCapabilitiesAdapter vmodlCapsAdapter;

   /**
    * Pool on which mergeHbrServerEntityLocked runs once its server lock is held; the calling
    * thread blocks on the result.
    */
   @Autowired
   private @Qualifier("threadPool")
   Executor executor;

   private List<Group.ReverseReplicationInfo.ReverseReplicationDisk> getReplicatedVirtualDisks(Map<DiskIdent, VirtualDisk> vmDisks, VirtualMachineEntity vmEntity, ManagedObjectReference vmRef, PbmServerView pbm)
         throws PBMFault {
      List<Group.ReverseReplicationInfo.ReverseReplicationDisk> replicatedVirtualDisks = new ArrayList<>();
      for (DiskEntity diskEntity : vmEntity.getDisks()) {
         if (!diskEntity.isExcluded()) {
            DiskIdent hmsDisk = diskEntity.getIdent();
            VirtualDisk vmDisk = vmDisks.get(hmsDisk);
            if (vmDisk != null) {
               ProfileId profileId =
                     ConfigHelper.DiskUtils.getVmDiskProfileId(vmRef, vmDisk.getKey(), pbm, ResourceTypeEnum.STORAGE);
               Group.ReverseReplicationInfo.ReverseReplicationDisk rrDisk = new Group.ReverseReplicationInfo.ReverseReplicationDisk(vmDisk, profileId,
                     diskEntity.getContentId());
               replicatedVirtualDisks.add(rrDisk);
            } else {
               log.warn("A replicated disk '" + hmsDisk + "' was removed from VM '" + vmEntity.getVcVmMoId() + "' in group '"
                     + _getRef() + "'.");
            }
         }
      }
      return replicatedVirtualDisks;
   }

   private void deleteVmSnapshots(ManagedObjectReference vcVmRef) throws InterruptedException, ExecutionException, Exception {
      com.vmware.vim.binding.vim.VirtualMachine vcVmStub = getLocalVcUserView().createStub(com.vmware.vim.binding.vim.VirtualMachine.class, vcVmRef);
      log.info("Removing snapshots of VM '" + vcVmRef.getValue() + "' as part of reverse replication operation.");
      com.vmware.vim.binding.vim.TaskInfo ti = VcTaskMonitor.waitForCompletingTaskInfo(getLocalVcUserView(),
            vcVmStub.removeAllSnapshots(true), "Remove all snapshots for vm " + vcVmRef);
      if (ti.state != TaskInfo.State.success) {
         if (ti.getError() != null) {
            throw ti.getError();
         }
         throw FaultFactory.newHmsRuntimeFault("Can not remove VM snapshots");
      }
   }

   public void reverseConfigureReplication(Group.VmPair[] vms, Boolean removeSnapshots, Boolean unregisterOriginalVm, Future<ManagedObjectReference> f) {
      f.setException(new NotImplemented());
   }

   /**
    * Wraps the cleanup in a TaskRunnable that taskManager runs on the "configure" executor, and
    * its outcome or failure is delivered through f. The VM is unregistered only after the group's
    * unconfigure task has ended in success.
    */
   public void postReverseReplicationCleanup(boolean unregisterVm, Future<ManagedObjectReference> f) {
      TaskRunnable reverseReplicationCleanup = new TaskRunnable() {

         @Override public void go() throws Exception {
            try {
               // Reloads the group's persisted state so the unconfigure below works on current
               // data.
               loadPrimaryGroupTx();
               final HmsTask unconfigureTask = unconfigureSync(true, false, false, true);
               TaskInfo ti = unconfigureTask.buildInfo();
               // A failed unconfigure rethrows its own error when there is one, and otherwise a
               // runtime fault naming the group, so cleanup stops before touching the VM.
               if (ti.getState() != TaskInfo.State.success) {
                  if (ti.getError() != null) {
                     throw ti.getError();
                  }
                  throw FaultFactory.newHmsRuntimeFault("Can not unconfigure original group '" + _getRef() + "'.");
               }
               if (unregisterVm) {
                  unregisterReplicatedVm();
               }
               // Success is set only after every step has passed; any exception skips this line.
               task.setStateSuccess();
            } catch (Exception e) {
               // Logged with the group reference and rethrown so the task framework still records
               // the failure.
               log.error("Reverse replication cleanup failed for group '" + _getRef() + "'.", e);
               throw e;
            }
         }

         // Adds the group MoId and the unregisterVm flag to the base task description.
         @Override protected String getTaskInfo() {
            return new StringBuilder(super.getTaskInfo()).append("; groupMoId: ").append(_getRef().getValue())
                  .append("; unregisterVm: ").append(unregisterVm).toString();
         }
      };
      taskManager.runTaskBuilder(reverseReplicationCleanup).name("Prepare reverse replication").future(f)
            .executorId("configure").run();
   }

   /**
    * Fetches the server details over the network before taking the group lock, so the lock covers
    * only the local update. The lock is requested with a five-second limit and released in
    * finally, even when the merge throws.
    */
   public void refreshHbrServerInfo() throws InterruptedException, ExecutionException, HmsServerNotRegistered, NumberFormatException, NotInitializedException {
      HmsServerView hmsView = getRemoteHmsView(true);
      HbrServer.ExtendedInfo hbrInfo = ConfigHelper.getHbrServerInfo(GroupMoRef.toRemoteRef(_getRef()), hmsView);

		final String lockToken = lock(5L, TimeUnit.SECONDS);
		try {
			setHbrServerInfo(hbrInfo);
		} finally {
			lockManager.release(lockToken);
		}
   }

	@Transactional
	private void setHbrServerInfo(final HbrServer.ExtendedInfo hbrInfo) {
		HbrServerInfoEntity hbrSrvEntity = mergeHbrServerEntity(hbrInfo);
		entity.setHbrServerId(hbrSrvEntity.getId());
	}

	/**
	 * Serialises merges of the same server and destination site across groups: the merge runs on
	 * the thread pool under a lock named from both, with a 30-second limit. The caller blocks on
	 * the result, then re-reads the saved record by its UUID instead of returning the object built
	 * on the pool thread. A lock timeout, a failed merge or an interrupted wait all surface as a
	 * RuntimeException.
	 */
	protected HbrServerInfoEntity mergeHbrServerEntity(HbrServer.ExtendedInfo hbrInfo) {
		final String lockToken = HbrServerInfoEntity.createLockToken(hbrInfo, destinationSiteUuid.toString());
		final CompletableFuture<HbrServerInfoEntity> future = lockManager.asyncExecuteLocked(
			"PrimaryGroupImpl(" + lockToken + ")", lockToken,
			() -> mergeHbrServerEntityLocked(hbrInfo),
			executor, 30L, TimeUnit.SECONDS);
		
		try {
			final HbrServerInfoEntity info = future.get();
			return hbrServerInfoRepository.find(info.getUuid());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Transactional
	HbrServerInfoEntity mergeHbrServerEntityLocked(HbrServer.ExtendedInfo hbrInfo) {
		HbrServerInfoEntity hbrSrvEntity = hbrServerInfoRepository.find(hbrInfo.getId());
		if (hbrSrvEntity == null) {
			hbrSrvEntity = new HbrServerInfoEntity();
			hbrSrvEntity.setVersion(0);
			hbrSrvEntity.setId(hbrInfo.getId());
		}

		// sanity check
		if (hbrInfo.getVersion() < hbrSrvEntity.getVersion()) {
			return hbrSrvEntity;
		}

		hbrSrvEntity.setVersion(hbrInfo.getVersion());
		hbrSrvEntity.setDnsName(hbrInfo.getDnsName());
		hbrSrvEntity.setIpAddress(hbrInfo.getIpAddress());
		hbrSrvEntity.setPort(hbrInfo.getPort());
		// Uses the instance returned by save for the rest of the method.
		hbrSrvEntity = hbrServerInfoRepository.save(hbrSrvEntity);
		return hbrSrvEntity;
	}

	/**
	 * Uses only the group's first VM, so an empty VM list fails with an index exception. Any
	 * failure of the unregister call is rethrown wrapped in an ExecutionException.
	 */
	private void unregisterReplicatedVm() throws HmsException, ExecutionException {
      String vcVmMoid = ((VirtualMachineEntity) entity.getVirtualMachines().get(0)).getVcVmMoId();
      ManagedObjectReference vcVmRef = new MoRef(com.vmware.vim.binding.vim.VirtualMachine.class, vcVmMoid);
      VcServerView vcView = getLocalVcUserView();
      com.vmware.vim.binding.vim.VirtualMachine vcVmStub = vcView
            .createStub(com.vmware.vim.binding.vim.VirtualMachine.class, vcVmRef);
      try {
         log.debug("Unregistering vm " + vcVmMoid);
         vcVmStub.unregister();
      } catch (Exception e) {
         throw new ExecutionException(e);
      }
   }

   /**
    * Runs the base calculators first, then three group-level calculators into the same context.
    * Each is built from the group MoId, its name and a snapshot of the entity's current state, and
    * each is refreshed with the reference type.
    */
   @Override
   protected void runIssueCalculators(GroupIssueCalculatorContext issueCalculatorContext) {
      super.runIssueCalculators(issueCalculatorContext);
      GroupConfigurationErrorIssueCalculator configurationErrorIssueCalculator =
            new GroupConfigurationErrorIssueCalculator(issueCalculatorContext, _getRef().getValue(), entity.getName(), entity.getConfigurationState(), entity.getConfigurationError());
      configurationErrorIssueCalculator.refresh(_getRef().getType());

      GroupReplicationNotActiveIssueCalculator replicationNotActiveIssueCalculator =
            new GroupReplicationNotActiveIssueCalculator(issueCalculatorContext, _getRef().getValue(), entity.getName(), entity.getGroupStatus());
      replicationNotActiveIssueCalculator.refresh(_getRef().getType());

      GroupReplicationPausedIssueCalculator replicationPausedIssueCalculator =
            new GroupReplicationPausedIssueCalculator(issueCalculatorContext, _getRef().getValue(), entity.getName(), entity.getGroupStatus());
      replicationPausedIssueCalculator.refresh(_getRef().getType());
   }

   @Override
   BaseGroupInstanceEntity getLatestGroupInstance() {
   	return groupInstanceInfoRepository.findByGroupMoId(_getRef().getValue());
   }

   @Override
   @Transactional
   protected void doRefreshCurrentIssues() {
   	super.doRefreshCurrentIssues();
   }

   /**
    * Registers this group with the shared property monitor; stopVmMonitoring removes it again.
    */
   public void startVmMonitoring() throws HmsException {
      vmPropertyMonitor.startMonitoring(this);
   }

   public void stopVmMonitoring() throws HmsException {
      vmPropertyMonitor.stopMonitoring(this);
   }

   // must not fail
   public void onSecondaryGroupRecovered() {
      try {
         stopVmMonitoring();
      } catch (Exception e) {
         log.warn("Stopping VM property monitoring for group with MOID '" + _getRef().getValue() + "' failed.", e);
      }
      // disable replication
      try {
         disableReplicationAfterRecovery();
      } catch (Exception e) {
         log.error("disableReplicationAfterRecovery FAILED", e);
      }
   }

   /**
    * Recovery handling runs only when the repository accepts the new status and that status is
    * recovered; a status the repository does not apply triggers nothing.
    */
   public void secondaryGroupStatusChanged(final VersionedGroupStatus newStatus) {
      if (secondaryGroupStatusChangedTx(newStatus)) {
         if (Group.Status.recovered == newStatus.getStatus()) {
            onSecondaryGroupRecovered();
         }
      }
   }

   @Transactional
   public void secondaryGroupTestRecoveryStateChanged(final Group.TestRecovery.TestRecoveryState testRecoveryState, final Exception testRecoveryError) {
		if (versionedGroupStatusRepository.updateTestRecoveryState(_getRef().getValue(), 
			testRecoveryState, testRecoveryError)) {
	      behaviorLoggingService.logTestRecovery(testRecoveryState, testRecoveryError, _getRef().getValue(), 3);
		}
   }

   @Transactional(propagation=Propagation.MANDATORY)
   private void cleanupRecoveryVmNicEntities() {
      cleanupRecoveryVmNicEntities(_getRef().getValue());
   }

   @Transactional
   public void secondaryGroupRecoveryStateChanged(final Group.Recovery.RecoveryState recoveryState, final Exception recoveryError) {
		if (versionedGroupStatusRepository.updateRecoveryState(_getRef().getValue(), 
			recoveryState, recoveryError)) {
         if (recoveryState == Group.Recovery.RecoveryState.ready) {
            cleanupRecoveryVmNicEntities();
         }
      }
   }

   @Transactional
   private boolean secondaryGroupStatusChangedTx(final VersionedGroupStatus newStatus) {
      return versionedGroupStatusRepository.updateStatus(_getRef().getValue(), this, newStatus);
   }

   public void getNextInstanceSequenceNumber(Future<Long> f) {
      f.setException(new NotImplemented());
   }

   @Override
   @Transactional
   protected void clearDirtyFlagTx() {
      super.clearDirtyFlagTx();
   }

   public void setVmName(String vmMoRef, String name, Future<Void> _f) {
      _f.setException(new NotImplemented());
   }

   @Override
   public void setVmName(String vmMoRef, String name) throws HmsMethodFault {
      throw new NotImplemented();
   }

   public void setVmHardwareVersion(String vmMoRef, String hardwareVersion, Future<Void> _f) {
      _f.setException(new NotImplemented());
   }

   @Override
   public void setVmHardwareVersion(String vmMoRef, String hardwareVersion) throws HmsMethodFault {
      throw new NotImplemented();
   }

   public void setVmCpuCount(String vmMoRef, int cpuCount, Future<Void> _f) {
      _f.setException(new NotImplemented());
   }

   @Override
   public void setVmCpuCount(String vmMoRef, int cpuCount) throws HmsMethodFault {
      throw new NotImplemented();
   }

   public void setVmCoresPerSocketCount(String vmMoRef, int coresPerSocketCount, Future<Void> _f) {
      _f.setException(new NotImplemented());
   }

   @Override
   public void setVmCoresPerSocketCount(String vmMoRef, int coresPerSocketCount) throws HmsMethodFault {
      throw new NotImplemented();
   }

   public void setVmMemoryMb(String vmMoRef, int memoryMb, Future<Void> _f) {
      _f.setException(new NotImplemented());
   }

   @Override
   public void setVmMemoryMb(String vmMoRef, int memoryMb) throws HmsMethodFault {
      throw new NotImplemented();
   }

   @Override
   public void setVmNicMacs(String vmMoId, String[] nicMacs) throws HmsMethodFault {
      throw new NotImplemented();
   }

   public void setVmNicMacs(String vmMoId, String[] nicMacs, Future<Void> _f) {
      _f.setException(new NotImplemented());
   }

   @Override
   public ReplicationCapabilities getReplicationCapabilities() throws HmsServerNotRegistered {
      // Loads the VM entities first, because getVmEntities on the next line reads them.
      loadVms();
      List<? extends VirtualMachineEntity> vmEntities = getVmEntities();
      ManagedObjectReference[] vmMos = new ManagedObjectReference[1];
      vmMos[0] = new MoRef(com.vmware.vim.binding.vim.VirtualMachine.class, vmEntities.get(0).getVcVmMoId());
      RemoteSite remoteSite = siteManager.getRemoteSite(destinationSiteUuid);
      ReplicationCapabilitiesKeyedValue[] capsKeys = remoteSite.getVmReplicationCapabilities(vmMos);
      com.vmware.vim.binding.hms.ReplicationCapabilities vmodlCaps = capsKeys[0].getValue();
      ReplicationCapabilities caps = vmodlCapsAdapter.adaptForeignCapabilities(vmodlCaps);
      return caps;
   }
}
