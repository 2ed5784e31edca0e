/*
 * Abstract base for outgoing replication groups. The static factories choose the concrete subclass
 * from the kind of managed object id. The lifecycle hooks publish change records for the group and
 * its VMs against the replication manager's collections. Unconfigure wraps a PrimaryStopJob in a
 * task run by the task manager. Offline and online sync first ask the remote replica manager
 * whether the group is committed to an image, then hand the request to the sync manager. Offline
 * sync can first save the current disk CIDs on the group entity, and sync failures reach the
 * caller through the task future rather than as thrown exceptions.
 */
package com.vmware.hms.replication;
import com.vmware.hms.HmsEvent;
import com.vmware.hms.HmsException;
import com.vmware.hms.HmsTask;
import com.vmware.hms.HmsTaskManager;
import com.vmware.hms.NotInitializedException;
import com.vmware.hms.db.entities.BaseGroupInstanceEntity;
import com.vmware.hms.db.entities.DiskEntity;
import com.vmware.hms.db.entities.FaultEntity;
import com.vmware.hms.db.entities.GroupEntity;
import com.vmware.hms.db.entities.HbrServerInfoEntity;
import com.vmware.hms.db.entities.PrimaryGroupEntity;
import com.vmware.hms.db.entities.PrimaryVirtualMachineEntity;
import com.vmware.hms.db.entities.VcVmReplicationTagEntity;
import com.vmware.hms.db.entities.VirtualMachineEntity;
import com.vmware.hms.db.repository.HbrServerInfoRepository;
import com.vmware.hms.db.repository.IssueCalcRequestRepository;
import com.vmware.hms.db.repository.IssueRepository;
import com.vmware.hms.db.repository.PrimaryGroupExtendedInfoRepository;
import com.vmware.hms.db.repository.PrimaryGroupInstanceRepository;
import com.vmware.hms.db.repository.PrimaryGroupRepository;
import com.vmware.hms.db.repository.PrimaryGroupTabularInfoRepository;
import com.vmware.hms.db.repository.VcVmReplicationTagRepository;
import com.vmware.hms.event.Event;
import com.vmware.hms.event.EventService;
import com.vmware.hms.event.group.PrimaryGroupConfigurationStateUpdatedEvent;
import com.vmware.hms.event.group.PrimaryGroupPrimaryReplicationErrorUpdatedEvent;
import com.vmware.hms.event.group.VmNameChangedEvent;
import com.vmware.hms.event.group.VmPowerStateChangedEvent;
import com.vmware.hms.event.group.VmVirtualHardwareVersionChangedEvent;
import com.vmware.hms.fault.FaultFactory;
import com.vmware.hms.gateway.vc.VcGateway;
import com.vmware.hms.monitor.vm.VmConfigurationReplicationException;
import com.vmware.hms.monitor.vm.VmConfigurationReplicationFailedEvent;
import com.vmware.hms.net.HmsServer;
import com.vmware.hms.net.HmsServerView;
import com.vmware.hms.replication.capabilities.ReplicationCapabilities;
import com.vmware.hms.replication.capabilities.VmodlCapabilitiesAdapter;
import com.vmware.hms.replication.issue.GroupConfigurationErrorIssueCalculator;
import com.vmware.hms.replication.issue.GroupIssueCalculatorContext;
import com.vmware.hms.replication.issue.GroupReplicationNotActiveIssueCalculator;
import com.vmware.hms.replication.issue.GroupReplicationPausedIssueCalculator;
import com.vmware.hms.replication.sync.ReplicationSyncManager;
import com.vmware.hms.replication.sync.SyncOpConfig;
import com.vmware.hms.replication.utils.ConfigHelper;
import com.vmware.hms.replication.utils.DiskIdent;
import com.vmware.hms.replication.utils.DiskInfo;
import com.vmware.hms.task.TaskRunnable;
import com.vmware.hms.updates.ChangeRecord;
import com.vmware.hms.util.EventPoster;
import com.vmware.hms.util.ExceptionBuilder;
import com.vmware.hms.util.ExceptionGroupInfoBuilder;
import com.vmware.hms.util.GroupMoRef;
import com.vmware.hms.util.IdGenerator;
import com.vmware.hms.util.LocalVcMoRef;
import com.vmware.hms.util.ManagedEntityHelper;
import com.vmware.hms.util.ManagedObjectNameAndReference;
import com.vmware.hms.util.VcTaskMonitor;
import com.vmware.hms.vlsi.SynchronousFuture;
import com.vmware.jvsl.sessions.net.PbmServer;
import com.vmware.jvsl.sessions.net.PbmServerView;
import com.vmware.jvsl.sessions.net.VcServerView;
import com.vmware.jvsl.util.Exceptions;
import com.vmware.jvsl.util.MoRef;
import com.vmware.jvsl.util.PathHelper;
import com.vmware.jvsl.util.SslUtil;
import com.vmware.jvsl.util.StringUtil;
import com.vmware.jvsl.util.VimTaskMonitor;
import com.vmware.vim.binding.hms.DatastorePath;
import com.vmware.vim.binding.hms.Disk;
import com.vmware.vim.binding.hms.ExtendedDatastorePath;
import com.vmware.vim.binding.hms.Group;
import com.vmware.vim.binding.hms.GroupImage;
import com.vmware.vim.binding.hms.GroupStats;
import com.vmware.vim.binding.hms.OutgoingReplicationTabularInfo;
import com.vmware.vim.binding.hms.PrimaryGroup;
import com.vmware.vim.binding.hms.ProgressInfo;
import com.vmware.vim.binding.hms.ReplicaManager;
import com.vmware.vim.binding.hms.ReplicationCapabilitiesKeyedValue;
import com.vmware.vim.binding.hms.ReplicationManager;
import com.vmware.vim.binding.hms.ReplicationTabularInfo;
import com.vmware.vim.binding.hms.SecondaryGroup;
import com.vmware.vim.binding.hms.UpdatedDisk;
import com.vmware.vim.binding.hms.VirtualMachine;
import com.vmware.vim.binding.hms.fault.FaultToleranceUnsupportedFault;
import com.vmware.vim.binding.hms.fault.GroupCommittedToImage;
import com.vmware.vim.binding.hms.fault.GroupFullSyncFault;
import com.vmware.vim.binding.hms.fault.GroupMoveToFault;
import com.vmware.vim.binding.hms.fault.GroupNotConfiguredFault;
import com.vmware.vim.binding.hms.fault.HmsMethodFault;
import com.vmware.vim.binding.hms.fault.HmsRuntimeFault;
import com.vmware.vim.binding.hms.fault.InvalidGroupState;
import com.vmware.vim.binding.hms.fault.ReconfigureReplicationFault;
import com.vmware.vim.binding.hms.fault.VmFullSyncFault;
import com.vmware.vim.binding.hms.fault.VmMoveToFault;
import com.vmware.vim.binding.hms.fault.recovery.AlreadyRecoveredFault;
import com.vmware.vim.binding.hms.fault.recovery.OngoingRecoveryFault;
import com.vmware.vim.binding.hms.remote.ConnectionParams;
import com.vmware.vim.binding.hms.remote.HbrServer;
import com.vmware.vim.binding.hms.remote.RemoteSite;
import com.vmware.vim.binding.hms.remote.fault.HmsServerNotRegistered;
import com.vmware.vim.binding.pbm.fault.PBMFault;
import com.vmware.vim.binding.pbm.profile.ProfileId;
import com.vmware.vim.binding.pbm.profile.ResourceTypeEnum;
import com.vmware.vim.binding.vim.HbrManager;
import com.vmware.vim.binding.vim.Task;
import com.vmware.vim.binding.vim.TaskInfo;
import com.vmware.vim.binding.vim.encryption.CryptoKeyId;
import com.vmware.vim.binding.vim.encryption.KeyProviderId;
import com.vmware.vim.binding.vim.fault.InvalidState;
import com.vmware.vim.binding.vim.fault.ReplicationConfigFault;
import com.vmware.vim.binding.vim.fault.ReplicationDiskConfigFault;
import com.vmware.vim.binding.vim.fault.ReplicationVmConfigFault;
import com.vmware.vim.binding.vim.fault.ReplicationVmFault;
import com.vmware.vim.binding.vim.fault.TaskInProgress;
import com.vmware.vim.binding.vim.fault.VmConfigFault;
import com.vmware.vim.binding.vim.vm.ConfigInfo;
import com.vmware.vim.binding.vim.vm.ReplicationConfigSpec;
import com.vmware.vim.binding.vim.vm.device.VirtualDevice;
import com.vmware.vim.binding.vim.vm.device.VirtualDisk;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.MethodFault;
import com.vmware.vim.binding.vmodl.RuntimeFault;
import com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound;
import com.vmware.vim.binding.vmodl.fault.NotImplemented;
import com.vmware.vim.vmomi.core.Future;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Configurable;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * With preConstruction set, Spring fills the autowired fields before the constructor body runs, so
 * constructors and factories can already use the injected services.
 */
@Configurable(preConstruction = true)
public abstract class PrimaryGroupImpl<S extends Group.Spec> extends AbstractGroup<PrimaryGroupEntity> implements PrimaryGroup {

   protected static final Logger log = LoggerFactory.getLogger("hms.replication.primaryGroup");
   public static final Logger statusLog = LoggerFactory.getLogger("hms.replication.primaryGroup.status");
   private static final int REFRESH_HBR_SRV_INFO_LOCK_TIMEOUT = 5;
   public abstract void checkRemoteSiteConnectivity() throws Exception;

   /**
    * Set once by each constructor: from the caller's argument for a new group, or from the
    * entity's destination site for a stored one.
    */
   protected final UUID destinationSiteUuid;

   @Autowired
   private IssueRepository issueRepository;

   /**
    * The pause and resume workflows waiting for this group's status; secondaryGroupStatusChanged
    * tells them the new one.
    */
   @Autowired
   private PauseOrResumePrimaryWorkflowRepository pauseResumeWorkflowRepository;

   @Autowired
   protected PrimaryGroupRepository primaryGroupRepository;

   @Autowired
   private PrimaryGroupExtendedInfoRepository primaryGroupExtendedInfoRepository;

   @Autowired
   private PrimaryGroupTabularInfoRepository primaryGroupTabularInfoRepository;

   @Autowired
   private HbrServerInfoRepository hbrServerInfoRepository;

   @Autowired
   private IssueCalcRequestRepository issueCalcRequestRepository;

   @Autowired
   private PrimaryGroupInstanceRepository groupInstanceInfoRepository;

   @Autowired
   private VcVmReplicationTagRepository vcVmReplicationTagRepository;

   @Autowired
   protected HmsTaskManager taskManager;

   @Autowired
   EventService eventService;

   @Autowired
   private DatastoreInfoMap datastoreInfoMap;

   @Autowired
   protected ReplicationSyncManager syncManager;

   @Autowired
   protected SyncOpConfig syncOpConfig;

   @Autowired
   private GroupSpecValidator groupSpecValidator;

   @Autowired
   private VmPropertyMonitor vmPropertyMonitor;

   @Autowired
   protected VmodlCapabilitiesAdapter vmodlCapsAdapter;

   @Autowired
   protected ConfigFailureBannedList configFailureBannedList;

   @Autowired
   @Qualifier("threadPool")
   private Executor executor;

   /**
    * Used for a group built from an id. The entity is not set here; createExisting attaches it
    * afterwards.
    */
   protected PrimaryGroupImpl(String moValueOfThisGroup, UUID destinationSiteUuid) {
      super(PrimaryGroupEntity.class, moValueOfThisGroup);
      this.destinationSiteUuid = destinationSiteUuid;
   }

   /**
    * Builds the object around a stored entity. The reference made by the superclass is then given
    * type "HmsGroup" and the entity's mo value, so it matches the stored group.
    */
   protected PrimaryGroupImpl(PrimaryGroupEntity entity) throws Exception {
      super(PrimaryGroupEntity.class, "moidNotSet");
      _getRef().setType("HmsGroup");
      _getRef().setValue(entity.getMoValue());

      destinationSiteUuid = entity.getDestinationSite().getUuid();
      this.entity = entity;
   }

   /**
    * Only ids of type PrimaryVcGroup are accepted. Any other kind of id throws
    * IllegalArgumentException.
    */
   public static PrimaryGroupImpl create(String id, UUID destinationSiteUuid) {
      switch(IdGenerator.getManagedObjectIdType(id)) {
         case GROUP:
            return new PrimaryVcGroupImpl(id, destinationSiteUuid);
         default:
            throw new IllegalArgumentException("unexpected group id [" + id + "]");
      }
   }

   /**
    * Unlike create(entity), this goes through the id-based constructor and sets the entity field
    * only after the object exists. It throws the same IllegalArgumentException for unsupported
    * ids.
    */
   public static PrimaryGroupImpl createExisting(PrimaryGroupEntity entity) {
      UUID destSiteUuid = entity.getDestinationSite().getUuid();

      PrimaryGroupImpl group = create(entity.getMoValue(), destSiteUuid);
      group.entity = entity;

      return group;
   }

   /**
    * Creates the group object for an existing group entity.
    */
   public static PrimaryGroupImpl create(PrimaryGroupEntity entity) throws Exception {
      switch(IdGenerator.getManagedObjectIdType(entity.getMoValue())) {
         case GROUP:
            return new PrimaryVcGroupImpl(entity);
         default:
            throw new IllegalArgumentException("unexpected group id [" + entity.getMoValue() + "]");
      }
   }

   protected abstract TaskRunnable createReconfigureTask(
         S spec,
         Future<ManagedObjectReference> fTask, ReconfigureSettings settings);

   public abstract Group.VersionedStatus pauseSecondaryGroupRpoViolationReporting() throws Exception;

   public abstract Group.VersionedStatus resumeSecondaryGroupRpoViolationReporting() throws Exception;

   protected abstract void verifyRemoteSupportsHwVersion(String hwVersion) throws Exception;

   /**
    * Order matters: each VM is reported as created and as entering the replication manager's vms
    * collection before super.onCreate runs. Only after that is the group itself added to
    * outgoingReplications.
    */
   @Override
   public void onCreate() {
      List<? extends VirtualMachineEntity> vmEntities = getVmEntities();
      for (VirtualMachineEntity vmEntity : vmEntities) {
         String vmMoId = vmEntity.getMoValue();
         ManagedObjectReference vmRef = new MoRef(VirtualMachine.class, vmMoId);
         changeMonitor.onObjectChange(vmRef, ChangeRecord.ChangeType.create);
         changeMonitor.onCollectionChange(vmRef, ChangeRecord.CollectionChangeType.enter,
               new MoRef(ReplicationManager.class, "replication-manager"),
               ReplicationManager.Collections.vms.name());
      }
      super.onCreate();
      changeMonitor.onCollectionChange(_getRef(), ChangeRecord.CollectionChangeType.enter,
            new MoRef(ReplicationManager.class, "replication-manager"),
            ReplicationManager.Collections.outgoingReplications.name());
   }

   @Override
   public void onRemove() {
      // The group leaves outgoingReplications first. A failure to stop VM monitoring is only
      // logged, so super.onRemove always runs.
      changeMonitor.onCollectionChange(_getRef(), ChangeRecord.CollectionChangeType.leave,
            new MoRef(ReplicationManager.class, "replication-manager"),
            ReplicationManager.Collections.outgoingReplications.name());
      try {
         stopVmMonitoring();
      } catch (Exception e) {
         log.warn("Failed to stop vm monitoring for group " + _getRef().getValue(), e);
      }
      super.onRemove();
   }

   /**
    * Flags handed to createReconfigureTask. They are fixed at construction.
    */
   static class ReconfigureSettings {

      final boolean internalLocking;
      final boolean isAdminUser;
      final boolean validateSimpleSpecSettings;


      ReconfigureSettings(boolean internalLocking, boolean isAdminUser, boolean validateSpecSettings) {
         this.internalLocking = internalLocking;
         this.isAdminUser = isAdminUser;
         this.validateSimpleSpecSettings = validateSpecSettings;
      }

   }

   /**
    * Result of update rpo violation operation.
    */
   private static class UpdateRpoViolationResult {

      /**
       * RPO violation value stored on the entity before the current update, read just before it is
       * overwritten.
       */
      private final int lastRpoViolation;

      /**
       * Value just written as both current and last violation.
       */
      private final int newRpoViolation;

      /**
       * Moid of the group's first VM, captured inside the transaction so the event can later be
       * posted without reading the entity again.
       */
      private final String vcVmMoId;

      public UpdateRpoViolationResult(int lastRpoViolation, int newRpoViolation, String vcVmMoId) {
         this.lastRpoViolation = lastRpoViolation;
         this.newRpoViolation = newRpoViolation;
         this.vcVmMoId = vcVmMoId;
      }

      public int getLastRpoViolation() {
         return lastRpoViolation;
      }

      public int getNewRpoViolation() {
         return newRpoViolation;
      }

      public String getVcVmMoId() {
         return vcVmMoId;
      }
   }

   /**
    * The group properties which are cached on removal
    *
    * The properties are filled in a txn as part of removeFromDbTx.
    * They should be accessible outside the context of the txn.
    */
   private static class Properties {

      /**
       * Like the other fields, this is read from the entity before entity.removeFromDb runs, so
       * the value stays usable after the deleting transaction; the remove path itself reads only
       * childMos.
       */
      private boolean isHbrInfoFound;

      private UUID uuId;

      private String hbrUuid;

      private String groupId;

      /**
       * References of every VM in the group at removal time, used afterwards to send change
       * notifications.
       */
      private List<ManagedObjectReference> childMos;

      /**
       * Stores the list reference as given, without copying it.
       */
      Properties(boolean foundHbrInfo, UUID uuId, String hbrUuid, String groupId,
            List<ManagedObjectReference> childMos) {
         this.isHbrInfoFound = foundHbrInfo;
         this.uuId = uuId;
         this.hbrUuid = hbrUuid;
         this.groupId = groupId;
         this.childMos = childMos;
      }

   }

   /**
    * An immutable holder that carries the spec, one VM moid, the group name and the reprotect flag
    * from prepareEnableData to enableReplication.
    */
   private static class EnableReplicationData {
      private final ReplicationConfigSpec vmConfigSpecs;
      private final String vcVmMoIds;
      private final String groupName;
      private final boolean optimizeReprotect;

      public EnableReplicationData(ReplicationConfigSpec vmConfigSpecs, String vcVmMoIds, String groupName,
            boolean optimizeReprotect) {
         this.vmConfigSpecs = vmConfigSpecs;
         this.vcVmMoIds = vcVmMoIds;
         this.groupName = groupName;
         this.optimizeReprotect = optimizeReprotect;
      }

      public ReplicationConfigSpec getVmConfigSpecs() {
         return vmConfigSpecs;
      }

      public String getVcVmMoIds() {
         return vcVmMoIds;
      }

      public String getGroupName() {
         return groupName;
      }

      public boolean isOptimizeReprotect() {
         return optimizeReprotect;
      }
   }

   /**
    * Holds the object's monitor while the task is built and submitted. A null preserveReplicaDisks
    * means false. It always locks, never destroys, uses the user view, keeps the status check and
    * runs on executor "unconfigure"; the outcome is reported only through fStopTask.
    */
   public synchronized void unconfigure(Boolean preserveReplicaDisks, Future<ManagedObjectReference> fStopTask) {
      if (preserveReplicaDisks == null) {
         preserveReplicaDisks = false;
      }
      unconfigure(fStopTask, true, false, true, false, "unconfigure", preserveReplicaDisks);
   }

   /**
    * Same as the five-argument overload with preserveReplicaDisks set to false.
    */
   public HmsTask unconfigureSync(boolean performLocking, boolean destroy, boolean useUserView, boolean skipStatusCheck) {
      return unconfigureSync(performLocking, destroy, useUserView, skipStatusCheck, false);
   }


   public HmsTask unconfigureSync(boolean performLocking,
         boolean destroy,
         boolean useUserView,
         boolean skipStatusCheck,
         boolean preserveReplicaDisks) {
      // Submits with a SynchronousFuture and a null executor id. The returned HmsTask is the
      // handle for the caller.
      Future<ManagedObjectReference> fTask = new SynchronousFuture<>();
      return unconfigure(fTask, performLocking, destroy, useUserView, skipStatusCheck, null, preserveReplicaDisks);
   }


   public HmsTask unconfigure(Future<ManagedObjectReference> fTask,
         boolean performLocking,
         boolean destroy,
         boolean useUserView,
         boolean skipStatusCheck,
         String executorId,
         boolean preserveReplicaDisks) {
      // The VC view passed in is chosen by the negation of useUserView.
      TaskRunnable job = new PrimaryStopJob(this,
            performLocking,
            getLocalVcView(!useUserView), destroy, useUserView, skipStatusCheck, preserveReplicaDisks
      );
      // The task is targeted at the replicated VM reference, not at the group, and the job's task
      // object is returned after run() is called.
      taskManager.runTaskBuilder(job)
            .name("Unconfigure")
            .typeId("UnconfigureReplicationTask")
            .targetVcObject(safeGetReplicatedVmRef())
            .future(fTask)
            .executorId(executorId)
            .run();
      return job.getTask();
   }

