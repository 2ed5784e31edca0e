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
import com.vmware.hms.HmsException;
import com.vmware.hms.HmsTask;
import com.vmware.hms.HmsTaskManager;
import com.vmware.hms.NotInitializedException;
import com.vmware.hms.db.entities.DiskEntity;
import com.vmware.hms.db.entities.PrimaryGroupEntity;
import com.vmware.hms.db.entities.VirtualMachineEntity;
import com.vmware.hms.db.repository.HbrServerInfoRepository;
import com.vmware.hms.db.repository.IssueCalcRequestRepository;
import com.vmware.hms.db.repository.IssueRepository;
import com.vmware.hms.db.repository.PrimaryGroupExtendedInfoRepository;
import com.vmware.hms.db.repository.PrimaryGroupInstanceRepository;
import com.vmware.hms.db.repository.PrimaryGroupRepository;
import com.vmware.hms.db.repository.PrimaryGroupTabularInfoRepository;
import com.vmware.hms.db.repository.VcVmReplicationTagRepository;
import com.vmware.hms.event.EventService;
import com.vmware.hms.fault.FaultFactory;
import com.vmware.hms.net.HmsServerView;
import com.vmware.hms.replication.capabilities.VmodlCapabilitiesAdapter;
import com.vmware.hms.replication.sync.ReplicationSyncManager;
import com.vmware.hms.replication.sync.SyncOpConfig;
import com.vmware.hms.replication.utils.ConfigHelper;
import com.vmware.hms.task.TaskRunnable;
import com.vmware.hms.updates.ChangeRecord;
import com.vmware.hms.util.GroupMoRef;
import com.vmware.hms.util.IdGenerator;
import com.vmware.hms.vlsi.SynchronousFuture;
import com.vmware.jvsl.util.MoRef;
import com.vmware.vim.binding.hms.Group;
import com.vmware.vim.binding.hms.GroupImage;
import com.vmware.vim.binding.hms.PrimaryGroup;
import com.vmware.vim.binding.hms.ReplicaManager;
import com.vmware.vim.binding.hms.ReplicationManager;
import com.vmware.vim.binding.hms.VirtualMachine;
import com.vmware.vim.binding.hms.fault.GroupCommittedToImage;
import com.vmware.vim.binding.hms.fault.HmsMethodFault;
import com.vmware.vim.binding.vim.vm.device.VirtualDevice;
import com.vmware.vim.binding.vim.vm.device.VirtualDisk;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.Future;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Configurable;
import org.springframework.beans.factory.annotation.Qualifier;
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
         case PrimaryVcGroup:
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
         case PrimaryVcGroup:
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
      // The explicit transaction is committed only when reading and saving both succeed. If
      // getCids or save throws, the resource is closed without reaching commit.
      try (VlsiTransaction vlsiTransaction = vlsiTransactionOld()) {
         Map<Integer, String> diskCids = getCids();
         entity.setReverseReprotectCids(diskCids);
         // The field is replaced with the instance returned by save, so later reads use the saved
         // entity.
         entity = primaryGroupRepository.save(entity);

         vlsiTransaction.commit();
      }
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
      loadPrimaryGroupTx();
      return entity.getName();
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

}