   /**
    * Requests an offline sync of this group.
    *
    * @param optimizeReprotect : Whether the current disk CIDs should be stored first,
    *    so that the reprotect sync can be optimized with them.
    *
    * @param fSyncTask : The sync task future. Gets the fault if the request fails.
    */
   public void offlineSync(Boolean optimizeReprotect, Future<ManagedObjectReference> fSyncTask) {
      // Never throws. Any failure, including GroupCommittedToImage from the check below, is
      // unpacked by FaultFactory and set as the exception on fSyncTask.
      try {
         log.debug("offlineSync is called on group id " + _getRef().getValue() + " with optimized reprotect" +
               " mode: " + optimizeReprotect);

         verifyNotCommittedToImage();

         // A null optimizeReprotect is treated as false. The CIDs are saved before the sync is
         // requested, so they reflect the disks as they were beforehand.
         if (optimizeReprotect != null && optimizeReprotect) {
            // store the current disk CIDs for the optimized reprotect
            persistCids();
         }
         syncManager.requestOfflineSync(_getRef().getValue(), fSyncTask);
      } catch (Exception error) {
         log.error("Offline sync request failed for group:" + _getRef().getValue(), error);
         fSyncTask.setException(FaultFactory.unpackFault(error));
      }
   }

   @Transactional
   private void persistCids() {
      persistCidsBody(this);
   }

   /**
    * Gets content IDs for the disks of a group's VMs.
    *
    * @return Map between VM disk key and its CID
    */

   private Map<Integer, String> getCids() {
      loadPrimaryGroupTx();
      Map<Integer, String> contentIds = new HashMap<>();

      for (VirtualMachineEntity vmEntity : getVmEntities()) {
         Set<Integer> diskKeys = vmEntity.getDisks().stream().map(DiskEntity::getDeviceKey).collect(Collectors.toSet());

         log.debug("Getting CIDs for group " + _getRef().getValue() + " and VM (name: " +
               vmEntity.getName() + " vmId: " + vmEntity.getVcVmMoId() + ").");

         ManagedObjectReference vmMoRef = vmEntity.getInfo().getVm();
         com.vmware.vim.binding.vim.VirtualMachine vm =
               serverRegistry.getUserVcGateway().getVirtualMachine(vmMoRef);
         // Reloads the VM so the device list below is read fresh from the server.
         vm.reload();

         for (VirtualDevice vd : vm.getConfig().getHardware().getDevice()) {
            if (diskKeys.contains(vd.getKey())) {
               try {
                  String cid = ConfigHelper.DiskUtils.getDiskCid((VirtualDisk) vd);
                  log.debug("VM " + vmEntity.getVcVmMoId() + " disk key: " + vd.getKey() +
                        " CID: " + cid);
                  contentIds.put(vd.getKey(), cid);
               } catch (HmsException e) {
                  log.warn(e.getMessage(), e);
               }
            }
         }
      }

      return contentIds;
   }

   /**
    * Verifies that this group has not been committed to an image at the remote site.
    */
   public void verifyNotCommittedToImage() throws HmsMethodFault, InterruptedException, ExecutionException, NumberFormatException, NotInitializedException {
      // The remote replica manager is reached through a stub with the fixed id "replica-manager".
      // The group's reference is converted to its remote form before the lookup.
      HmsServerView destinationHmsServerView = getRemoteHmsView(true);
      ReplicaManager remoteReplicaManager = destinationHmsServerView.createStub(ReplicaManager.class,
            new MoRef(ReplicaManager.class, "replica-manager"));

      GroupImage groupImage = remoteReplicaManager.getGroupImage(GroupMoRef.toRemoteRef(_getRef()));
      // A missing image or a null committed flag counts as not committed. Only an explicit true
      // raises the fault, and its message names the group.
      Boolean isCommitted = groupImage != null ? groupImage.isCommitted() : null;
      if (isCommitted != null && isCommitted) {
         GroupCommittedToImage fault = new GroupCommittedToImage();
         String groupName = getGroupName();
         fault.setMessage("Group '" + groupName + "' has already been committed to an image.");
         throw fault;
      }
   }

   @Transactional(readOnly = true)
   private String getGroupName() {
      return getGroupNameBody(this);
   }

   /**
    * Same flow as offlineSync but without the optional CID step. Any failure, including a
    * committed image, is reported through fSyncTask instead of being thrown.
    */
   public void onlineSync(Future<ManagedObjectReference> fSyncTask) {
      try {
         verifyNotCommittedToImage();
         syncManager.requestOnlineSync(_getRef().getValue(), fSyncTask);
      } catch (Exception error) {
         log.error("Online sync request failed for group:" + _getRef().getValue(), error);
         fSyncTask.setException(FaultFactory.unpackFault(error));
      }
   }

   /**
    * Synchronized on the group so the entity's VM and disk lists are not changed by
    * setSecondaryConfig while they are being read.
    */
   public synchronized Collection<Group.IdSpec> getIdSpecsCollection() {
      return getIdSpecsCollection(entity);
   }

   /**
    * Builds one IdSpec per VM entity, in the entity's VM order, and one IdSpecDisk per disk, in
    * the disk order. Each VM's spec takes its replication id from the group entity's mo value, not
    * from the VM. A group with no VMs returns an empty list.
    */
   public static Collection<Group.IdSpec> getIdSpecsCollection(PrimaryGroupEntity entity) {
      List<Group.IdSpec> idSpecList = new ArrayList<>();
      for (VirtualMachineEntity vmEntity : entity.getVirtualMachines()) {
         Group.IdSpec idSpec = new Group.IdSpec();
         // Populate VM identity. This includes the VM-replicationId created
         // for replication configuration
         idSpec.setVmReplicationId(entity.getMoValue());
         // default not set
         idSpec.setVmInstanceUuid("unset");
         // The instance UUID set just above is always overwritten on the following line with the
         // entity's value.
         idSpec.setVmMoId(vmEntity.getVcVmMoId());
         idSpec.setVmInstanceUuid(vmEntity.getInstanceUuid());
         idSpec.setVmName(vmEntity.getName());
         idSpec.setVmVirtualHardwareVersion(vmEntity.getVirtualHardwareVersion());
         idSpec.setVmReplicationTag(vmEntity.getReplicationTag());

         // Populate disk identity
         Collection<Group.IdSpec.IdSpecDisk> diskIdSpecs = new LinkedList<Group.IdSpec.IdSpecDisk>();
         for (DiskEntity diskEntity : vmEntity.getDisks()) {
            Group.IdSpec.IdSpecDisk idSpecDisk = new Group.IdSpec.IdSpecDisk();
            // deviceKey is populated for both included and excluded disks
            idSpecDisk.key = diskEntity.getDeviceKey();
            idSpecDisk.sourceDiskUUID = diskEntity.getDiskUUID();
            // Only relevant for included disks
            if (!diskEntity.isExcluded()) {
               idSpecDisk.capacityInKB = diskEntity.getCapacityInKb();
               // DiskReplicationId. This includes the Disk-replicationId
               // created for replication configuration
               idSpecDisk.diskReplicationId = diskEntity.getReplicatedDiskId();
               // Populate sourceDiskFileName field
               idSpecDisk.sourceDiskFileName = diskEntity.getSourceDiskFileName();
               idSpecDisk.destinationDiskType = diskEntity.getDestinationDiskType();
               idSpecDisk.setAdapterType(diskEntity.getAdapterType());

               // A crypto key id is attached only when the disk has a key id. The provider is
               // added only when it is also present, so an encrypted disk without a provider id
               // gets a key id with no provider.
               if (diskEntity.getKeyId() != null) {
                  CryptoKeyId cryptoKeyId = new CryptoKeyId();
                  cryptoKeyId.setKeyId(diskEntity.getKeyId());
                  if (diskEntity.getProviderKeyId() != null) {
                     cryptoKeyId.setProviderId(new KeyProviderId(diskEntity.getProviderKeyId()));
                  }
                  idSpecDisk.setVmDiskKey(cryptoKeyId);
               }
            }

            diskIdSpecs.add(idSpecDisk);
         }
         // The LinkedList is copied into an array because the IdSpec stores disks as an array.
         idSpec.setDiskIdSpec(diskIdSpecs.toArray(new Group.IdSpec.IdSpecDisk[] {}));
         idSpecList.add(idSpec);
      }
      return idSpecList;
   }

   @Override
   public Group.IdSpec[] getIdSpecs() {
      // Copies the synchronized collection into an array. The lock is released before the copy,
      // but the copy works on a fresh list, not on the entity.
      return getIdSpecsCollection().toArray(new Group.IdSpec[] {});
   }

   /**
    * Copies the secondary site's placement and port onto the primary entity, then persists it.
    * When vms is non-null, every VM in the group must appear in vms by moid, and every included
    * disk must appear by device key. Otherwise an HmsException is thrown, persistPrimaryGroupTx is
    * not reached, and any earlier in-memory updates stay unpersisted.
    */
   public synchronized void setSecondaryConfig(final HbrServer.ExtendedInfo hbrServerInfo,
         final List<VirtualMachine.VcReplicationVmInfo> vms, final String eventPartitionId, final boolean reloadGroup)
         throws HmsException, InvalidState {
      // With reloadGroup true, loadPrimaryGroupTx(true) runs first, so the updates below are
      // applied to the freshly loaded entity.
      if (reloadGroup) {
         loadPrimaryGroupTx(true);
      }

      HbrServerInfoEntity hbrServerInfoEntity = mergeHbrServerEntity(hbrServerInfo);

      entity.setHbrServerInfo(hbrServerInfoEntity);

      Integer portInteger = hbrServerInfo.getReplicationTrafficPort();

      // A null port from the server info falls back to ReplicationPort.DEFAULT_TRAFFIC, so every
      // VM always gets a concrete destination port.
      int hmsVmsPort = portInteger != null ? portInteger.intValue() : ReplicationPort.DEFAULT_TRAFFIC.port();

      if (vms != null) {

         // Map of moid of the secondary VM to VM information
         Map<String, VirtualMachine.VcReplicationVmInfo> secondaryVmMap =
               new HashMap<String, VirtualMachine.VcReplicationVmInfo>();

         for (VirtualMachine.VcReplicationVmInfo hmsVm : vms) {
            // Keys by moid value. If two infos share a moid, the later one wins.
            secondaryVmMap.put(hmsVm.getVm().getValue(), hmsVm);
         }

         for (VirtualMachineEntity vmEntity : entity.getVirtualMachines()) {
            // Extra infos in vms that match no group VM are ignored. Only a group VM missing from
            // vms is an error.
            if (secondaryVmMap.containsKey(vmEntity.getVcVmMoId())) {
               VirtualMachine.VcReplicationVmInfo hmsVm = secondaryVmMap.get(vmEntity.getVcVmMoId());
               // Map of deviceKey of the secondary disk to the disk's
               // information
               Map<Integer, Disk> secondaryDiskMap = new HashMap<Integer, Disk>();
               // A VM info with null disks leaves the map empty. Any included disk then fails the
               // match and throws, while a VM whose disks are all excluded still passes.
               if (hmsVm.getDisks() != null) {
                  for (Disk hmsDisk : hmsVm.getDisks()) {
                     secondaryDiskMap.put(hmsDisk.getDeviceKey(), hmsDisk);
                  }
               }

               boolean vmChanged = false;
               for (DiskEntity diskEntity : vmEntity.getDisks()) {
                  // Excluded disks have no secondary counterpart, so they are skipped rather than
                  // treated as a mismatch.
                  if (diskEntity.isExcluded()) {
                     continue;
                  } else if (secondaryDiskMap.containsKey(diskEntity.getDeviceKey())) {
                     Disk secondaryDisk = secondaryDiskMap.get(diskEntity.getDeviceKey());
                     DatastorePath destinationPath = secondaryDisk.getDestination();
                     diskEntity.setDestinationDatastoreMoid(destinationPath.getDatastore().getValue());
                     diskEntity.setDestinationPath(destinationPath.getPath());

                     diskEntity.setDestinationDiskFileName(destinationPath.getFileName());

                     // Only an ExtendedDatastorePath can carry a datastore cluster, and the
                     // entity's cluster moid is set only when that cluster is non-null. An earlier
                     // value is never cleared here.
                     if (destinationPath instanceof ExtendedDatastorePath) {
                        ManagedObjectReference dsCluster = ((ExtendedDatastorePath) destinationPath).getDsCluster();
                        if (dsCluster != null) {
                           diskEntity.setDestinationDsClusterMoId(dsCluster.getValue());
                        }
                     }

                     diskEntity.setOfflineCopy(secondaryDisk.getUseOfflineCopy());

                     diskEntity.setDestinationDiskType(secondaryDisk.getVirtualDiskType());

                     // Any matched included disk marks the VM as changed, even if every copied
                     // value equals the old one, so a change record is posted for it.
                     vmChanged = true;

                  } else {
                     throw new HmsException("Primary and secondary disk configurations does not match");
                  }

               }

               DatastorePath hmsVmLocation = hmsVm.getConfigFileLocation();
               ManagedObjectReference hmsVmDatastoreRef = hmsVmLocation.getDatastore();
               String hmsVmDatastore = hmsVmDatastoreRef.getValue();
               String vmDatastore = vmEntity.getConfigFilesDatastoreMoid();
               // The config-file datastore and path are compared null-aware and updated one at a
               // time. Each real difference also marks the VM as changed.
               if (!StringUtil.equalStrings(vmDatastore, hmsVmDatastore)) {
                  vmEntity.setConfigFilesDatastoreMoid(hmsVmDatastore);
                  vmChanged = true;
               }

               String hmsVmPath = hmsVmLocation.getPath();
               String vmPath = vmEntity.getConfigFilesPath();
               if (!StringUtil.equalStrings(vmPath, hmsVmPath)) {
                  vmEntity.setConfigFilesPath(hmsVmPath);
                  vmChanged = true;
               }

               // The cast assumes every VM entity in a primary group is a
               // PrimaryVirtualMachineEntity. Any other subtype would throw a ClassCastException
               // here.
               PrimaryVirtualMachineEntity primaryVmEntity = (PrimaryVirtualMachineEntity) vmEntity;
               vmChanged |= updateVmEntityDestinationPort(primaryVmEntity, hmsVmsPort);

               // One update record per VM, whatever number of fields changed, tells the change
               // monitor that the VirtualMachine object needs refreshing.
               if (vmChanged) {
                  changeMonitor.onObjectChange(new MoRef(VirtualMachine.class, vmEntity.getMoValue()),
                        ChangeRecord.ChangeType.update);
               }
            } else {
               throw new HmsException("Primary and secondary VM configuration does not match");
            }
         }
      } else {
         // With no VM infos, only the destination port is refreshed. Disk and config-file
         // placement are left as they were.
         for (VirtualMachineEntity vmEntity : entity.getVirtualMachines()) {
            boolean vmChanged = false;
            PrimaryVirtualMachineEntity primaryVmEntity = (PrimaryVirtualMachineEntity) vmEntity;
            vmChanged = updateVmEntityDestinationPort(primaryVmEntity, hmsVmsPort);
            if (vmChanged) {
               changeMonitor.onObjectChange(new MoRef(VirtualMachine.class, vmEntity.getMoValue()),
                     ChangeRecord.ChangeType.update);
            }
         }
      }

      // The event partition id is written whether or not vms was given, and before the persist, so
      // it is saved along with the other changes.
      entity.setEventPartitionId(eventPartitionId);

      // Persist changes
      persistPrimaryGroupTx();
   }

   /**
    * Pulls the current HBR server info and VM infos from the remote side, then applies them with a
    * reload, so the local entity is refreshed before it is overwritten.
    */
   public void syncSourceSiteConfigFromTargetSite(String eventPartitionId) throws Exception {
      HbrServer.ExtendedInfo hbrInfo = getRemoteHbrInfo();
      List<VirtualMachine.VcReplicationVmInfo> remoteVmInfos = getRemoteVmInfos();
      setSecondaryConfig(hbrInfo, remoteVmInfos, eventPartitionId, true);
   }


   protected abstract HbrServer.ExtendedInfo getRemoteHbrInfo() throws InterruptedException, ExecutionException,
         HmsServerNotRegistered;


   protected abstract List<VirtualMachine.VcReplicationVmInfo> getRemoteVmInfos() throws HmsServerNotRegistered,
         NumberFormatException, InterruptedException, ExecutionException;

   /**
    * Writes the port only if it differs and reports whether it did. For example, an old port of 0
    * and a new port of 31031 returns true, while equal ports return false and leave the entity
    * untouched.
    */
   private boolean updateVmEntityDestinationPort(PrimaryVirtualMachineEntity vmEntity, int port) {
      boolean changed = false;
      int oldPort = vmEntity.getDestinationPort();
      if (oldPort != port) {
         vmEntity.setDestinationPort(port);
         changed = true;
      }
      return changed;
   }

   /**
    * Reloads the group and builds the spec from its first VM, whose optimizeReprotect flag decides
    * how the filter spec is built; a group with no VMs throws IndexOutOfBoundsException.
    */
   @Transactional(readOnly = true)
   private EnableReplicationData prepareEnableData() throws Exception {
      return prepareEnableDataBody(this);
   }

   /**
    * Enable replication for the group's VM.
    */
   public synchronized void enableReplication(final boolean isAdminView, Boolean isLwdEncryptionEnabled)
         throws Exception, ExecutionException {
      // Every throwable, checked or not, is funnelled to rethrow at the end, so callers see
      // whatever that helper produces rather than the raw throwable.
      try {
         EnableReplicationData enableReplicationData = prepareEnableData();

         VcGateway vcGateway = serverRegistry.getAdminVcGateway(isAdminView);
         VcServerView vcView = getLocalVcView(isAdminView);

         String vmMoId = enableReplicationData.getVcVmMoIds();
         MoRef vmRef = new MoRef(com.vmware.vim.binding.vim.VirtualMachine.class, vmMoId);
         ReplicationConfigSpec replicationSpec = enableReplicationData.getVmConfigSpecs();
         boolean optimizeReprotect = enableReplicationData.isOptimizeReprotect();
         // Apply the hbr filter configuration to enable replication for the VM
         ManagedObjectReference taskRef = vcGateway.applyHbrFilterConfiguration(vmRef, replicationSpec,
               optimizeReprotect, entity.isScaleOut());

         // Blocks until the VC task finishes, then branches on its final state.
         final TaskInfo resultInfo = VcTaskMonitor.waitForCompletingTaskInfo(vcView, taskRef,
               "Configure replication for vm " + vmMoId);

         if (resultInfo.getState() != TaskInfo.State.success) {
            log.error("Error enabling replication for VM moid: {}", vmMoId);
            Object error = resultInfo.getError();
            // A VmConfigFault is checked against the VM's FT info using the admin view. If FT is
            // configured, the error is wrapped as FaultToleranceUnsupportedFault with the original
            // fault as its cause. If the lookup itself fails, it is only logged and the original
            // fault is kept.
            if (error instanceof VmConfigFault) {
               try {
                  // If the VM has FT enabled, report a FaultToleranceUnsupportedFault instead.
                  com.vmware.vim.binding.vim.VirtualMachine vm = (com.vmware.vim.binding.vim.VirtualMachine) getLocalVcView(
                        true).createStub(com.vmware.vim.binding.vim.VirtualMachine.class,
                        new MoRef(com.vmware.vim.binding.vim.VirtualMachine.class, vmMoId));
                  if (vm.getConfig().getFtInfo() != null) {
                     FaultToleranceUnsupportedFault ftUnsupported = new FaultToleranceUnsupportedFault(null,
                           enableReplicationData.getGroupName(), vmMoId);
                     ftUnsupported.setFaultCause((Exception) error);
                     error = ftUnsupported;
                  }
               } catch (Exception e) {
                  log.warn("Could not determine if FaultTolerance is enabled for vm: " + vmMoId, e);
               }
            }
            log.debug("Task " + taskRef.getValue() + " failed.", (Throwable) error);
            // The task's error object, possibly replaced by the FT fault, is thrown as is and
            // reaches the outer catch.
            throw (Throwable) error;
         } else {
            log.debug("Successfully enabled replication for VM " + vmMoId);
            // The success event is always posted through the admin view, even when the task ran
            // under the user view.
            VcServerView vcAdminView = getLocalVcView(true);
            ReplicationConfiguredEvent event = new ReplicationConfiguredEvent();
            event.setManagedObject(new MoRef(com.vmware.vim.binding.vim.VirtualMachine.class, vmMoId));
            EventPoster.getInstance().postEvent(vcAdminView, event);
         }
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   /**
    * Asks HbrManager for the first replicated VM's config and treats any successful read as
    * enabled. A ReplicationVmConfigFault with reason replicationNotEnabled means disabled, and
    * every other fault propagates.
    */
   public boolean isReplicationEnabledInHbr() throws ReplicationVmConfigFault, ReplicationDiskConfigFault,
         ReplicationConfigFault, InvalidState {

      ManagedObjectReference vmRef = safeGetReplicatedVmRef();
      VcServerView vcView = getLocalVcView(true);
      HbrManager hbrManager = vcView.getHbrManager();

      boolean enabled = false;

      try {
         hbrManager.retrieveReplicationConfig(vmRef);
         enabled = true;
      } catch (ReplicationVmConfigFault e) {
         if (ReplicationVmConfigFault.ReasonForFault.replicationNotEnabled.toString().equals(e.getReason())) {
            enabled = false;
         } else {
            throw e;
         }
      }

      return enabled;
   }

   /**
    * The VM names by moid map serves two purposes: its keys are the VMs to disable, and its values
    * name the VMs in cleaned-up events. useUserView picks the view used for disabling, while
    * events always go through the admin view.
    */
   private void disableReplicationInternal(Map<String, String> vcVmNamesByMoId, boolean useUserView) throws Exception {
      List<String> vmsToFireUnconfigureEventFor = new ArrayList<String>();
      List<String> vmsToFireCleanUpEventFor = new ArrayList<String>();

      // The keys are copied into a list before disabling, so the static helper walks a fixed
      // snapshot.
      List<String> vcVmMoIds = new ArrayList<String>(vcVmNamesByMoId.keySet());

      VcServerView vcView = getLocalVcView(!useUserView);

      // Disable replication on the VMs.
      disableReplication(vcVmMoIds, vcView, vmsToFireUnconfigureEventFor, vmsToFireCleanUpEventFor);

      VcServerView vcAdminView = getLocalVcView(true);

      // Fire the events for the ones that have been successfully un-configured.
      for (String vcVmMoId : vmsToFireUnconfigureEventFor) {
         ReplicationUnconfiguredEvent event = new ReplicationUnconfiguredEvent();
         event.setManagedObject(new MoRef(com.vmware.vim.binding.vim.VirtualMachine.class, vcVmMoId));
         EventPoster.getInstance().postEvent(vcAdminView, event);
      }

      // Fire the events for the ones that need cleanup.
      for (String vcVmMoId : vmsToFireCleanUpEventFor) {
         String vmName = vcVmNamesByMoId.get(vcVmMoId);
         String vm = vmName + " (" + vcVmMoId + ")";
         ReplicationCleanedUpEvent event = new ReplicationCleanedUpEvent(vm);
         EventPoster.getInstance().postEvent(vcAdminView, event);
      }
   }


   private Map<String, String> getVcVmNamesByMoId() {
      return ConfigHelper.getInstance().getVcVmNamesByMoId(entity.getVirtualMachines());
   }

   /**
    * This method disables replication on all the replicated VMs contained in
    * the group.
    *
    * @param useUserView whether to use the user VC view instead of the admin view
    */
   public synchronized void disableReplication(boolean useUserView) throws Exception {
      disableReplicationInternal(getVcVmNamesByMoId(), useUserView);
   }

   /**
    * For each moid, reads the replication config. A VM whose reason is replicationNotEnabled, or a
    * VM missing from inventory, is skipped and added to vmsNotReplicated. Any other read failure
    * is logged and thrown, which stops the loop. VMs already disabled stay disabled.
    */
   public static void disableReplication(final Collection<String> vcVmMoIds, final VcServerView vcView,
         final Collection<String> vmsUnconfigured, final Collection<String> vmsNotReplicated) throws Exception {
      for (String vcVmMoId : vcVmMoIds) {
         MoRef vmRef = new MoRef(com.vmware.vim.binding.vim.VirtualMachine.class, vcVmMoId);
         // The HbrManager is fetched from the view on each pass, so every VM uses the same view.
         HbrManager hbrManager = vcView.getHbrManager();
         ReplicationConfigSpec configSpec = null;
         try {
            // Read the current replication configuration of the VM.
            configSpec = hbrManager.retrieveReplicationConfig(vmRef);
         } catch (ReplicationVmConfigFault e) {
            String replicationNotEnabledReason = ReplicationVmConfigFault.ReasonForFault.replicationNotEnabled.name();
            if (replicationNotEnabledReason.equals(e.getReason())) {
               log.warn("Skipping virtual machine " + vcVmMoId + " while stopping replication, "
                     + "VM is not enabled for replication. ");
            } else {
               Exceptions.logAsErrorAndThrow(log,
                     " Cannot read replication status for virtual machine " + vcVmMoId, e);
            }
         } catch (ManagedObjectNotFound objNotFound) {
            log.warn("Skipping virtual machine " + vcVmMoId + " while stopping replication, "
                  + "VM is not found in VC inventory. ");
         } catch (Exception e) {
            Exceptions.logAsErrorAndThrow(log,
                  " Cannot read replication status for virtual machine " + vcVmMoId, e);
         }

         // Three outcomes: a null spec goes to vmsNotReplicated; a valid id that is not dormant is
         // disabled, waited on, and goes to vmsUnconfigured; a spec with an invalid id or a
         // dormant one goes to neither list and gets no event.
         if (configSpec != null) {
            String vmReplicationId = configSpec.getVmReplicationId();
            // Count this as unconfigured only if the replicationId pattern
            // matches and it is not a dormant replication.
            if (IdGenerator.isReplicationIdValid(vmReplicationId) && !ConfigHelper.isDormantReplication(configSpec)) {
               ManagedObjectReference disableReplicationTaskMor = hbrManager.disableReplication(vmRef);

               // Waits for each disable task before moving to the next VM, so VMs are disabled one
               // after another.
               VcTaskMonitor.waitForTask(vcView, disableReplicationTaskMor, "Disable replication for " + vmRef);
               vmsUnconfigured.add(vcVmMoId);
            }
         } else {
            vmsNotReplicated.add(vcVmMoId);
         }
      }
   }

   /**
    * Starts from the entity's own filter spec. Only when optimizeReprotect is true is the
    * generation replaced with the live one.
    */
   private ReplicationConfigSpec buildHbrFilterSpec(boolean optimizeReprotect) throws ReplicationConfigFault,
         InvalidState {
      ReplicationConfigSpec spec = entity.buildHbrFilterSpec();

      if (optimizeReprotect) {
         spec = updateHbrFilterOptimizeReprotectSpec(spec);
      }

      return spec;
   }

   /**
    * Reads the first VM's current config through the user view and copies its generation into the
    * new spec. The spec is changed in place, and the same object is returned.
    */
   private ReplicationConfigSpec updateHbrFilterOptimizeReprotectSpec(ReplicationConfigSpec spec)
         throws ReplicationConfigFault, InvalidState {
      // Get the moID of replicated VM.
      MoRef vmRef = new MoRef(com.vmware.vim.binding.vim.VirtualMachine.class, entity.getVirtualMachines().get(0)
            .getVcVmMoId());
      ReplicationConfigSpec dormantReplicationSpec = getLocalVcUserView().getHbrManager().retrieveReplicationConfig(
            vmRef);

      spec.setGeneration(dormantReplicationSpec.getGeneration());

      return spec;
   }

   /**
    * MANDATORY propagation means the caller must already hold a transaction, or Spring refuses the
    * call. The entity must already be loaded: the new spec is validated against its stored VMs,
    * destination disk types and spec version.
    */
   @Transactional(propagation=Propagation.MANDATORY)
   public void validateReconfigSpec(Group.VcReplicationSpec configSpec,
         ReconfigureSettings reconfigureSettings)
         throws HmsException, GroupNotConfiguredFault {
      validateReconfigSpecBody(this, configSpec, reconfigureSettings);
   }


   public void validateVmDatastores(Group.VcReplicationSpec spec)
         throws ReconfigureReplicationFault {

      // Only the first VM of the spec is inspected, so the spec must hold at least one VM.
      VirtualMachine.VcReplicationVmSpec vmSpec = spec.getVms()[0];
      Set<String> vmDatastoreMoIds =
            groupSpecValidator.getDisabledVmDatastoresMoIds(vmSpec);
      // Null and an empty set both mean no disabled datastore, and the method returns quietly.
      // Otherwise the logged and thrown fault carries the group's name and moid; for example a set
      // holding ds-12 ends the message with "disabled datastore(s) '[ds-12]'".
      if (vmDatastoreMoIds != null && vmDatastoreMoIds.size() > 0) {
         String faultMsg =
               new StringBuilder()
                     .append("Failed to reconfigure replication for vm '")
                     .append(vmSpec.getVm())
                     .append("' due to disabled datastore(s) '")
                     .append(vmDatastoreMoIds).append("'").toString();
         log.error(faultMsg);
         throw new ReconfigureReplicationFault(faultMsg,
               entity.getName(), entity.getMoValue());
      }
   }


   public UUID getDestinationSiteUuid() {
      return destinationSiteUuid;
   }

   @Override
   public void reconfigure(Group.Spec spec, Future<ManagedObjectReference> fTask) {
      // User-facing entry point: it passes true for internalLocking and false for isAdminUser, and
      // discards the returned HmsTask because the outcome reaches the caller through fTask.
      reconfigureInternal((S) spec, fTask, true, false);
   }

   /**
    * rollbackFor makes throwing this checked fault mark the transaction for rollback. The fault is
    * thrown only when the stored group status is recovered.
    */
   @Transactional(readOnly = true, rollbackFor = AlreadyRecoveredFault.class)
   public void checkNotRecovered() throws AlreadyRecoveredFault {
      checkNotRecoveredBody(this);
   }

   /**
    * Throws OngoingRecoveryFault when the stored group status is recovering; a group with no
    * stored entity passes.
    */
   @Transactional(readOnly = true, rollbackFor = OngoingRecoveryFault.class)
   public void checkNotRecovering() throws AlreadyRecoveredFault, OngoingRecoveryFault {
      checkNotRecoveringBody(this);
   }

   /**
    * Recovered is checked before recovering, so a group matching both reports
    * AlreadyRecoveredFault. Each check reads the stored entity on its own.
    */
   @Transactional(readOnly = true)
   public void checkStateForReconfiguration() throws AlreadyRecoveredFault, OngoingRecoveryFault {
      checkStateForReconfigurationBody(this);
   }

   /**
    * patchVcSpec works on the caller's spec object before the workflow is built from it. The task
    * is queued on the "reconfigure" executor and returned at once, with the replicated VM as its
    * target object.
    */
   public HmsTask reconfigureInternal(S spec, Future<ManagedObjectReference> fTask,
         boolean internalLocking, boolean isAdminUser) {
      ConfigHelper.patchVcSpec((Group.VcReplicationSpec) spec);

      TaskRunnable task = new AggregateReconfigureWorkflow((Group.VcReplicationSpec) spec, _getRef()
            .getValue(), getGroupName(), isAdminUser);
      return taskManager.runTaskBuilder(task)
            .name("Reconfigure")
            .typeId("ReconfigureReplicationTask")
            .targetVcObject(safeGetReplicatedVmRef())
            .future(fTask)
            .executorId("reconfigure")
            .run();
   }

   /**
    * Unlike reconfigureInternal, this hands the task built by createReconfigureTask to
    * runSyncTransientTask with a null future, so no caller future is completed. Exceptions from
    * that run propagate to the caller. The debug line logs the whole spec as formatted by
    * ConfigHelper.Strings.
    */
   public void doReconfigure(Group.VcReplicationSpec spec, ReconfigureSettings reconfigureSettings)
         throws Exception {
      String groupMoId = _getRef().getValue();
      log.debug(new StringBuilder().append("Reconfigure for group ").append(groupMoId)
            .append(" called with ")
            .append(ConfigHelper.Strings.getInstance().toString(spec)).toString());
      HmsTaskManager.runSyncTransientTask(createReconfigureTask((S) spec, null,
            reconfigureSettings));
   }

   @Override
   public void moveTo(final ManagedObjectReference newHbrServer,
         Future<ManagedObjectReference> fMoveToTask) {
      // The task body reloads the entity, takes the group lock with a 10 second limit, and then
      // switches servers, reading the LWD encryption flag from the freshly loaded entity. The
      // finally block returns the token to lockManager whatever the switch does.
      final TaskRunnable moveGroupTask = new TaskRunnable() {

         @Override
         public void go() {
            log.info("'Move group' task created successfully for group "
                  + _getRef().getValue());
            loadPrimaryGroupTx();
            String lockToken = null;
            try {
               lockToken = lock(10L, TimeUnit.SECONDS);
               switchTargetSiteHbrServerAndReconfigureLocalSiteHbrFilterWithTask(newHbrServer, task, false,
                     entity.getLwdEncryption());
            } finally {
               lockManager.release(lockToken);
            }
         }

         // Adds the group moid and the requested server to the task description.
         @Override
         protected String getTaskInfo() {
            return new StringBuilder(super.getTaskInfo())
                  .append("; groupMoId: ").append(_getRef().getValue())
                  .append("; newHbrServer: ").append(newHbrServer)
                  .toString();
         }
      };
      // Queued on the "move-to" executor; fMoveToTask receives the task reference.
      taskManager.runTaskBuilder(moveGroupTask)
            .name("Move group")
            .typeId("MoveToVrServerTask")
            .targetVcObject(safeGetReplicatedVmRef())
            .future(fMoveToTask)
            .executorId("move-to")
            .run();
   }

   /**
    * The order is fixed: the destination must already use the new server before the sync step
    * runs, because that step reads back whichever server the remote group reports. A null taskId
    * is forwarded as is to the remote move.
    */
   @Transactional(rollbackFor = Exception.class)
   private List<ManagedObjectNameAndReference> switchTargetSiteHbrServerAndReconfigureLocalSiteHbrFilter(
            ManagedObjectReference newHbrServer, String taskId,
            boolean isAdminView, boolean useLwdEncryption) throws Exception {
      return switchTargetSiteHbrServerAndReconfigureLocalSiteHbrFilterBody(this, newHbrServer, taskId, isAdminView, useLwdEncryption);
   }

   /*
    * Updates source site VmDatastoreInfo with setHbrServerAndUser, updates
    * the MSCS info' cached view on the source site and reconfigures the
    * filter that targeting the local site
    */
   public void syncSourceSiteConfigFromTargetSiteAndReconfigureHbrFilterWithTask(
         HmsTask task, boolean useLwdEncryption) {
      // Handles success and failure the same way as
      // switchTargetSiteHbrServerAndReconfigureLocalSiteHbrFilterWithTask. It skips the remote
      // switch and the recovered and recovering checks, so it only realigns the local side with
      // the server the destination already uses.
      task.setStateRunning();
      try {
         List<ManagedObjectNameAndReference> failedVms =
               syncSourceSiteConfigFromTargetSiteAndReconfigureHbrFilter(useLwdEncryption);
         // A non-empty list means some VMs failed while the call itself returned. The task then
         // fails with a VmMoveToFault whose message lists the names as joined by ConfigHelper.
         if (!failedVms.isEmpty()) {
            String failedVmNames = ConfigHelper.getVmNamesListAsString(failedVms);
            String message =
                  new StringBuilder().append(
                        "Move replication group failed for virtual machines: ")
                        .append(failedVmNames).append(".").toString();
            VmMoveToFault fault = new VmMoveToFault(null, failedVmNames);
            fault.setMessage(message);
            setTaskFailed(fault, task);
         }
         else {
            task.setStateSuccess();
         }
      }
      catch (Exception ex) {
         String message = "Unable to move replication group to a new VR Server.";
         log.error(message, ex);
         // Any thrown exception is wrapped, as the cause, in a GroupMoveToFault built by
         // FaultFactory.
         HmsMethodFault fault =
               FaultFactory.newMethodFault(GroupMoveToFault.class,
                     message, ex);
         // Persisting the failed state can itself throw; that is only logged, so this method never
         // throws to its caller.
         try {
            setTaskFailed(fault, task);
         }
         catch (Exception e) {
            log.error("Could not persist HmsTask.", e);
         }
      }
   }

   /*
    * Updates the source site from the target site's HBR server and VM placement, then
    * reconfigures the filter that targets the local site
    */
   @Transactional(rollbackFor = Exception.class)
   private List<ManagedObjectNameAndReference> syncSourceSiteConfigFromTargetSiteAndReconfigureHbrFilter(
         final boolean useLwdEncryption) throws Exception {
      return syncSourceSiteConfigFromTargetSiteAndReconfigureHbrFilterBody(this, useLwdEncryption);
   }

   /*
    * Reconfigures the filter that targeting the local site
    */
   @Transactional(rollbackFor = Exception.class)
   private List<ManagedObjectNameAndReference> reconfigureHbrFilter(
         HbrServerInfoEntity targetHbrServerEntity,
         final boolean useLwdEcryption) throws Exception {
      return reconfigureHbrFilterBody(this, targetHbrServerEntity, useLwdEcryption);
   }

   /**
    * Runs the full move under an existing task: mark it running, reject recovered or recovering
    * groups, switch the remote server with the task's moid as taskId, then sync the local side.
    * Exceptions from any step, including the state checks, end as a GroupMoveToFault on the task,
    * and partial VM failures end as a VmMoveToFault.
    */
   public void switchTargetSiteHbrServerAndReconfigureLocalSiteHbrFilterWithTask(
         ManagedObjectReference newHbrServer, HmsTask task,
         boolean isAdminView, boolean useLwdEncryption) {
      try {
         task.setStateRunning();
         checkNotRecovered();
         checkNotRecovering();
         List<ManagedObjectNameAndReference> failedVms =
               switchTargetSiteHbrServerAndReconfigureLocalSiteHbrFilter(newHbrServer,
                     task._getRef().getValue(), isAdminView, useLwdEncryption);
         if (!failedVms.isEmpty()) {
            String failedVmNames = ConfigHelper.getVmNamesListAsString(failedVms);
            String message =
                  new StringBuilder().append(
                        "Move replication group failed for virtual machines: ")
                        .append(failedVmNames).append(".").toString();
            VmMoveToFault fault = new VmMoveToFault(null, failedVmNames);
            fault.setMessage(message);
            setTaskFailed(fault, task);
         }
         else {
            task.setStateSuccess();
         }
      }
      catch (Exception ex) {
         String message = "Unable to move replication group to a new VR Server.";
         log.error(message, ex);
         HmsMethodFault fault =
               FaultFactory.newMethodFault(GroupMoveToFault.class,
                     message, ex);
         try {
            setTaskFailed(fault, task);
         }
         catch (Exception e) {
            log.error("Could not persist HmsTask.", e);
         }
      }
   }

   /**
    * Task-less variant. It reloads the entity to read the encryption flag, passes a null taskId,
    * and reports partial VM failures by throwing VmMoveToFault instead of marking a task; other
    * exceptions propagate unchanged.
    */
   public void switchTargetSiteHbrServerAndReconfigureLocalSiteHbrFilter(
         ManagedObjectReference newHbrServer, boolean isAdminView)
         throws Exception {
      loadPrimaryGroupTx();

      List<ManagedObjectNameAndReference> failedVms =
            switchTargetSiteHbrServerAndReconfigureLocalSiteHbrFilter(newHbrServer,
                  null, isAdminView,
                  entity.getLwdEncryption());
      if (!failedVms.isEmpty()) {
         String failedVmNames = ConfigHelper.getVmNamesListAsString(failedVms);
         String message =
               new StringBuilder().append(
                     "Move replication group failed for virtual machines: ")
                     .append(failedVmNames).append(".").toString();
         VmMoveToFault fault = new VmMoveToFault(null, failedVmNames);
         fault.setMessage(message);
         throw fault;
      }
   }

   /**
    * Records the failure on the task first, then on the local group, then on the destination.
    */
   private void setTaskFailed(HmsMethodFault fault, HmsTask task) throws InvalidState {
      task.setStateError(fault);
      // The Object cast lets the compiler accept the instanceof test against the declared type. An
      // invalid group state, either direct or as the cause, stops after the task error and leaves
      // the group's configuration state alone.
      if ((Object) fault instanceof InvalidGroupState ||
            fault.getFaultCause() instanceof InvalidGroupState) {
         // If the failure is caused by invalid group state, we don't
         // have to do anything else.
         return;
      }
      // The local state becomes error first, and the version it returns is sent with the remote
      // update.
      long primaryGroupVersion = setConfigurationStateAndErrorTx(
            Group.CommonInfo.ConfigurationState.error, fault);
      Group.VersionedStatus newStatus = null;
      // A remote failure is only logged; the task and the local state remain in error.
      try {
         newStatus =  getUserRemoteGroup()
            .remoteSetConfigurationState(
               new Group.VersionedConfigurationState(
                     Group.CommonInfo.ConfigurationState.error.name(), primaryGroupVersion),
                     fault);
      }
      catch (Exception e) {
         log.error("Unable to update to error state at remote site for group "
               + _getRef().getValue(), e);
      }
      // A status returned by the remote side is applied locally; nothing is applied when the
      // remote call failed.
      if (newStatus != null) {
         secondaryGroupStatusChanged(new VersionedGroupStatus(newStatus));
      }
   }

   /**
    * Switches the target HBR server of the group.
    *
    * @param newHbrServer
    *           the HBR server to use; can be null to scale out the group.
    * @param scaleOut
    *           scale out/in the group. scaleOut == null leaves the scale out
    *           mode unchanged; scaleOut == true activates the scale out;
    *           scaleOut == false deactivates the scale out.
    * @param taskId
    *           new taskId if task is already created; otherwise
    *           <code>null</code>
    * @throws Exception
    */
   public void switchTargetSiteHbrServer(ManagedObjectReference newHbrServer,
         Boolean scaleOut, String taskId,
         boolean isAdminView) throws Exception {
      // The stub addresses the remote counterpart of this group: the local ref is turned into a
      // secondary ref and then into its remote form.
      HmsServerView destinationHmsServerView = getRemoteHmsView(isAdminView);

      SecondaryGroup remoteGroup = (SecondaryGroup) destinationHmsServerView.createStub(
            SecondaryGroup.class,
            GroupMoRef.toRemoteRef(GroupMoRef.makeSecondaryGroupRef(_getRef())));

      ManagedObjectReference remoteMoveToTaskRef;
      // A given server means a plain move. With no server, the remote side picks one through
      // autoAssignHbrServer and receives scaleOut unchanged, where null keeps the current mode.
      // Only an explicit TRUE triggers the feasibility check, which uses the first VM of the
      // stored spec. An infeasible scale-out stops with IllegalStateException before any remote
      // call.
      if (newHbrServer != null) {
         remoteMoveToTaskRef = remoteGroup.remoteMoveTo(newHbrServer, taskId);
      }
      else {
         if (Boolean.TRUE.equals(scaleOut)) {
            // check if scale out mode is possible
            boolean scaleOutModePossible = ConfigHelper.isScaleOutModePossible(siteManager,
                  serverRegistry, destinationSiteUuid, entity.getSpec()
                        .getVms()[0].getVm(), entity.getMoValue(), log);
            if (!scaleOutModePossible) {
               throw new IllegalStateException("Unable to configure scale-out replication.");
            }
         }
         remoteMoveToTaskRef =
               remoteGroup.autoAssignHbrServer(scaleOut, null, taskId);
      }
      // Blocks until the remote task ends. An error state rethrows the remote error, or an
      // HmsRuntimeFault when the task reports none; any other final state counts as success.
      Task remoteMoveToTask = (Task) destinationHmsServerView.createStub(Task.class, remoteMoveToTaskRef);
      TaskInfo taskInfo =  VimTaskMonitor.waitForTask(remoteMoveToTask);
      if (taskInfo.getState() == TaskInfo.State.error) {
         Exception ex = taskInfo.getError();
         if (ex == null) {
            ex =  new HmsRuntimeFault("Failed remote moveTo");
         }
         log.error("Failed remote moveTo", ex);
         throw ex;
      }
   }

   /**
    * Admin-view stub; the move and failure paths use the user view below.
    */
   private Group getAdminRemoteGroup() throws HmsServerNotRegistered,
         NumberFormatException, NotInitializedException,
         InterruptedException, ExecutionException {
      return getRemoteGroup(true);
   }


   protected Group getUserRemoteGroup() throws HmsServerNotRegistered,
         NumberFormatException, NotInitializedException,
         InterruptedException, ExecutionException {
      return getRemoteGroup(false);
   }

   /**
    * Retrieves a reference to the remote Group.
    *
    * @param adminUser whether the admin view of the remote site should be used.
    * @return the remote Group
    * @throws HmsServerNotRegistered
    * @throws NumberFormatException
    * @throws NotInitializedException
    * @throws InterruptedException
    * @throws ExecutionException
    */
   protected Group getRemoteGroup(boolean adminUser)
         throws HmsServerNotRegistered, NumberFormatException,
         NotInitializedException, InterruptedException,
         ExecutionException {

      // Converts this group's ref directly with toRemoteRef. Unlike switchTargetSiteHbrServer, it
      // does not first turn the ref into a secondary ref.
      HmsServerView destinationHmsServerView =
            getRemoteHmsView(adminUser);
      Group remoteGroup = (Group) destinationHmsServerView.createStub(
            Group.class,
            GroupMoRef.toRemoteRef(_getRef()));
      return remoteGroup;

   }

   /**
    * Builds the secondary ref by hand from the remote moid and this ref's server guid, rather than
    * through makeSecondaryGroupRef.
    */
   protected SecondaryGroup getSecondaryGroup(boolean adminUser)
            throws HmsServerNotRegistered, NumberFormatException,
            NotInitializedException, InterruptedException,
            ExecutionException {

      HmsServerView destinationHmsServerView =
               getRemoteHmsView(adminUser);
      return (SecondaryGroup) destinationHmsServerView.createStub(
               SecondaryGroup.class,
               new MoRef(SecondaryGroup.class,
                        GroupMoRef.toRemoteMoid(_getRef().getValue()),
                        _getRef().getServerGuid()));
   }

   /**
    * Never throws: any lookup failure is logged and "<unknown>" is returned, so the result can go
    * straight into messages.
    */
   protected String getRemoteSiteName() {
      String siteName = "<unknown>";
      try {
         HmsServer remoteHms = serverRegistry.getHmsServer(destinationSiteUuid);
         siteName = remoteHms.getName();
      }
      catch (Exception e) {
         log.warn("Failed retrieving remote site name.", e);
      }
      return siteName;
   }

   /**
    * Completes the future exceptionally with NotImplemented instead of throwing, so asynchronous
    * callers see a failed call.
    */
   @Override
   public void remoteReconfigure(Group.Spec spec, Group.IdSpec[] rules,
         Future<ManagedObjectReference> f) {
      NotImplemented fault = new NotImplemented();
      fault.setMessage("This method is to be called on secondary groups only. You are currently calling it on a primary group.");
      f.setException(fault);
   }

   /**
    * The remote move and both RPO reporting switches below are answered only by failing the future
    * with a bare NotImplemented.
    */
   @Override
   public void remoteMoveTo(ManagedObjectReference newHbrServer,
         String primaryTaskId, Future<ManagedObjectReference> fTask) {
      fTask.setException(new NotImplemented());
   }

   @Override
   public void pauseRpoViolationReporting(Future<Group.VersionedStatus> f) {
      f.setException(new NotImplemented());
   }

   @Override
   public void resumeRpoViolationReporting(Future<Group.VersionedStatus> f) {
      f.setException(new NotImplemented());
   }

   /**
    * A null preserveReplicaDisks counts as false, so replica disks are kept only when the caller
    * passes true.
    */
   @Override
   public void destroy(Boolean preserveReplicaDisks, Future<ManagedObjectReference> fTask) {
      if (preserveReplicaDisks == null) {
         preserveReplicaDisks = false;
      }
      // The operation label and the preserve flag are passed through with fixed flags; the work
      // and the task reporting are done by unconfigure.
      unconfigure(fTask, true, true, true, false, "unconfigure",
                  preserveReplicaDisks.booleanValue());
   }

   /**
    * Pause and resume share setPaused and differ only in the boolean.
    */
   public void pause(Future<ManagedObjectReference> fTask) {
      setPaused(true, fTask);
   }


   public void resume(Future<ManagedObjectReference> fTask) {
      setPaused(false, fTask);
   }

   /**
    * The runnable's go() does all the work in fullSyncWithTask on the "full-sync" executor, so the
    * caller only gets the task reference through fTask.
    */
   public void fullSync(Future<ManagedObjectReference> fTask) {
      TaskRunnable fullSyncTask = new TaskRunnable() {
         @Override
         public void go() {
            log.info("'Full sync' task created successfully for group "
                     + _getRef().getValue());
            fullSyncWithTask(task);
         }

         @Override
         protected String getTaskInfo() {
            // Adds the group MoId to the base task description so log lines can be traced to the
            // group.
            return super.getTaskInfo() + "; groupMoId: " + _getRef().getValue();
         }
      };
      taskManager.runTaskBuilder(fullSyncTask).name("Full sync").future(fTask)
            .executorId("full-sync").run();
   }


   public void loadPrimaryGroupTx() {
      loadPrimaryGroupTx(false);
   }

   /**
    * Runs in a read-only transaction: reloads the entity, touches the first VM's disks and, with
    * prefetchSpec true, the spec, so they are loaded while the transaction is open.
    */
   @Transactional(readOnly=true)
   public void loadPrimaryGroupTx(boolean prefetchSpec) {
      loadPrimaryGroupTxBody(this, prefetchSpec);
   }

   /**
    * Writes the entity back through the primary group repository inside a transaction.
    */
   @Transactional
   private void persistPrimaryGroupTx() throws InvalidState {
      persistPrimaryGroupTxBody(this);
   }

   /**
    * Triggers a full sync for every VM of the group and reports the
    * state/progress/errors through the given task.
    */
   private void fullSyncWithTask(HmsTask task) {
      try {
         // The task shows as running before the lock wait starts, so a client sees progress while
         // the group lock is contended.
         task.setStateRunning();

         String token = null;
         try {
            // Waits at most 10 seconds. token stays null unless the lock was taken, and a failure
            // here is reported by the outer catch as a GroupFullSyncFault.
            token = lock(10, TimeUnit.SECONDS);
            loadPrimaryGroupTx();

            HbrManager hbrManager = getLocalVcUserView().getHbrManager();
            // The order of this list matters: taskRefs.get(i) must belong to vms.get(i) in the
            // wait loop below.
            List<? extends VirtualMachineEntity> vms = entity
                  .getVirtualMachines();
            List<ManagedObjectReference> taskRefs = new ArrayList<ManagedObjectReference>(
                  vms.size());
            // All syncs are started before any wait, so they run side by side. If starting one VM
            // throws, tasks already started are not waited on and the whole operation fails
            // through the outer catch.
            for (VirtualMachineEntity vme : vms) {
               MoRef vmRef = new MoRef(com.vmware.vim.binding.vim.VirtualMachine.class,
                     vme.getVcVmMoId());
               taskRefs.add(hbrManager.fullSync(vmRef));
            }

            // Holds the last error seen, and only that one decides the fault type. Earlier errors
            // only add their VM to failedVms.
            Exception theTaskError = null;
            List<ManagedObjectNameAndReference> failedVms = new ArrayList<>();
            for (int i = 0; i < taskRefs.size(); i++) {
               String vcVmMoid = vms.get(i).getVcVmMoId();
               // Waits for each VM's task in list order. A VM whose task ended with an error is
               // recorded and the loop goes on, so every VM's result is collected.
               TaskInfo resultInfo = VcTaskMonitor.waitForCompletingTaskInfo(
                     getLocalVcUserView(), taskRefs.get(i), "Full sync for vm " + vcVmMoid);
               Exception taskError = resultInfo.getError();
               if (taskError != null) {
                  //
                  // Report VMs that encountered error during full sync to the
                  // client
                  //
                  theTaskError = taskError;
                  failedVms.add(newVmVcRefAndName(vms.get(i)
                        .getVcVmMoId(), vms.get(i).getName()));
                  log.error("Unable to trigger full sync for vm \"" + vcVmMoid
                        + "\".\nThe error (" + taskError.getClass().getName()
                        + ") is: \"" + taskError.getMessage() + "\".");
               }
            }
            // Progress jumps to 80 only after every per-VM task has finished, just before the
            // final state is set.
            task.updateProgress(80);

            // For example, if VM a fails with TaskInProgress and then VM b with
            // ReplicationVmFault, the last error is the ReplicationVmFault, so a
            // GroupFullSyncFault is reported.
            if (failedVms.size() > 0) {
               RuntimeException e;
               if (theTaskError instanceof TaskInProgress) {
                  //
                  // Report the TaskInProgress fault unchanged.
                  //
                  e = (TaskInProgress) theTaskError;
               } else if (theTaskError instanceof ReplicationVmFault) {
                  // A VM-level replication fault is wrapped as the group-level fault, with the
                  // original error as its cause.
                  e = FaultFactory.newMethodFault(GroupFullSyncFault.class,
                        "Full sync failed.", theTaskError);
               } else {
                  //
                  // Report the VMs on which full sync failed along with other
                  // error to the client.
                  //
                  String failedVmNames = ConfigHelper.getVmNamesListAsString(failedVms);
                  String message = "Full sync failed for virtual machines: " + failedVmNames + ".";
                  e = new VmFullSyncFault(null, failedVmNames);
                  ((MethodFault)e).setMessage(message);
               }
               task.setStateError(e);
            } else {
               task.setStateSuccess();
            }
         } finally {
            // Releases in finally only when the lock was actually taken, so the lock is never left
            // held after an error or a release attempted without a token.
            if (token != null) {
               lockManager.release(token);
            }
         }
      } catch (Exception ex) {
         log.error("Group full sync failed", ex);
         GroupFullSyncFault fault = FaultFactory.newMethodFault(
               GroupFullSyncFault.class, "Full sync failed.", ex);
         task.setStateError(fault);
      }
   }

   /**
    * This method handles both Pause and Resume task of primary group.
    * If parameter paused is true it creates a task to pause the group
    * otherwise it creates a task to resume the group.
    * @param paused
    * @param fTask
    */
   private void setPaused(boolean paused, Future<ManagedObjectReference> fTask) {

      // The same name labels the task and goes to the workflow.
      String taskName = paused ? "Pause" : "Resume";
      String taskTypeId = paused ? "PauseReplicationTask" : "ResumeReplicationTask";
      // The group's first VM becomes the task's target object. It is null for an empty group or
      // when loading fails, and the task still runs.
      ManagedObjectReference vmRef = safeGetReplicatedVmRef();

      // The workflow gets the group MoId string rather than this object, and runs on the
      // "pause-resume" executor.
      taskManager.runTaskBuilder(new PauseOrResumePrimaryGroupWorkflow(
            _getRef().getValue(), paused, taskName)).name(taskName).typeId(taskTypeId)
            .targetVcObject(vmRef).future(fTask).executorId("pause-resume").run();
   }

   /**
    * Pairs the display name with a reference typed as a VirtualMachine and built from the stored
    * MoId.
    */
   private ManagedObjectNameAndReference newVmVcRefAndName(String vmVcMoId, String name) {
      return new ManagedObjectNameAndReference(name,
            new MoRef(com.vmware.vim.binding.vim.VirtualMachine.class, vmVcMoId));
   }

   /**
    * Keeps the entity's VM order; a group with no VMs gives an empty list, never null.
    */
   @Transactional(readOnly=true)
   public List<ManagedObjectNameAndReference> loadVmVcRefsAndNamesAsList() {
      return loadVmVcRefsAndNamesAsListBody(this);
   }


   private ManagedObjectNameAndReference[] loadVmVcRefsAndNames() {
      List<ManagedObjectNameAndReference> refs = loadVmVcRefsAndNamesAsList();
      return refs.toArray(new ManagedObjectNameAndReference[refs.size()]);
   }

   /**
    * Returns the ref of the first replicated VM, or null if it cannot be loaded.
    * @return
    */
   public ManagedObjectReference safeGetReplicatedVmRef() {
      ManagedObjectReference vmRef = null;
      try {
         ManagedObjectNameAndReference vmNamesAndRefs[] = loadVmVcRefsAndNames();
         // With an empty group the array has length 0, and null is returned instead of indexing.
         vmRef = vmNamesAndRefs.length > 0 ? vmNamesAndRefs[0].getRef() : null;
      } catch (Exception e) {
         log.error("Failed to obtain replicated VM ref for group '" + _getRef() + "'");
      }
      return vmRef;
   }

   @Override
   public Group.Info getInfoImpl() {
      // Starts from the entity's info and adds the site UUID of the server this code runs on.
      Group.Info result = entity.getInfo();
      result.setSourceSiteUuid(serverRegistry.getThisServer().getSiteUuid().toString());
      result.setHasInstance(groupInstanceInfoRepository.findByGroupMoId(_getRef().getValue())
            != null);
      return result;
   }

   /**
    * Maps a null result to ManagedObjectNotFound for this group and any exception to an unpacked
    * fault; the other getters follow the same pattern.
    */
   public void getPrimaryInfo(Future<PrimaryGroup.PrimaryInfo> fPrimaryInfo) {
      try {
         PrimaryInfo primaryInfo = getPrimaryInfo();
         if (primaryInfo == null) {
            fPrimaryInfo.setException(new ManagedObjectNotFound(_getRef()));
         } else {
            fPrimaryInfo.set(primaryInfo);
         }
      } catch (Exception e) {
         log.error("Failed to get primary info for group " + _getRef().getValue(), e);
         fPrimaryInfo.setException(FaultFactory.unpackFault(e));
      }
   }

   @Transactional(readOnly=true)
   public PrimaryInfo getPrimaryInfo() {
      return getPrimaryInfoBody(this);
   }

   @Transactional(readOnly=true)
   private Group.ExtendedInfo getExtendedInfoInternal() {
      return getExtendedInfoInternalBody(this);
   }


   public void getExtendedInfo(Future<Group.ExtendedInfo> fExtendedInfo) {
      try {
         Group.ExtendedInfo eInfo = getExtendedInfoInternal();
         if (eInfo == null) {
            fExtendedInfo.setException(new ManagedObjectNotFound(_getRef()));
         } else {
            fExtendedInfo.set(eInfo);
         }
      } catch (Exception e) {
         log.error("Failed to get extended info for group " + _getRef().getValue() + ": "
               + e.toString(), e);
         fExtendedInfo.setException(FaultFactory.unpackFault(e));
      }
   }


   public void getPrimaryExtendedInfo(Future<PrimaryExtendedInfo> fPrimaryExtendedInfo) {
      try {
         PrimaryExtendedInfo eInfo = getPrimaryExtendedInfo();
         if (eInfo == null) {
            fPrimaryExtendedInfo.setException(new ManagedObjectNotFound(_getRef()));
         } else {
            fPrimaryExtendedInfo.set(eInfo);
         }
      } catch (Exception e) {
         log.error("Failed to get primary extended info for group " + _getRef().getValue(), e);
         fPrimaryExtendedInfo.setException(FaultFactory.unpackFault(e));
      }
   }

   /**
    * Reads straight from the repository by MoId, so it does not depend on entity having been
    * loaded.
    */
   public PrimaryGroup.PrimaryExtendedInfo getPrimaryExtendedInfo() {
      PrimaryGroup.PrimaryExtendedInfo info = primaryGroupExtendedInfoRepository
            .readPrimaryGroup(_getRef().getValue());
      return info;
   }

   @Transactional(readOnly=true)
   private OutgoingReplicationTabularInfo getTabularInfoInternal() {
      return getTabularInfoInternalBody(this);
   }

   /**
    * Unlike the other getters, a null tabular info is set on the future as is and does not become
    * ManagedObjectNotFound.
    */
   public void getTabularInfo(Future<ReplicationTabularInfo> f) {
      try {
         OutgoingReplicationTabularInfo tabularInfo = getTabularInfoInternal();
         f.set(tabularInfo);
      } catch (Exception e) {
         log.error("Failed to get tabular info for outgoing replication "
               + _getRef().getValue() + ": " + e.toString(), e);
         f.setException(FaultFactory.unpackFault(e));
      }
   }

   /**
    * Always fails the future with NotImplemented and ignores its arguments.
    */
   public void remoteSetConfigurationState(Group.VersionedConfigurationState configurationState,
         Exception configurationError, Future<Group.VersionedStatus> f) {
      NotImplemented fault = new NotImplemented();
      fault.setMessage("This method is to be called on secondary groups only. "
                     + "You are currently calling it on a primary group.");
      f.setException(fault);
   }


   public Group.CommonInfo.ConfigurationState getConfigurationState() {
      return entity.getConfigurationState();
   }


   private void setConfigurationState(Group.CommonInfo.ConfigurationState newState) {
      entity.setConfigurationState(newState);
   }

   /**
    * Returns null when no error entity is stored; otherwise it returns the exception the stored
    * entity rebuilds.
    */
   public Exception getConfigurationError() {
      Exception fault = null;
      FaultEntity faultEntity = entity.getConfigurationError();
      if (faultEntity != null) {
         fault = faultEntity.getException();
      }
      return fault;
   }

   /**
    * Joins the caller's transaction if one exists, so the error is saved together with the state
    * change.
    */
   @Transactional(propagation=Propagation.REQUIRED)
   private void setConfigurationError(Exception exception) {
      setConfigurationErrorBody(this, exception);
   }


   public void setConfigurationStateAndError(Group.CommonInfo.ConfigurationState state,
                                             Exception error) {
      // Same as the three-argument form with a null operationId.
      setConfigurationStateAndError(state, error, null);
   }

   /**
    * Set state and error.
    * @param state
    * @param error
    * @param operationId
    */
   @Transactional(propagation=Propagation.REQUIRED)
   public void setConfigurationStateAndError(Group.CommonInfo.ConfigurationState state,
                                             Exception error, String operationId) {
      setConfigurationStateAndErrorBody(this, state, error, operationId);
   }

   /**
    * Reloads the group, sets state and error, persists it and queues an issue recalculation (no
    * lock is acquired). Returns the aggregate version after the update.
    */
   @Transactional(rollbackFor=InvalidState.class)
   public long setConfigurationStateAndErrorTx(Group.CommonInfo.ConfigurationState state,
                                              Exception error) throws InvalidState {
      return setConfigurationStateAndErrorTxBody(this, state, error);
   }

   /**
    * Forces re-loading the VMs.
    */
   @Transactional(readOnly=true)
   protected void loadVms() {
      loadVmsBody(this);
   }

   /**
    * Return true if the primary group is configured.
    */
   public boolean isConfigured() {
      // Delegates to the entity's own check, so entity must already be set.
      return entity.isConfigured();
   }

   /**
    * Fills one keyed entry per VM in the entity's VM order, so result[i] always belongs to
    * vms.get(i); a failure for one VM becomes a fault on that entry and the loop goes on.
    */
   public void getProgress(Future<Group.ProgressInfoKeyedValue[]> f) {
      try {
         loadPrimaryGroupTx();

         VcGateway localVcGateway = this.serverRegistry.getUserVcGateway();
         List<? extends VirtualMachineEntity> vms = entity.getVirtualMachines();
         // If there are no VMs, an empty array is returned, not null.
         Group.ProgressInfoKeyedValue[] result = new Group.ProgressInfoKeyedValue[vms.size()];
         for (int i = 0; i < vms.size(); i++) {
            VirtualMachineEntity vm = vms.get(i);
            ManagedObjectReference vcVmMoRef =
                  new MoRef(com.vmware.vim.binding.vim.VirtualMachine.class, vm.getVcVmMoId());

            try {
               HbrManager.ReplicationVmInfo vmReplInfo =
                     localVcGateway.tryQueryReplicationState(vcVmMoRef, syncOpConfig
                           .getPrimaryIdleStateTolerationPeriod());
               result[i] = new Group.ProgressInfoKeyedValue();
               result[i].setKey(vcVmMoRef);
               HbrManager.ReplicationVmInfo.ProgressInfo vcProgressInfo = vmReplInfo.getProgressInfo();
               // Stays null when the VC reports no progress info, so an entry with a key, a null
               // value and no fault means no progress data rather than an error.
               ProgressInfo progressToSet = null;
               if (vcProgressInfo != null) {
                  progressToSet = new ProgressInfo();
                  progressToSet.setBytesToTransfer(vcProgressInfo.getBytesToTransfer());
                  progressToSet.setBytesTransferred(vcProgressInfo
                        .getBytesTransferred());
                  progressToSet.setChecksumComparedBytes(vcProgressInfo
                        .getChecksumComparedBytes());
                  progressToSet.setChecksumTotalBytes(vcProgressInfo
                        .getChecksumTotalBytes());
                  progressToSet.setProgress(vcProgressInfo.getProgress());
               }
               result[i].setValue(progressToSet);
            } catch (Exception e) {
               String message =
                     new StringBuilder(
                           "Error while retrieving progress for VM ").append(
                           vm.getMoValue()).append(", VC MO ID: ").append(
                           vm.getVcVmMoId()).toString();
               log.error(message, e);
               result[i] = new Group.ProgressInfoKeyedValue();
               result[i].setKey(vcVmMoRef);
               result[i].setFault(FaultFactory.unpackFault(e));
            }
         }
         // Set only after every VM has an entry, so the array never holds null slots.
         f.set(result);

      } catch (Exception e) {
         String message =
               "Cannot determine progress for group " + _getRef().getValue();
         log.error(message, e);
         f.setException(FaultFactory.unpackFault(e));
      }
   }

   /**
    * Completes with null when the entity is not configured; otherwise it completes with the remote
    * group's statistics, and any failure becomes an unpacked fault on the future.
    */
   public void getGroupStats(Future<GroupStats> f) {
      try {
         loadPrimaryGroupTx();

         GroupStats result = null;

         if (entity.isConfigured()) {
            Group remoteGroup = getRemoteGroup(true);

            result = remoteGroup.getGroupStats();
         }

         f.set(result);
      } catch (Exception e) {
         log.error("Exception while getting group "
               + _getRef().getValue() + " statistics.", e);

         Exception fault = FaultFactory.unpackFault(e);
         f.setException(fault);
      }
   }

   /**
    * Delegates unchanged, so internal callers get the same null-when-unconfigured behaviour.
    */
   public void getGroupStatsInternal(Future<GroupStats> f) {
      getGroupStats(f);
   }

   /**
    * Returns a SyncStatus code. Any stored status other than NOT_SYNCING or ONLINE_SYNC maps to
    * OFFLINE_SYNC. ONLINE_SYNC is kept only when the stored sync task is queued, running or
    * success; for example, a task in the error state gives NOT_SYNCING.
    */
   public int getEffectiveSyncStatus() {
      int result = GroupEntity.SyncStatus.NOT_SYNCING.getCode();
      int syncStatus = entity.getSyncStatus();
      if (syncStatus != GroupEntity.SyncStatus.NOT_SYNCING.getCode()) {
         if (syncStatus == GroupEntity.SyncStatus.ONLINE_SYNC.getCode()) {
            String syncTaskMoId = entity.getSyncTaskMoid();
            // Get the task status.
            HmsTask initialTask = new HmsTask(syncTaskMoId);
            initialTask.load();
            TaskInfo.State taskState = initialTask.buildInfo().getState();

            if (taskState.equals(TaskInfo.State.queued)
                  || taskState.equals(TaskInfo.State.running)
                  || taskState.equals(TaskInfo.State.success)) {
               result = GroupEntity.SyncStatus.ONLINE_SYNC.getCode();
            }
         } else {
            result = GroupEntity.SyncStatus.OFFLINE_SYNC.getCode();
         }
      }

      return result;
   }

   /**
    * Reloads the group and returns its VMs' names keyed by VC MoId, the input of
    * disableReplicationInternal.
    */
   @Transactional(rollbackFor = Exception.class)
   private Map<String, String> prepareDisableReplicationInternal() throws Exception {
      return prepareDisableReplicationInternalBody(this);
   }

   /**
    * Same two steps as disableReplicationAfterSecondaryGroupRemoved: the entity-side disable
    * first, then disableReplicationInternal on the collected VMs with false.
    */
   public void disableReplicationAfterRecovery() throws Exception {
      // Filter currently enabled VMs
      Map<String, String> vcVmNamesByMoId = prepareDisableReplicationInternal();
      disableReplicationInternal(vcVmNamesByMoId, false);
   }


   public void disableReplicationAfterSecondaryGroupRemoved() throws Exception {
      // Filter currently enabled VMs
      Map<String, String> vcVmNamesByMoId = prepareDisableReplicationInternal();
      disableReplicationInternal(vcVmNamesByMoId, false);
   }

   /**
    * The transaction encompasses various entity updates
    *
    * @throws InvalidState
    */
   @Transactional(rollbackFor = Exception.class)
   private void updateDetachedFromSourceVms() throws InvalidState {
      updateDetachedFromSourceVmsBody(this);
   }

   /**
    * Propagation.NEVER makes Spring reject a call made inside an active transaction, so each step
    * runs in its own unit: names are gathered, replication is disabled, and only then is the group
    * marked as detached.
    */
   @Transactional(propagation = Propagation.NEVER)
   public void detachFromSourceVms() throws Exception {
      detachFromSourceVmsBody(this);
   }

   /**
    * Sets status and version directly, without the comparison that updateGroupStatus hands to the
    * entity.
    */
   public void setInitialGroupStatus(Group.Status groupStatus,
         long groupStatusVersion) {
      entity.setGroupStatus(groupStatus, groupStatusVersion);
   }

   /**
    * Returns whatever the entity decides, so a false result means the entity did not take the
    * offered status.
    */
   public boolean updateGroupStatus(VersionedGroupStatus groupStatusInfo) {
      log.trace("Entering PrimaryGroupImpl::updateGroupStatus");

      boolean statusUpdated = entity.updateGroupStatus(groupStatusInfo);

      log.trace("Leaving PrimaryGroupImpl::updateGroupStatus");

      return statusUpdated;
   }

   /**
    * Only the child references are passed on; the other cached properties are dropped here.
    */
   private List<ManagedObjectReference> removeFromDb() {
      Properties properties = removeFromDbTx();
      return properties.childMos;
   }

   /**
    * The HBR details and VM references are collected before the issues, instances and group row
    * are removed, because afterwards the entity can no longer be relied on for them.
    */
   @Transactional
   private Properties removeFromDbTx() {
      return removeFromDbTxBody(this);
   }

   /**
    * Notifications are sent only after removeFromDbTx has returned. For a group with no VMs none
    * are sent, but onRemove still runs.
    */
   @Override
   public void remove() {
      List<ManagedObjectReference> mos = removeFromDb();

      // notify change monitor
      for (ManagedObjectReference hmsRef : mos) {
         this.changeMonitor.onObjectChange(hmsRef, ChangeRecord.ChangeType.remove);
      }

      onRemove();
   }

   /**
    * Reads the target server from the settings in the remote group's info, fetched through the
    * admin remote group.
    */
   @Override
   protected ManagedObjectReference getTargetHbrServer()
         throws HmsServerNotRegistered, NumberFormatException,
         NotInitializedException, InterruptedException, ExecutionException {
      Group remoteGroup = getAdminRemoteGroup();

      Group.Info remoteInfo = remoteGroup.getInfo();

      return remoteInfo.getSettings().getTargetHbrServer();
   }

   /**
    * Always fails the tracker with NotImplemented and never sets a value.
    */
   public void isPaused(Future<Boolean> tracker) {
      tracker.setException(new NotImplemented());
   }

   /**
    * Finds the stored VM by VC MoId. If its stored state already equals the new state name, it
    * returns before any event. Otherwise it stores the name and logs a VmPowerStateChangedEvent.
    * If no VM matches, the event is still logged. Exceptions are logged and never reach the
    * caller.
    */
   public void onVmPowerStateChanged(ManagedObjectReference vcVmRef,
                                     com.vmware.vim.binding.vim.VirtualMachine.PowerState powerState)
   {
      log.info("Replicated Virtual Machine power state changed to '"
               + powerState + "'");

      try
      {
         Collection<PrimaryVirtualMachineEntity> vms =  entity.getPrimaryVirtualMachines();

         for (Iterator<PrimaryVirtualMachineEntity> iterator = vms.iterator(); iterator.hasNext(); ) {
            PrimaryVirtualMachineEntity vm = iterator.next();

            if (vm.getVcVmMoId().equals(vcVmRef.getValue())) {
               String groupVmPowerState = vm.getPowerState();
               if (powerState.name().equals(groupVmPowerState)) {
                  log.trace("No change detected in VM power state! Suppressing update...");
                  // Returning here also skips the event, so repeated notifications of the same
                  // state produce one event.
                  return;
               }
               vm.setPowerState(powerState.name());
            }
         }

         // The raw cast is needed to pass the event to eventService as Event<String>. Its
         // aggregate version comes from entity.updateAggregateVersion, which is called once for
         // each event built.
         @SuppressWarnings("unchecked")
         Event<String> vmPowerStateChangedEvent =
            (Event) new VmPowerStateChangedEvent(
                  entity.getMoValue(),
                  entity.updateAggregateVersion(),
                  entity.getDestinationSite().getUuid().toString(),
                  entity.getEventPartitionId(),
                  vcVmRef.getValue(),
                  vcVmRef.getServerGuid(),
                  powerState.name()
                  );
         eventService.logEvent(vmPowerStateChangedEvent);
      }
      catch (Exception e)
      {
         log.error("Error while handling Virtual Machine power state change." +
                   " Group name:" + entity.getName() +
                   ". Group MOID:" + entity.getMoValue(),
                   e);
      }
   }

   /**
    * Same matching and duplicate suppression as the power-state handler, but it only updates the
    * stored state; no event is logged.
    */
   public void onVmConnectionStateChanged(ManagedObjectReference vcVmRef,
        com.vmware.vim.binding.vim.VirtualMachine.ConnectionState connectionState)
   {
      log.info("Replicated Virtual Machine connection state changed to '"
               + connectionState + "'");

      try
      {
         Collection<PrimaryVirtualMachineEntity> vms =  entity.getPrimaryVirtualMachines();

         for (Iterator<PrimaryVirtualMachineEntity> iterator = vms.iterator(); iterator.hasNext(); ) {
            PrimaryVirtualMachineEntity vm = iterator.next();

            if (vm.getVcVmMoId().equals(vcVmRef.getValue())) {
               String groupVmConnectionState = vm.getConnectionState();
               if (connectionState.name().equals(groupVmConnectionState)) {
                  log.trace("No change detected in VM connection state! Suppressing update...");
                  return;
               }
               vm.setConnectionState(connectionState.name());
            }
         }
      }
      catch (Exception e)
      {
         log.error("Error while handling Virtual Machine connection state change." +
                   " Group name:" + entity.getName() +
                   ". Group MOID:" + entity.getMoValue(),
                   e);
      }
   }

   /**
    * Always ends by throwing VmConfigurationReplicationException around the original exception.
    * For example, "config.name", value "vm2" and site "B" give "Cannot replicate VM config.name
    * change to vm2 to remote site B". A failure while posting the event is only logged.
    */
   void handleVmConfigReplicationFailure(ManagedObjectReference vcVmRef,
         String configName, String configValue, Exception exception)
            throws Exception {
      String siteName = getRemoteSiteName();

      String errorMessage =
         new StringBuilder("Cannot replicate VM ")
            .append(configName).append(" change to ").append(configValue)
            .append(" to remote site ").append(siteName).toString();

      // Obtained outside the try block, so a failure here, or in getRemoteSiteName, escapes
      // instead of the wrapped exception.
      VcServerView vcView = getLocalVcView(true);

      VmConfigurationReplicationFailedEvent event =
         new VmConfigurationReplicationFailedEvent(siteName, configName,
               configValue, new StringBuilder(exception.getClass().getName())
               .append(": ").append(exception.getMessage())
               .toString());
      event.setManagedObject(vcVmRef);

      try {
         // When the banned list refuses, nothing is logged or posted, but the method still throws
         // below.
         if (configFailureBannedList.canPostEvent(
               vcVmRef.getValue(), configName)) {
            log.error(errorMessage, exception);

            EventPoster.getInstance().postEvent(vcView, event);
         }
      } catch (Exception postingException) {
         log.error(
               new StringBuilder("Failed posting event " +
                     "while handling exception.\nEvent: ")
                  .append(event)
                  .append("\nException being handled: ")
                  .append(exception).toString(), postingException);
      }

      throw new VmConfigurationReplicationException(errorMessage, exception);
   }

   /**
    * Only fires a local event when config replication is unsupported; when it is supported, the
    * change is left to replicateVmVirtualHardwareVersionChange.
    */
   public void onVmVirtualHardwareVersionChanged(ManagedObjectReference vcVmRef,
         String virtualHardwareVersion) throws Exception {
      log.info("Replicated Virtual Machine "
            + vcVmRef.getValue() + " virtual hardware version changed to '"
            + virtualHardwareVersion + "'");

      ReplicationCapabilities caps = getReplicationCapabilities();

      // Without support for replicating VM config changes, only an event
      // about the change is fired.
      if (!caps.isReplicatingVmConfigSupported()) {
         fireVmVirtualHardwareChangedEvent(vcVmRef, virtualHardwareVersion);
      }
   }


   public void replicateVmVirtualHardwareVersionChange(ManagedObjectReference vcVmRef,
         String virtualHardwareVersion) throws Exception {
      log.info("Replicating Virtual Machine " + vcVmRef.getValue()
            + " virtual hardware version change to '" + virtualHardwareVersion
            + "'");

      // handleVmConfigReplicationFailure always throws, so a failed remote version check stops the
      // method here and nothing is changed locally.
      try {
         verifyRemoteSupportsHwVersion(virtualHardwareVersion);
      } catch (Exception e) {
         handleVmConfigReplicationFailure(vcVmRef, "config.version",
               virtualHardwareVersion, e);
      }

      ReplicationCapabilities caps = getReplicationCapabilities();

      // When config replication is unsupported, the remote call is skipped but the local version
      // below is still updated.
      if (caps.isReplicatingVmConfigSupported()) {
         try {
            Group remoteGroup = getRemoteGroup(true);

            remoteGroup.setVmHardwareVersion(vcVmRef.getValue(), virtualHardwareVersion);
         } catch (Exception e) {
            handleVmConfigReplicationFailure(vcVmRef, "config.version",
               virtualHardwareVersion, e);
         }
      }

      // Reached only when neither the check nor the remote update threw, so the local version
      // never gets ahead of a failed remote change.
      vmVirtualHardwareVersionChangedTx(vcVmRef, virtualHardwareVersion);
   }

   /**
    * Returns at once for a null or empty set. Any failure, including the rethrown replication
    * exception, marks the group configuration as error before the original exception is rethrown.
    */
   public void replicateVmDisksChange(
         Set<UpdatedDisk> updatedDisks,
         boolean reconfigureSecondary) throws Exception {
      if (updatedDisks == null || updatedDisks.isEmpty()) {
         return;
      }

      try {
         log.info("Replicate changes to existing disks on primary group: "
               + _getRef());

         loadPrimaryGroupTx();
         // Uses only the first VM; a group with no VMs throws here, and the outer catch turns that
         // into a group configuration error.
         VirtualMachineEntity vm = entity.getVirtualMachines().get(0);

         MoRef vcVmRef = new MoRef(com.vmware.vim.binding.vim.VirtualMachine.class, vm.getVcVmMoId());

         // Checks the capabilities of the pair rather than getReplicationCapabilities, which the
         // other change handlers use.
         ReplicationCapabilities caps = getPairReplicationCapabilities();

         if (caps.isReconfigureVmDisksSupported()) {
            try {
               // With reconfigureSecondary false, the remote group is left alone and only the
               // local disks are updated.
               if (reconfigureSecondary) {
                  SecondaryGroup group = getSecondaryGroup(true);

                  log.info("Replicate changes to existing disks on remote group: "
                        + group._getRef());

                  group.updateVmDisks(updatedDisks.toArray(new UpdatedDisk[0]));
               }
            } catch (Exception e) {
               // The handler throws, so vmDiskChangedTx is skipped and the outer catch records the
               // error.
               handleVmConfigReplicationFailure(vcVmRef, "updated disks", "", e);
            }

            vmDiskChangedTx(updatedDisks);
         } else {
            log.info("Remote site does not support updating existing source VM disks. " +
                  "So skip this operation.");
         }
      } catch (Exception e) {
         // Exceptions that are neither HmsMethodFault nor RuntimeFault are wrapped with the same
         // message only for the stored error; the caller still receives the original exception.
         HmsMethodFault methodFault = null;
         if (!(e instanceof HmsMethodFault) && !(e instanceof RuntimeFault)) {
            methodFault = new HmsMethodFault(e.getMessage());
         }

         setConfigurationStateAndError(Group.CommonInfo.ConfigurationState.error,
               methodFault != null ? methodFault : e);

         throw e;
      }
   }

   /**
    * Like replicateVmDisksChange, applies the disk set to the group's first VM: disks matched by
    * UUID take the new device keys.
    */
   @Transactional
   private void vmDiskChangedTx(Set<UpdatedDisk> updatedDisks) throws InvalidState {
      vmDiskChangedTxBody(this, updatedDisks);
   }

   /**
    * Logs a VmVirtualHardwareVersionChangedEvent for the VM through the event service.
    */
   @Transactional
   protected void fireVmVirtualHardwareChangedEvent(ManagedObjectReference vcVmRef,
         String virtualHardwareVersion) {
      fireVmVirtualHardwareChangedEventBody(this, vcVmRef, virtualHardwareVersion);
   }

   /**
    * Stores the new hardware version on the VM entity found by the reference's MoId.
    */
   @Transactional
   protected void vmVirtualHardwareVersionChangedTx(ManagedObjectReference vcVmRef,
         String virtualHardwareVersion) throws Exception {
      vmVirtualHardwareVersionChangedTxBody(this, vcVmRef, virtualHardwareVersion);
   }

   /**
    * Same pattern as the hardware-version handler: only an event is fired, and only when config
    * replication is unsupported.
    */
   public void onVmNameChanged(ManagedObjectReference vcVmRef, String name)
         throws Exception {
      log.info("Virtual Machine name changed to '" + name + "'");

      ReplicationCapabilities caps = getReplicationCapabilities();

      // Without support for replicating VM config changes, only an event
      // about the change is fired.
      if (!caps.isReplicatingVmConfigSupported()) {
         fireVmNameChangedEvent(vcVmRef, name);
      }
   }

   /**
    * A remote failure throws through handleVmConfigReplicationFailure, so vmNameChangedTx is
    * skipped. When config replication is unsupported, only the local name is changed.
    */
   public void replicateVmNameChange(ManagedObjectReference vcVmRef, String name)
         throws Exception {
      log.info("Replicating VM name change to '" + name + "'");

      ReplicationCapabilities caps = getReplicationCapabilities();

      if (caps.isReplicatingVmConfigSupported()) {
         try {
            Group group = getRemoteGroup(true);

            group.setVmName(vcVmRef.getValue(), name);
         } catch (Exception e) {
            handleVmConfigReplicationFailure(vcVmRef, "config.name", name, e);
         }
      }

      vmNameChangedTx(vcVmRef, name);
   }

   /**
    * Unlike the other VM change handlers, a name change is only applied locally and never sent to
    * the remote group.
    */
   @Transactional
   public void fireVmNameChangedEvent(ManagedObjectReference vcVmRef, String name) throws Exception {
      fireVmNameChangedEventBody(this, vcVmRef, name);
   }

   @Transactional
   protected void vmNameChangedTx(ManagedObjectReference vcVmRef, String name) throws Exception {
      vmNameChangedTxBody(this, vcVmRef, name);
   }

   /**
    * The remote group is updated first, and only when config replication is supported. A remote
    * failure is caught and passed to handleVmConfigReplicationFailure with the property path and
    * value as text. Unless that handler throws, the local entity is still updated afterwards.
    */
   public void replicateVmCpuCountChange(ManagedObjectReference vcVmRef, int cpuCount) throws Exception {

      ReplicationCapabilities caps = getReplicationCapabilities();
      if (caps.isReplicatingVmConfigSupported()) {
         try {
            Group group = getRemoteGroup(true);
            // The remote side gets only the VM reference's value string, not the full managed
            // object reference.
            group.setVmCpuCount(vcVmRef.getValue(), cpuCount);
         } catch (Exception e) {
            handleVmConfigReplicationFailure(vcVmRef, "config.hardware.numCPU", String.valueOf(cpuCount), e);
         }
      }

      vmCpuCountChangedTx(vcVmRef, cpuCount);
   }

   @Transactional
   protected void vmCpuCountChangedTx(ManagedObjectReference vcVmRef, int cpuCount) throws Exception {
      vmCpuCountChangedTxBody(this, vcVmRef, cpuCount);
   }

   /**
    * Same flow as the CPU count change: optional remote push, failure routed to the handler, then
    * the local entity update.
    */
   public void replicateVmCoresPerSocketChange(ManagedObjectReference vcVmRef, int coresPerSocket) throws Exception {

      ReplicationCapabilities caps = getReplicationCapabilities();
      if (caps.isReplicatingVmConfigSupported()) {
         try {
            Group group = getRemoteGroup(true);
            group.setVmCoresPerSocketCount(vcVmRef.getValue(), coresPerSocket);
         } catch (Exception e) {
            handleVmConfigReplicationFailure(vcVmRef, "config.hardware.numCoresPerSocket", String.valueOf(coresPerSocket), e);
         }
      }

      vmCoresPerSocketChangedTx(vcVmRef, coresPerSocket);
   }

   @Transactional
   protected void vmCoresPerSocketChangedTx(ManagedObjectReference vcVmRef, int coresPerSocket) throws Exception {
      vmCoresPerSocketChangedTxBody(this, vcVmRef, coresPerSocket);
   }

   /**
    * Same flow as the CPU count change, with memory given in MB.
    */
   public void replicateVmMemoryChange(ManagedObjectReference vcVmRef, int memoryMB) throws
                                                                                      Exception {

      ReplicationCapabilities caps = getReplicationCapabilities();
      if (caps.isReplicatingVmConfigSupported()) {
         try {
            Group group = getRemoteGroup(true);
            group.setVmMemoryMb(vcVmRef.getValue(), memoryMB);
         } catch (Exception e) {
            handleVmConfigReplicationFailure(vcVmRef, "config.hardware.memoryMB", String.valueOf(memoryMB), e);
         }
      }

      vmMemoryChangedTx(vcVmRef, memoryMB);
   }

   @Transactional
   protected void vmMemoryChangedTx(ManagedObjectReference vcVmRef, int memoryMB) {
      vmMemoryChangedTxBody(this, vcVmRef, memoryMB);
   }


   public void replicateVmNicMacsChange(ManagedObjectReference vcVmRef,
                                        List<String> nicMacs) throws Exception {

      ReplicationCapabilities caps = getReplicationCapabilities();
      if (caps.isReplicatingVmConfigSupported()) {
         // Converted once so the same array feeds both the remote call and the failure message.
         String[] nicMacsArray = nicMacs.toArray(new String[0]);

         try {
            Group group = getRemoteGroup(true);
            group.setVmNicMacs(vcVmRef.getValue(), nicMacsArray);
         } catch (Exception e) {
            handleVmConfigReplicationFailure(vcVmRef, "config.hardware.device (NIC MACs)", Arrays.toString(nicMacsArray), e);
         }
      }

      vmNicMacsChangedTx(vcVmRef, nicMacs);
   }

   @Transactional
   protected void vmNicMacsChangedTx(ManagedObjectReference vcVmRef,
                                     List<String> nicMacs) throws Exception {
      vmNicMacsChangedTxBody(this, vcVmRef, nicMacs);
   }

   /**
    * The group lock is held for the whole operation, with a 10 second wait. The local flag is
    * written before the remote call, so a remote failure leaves the local value changed. That
    * failure surfaces as an HMS fault.
    */
   @Override
   public void setDataSetsEnabled(boolean dataSetsEnabled) throws HmsMethodFault {

      String lockToken = null;
      try {
         // If locking throws, lockToken stays null and the finally block skips the release.
         lockToken = lockManager.lock(_getRef().getValue(), 10, TimeUnit.SECONDS);

         updateDataSetsEnabledTx(dataSetsEnabled);

         ReplicationCapabilities caps = getReplicationCapabilities();
         if (caps.isDataSetsReplicationSupported()) {
            Group group = getRemoteGroup(true);
            group.setDataSetsEnabled(dataSetsEnabled);
         }
      } catch (Exception e) {
         throw FaultFactory.newHmsFault(e);
      } finally {
         if (lockToken != null) {
            lockManager.release(lockToken);
         }
      }

   }

   @Transactional
   private void updateDataSetsEnabledTx(boolean dataSetsEnabled) {
      updateDataSetsEnabledTxBody(this, dataSetsEnabled);
   }

   /**
    * Asynchronous API form: the result or any exception is delivered through the future, never
    * thrown to the caller.
    */
   public void setDataSetsEnabled(boolean dataSetsEnabled, Future<Void> _f) {
      /* API call */
      try {
         setDataSetsEnabled(dataSetsEnabled);
         _f.set();
      } catch (Exception e) {
         _f.setException(e);
      }
   }

   /**
    * Writes the new value as the current violation and swaps it into the last violation. Example:
    * stored last 0, new 15 gives a result of (0, 15) and the stored last becomes 15. get(0) throws
    * if the group has no VMs, and rpoViolationChanged catches that.
    */
   @Transactional
   private UpdateRpoViolationResult updateCurrentRpoViolation(int newRpoViolation) {
      return updateCurrentRpoViolationBody(this, newRpoViolation);
   }


   public void rpoViolationChanged(int newRpoViolation) {
      final UpdateRpoViolationResult updateRpoViolationResult;
      try {
         // A 45 second lock covers only the entity update. The VC event is posted after the
         // release, so the VC call never holds the group lock.
         String lockToken = this.lock(45, TimeUnit.SECONDS);
         try {
            updateRpoViolationResult = updateCurrentRpoViolation(newRpoViolation);
         } finally {
            if (lockToken != null) {
               lockManager.release(lockToken);
            }
         }
         postCurrentRpoChangedEvent(updateRpoViolationResult);
      } catch (Exception e) {
         // Nothing is rethrown. If the update fails, no event is posted.
         log.error("Could not update primary group's currentRpoViolation value", e);
      }
   }

   /**
    * Failures are logged as warnings and never reach the caller.
    */
   private void postCurrentRpoChangedEvent(final UpdateRpoViolationResult updateRpoViolationResult) {
      try {
         VcServerView vcView = this.getLocalVcView(true);

         HmsEvent rpoViolationEvent = null;
         // Any positive value posts a violated event, including repeats such as (15, 20), which
         // posts a violation of 20 minutes.
         if (updateRpoViolationResult.getNewRpoViolation() > 0) {
            rpoViolationEvent = new RpoViolatedEvent(updateRpoViolationResult.getNewRpoViolation());
            log.trace("RPO violated by " + Integer.toString(updateRpoViolationResult.getNewRpoViolation()) + " minutes for group "
                      + this._getRef());
         } else if (updateRpoViolationResult.getLastRpoViolation() > 0
                    && updateRpoViolationResult.getNewRpoViolation() == 0) {
            rpoViolationEvent = new RpoRestoredEvent();
            log.trace("RPO of group " + this._getRef() + " is back in schedule");
         }
         if (rpoViolationEvent != null) {
            // The event is attached to the first VM of the group, not to the group itself.
            MoRef vmRef = new MoRef(com.vmware.vim.binding.vim.VirtualMachine.class, updateRpoViolationResult.getVcVmMoId());
            rpoViolationEvent.setManagedObject(vmRef);

            EventPoster.getInstance().postEvent(vcView, rpoViolationEvent);
         }
      } catch (Exception e) {
         log.warn("Posting an event to VC failed.", e);
      }
   }

   @Transactional
   private void updateGroupLastError(Exception newError) {
      updateGroupLastErrorBody(this, newError);
   }


   public void replicationErrorChanged(Exception newError) {
      try {
         // Holds the group lock for up to 10 minutes while the last error is stored. The sync
         // manager is notified only after the release, and only if the store succeeded.
         String lockToken = this.lock(10, TimeUnit.MINUTES);
         try {
            updateGroupLastError(newError);
         } finally {
            lockManager.release(lockToken);
         }
         syncManager.notifyLastGroupErrorChanged(this._getRef().getValue(), newError);
      } catch (Exception e) {
         // Failures are logged with the new error and never thrown to the caller.
         log.error("Failed to handle changed last group error for group " + this._getRef().getValue()
                   + " the new error was " + newError, e);
      }
   }

   /**
    * Returns the HMS view of the remote HMS. If the admin view is true, the view is with maximum
    * permission.
    */
   protected HmsServerView getRemoteHmsView(boolean adminView) throws HmsServerNotRegistered,
                                                              NumberFormatException,
                                                              NotInitializedException,
                                                              InterruptedException,
                                                              ExecutionException {

      // An admin view is cast to HmsServerView, while the user view is returned as it is. Both
      // come from the server registered for destinationSiteUuid.
      HmsServer remoteHms = serverRegistry.getHmsServer(destinationSiteUuid);

      HmsServerView remoteHmsView = null;
      if (adminView) {
         remoteHmsView = (HmsServerView) remoteHms.getAdminView();
      } else {
         remoteHmsView = remoteHms.getUserView();
      }
      return remoteHmsView;
   }

   /**
    * Runs asynchronously on the "configure" executor and completes f through the task manager.
    * Only the first VM of the group is handled, and its snapshots are deleted only when
    * deleteSnapshots is true.
    */
   public void prepareReverseReplication(final boolean deleteSnapshots, Future<ManagedObjectReference> f) {
      TaskRunnable prepareReverseReplicationTask = new TaskRunnable() {

         @Override
         public void go() throws Exception {
             ManagedObjectReference vcVmRef = loadVmVcRefsAndNames()[0].getRef();
             if (deleteSnapshots) {
                deleteVmSnapshots(vcVmRef);
             }
             // Success is set only after the optional snapshot deletion returns, so an exception
             // from it leaves this line unreached.
             task.setStateSuccess();
         }

         @Override
         protected String getTaskInfo() {
            // Adds the group moid and the deleteSnapshots flag to the task description.
            return super.getTaskInfo() + "; groupMoId: " + _getRef().getValue()
               + "; deleteSnapshots: " + deleteSnapshots;
         }
      };

      taskManager.runTaskBuilder(prepareReverseReplicationTask).name("Prepare reverse replication").future(f).executorId("configure").run();
   }

   /**
    * Runs on the caller's thread while holding the group lock for the whole gathering, with a 45
    * second wait. The entity is reloaded first so the VM moid and the later instance UUID update
    * act on current data.
    */
   public void getReverseReplicationInfo(Future<Group.ReverseReplicationInfo> f) {
      String lockToken = null;
      try {
         lockToken = this.lock(45, TimeUnit.SECONDS);

         loadPrimaryGroupTx();
         final String vcVmMoid = entity.getVirtualMachines().get(0).getVcVmMoId();
         final ManagedObjectReference vcVmRef = new MoRef(com.vmware.vim.binding.vim.VirtualMachine.class, vcVmMoid);
         final VcServerView vcView = this.getLocalVcUserView();

         final ConfigInfo configInfo = com.vmware.hms.replication.utils.ConfigHelper.DiskUtils.getVmConfigInfo(vcVmRef, vcView);

         final String configFilesPath = configInfo.getFiles().getVmPathName();
         // The VM's config file path is split into datastore name, path and file name, so the
         // location can be expressed as a datastore reference plus path.
         final PathHelper.PathComponents pc = PathHelper.splitDatastorePath(configFilesPath);
         final String dsName = pc.getDatastoreName();
         final ManagedObjectReference dcRef = ManagedEntityHelper.getDatacenter(vcView, vcVmRef);
         // The datastore is looked up by name only within the VM's own datacenter. A null result
         // means no match there.
         final ManagedObjectReference dsRef = datastoreInfoMap.getDatastoreByNameAndDatacenter(dsName, dcRef);

         // The early return completes f with a plain Exception before the VM entity is touched or
         // persisted. The finally block still releases the lock.
         if (dsRef == null) {
            Exception ex = new Exception("Could not find datastore: " + dsName + " in datacenter: " + dcRef + " at primary site.");
            log.error("Error while getting reverse replication info", ex);
            f.setException(ex);
            return;
         }
         final DatastorePath configFilesDatastorePath = new DatastorePath();
         configFilesDatastorePath.setDatastore(dsRef);
         configFilesDatastorePath.setPath(pc.getPath());
         configFilesDatastorePath.setFileName(pc.getFileName());

         final PbmServer pbmSrv = getServerRegistry().getLocalPbmServer();
         final PbmServerView pbm = (PbmServerView) pbmSrv.getAdminView();

         // Storage profile of the VM itself, read through an admin view of the local PBM server.
         final ProfileId profileId = com.vmware.hms.replication.utils.ConfigHelper.DiskUtils.getVmProfileId(
                                        vcVmRef, pbm, ResourceTypeEnum.STORAGE);

         final Map<DiskIdent, VirtualDisk> vmDisks = com.vmware.hms.replication.utils.ConfigHelper.DiskUtils.getVirtualDisks(
                                                        vcVmRef,
                                                        configInfo,
                                                        vcView,
                                                        log);

         final VirtualMachineEntity vmEntity = (VirtualMachineEntity) this.entity.getVirtualMachines().get(0);
         // Marked with the group's moid only after the datastore check passes, and persisted
         // before the replicated disks are collected.
         vmEntity.setInstanceUuidAsRecovered(this._getRef().getValue());
         persistPrimaryGroupTx();

         // The disk list is built from all of the VM's disks, the VM entity and the PBM view.
         List<Group.ReverseReplicationInfo.ReverseReplicationDisk> replicatedVirtualDisks = getReplicatedVirtualDisks(vmDisks, vmEntity, vcVmRef, pbm);

         final Group.ReverseReplicationInfo reverseReplInfo = new Group.ReverseReplicationInfo();
         reverseReplInfo.setOriginalConfigFilesLocation(configFilesDatastorePath);
         reverseReplInfo.setStorageProfileId(profileId);
         reverseReplInfo.setOriginalDisks(replicatedVirtualDisks.toArray(new Group.ReverseReplicationInfo.ReverseReplicationDisk[0]));
         f.set(reverseReplInfo);
      } catch (Exception ex) {
         log.error("Failed to prepare group '" + this._getRef() + "' for reverse replication.", ex);
         // Other failures go through FaultFactory.unpackFault before they are set on the future,
         // unlike the missing-datastore case above.
         f.setException(FaultFactory.unpackFault(ex));
      } finally {
         if (lockToken != null) {
            lockManager.release(lockToken);
         }
      }
   }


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

		final String lockToken = lock(REFRESH_HBR_SRV_INFO_LOCK_TIMEOUT, TimeUnit.SECONDS);
		try {
			setHbrServerInfo(hbrInfo);
		} finally {
			lockManager.release(lockToken);
		}
   }

	@Transactional
	private void setHbrServerInfo(final HbrServer.ExtendedInfo hbrInfo) {
      setHbrServerInfoBody(this, hbrInfo);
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
      return mergeHbrServerEntityLockedBody(this, hbrInfo);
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
      doRefreshCurrentIssuesBody(this);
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
         List<PauseOrResumePrimaryGroupWorkflow> waiting =
               pauseResumeWorkflowRepository.getWorkflows(_getRef().getValue());
         if (waiting != null && newStatus.getStatus() != null) {
            List<PauseOrResumePrimaryGroupWorkflow> toTell;
            synchronized (waiting) {
               toTell = new ArrayList<>(waiting);
            }
            for (PauseOrResumePrimaryGroupWorkflow workflow : toTell) {
               workflow.onGroupStatusChanged(newStatus.getStatus().name());
            }
         }
      }
   }

   @Transactional
   public void secondaryGroupTestRecoveryStateChanged(final Group.TestRecovery.TestRecoveryState testRecoveryState, final Exception testRecoveryError) {
      secondaryGroupTestRecoveryStateChangedBody(this, testRecoveryState, testRecoveryError);
   }

   @Transactional(propagation=Propagation.MANDATORY)
   private void cleanupRecoveryVmNicEntities() {
      cleanupRecoveryVmNicEntitiesBody(this);
   }

   @Transactional
   public void secondaryGroupRecoveryStateChanged(final Group.Recovery.RecoveryState recoveryState, final Exception recoveryError) {
      secondaryGroupRecoveryStateChangedBody(this, recoveryState, recoveryError);
   }

   @Transactional
   private boolean secondaryGroupStatusChangedTx(final VersionedGroupStatus newStatus) {
      return secondaryGroupStatusChangedTxBody(this, newStatus);
   }


   public void getNextInstanceSequenceNumber(Future<Long> f) {
      f.setException(new NotImplemented());
   }

   @Override
   @Transactional
   protected void clearDirtyFlagTx() {
      clearDirtyFlagTxBody(this);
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
      return vmodlCapsAdapter.adaptForeignCapabilities(vmodlCaps);
   }

  /**
   * Resolves the remote site from destinationSiteUuid and turns its capabilities into the local
   * ReplicationCapabilities form through vmodlCapsAdapter.
   */
  public ReplicationCapabilities getPairReplicationCapabilities()
          throws HmsServerNotRegistered {
    RemoteSite remoteSite = siteManager.getRemoteSite(destinationSiteUuid);
    return vmodlCapsAdapter.adaptForeignCapabilities(remoteSite.getReplicationCapabilities());
  }

  /**
   * MANDATORY propagation means Spring rejects the call unless a transaction is already open. Each
   * VM keeps its stored replication tag, or gets a new one holding the group's MoValue.
   */
  @Transactional(propagation = Propagation.MANDATORY)
  public void createVcVmReplicationTags() {
      createVcVmReplicationTagsBody(this);
   }

  @Override
  protected PrimaryGroupRepository getGroupRepository() {
    return primaryGroupRepository;
  }

  /**
   * Stores the primary replication error (or clears a stored one), queues an issue recalculation
   * when something changed, and always logs the error-updated event.
   */
  @Transactional
  public void onPrimaryReplicationError(Exception error) throws InvalidState {
      onPrimaryReplicationErrorBody(this, error);
   }

  /**
   * Stores the content IDs reported for the group's VMs on their disks.
   */
  static final void persistCidsBody(PrimaryGroupImpl<?> group) {
    Map<Integer, String> cids = group.getCids();

    // A disk whose device key has no entry in the content-ID map gets a null content ID, which
    // overwrites any earlier value.
    for(VirtualMachineEntity vm : group.getVmEntities()) {
      for(DiskEntity d : vm.getDisks()) {
        d.setContentId(cids.get(d.getDeviceKey()));
      }
    }
  }


  static final String getGroupNameBody(PrimaryGroupImpl<?> group) {
    // Reads the name from a fresh repository lookup by the group's managed-object value, not from
    // the loaded entity field.
    PrimaryGroupEntity thisEntity = group.primaryGroupRepository.find(group._getRef().getValue());
    return thisEntity.getName();
  }

  /**
   * A group with no stored entity passes as not recovered. A recovered group throws
   * AlreadyRecoveredFault, whose message holds the group name and managed-object value and is also
   * logged.
   */
  static final void checkNotRecoveredBody(PrimaryGroupImpl<?> group) throws AlreadyRecoveredFault {
    PrimaryGroupEntity groupEntity = group.primaryGroupRepository.find(group._getRef()
        .getValue());
    if (groupEntity == null) {
      return;
    }
    Group.Status groupStatus = groupEntity.getGroupStatus();
    if (Group.Status.recovered.equals(groupStatus)) {
      String groupName = groupEntity.getName();
      String message = new StringBuilder("The replication '").append(
          groupName)
          .append("' ('")
          .append(group._getRef().getValue())
          .append("') has already been recovered.")
          .toString();
      log.error(message);
      AlreadyRecoveredFault ex = new AlreadyRecoveredFault(null, groupName,
          group._getRef().getValue());
      ex.setMessage(message);
      throw ex;
    }
  }

  /**
   * Mirrors checkNotRecoveredBody for the recovering status: a missing entity passes, and an
   * ongoing recovery throws OngoingRecoveryFault.
   */
  static final void checkNotRecoveringBody(PrimaryGroupImpl<?> group) throws OngoingRecoveryFault {
    PrimaryGroupEntity groupEntity = group.primaryGroupRepository
        .find(group._getRef().getValue());
    if (groupEntity == null) {
      return;
    }
    Group.Status groupStatus = groupEntity.getGroupStatus();
    if (Group.Status.recovering.equals(groupStatus)) {
      String groupName = groupEntity.getName();
      String message = new StringBuilder(
          "There is ongoing recovery for replication '").append(
          groupName).append("' ('").append(group._getRef().getValue())
          .append("').").toString();
      log.error(message);
      OngoingRecoveryFault ex = new OngoingRecoveryFault(null, groupName,
          group._getRef().getValue());
      ex.setMessage(message);
      throw ex;
    }
  }

  /**
   * The recovered check runs first, so a recovered group reports AlreadyRecoveredFault before the
   * recovering check is reached.
   */
  static final void checkStateForReconfigurationBody(PrimaryGroupImpl<?> group)
          throws AlreadyRecoveredFault, OngoingRecoveryFault {
    group.checkNotRecovered();
    group.checkNotRecovering();
  }

  /**
   * Uses only the first VM. Its optimizeReprotect flag decides how the filter spec is built, and
   * its VC moId goes into the result, so the group must hold at least one VM or get(0) throws.
   */
  static final EnableReplicationData prepareEnableDataBody(PrimaryGroupImpl<?> group) throws Exception {
    group.load(group.primaryGroupRepository);
    boolean optimizeReprotect = group.entity.getVirtualMachines().get(0).isOptimizeReprotect();
    ReplicationConfigSpec vmConfigSpec = group.buildHbrFilterSpec(optimizeReprotect);
    String vcVmMoId = group.entity.getVirtualMachines().get(0).getVcVmMoId();
    return new EnableReplicationData(vmConfigSpec,
                                     vcVmMoId,
                                     group.entity.getName(),
                                     optimizeReprotect);
  }

  /**
   * Does not load the entity, so the caller must have loaded it. It passes the stored VM moIds
   * and, per VM, a map from disk device key to destination disk type. The validator compares the
   * new spec against these, together with the stored spec version.
   */
  static final void validateReconfigSpecBody(PrimaryGroupImpl<?> group,
                                            Group.VcReplicationSpec configSpec,
                                            ReconfigureSettings reconfigureSettings) {
    try {
      Set<String> replicatedVmIds = new HashSet<>();
      Map replicatedVmDestinationDiskTypes
          = new HashMap<>();

      List<? extends VirtualMachineEntity> originalVms = group.entity.getVirtualMachines();
      // A group with no VMs or no HBR server info counts as never configured, and no validation is
      // tried.
      if (originalVms.isEmpty() ||  group.entity.getHbrServerInfoEntity() == null) {
        throw new GroupNotConfiguredFault(
            "The replication group has never been successfully configured.",
            group.entity.getName(),
            group.entity.getMoValue());
      }

      for (VirtualMachineEntity vm : originalVms) {
        replicatedVmIds.add(vm.getVcVmMoId());

        Map destinationDiskTypes = new HashMap<>();
        for (DiskEntity diskEntity : vm.getDisks()) {
          // Disks removed on either the source or the target are left out, so the validator only
          // sees disks replicated on both sides.
          if (!diskEntity.isRemovedFromSource() && !diskEntity.isRemovedOnTarget()) {
            destinationDiskTypes.put(diskEntity.getDeviceKey(), diskEntity.getDestinationDiskType());
          }
        }

        replicatedVmDestinationDiskTypes.put(vm.getVcVmMoId(), destinationDiskTypes);
      }

      String oldVersion = group.entity.getSpec().getSettings().getVersion();
      String groupMoId = group.entity.getMoValue();
      group.groupSpecValidator.validateReconfigSpec(
          configSpec,
          oldVersion,
          replicatedVmIds,
          replicatedVmDestinationDiskTypes,
          groupMoId,
          group.destinationSiteUuid,
          reconfigureSettings.validateSimpleSpecSettings,
          reconfigureSettings.isAdminUser);
    } catch (Throwable thrown) {
      throw rethrow(thrown);
    }
  }

  /**
   * Order matters. The group is loaded and must be configured, the target server is switched if
   * one is given, and config is synced from the target when needed. Only then is the filter
   * reconfigured with the entity's server info. The result is the list of VMs whose reconfigure
   * task failed.
   */
  static final List switchTargetSiteHbrServerAndReconfigureLocalSiteHbrFilterBody(
                       PrimaryGroupImpl<?> group,
                       ManagedObjectReference newHbrServer,
                       String taskId,
                       boolean isAdminView,
                       boolean useLwdEncryption) {
    try {
      group.load(group.primaryGroupRepository);
      if (!group.isConfigured()) {
        InvalidState ex = new InvalidState();
        ex.setMessage("Trying to move a non-configured group");
        throw ex;
      }

      if (newHbrServer != null) {
        group.switchTargetSiteHbrServer(newHbrServer, null, taskId, isAdminView);
      }

      // The sync also runs without a server change when LWD encryption is on but no thumbprint is
      // stored for the HBR server.
      if (newHbrServer != null ||
              (group.entity.getLwdEncryption() &&
                      group.entity.getHbrServerInfoEntity().getThumbprint() == null)) {
        String eventPartitionId = group.entity.getEventPartitionId();
        group.syncSourceSiteConfigFromTargetSite(eventPartitionId);
      }

      // Read after the switch and sync so that the filter uses the server info they may have
      // changed.
      HbrServerInfoEntity hbrServerInfoEntity = group.entity.getHbrServerInfoEntity();
      List<ManagedObjectNameAndReference> failedVms =
              group.reconfigureHbrFilter(hbrServerInfoEntity, useLwdEncryption);
      group.entity.updateVersion(log);
      group.onUpdate();
      return (List) failedVms;
    } catch (Throwable thrown) {
      throw rethrow(thrown);
    }
  }

  /**
   * Like the switch variant but without the configured check or server change: it always syncs
   * from the target site, then reconfigures, bumps the version and calls onUpdate.
   */
  static final List syncSourceSiteConfigFromTargetSiteAndReconfigureHbrFilterBody(PrimaryGroupImpl<?> group,
                                                                                  boolean useLwdEncryption) {
    try {
      group.load(group.primaryGroupRepository);
      String eventPartitionId = group.entity.getEventPartitionId();
      group.syncSourceSiteConfigFromTargetSite(eventPartitionId);

      HbrServerInfoEntity hbrServerInfoEntity = group.entity.getHbrServerInfoEntity();
      List<ManagedObjectNameAndReference> failedVms = group.reconfigureHbrFilter(hbrServerInfoEntity, useLwdEncryption);
      group.entity.updateVersion(log);
      group.onUpdate();
      return (List) failedVms;
    } catch (Throwable thrown) {
      throw rethrow(thrown);
    }
  }

  /**
   * Does not load the entity or bump its version, so the callers above do both. Each VM's current
   * replication config is retrieved, and its network encryption is set off or on against the
   * server's traffic address. A VC reconfigure task runs only when that changed the spec.
   */
  static final List reconfigureHbrFilterBody(
                                             PrimaryGroupImpl<?> group,
                                             HbrServerInfoEntity hbrServerInfoEntity,
                                             boolean useLwdEcryption) {
    try {
      VcServerView vcView = group.getLocalVcView(true);
      HbrManager hbrManager = vcView.getHbrManager();
      VcGateway vcGateway = group.serverRegistry.getAdminVcGateway();
      List<? extends VirtualMachineEntity> vms = group.entity.getVirtualMachines();
      List<ManagedObjectNameAndReference> failedVms = new ArrayList<>();
      for (VirtualMachineEntity vmEntity : vms) {
        MoRef vmRef = new MoRef(com.vmware.vim.binding.vim.VirtualMachine.class, vmEntity.getVcVmMoId());
        ReplicationConfigSpec replConfSpec = hbrManager.retrieveReplicationConfig(vmRef);
        String replDestination = hbrServerInfoEntity.getResolvedReplicationTrafficAddress();
        // A missing stored traffic port falls back to the default unencrypted traffic port.
        int replPort = hbrServerInfoEntity.getReplTrafficPort() != null ?
                hbrServerInfoEntity.getReplTrafficPort() :
                ReplicationPort.DEFAULT_TRAFFIC.port();
        String hbrSrvThumb = hbrServerInfoEntity.getThumbprint();
        boolean specChanged;
        // Scale-out groups always take the enable path, even without LWD encryption.
        if (!useLwdEcryption && !group.entity.isScaleOut()) {
          specChanged = vcGateway.checkAndDisableReplicationNetEncryption(
                  replDestination, replPort, replConfSpec, vmRef.getValue());
        } else {
          // Without LWD encryption a thumbprint placeholder is used instead of the server's own one.
          replPort = useLwdEcryption ?
                  ReplicationPort.DEFAULT_ENCRYPTED_TRAFFIC.port() :
                  ReplicationPort.DEFAULT_TRAFFIC.port();
          hbrSrvThumb = useLwdEcryption ?
                  hbrSrvThumb :
                  "E3B0C44298FC1C149AFBF4C8996FB92427AE41E4649B934CA495991B7852B855";
          specChanged = vcGateway.checkAndEnableReplicationNetEncryption(
                  replDestination, replPort, hbrSrvThumb, replConfSpec, vmRef.getValue());
        }

        // An unchanged spec starts no task and posts no event. It is only logged.
        if (specChanged) {
          log.info("Moving replication of group '" + group.entity.getMoValue() + "' to VR Server '" +
                  hbrServerInfoEntity.getUuid() + "' with replication traffic IP address: " +
                  replDestination + ":" + replPort + " and thumb: " + hbrSrvThumb);
          ManagedObjectReference task =
                  hbrManager.reconfigureReplication(vmRef, replConfSpec);
          // Blocks until the VC task ends. A task error adds the VM to failedVms and skips the
          // event, and the loop goes on with the next VM.
          TaskInfo resultInfo = VcTaskMonitor.waitForCompletingTaskInfo(
                  vcView,
                  task,
                  "Reconfigure vm " + vmRef);

          Exception taskError = resultInfo.getError();
          if (taskError != null) {
            failedVms.add(
                    group.newVmVcRefAndName(vmEntity.getVcVmMoId(), vmEntity.getName()));
            log.error("Unable to reconfigure vm \"" + vmEntity.getVcVmMoId() +
                    "\".\nThe error (" + taskError.getClass().getName() +
                    ") is: \"" + taskError.getMessage() + "\".");
            continue;
          }

          // Posted on the local VC only for VMs whose reconfigure task succeeded.
          final ReplicationConfiguredEvent event = new ReplicationConfiguredEvent();
          event.setManagedObject(vmRef);
          EventPoster.getInstance().postEvent(group.getLocalVcView(true), event);
        } else {
          log.info("Skip moving replication of group '" + group.entity.getMoValue() + ". The new and old replication traffic IP addresses" +
                  " and thumbprint are the same: " + replDestination + ":" + replPort +
                  " (" + hbrSrvThumb + ")");
        }
      }

      return failedVms;
    } catch (Throwable thrown) {
      throw rethrow(thrown);
    }
  }

  // Touches the first VM's disks and, if asked, the spec so they are loaded while the transaction is open.
  static final void loadPrimaryGroupTxBody(PrimaryGroupImpl<?> group, boolean prefetchSpec) {
    group.load(group.primaryGroupRepository);

    // A group with no VMs touches no disks. Only the first VM's disks are loaded, never those of
    // the others.
    if (group.entity.getVirtualMachines().size() > 0) {
      group.entity.getVirtualMachines().get(0).getDisks().size();
    }
    if (prefetchSpec) {
      group.entity.getSpec();
    }
  }


  static final void persistPrimaryGroupTxBody(PrimaryGroupImpl<?> group) {
    // Writes the current entity field back through the primary group repository.
    group.persist(group.primaryGroupRepository);
  }

  /**
   * Loads the entity and maps each VM to its VC reference and name, in the entity's VM order.
   */
  static final List<ManagedObjectNameAndReference> loadVmVcRefsAndNamesAsListBody(PrimaryGroupImpl<?> group) {
    group.load(group.primaryGroupRepository);
    List<? extends VirtualMachineEntity> vms = group.entity.getVirtualMachines();
    List<ManagedObjectNameAndReference> refs = new ArrayList<>(vms.size());
    for (VirtualMachineEntity vmEntity : vms) {
      refs.add(group.newVmVcRefAndName(vmEntity.getVcVmMoId(), vmEntity.getName()));
    }

    return refs;
  }

  /**
   * Takes the entity's primary info, then sets the source site UUID to this server's site.
   * hasInstance is set only when the instance repository has a record for this group's
   * managed-object value.
   */
  static final PrimaryGroup.PrimaryInfo getPrimaryInfoBody(PrimaryGroupImpl<?> group) {
    group.load(group.getGroupRepository());
    PrimaryGroup.PrimaryInfo result = group.entity.getPrimaryInfo();

    result.setSourceSiteUuid(group.serverRegistry.getThisServer().getSiteUuid().toString());
    result.setHasInstance(group.groupInstanceInfoRepository.findByGroupMoId(group._getRef().getValue()) != null);
    return result;
  }


  static final Group.ExtendedInfo getExtendedInfoInternalBody(PrimaryGroupImpl<?> group) {
    // Reads from the extended-info repository by managed-object value without loading the entity.
    return group.primaryGroupExtendedInfoRepository.readGroup(group._getRef().getValue());
  }


  static final OutgoingReplicationTabularInfo getTabularInfoInternalBody(PrimaryGroupImpl<?> group) {
    // Reads from the tabular-info repository by managed-object value without loading the entity.
    return group.primaryGroupTabularInfoRepository.readGroup(group._getRef().getValue());
  }

   /**
    * Set Group's configuration error property.
    */
   static final void setConfigurationErrorBody(PrimaryGroupImpl<?> self,
         final Exception exception) {
      // The old fault is read before it is overwritten so it can be deleted once the new value is
      // in place; this applies whether the new value is null or a new fault.
      FaultEntity previousFault = self.entity.getConfigurationError();
      // A null exception clears the stored error instead of storing a fault.
      if (exception == null) {
         self.entity.setConfigurationError(null);
      } else {
         // Unwrap the fault before storing it.
         Exception unpackedException = FaultFactory.unpackFault(exception);

         // Convert the exception into a fault entity.
         FaultEntity fault = new FaultEntity(unpackedException);
         self.entity.setConfigurationError(fault);
      }

      if (previousFault != null) {
         // The replaced fault is no longer referenced by the group.
         self.faultRepository.removeOrLogWarning(previousFault, log);
      }
   }

   /**
    * Set the configuration state and error and log the state update event.
    */
   static final void setConfigurationStateAndErrorBody(PrimaryGroupImpl<?> self,
         Group.CommonInfo.ConfigurationState state, Exception error, String operationId) {
      // State and error are written to the entity before the event is built; state.name() in the
      // event requires a non-null state.
      self.setConfigurationState(state);
      self.setConfigurationError(error);
      // The event carries the group MoId, the value returned by updateAggregateVersion, the
      // destination site UUID, the partition id, the state name, the raw error and the operation
      // id.
      self.eventService.logEvent(new PrimaryGroupConfigurationStateUpdatedEvent(self._getRef().getValue(),
               self.entity.updateAggregateVersion(), self.destinationSiteUuid.toString(),
               self.entity.getEventPartitionId(), state.name(),
               error, operationId));
   }


   static final long setConfigurationStateAndErrorTxBody(PrimaryGroupImpl<?> self,
         Group.CommonInfo.ConfigurationState state, Exception error) {
      // Runs the whole update as one unit: reload, set state and error, persist, queue an issue
      // recalculation, then return the aggregate version as it stands after the update.
      self.load(self.primaryGroupRepository);

      self.setConfigurationStateAndError(state, error);

      self.persist(self.primaryGroupRepository);

      self.issueCalcRequestRepository.logIssueCalcRequest(self._getRef());

      return self.entity.getAggregateVersion();
   }

   /**
    * Reloads the group and touches its VM collection so the VMs are loaded while the session is
    * open.
    */
   static final void loadVmsBody(PrimaryGroupImpl<?> self) {
      self.load(self.primaryGroupRepository);
      // Trigger the VMs collection loading.
      self.entity.getVirtualMachines().isEmpty();
   }


   static final Map<String, String> prepareDisableReplicationInternalBody(PrimaryGroupImpl<?> self) {
      // Load a fresh version of the entity into the session cache.
      self.load(self.primaryGroupRepository);

      // The returned map of vCenter VM names keyed by MoId is what disableReplicationInternal
      // consumes in detachFromSourceVms.
      return self.getVcVmNamesByMoId();
   }

   /**
    * Sets the detached-from-source flag on a freshly loaded entity and saves it.
    */
   static final void updateDetachedFromSourceVmsBody(PrimaryGroupImpl<?> self) {
      // Load a fresh version of the entity into the session cache.
      self.load(self.primaryGroupRepository);

      // Mark as detached from source VMs.
      self.entity.setDetachedFromSourceVms(true);
      self.persist(self.primaryGroupRepository);
   }


   static final void detachFromSourceVmsBody(PrimaryGroupImpl<?> self) {
      try {
         // Order matters: names are gathered first, replication is disabled with them and the flag
         // true, and the group is marked detached only if both earlier steps complete without
         // throwing.
         Map<String, String> vcVmNamesByMoId = self.prepareDisableReplicationInternal();
         self.disableReplicationInternal(vcVmNamesByMoId, true);
         self.updateDetachedFromSourceVms();
      } catch (Throwable thrown) {
         // Any throwable, checked or not, is handed to rethrow and the result is thrown.
         throw rethrow(thrown);
      }
   }


   static final Properties removeFromDbTxBody(PrimaryGroupImpl<?> self) {
      self.load(self.primaryGroupRepository);
      // These defaults are returned unchanged when the group has no linked HBR server info.
      boolean foundHbrInfo = false;
      UUID remoteSiteUuid = null;
      String hbrUuid = null;
      String groupId = null;
      HbrServerInfoEntity hbr = self.entity.getHbrServerInfoEntity();
      if (hbr != null) {
         foundHbrInfo = true;
         // The remote site UUID comes from the entity's destination site rather than from the
         // destinationSiteUuid field.
         remoteSiteUuid = self.entity.getDestinationSite().getUuid();
         hbrUuid = hbr.getUuid();
         groupId = self._getRef().getValue();
      }
      // Issues and group instances are deleted by the group MoId before the group row itself is
      // removed.
      self.issueRepository.removeAllForObject(self._getRef().getValue());
      self.groupInstanceInfoRepository.removeByGroupMoId(self._getRef().getValue());
      self.primaryGroupRepository.removeById(self._getRef().getValue());
      // The deep list of child managed objects is returned to the caller together with the HBR
      // details.
      Properties prop = new Properties(foundHbrInfo, remoteSiteUuid, hbrUuid, groupId,
            self.getMOChildrenDeepList());
      return prop;
   }

   /**
    * Unlike the other VM handlers, this one rethrows after logging, so a failure reaches the
    * caller and nothing is persisted or announced.
    */
   static final void vmDiskChangedTxBody(PrimaryGroupImpl<?> self, Set<UpdatedDisk> updatedDisks) {
      log.info("Updating source VM disks on the primary group.");
      try {
         // Load a fresh version of the entity into the session cache.
         self.load(self.primaryGroupRepository);

         // Only the group's first VM is updated; an empty VM list throws
         // IndexOutOfBoundsException, which is logged and rethrown below.
         VirtualMachineEntity vmEntity = self.entity.getVirtualMachines().get(0);

         // Collectors.toMap throws IllegalStateException if two updated disks yield equal DiskInfo
         // keys.
         final Map<DiskInfo, UpdatedDisk> infoToDiskMap =
            updatedDisks
               .stream()
               .collect(Collectors.toMap(disk -> new DiskInfo(disk.getUuid(), disk.getDeviceKey()),
                     Function.identity()));
         infoToDiskMap.forEach((info, disk) -> {
            // Entity disks are matched by UUID only, skipping any marked removed from source. For
            // example, an entity disk with key 2000 and an update carrying key 2001 for the same
            // UUID ends up with key 2001.
            DiskEntity diskEntity =
               vmEntity.getDisks().stream()
                  .filter(de -> de.getDiskUUID().equals(info.getUuid())
                     && !de.isRemovedFromSource())
                  .findFirst().orElse(null);

            // A single unmatched disk aborts the whole update before anything is persisted.
            if (diskEntity == null) {
               throw new RuntimeException("Could not find DiskEntity for source VM disk with uuid: "
                     + info.getUuid());
            }

            if (diskEntity.getDeviceKey() != disk.getDeviceKey()) {
               diskEntity.setDeviceKey(disk.getDeviceKey());
            }
         });

         self.persist(self.primaryGroupRepository);

         // Listeners are notified only after the persist succeeds, with a reference built from the
         // VM entity's own MoValue.
         self.changeMonitor.onObjectChange(
               new MoRef(VirtualMachine.class, vmEntity.getMoValue()),
               ChangeRecord.ChangeType.update);
      } catch (Exception e) {
         log.error("Error while handling source VM disks change. Group name:"
               + self.entity.getName() + ". Group MOID:" +
               self.entity.getMoValue(), e);
         throw e;
      }
   }


   static final void fireVmVirtualHardwareChangedEventBody(PrimaryGroupImpl<?> self,
         ManagedObjectReference vcVmRef, String virtualHardwareVersion) {
      // Builds the event from the group MoId, the value returned by updateAggregateVersion, the
      // destination site UUID taken from the entity, the partition id, the vCenter VM reference
      // and the new version.
      Event vmHwVersionChangedEvent =
            new VmVirtualHardwareVersionChangedEvent(
                  self.entity.getMoValue(),
                  self.entity.updateAggregateVersion(),
                  self.entity.getDestinationSite().getUuid().toString(),
                  self.entity.getEventPartitionId(),
                  vcVmRef.getValue(),
                  vcVmRef.getServerGuid(),
                  virtualHardwareVersion);
      self.eventService.logEvent(vmHwVersionChangedEvent);
   }


   static final void vmVirtualHardwareVersionChangedTxBody(PrimaryGroupImpl<?> self,
         ManagedObjectReference vcVmRef, String virtualHardwareVersion) {
      try {
         // Load a fresh version of the entity into the session cache.
         self.load(self.primaryGroupRepository);

         for (PrimaryVirtualMachineEntity vmEntity : self.entity
               .getPrimaryVirtualMachines()) {
            // Every VM entity whose vCenter MoId matches is updated and announced; if none
            // matches, nothing changes.
            if (vmEntity.getVcVmMoId().equals(vcVmRef.getValue())) {
               vmEntity.setVirtualHardwareVersion(virtualHardwareVersion);
               self.changeMonitor.onObjectChange(
                     new MoRef(VirtualMachine.class, vmEntity.getMoValue()),
                     ChangeRecord.ChangeType.update);
            }
         }
      } catch (Exception e) {
         // Errors are logged and swallowed, so callers see no failure.
         log.error("Error while handling Virtual Machine virtual hardware version change."
               + " Group name: " + self.entity.getName() +
               ". Group MOID: " + self.entity.getMoValue(), e);
      }
   }


   static final void fireVmNameChangedEventBody(PrimaryGroupImpl<?> self,
         ManagedObjectReference vcVmRef, String name) {
      // Built the same way as the hardware version event, but carries the new VM name.
      Event vmNameChangedEvent =
            new VmNameChangedEvent(
                  self.entity.getMoValue(),
                  self.entity.updateAggregateVersion(),
                  self.entity.getDestinationSite().getUuid().toString(),
                  self.entity.getEventPartitionId(),
                  vcVmRef.getValue(),
                  vcVmRef.getServerGuid(),
                  name);
      self.eventService.logEvent(vmNameChangedEvent);
   }


   static final void vmNameChangedTxBody(PrimaryGroupImpl<?> self,
         ManagedObjectReference vcVmRef, String name) {
      try {
         // Load a fresh version of the entity into the session cache.
         self.load(self.primaryGroupRepository);

         // Matching VMs are renamed and announced. The group entity is then renamed to the same
         // name whether or not any VM matched, and it is persisted.
         for (PrimaryVirtualMachineEntity vmEntity : self.entity
               .getPrimaryVirtualMachines()) {
            if (vmEntity.getVcVmMoId().equals(vcVmRef.getValue())) {
               vmEntity.setName(name);
               self.changeMonitor.onObjectChange(
                     new MoRef(VirtualMachine.class, vmEntity.getMoValue()),
                     ChangeRecord.ChangeType.update);
            }
         }
         self.entity.setName(name);
         self.persist(self.primaryGroupRepository);
      } catch (Exception e) {
         // Errors are logged and swallowed; the group keeps whatever names it had if the reload
         // fails.
         log.error("Error while handling Virtual Machine name change change. Group name:"
               + self.entity.getName() + ". Group MOID:" +
               self.entity.getMoValue(), e);
      }

   }


   static final void vmCpuCountChangedTxBody(PrimaryGroupImpl<?> self,
         ManagedObjectReference vcVmRef, int cpuCount) {
      try {
         // Load a fresh version of the entity into the session cache.
         self.load(self.primaryGroupRepository);

         // Sets the CPU count on each VM entity whose vCenter MoId matches the reference value.
         for (VirtualMachineEntity vm : self.entity.getVirtualMachines()) {
            if (vm.getVcVmMoId().equals(vcVmRef.getValue())) {
               vm.setNumCpu(cpuCount);
            }
         }
      } catch (Exception e) {
         log.error("Error while handling Virtual Machine configuration change. Group name:"
               + self.entity.getName() + ". Group MOID:" +
               self.entity.getMoValue(), e);
      }

   }


   static final void vmCoresPerSocketChangedTxBody(PrimaryGroupImpl<?> self,
         ManagedObjectReference vcVmRef, int coresPerSocket) {
      try {
         // Load a fresh version of the entity into the session cache.
         self.load(self.primaryGroupRepository);

         // Sets cores per socket on each matching VM entity; errors are only logged.
         for (VirtualMachineEntity vm : self.entity.getVirtualMachines()) {
            if (vm.getVcVmMoId().equals(vcVmRef.getValue())) {
               vm.setNumCoresPerSocket(coresPerSocket);
            }
         }
      } catch (Exception e) {
         log.error("Error while handling Virtual Machine configuration change. Group name:"
               + self.entity.getName() + ". Group MOID:" +
               self.entity.getMoValue(), e);
      }

   }


   static final void vmMemoryChangedTxBody(PrimaryGroupImpl<?> self,
         ManagedObjectReference vcVmRef, int memoryMB) {
      try {
         // Load a fresh version of the entity into the session cache.
         self.load(self.primaryGroupRepository);

         // Sets memory in MB on each matching VM entity; errors are only logged.
         for (VirtualMachineEntity vm : self.entity.getVirtualMachines()) {
            if (vm.getVcVmMoId().equals(vcVmRef.getValue())) {
               vm.setMemoryMB(memoryMB);
            }
         }
      } catch (Exception e) {
         log.error("Error while handling Virtual Machine configuration change. Group name:"
               + self.entity.getName() + ". Group MOID:" +
               self.entity.getMoValue(), e);
      }
   }


   static final void vmNicMacsChangedTxBody(PrimaryGroupImpl<?> self,
         ManagedObjectReference vcVmRef, List<String> nicMacs) {
      try {
         // Load a fresh version of the entity into the session cache.
         self.load(self.primaryGroupRepository);

         for (VirtualMachineEntity vm : self.entity.getVirtualMachines()) {
            // The given MAC list is handed to every matching VM entity; errors are only logged.
            if (vm.getVcVmMoId().equals(vcVmRef.getValue())) {
               vm.setMacs(nicMacs);
            }
         }
      } catch (Exception e) {
         log.error("Error while handling Virtual Machine configuration change. Group name:"
               + self.entity.getName() + ". Group MOID:" +
               self.entity.getMoValue(), e);
      }
   }

   /**
    * Reloads through loadPrimaryGroupTx instead of load, then sets the flag and queues an issue
    * recalculation.
    */
   static final void updateDataSetsEnabledTxBody(PrimaryGroupImpl<?> self, boolean dataSetsEnabled) {
      // Load a fresh version of the entity into the session cache.
      self.loadPrimaryGroupTx();

      self.entity.setDataSetsEnabled(dataSetsEnabled);
      self.issueCalcRequestRepository.logIssueCalcRequest(self._getRef());
   }


   static final UpdateRpoViolationResult updateCurrentRpoViolationBody(PrimaryGroupImpl<?> self,
         int newRpoViolationMs) {
      // Load a fresh version of the entity into the session cache.
      self.load(self.primaryGroupRepository);
      // The previous value is read before the overwrite so the transition can be detected and
      // returned.
      int lastRpoViolation = self.entity.getCurrentRpoViolation();
      self.entity.setCurrentRpoViolation(newRpoViolationMs);
      // The reported MoId always comes from the first VM; an empty VM list throws
      // IndexOutOfBoundsException.
      String vcVmMoId =
            ((VirtualMachineEntity) self.entity.getVirtualMachines()
                  .get(0)).getVcVmMoId();
      // Issues are recalculated only when the group enters or leaves RPO violation.
      if (((newRpoViolationMs > 0) != (lastRpoViolation > 0))) {
         // Reached only when the sign of the violation changes. For example, last 0 and new 5000
         // gives true versus false and queues a request, while last 3000 and new 5000 gives true
         // versus true and queues nothing.
         self.issueCalcRequestRepository.logIssueCalcRequest(self._getRef());
      }
      return new UpdateRpoViolationResult(lastRpoViolation, newRpoViolationMs, vcVmMoId);
   }


   static final void updateGroupLastErrorBody(PrimaryGroupImpl<?> self, Exception newError) {
      // Load a fresh version of the entity into the session cache.
      self.load(self.primaryGroupRepository);

      // The group's last error is replaced on a fresh entity, then issues are queued for
      // recalculation.
      self.setLastGroupError(newError);
      self.issueCalcRequestRepository.logIssueCalcRequest(self._getRef());

   }


   static final void setHbrServerInfoBody(PrimaryGroupImpl<?> self, HbrServer.ExtendedInfo hbrInfo) {
      // Load a fresh version of the entity into the session cache.
      self.load(self.primaryGroupRepository);

      // The HBR entity is stored first and the returned entity is linked to the group, and
      // onUpdate runs only after that link is set.
      HbrServerInfoEntity hbrServerInfoEntity = self.mergeHbrServerEntity(hbrInfo);
      self.entity.setHbrServerInfo(hbrServerInfoEntity);

      self.onUpdate();
   }

   /**
    * Builds an HbrServerInfoEntity from the given HBR server info and stores it.
    */
   static final HbrServerInfoEntity mergeHbrServerEntityLockedBody(PrimaryGroupImpl<?> self,
         final HbrServer.ExtendedInfo hbrInfo) {
            // A null host-based flag counts as false.
            final boolean isHostBased = Boolean.TRUE.equals(hbrInfo.getIsHostBased());
            HbrServerInfoEntity hbrSrvInfo = new HbrServerInfoEntity();
            hbrSrvInfo.setName(hbrInfo.getName());
            hbrSrvInfo.setConfigurationUrl(hbrInfo.getConfigurationUrl());
            hbrSrvInfo.setSiteName(hbrInfo.getHostName());

            // Defaults come from the extended info and, when present, its connection params; with
            // null params, uri, thumbprint and certificate stay null.
            String replicationTrafficAddress = hbrInfo.getReplicationTrafficAddress();
            Integer port = hbrInfo.getReplicationTrafficPort();
            String pemCertificate = null;
            String thumbprint = null;
            String uri = null;
            String uuid = hbrInfo.getUuid();
            final ConnectionParams hbrParams = hbrInfo.getConnectionParams();
            if (hbrParams != null) {
               uri = hbrParams.getUri();
               thumbprint = hbrParams.getThumbprint();
               pemCertificate = hbrParams.getCertificate();
            }
            if (isHostBased) {
               // Host-based replication uses the first broker endpoint.
               final ReplicaManager.HbrBrokerEndpoint hbrBroker = hbrInfo.getHbrBrokerEndpoints()[0];
               replicationTrafficAddress = hbrBroker.getIpAddress();
               pemCertificate = hbrBroker.getCertificate();
               port = hbrBroker.getLwdPort();
               uri = "https://" + replicationTrafficAddress + ":443";
               // The UUID is derived from the info and the destination site and also serves as the
               // server name.
               uuid = HbrServerInfoEntity.createUuidForHbrBroker(hbrInfo, self.destinationSiteUuid.toString());
               hbrSrvInfo.setName(uuid);
               hbrSrvInfo.setConfigurationUrl(uri);
               hbrSrvInfo.setSiteName(replicationTrafficAddress);
            }
            // When a PEM certificate is known, its SHA-256 thumbprint replaces any thumbprint from
            // the connection params.
            if (pemCertificate != null) {
               thumbprint = SslUtil.calcThumbprint(pemCertificate, "SHA-256", true);
            }

            hbrSrvInfo.setThumbprint(thumbprint);
            hbrSrvInfo.setUri(uri);
            hbrSrvInfo.setUuid(uuid);
            hbrSrvInfo.setConnected(hbrInfo.isConnected());
            hbrSrvInfo.setReplTrafficAddress(replicationTrafficAddress);
            hbrSrvInfo.setReplTrafficPort(port);
            hbrSrvInfo.setTunnelId(hbrInfo.getTunnelId());

            log.debug("update {}", hbrSrvInfo);
            // Returns the entity produced by the repository update rather than the object built
            // here.
            return self.hbrServerInfoRepository.update(hbrSrvInfo);
   }

   /**
    * Reloads the entity first so that the inherited refresh works on current data.
    */
   static final void doRefreshCurrentIssuesBody(PrimaryGroupImpl<?> self) {
      // Load a fresh version of the entity into the session cache.
      self.load(self.primaryGroupRepository);
      self.superDoRefreshCurrentIssues();
   }

   /**
    * Sets the test recovery state and fault, and drops recovery VM NICs when the state becomes
    * `none` or `cleanupError`; a null error clears the stored fault.
    */
   static final void secondaryGroupTestRecoveryStateChangedBody(
         PrimaryGroupImpl<?> group,
         Group.TestRecovery.TestRecoveryState state,
         Exception error) {
      // Must come before `getTestRecoveryError`, or the old fault could be read from stale state
      // and the wrong one removed.
      group.load(group.primaryGroupRepository);
      FaultEntity oldTestError = group.entity
            .getTestRecoveryError();
      // Cleanup the recovery VM NIC entities when the test recovery is cleaned up or its cleanup failed.
      if (state == Group.TestRecovery.TestRecoveryState.none ||
         state == Group.TestRecovery.TestRecoveryState.cleanupError) {
         group.cleanupRecoveryVmNicEntities();
      }

      group.entity.setTestRecoveryState(state);
      if (error != null) {
         group.entity.setTestRecoveryError(
               new FaultEntity(error));
      } else {
         group.entity.setTestRecoveryError(null);
      }
      // Runs after the setter so the entity no longer references the fault being removed.
      if (oldTestError != null) {
         group.faultRepository.removeOrLogWarning(oldTestError, log);
      }
   }

   /**
    * Removes the recovery VM NICs from recovery VM entity.
    * It is expected that the group has a single VM entity.
    */
   static final void cleanupRecoveryVmNicEntitiesBody(PrimaryGroupImpl<?> group) {
      List<? extends VirtualMachineEntity> pVms = group.entity.getVirtualMachines();
      // A null list counts as zero VMs, so it takes the error path below instead of throwing.
      int vmCount = pVms == null ? 0 : pVms.size();
      // For example, two VMs gives "unexpected VM count 2" in the log and nothing changes; no
      // exception reaches the caller.
      if (vmCount != 1) {
         log.error("cleanupRecoveryVmNicEntities : FAILURE (unexpected VM count " + vmCount + ")");
         return;
      }
      PrimaryVirtualMachineEntity pVme = (PrimaryVirtualMachineEntity) pVms.get(0);
      // Replaced with an empty list rather than null.
      pVme.setRecoveryVmNics(new LinkedList<>());
   }


   static final void secondaryGroupRecoveryStateChangedBody(PrimaryGroupImpl<?> group, Group.Recovery.RecoveryState state, Exception error) {
      group.load(group.primaryGroupRepository);
      FaultEntity oldRecoveryError = group.entity.getRecoveryError();

      group.entity.setRecoveryState(state);
      if (error != null) {
         // The error is passed through `populateFields` with the group's reference and name before
         // it is wrapped in the stored `FaultEntity`.
         ExceptionBuilder exceptionBuilder = new ExceptionGroupInfoBuilder(group._getRef(), group.entity.getName());
         exceptionBuilder.populateFields(error);
         group.entity.setRecoveryError(
               new FaultEntity(error));

      } else {
         group.entity.setRecoveryError(null);
      }
      if (oldRecoveryError != null) {
         group.faultRepository.removeOrLogWarning(oldRecoveryError, log);
      }
   }


   static final boolean secondaryGroupStatusChangedTxBody(PrimaryGroupImpl<?> group, VersionedGroupStatus statusInfo) {
      group.load(group.primaryGroupRepository);
      // When `updateGroupStatus` returns false, no issue recalculation is queued, `onUpdate` is
      // not called and false goes back to the caller.
      if (!group.updateGroupStatus(statusInfo)) {
         return false;
      }
      group.issueCalcRequestRepository.logIssueCalcRequest(group._getRef());
      group.onUpdate();
      return true;
   }


   static final void clearDirtyFlagTxBody(PrimaryGroupImpl<?> group) {
      group.load(group.primaryGroupRepository);

      // if the object is not dirty return
      if (!group.entity.isDirty()) {
         return;
      }

      group.entity.clearDirtyFlag();

      // Publish power state and name events for every VM in the group
      for (PrimaryVirtualMachineEntity vmEntity : group.entity.getPrimaryVirtualMachines()) {
         LocalVcMoRef vcVmRef = new LocalVcMoRef(com.vmware.vim.binding.vim.VirtualMachine.class, vmEntity.getVcVmMoId());

         // A power event is sent only when the power state is known, while a name event is sent
         // for every VM, so one VM yields one or two events.
         if (vmEntity.getPowerState() != null) {
            // `updateAggregateVersion` is called once for each event built, not once for the whole
            // loop.
            VmPowerStateChangedEvent powerEvent = new VmPowerStateChangedEvent(group.entity.getMoValue(), group.entity.updateAggregateVersion(),
                  group.entity.getDestinationSite().getUuid().toString(), group.entity.getEventPartitionId(), vcVmRef.getValue(), vcVmRef.getServerGuid(),
                  vmEntity.getPowerState());
            group.eventService.logEvent(powerEvent);
         }
         VmNameChangedEvent nameEvent = new VmNameChangedEvent(group.entity.getMoValue(), group.entity.updateAggregateVersion(),
               group.entity.getDestinationSite().getUuid().toString(), group.entity.getEventPartitionId(), vcVmRef.getValue(), vcVmRef.getServerGuid(),
               vmEntity.getName());
         group.eventService.logEvent(nameEvent);
      }
   }


   static final void createVcVmReplicationTagsBody(PrimaryGroupImpl<?> group) {
      // Reads the list without a null check, unlike `cleanupRecoveryVmNicEntities`.
      List<? extends VirtualMachineEntity> vmes = group.entity.getVirtualMachines();
      int sz = vmes.size();
      for (int i = 0; i < sz; i++) {
         VirtualMachineEntity vme = vmes.get(i);
         String moId = vme.getVcVmMoId();
         String replicationTag = null;
         VcVmReplicationTagEntity vrte = group.vcVmReplicationTagRepository.find(moId);
         // A VM with no stored tag gets a new tag entity holding the group's MoValue; a VM that
         // already has one keeps its stored tag, even when that differs from this group's value.
         if (vrte == null) {
            replicationTag = group.entity.getMoValue();
            vrte = new VcVmReplicationTagEntity(moId, replicationTag);
            group.vcVmReplicationTagRepository.create(vrte);
         } else {
            replicationTag = vrte.getTag();
         }
         vme.setReplicationTag(replicationTag);
      }
   }


   /* package */ static final void onPrimaryReplicationErrorBody(PrimaryGroupImpl<?> group, Exception error) {
      group.load(group.primaryGroupRepository);
      // Persist and issue recalculation happen only when there is a new error or an existing fault
      // to clear; with no error and no stored fault, nothing is written.
      if ((error != null) || (group.entity.getPrimaryReplicationFaultEntity() != null)) {
         group.setPrimaryReplicationError(error);
         group.persist(group.primaryGroupRepository);
         group.issueCalcRequestRepository.logIssueCalcRequest(group._getRef());
      }
      // Logged on every call, including the case where both the error and the stored fault are
      // null, so the aggregate version still advances.
      group.eventService.logEvent(new PrimaryGroupPrimaryReplicationErrorUpdatedEvent(
            group._getRef().getValue(), group.entity.updateAggregateVersion(),
            group.destinationSiteUuid.toString(), group.entity.getEventPartitionId(), error));
   }

   /**
    * Lets the static bodies reach the inherited issue refresh of AbstractGroup.
    */
   private void superDoRefreshCurrentIssues() {
      super.doRefreshCurrentIssues();
   }

   /**
    * Throws the given throwable unchanged, checked or not, without declaring it. The bodies above
    * use it as "throw rethrow(t)", so the compiler sees the statement end.
    */
   @SuppressWarnings("unchecked")
   private static <E extends Throwable> RuntimeException rethrow(Throwable thrown) throws E {
      throw (E) thrown;
   }
}
