/*
 * Reconfigures an existing replication on the target side while holding a per-group lock. It
 * compares the requested VM spec with the stored disk entities, applies VM and disk
 * storage-profile changes, adds new disks, brings excluded disks back, excludes or removes disks
 * on the HBR replication group, and saves each result. go() wraps scheduledReconfigure, which
 * calls reconfigureVirtualMachine for the disk work and gets back an optional collection move plus
 * a storage-profile spec; both run only after the HBR calls finish. The group entity is reloaded
 * several times because group helper calls change the database in between.
 */
package com.vmware.hms.replication;

import com.vmware.hms.HmsException;
import com.vmware.hms.HmsTask;
import com.vmware.hms.HmsTaskManager;
import com.vmware.hms.db.LocksManager;
import com.vmware.hms.db.entities.DiskEntity;
import com.vmware.hms.db.entities.HbrServerEntity;
import com.vmware.hms.db.entities.SecondaryVirtualMachineEntity;
import com.vmware.hms.db.repository.DiskRepository;
import com.vmware.hms.db.repository.HbrDiskRepository;
import com.vmware.hms.db.repository.HmsTaskRepository;
import com.vmware.hms.db.repository.SecondaryVirtualMachineRepository;
import com.vmware.hms.fault.FaultFactory;
import com.vmware.hms.fault.HbrFaultConverter;
import com.vmware.hms.gateway.pbm.PbmGatewayException;
import com.vmware.hms.gateway.vc.VcEncryptionUtils;
import com.vmware.hms.net.HbrServer;
import com.vmware.hms.net.HbrServerView;
import com.vmware.hms.net.ServerRegistryHms;
import com.vmware.hms.replica.HbrDiskEntity;
import com.vmware.hms.replication.utils.ConfigHelper;
import com.vmware.hms.replication.utils.DiskInfo;
import com.vmware.hms.replication.utils.DiskToDiskEntityDifference;
import com.vmware.hms.replication.utils.HmsVmDifference;
import com.vmware.hms.sdrs.ApplyReplicaStoragePolicyOnVsanWorkflow;
import com.vmware.hms.sdrs.DatastoreTaggingService;
import com.vmware.hms.sdrs.MoveCollectionHandler;
import com.vmware.hms.sdrs.ReplicaCollectionMoveSpec;
import com.vmware.hms.sdrs.ReplicaReconfigureSpec;
import com.vmware.hms.sdrs.ReplicaStorageProfileSpec;
import com.vmware.hms.task.TaskRunnable;
import com.vmware.hms.updates.ChangeMonitor;
import com.vmware.hms.updates.ChangeRecord;
import com.vmware.hms.util.DatastoreHelper;
import com.vmware.hms.util.GroupMoRef;
import com.vmware.hms.util.HbrTaskMonitor;
import com.vmware.hms.util.LocationHelper;
import com.vmware.hms.vmcrypt.VMCryptConfigurer;
import com.vmware.hms.vmcrypt.hks.HostKeyService;
import com.vmware.jvsl.sessions.net.VcConnectionContext;
import com.vmware.jvsl.sessions.net.VcServerView;
import com.vmware.jvsl.util.Exceptions;
import com.vmware.jvsl.util.MoRef;
import com.vmware.jvsl.util.PathHelper;
import com.vmware.jvsl.util.StringUtil;
import com.vmware.vim.binding.hbr.replica.DiskSpec;
import com.vmware.vim.binding.hbr.replica.IdentSpec;
import com.vmware.vim.binding.hbr.replica.ReplicationGroup;
import com.vmware.vim.binding.hms.DatastorePath;
import com.vmware.vim.binding.hms.Disk;
import com.vmware.vim.binding.hms.ExcludedDiskSpec;
import com.vmware.vim.binding.hms.Group;
import com.vmware.vim.binding.hms.UpdatedDisk;
import com.vmware.vim.binding.hms.VirtualMachine;
import com.vmware.vim.binding.hms.fault.GroupCommittedToImage;
import com.vmware.vim.binding.hms.fault.HmsMethodFault;
import com.vmware.vim.binding.hms.fault.HmsRuntimeFault;
import com.vmware.vim.binding.hms.fault.InvalidSpecFault;
import com.vmware.vim.binding.hms.fault.InvalidTargetDiskUuid;
import com.vmware.vim.binding.pbm.profile.ProfileId;
import com.vmware.vim.binding.vim.Datastore;
import com.vmware.vim.binding.vim.TaskInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import javax.persistence.NoResultException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Configurable;
import org.springframework.transaction.annotation.Transactional;

@Configurable
public class SecondaryReconfigureWorkflow extends TaskRunnable {

   /**
    * Logs under a fixed category name rather than the class name, so remote reconfigure output can
    * be filtered on its own.
    */
   protected final static Logger log = LoggerFactory.getLogger("hms.replication.remoteReconfigure");

   /**
    * Polling period in milliseconds for the local move-collection task. The wait itself is given
    * Long.MAX_VALUE as its limit, so it has no practical timeout.
    */
   private final static long MOVE_TASK_CHECK_INTERVAL_MILLIS = 500;

   @Autowired
   private ServerRegistryHms serverRegistry;

   @Autowired
   private HostKeyService hostKeyService;

   @Autowired
   private DatastoreInfoMap datastoreInfoMap;

   @Autowired
   private DiskRepository diskRepository;

   @Autowired
   private HbrDiskRepository hbrDiskRepository;

   @Autowired
   private SecondaryVirtualMachineRepository secondaryVirtualMachineRepository;

   @Autowired
   private VMCryptConfigurer vmCrypConfigurer;

   @Autowired
   private DatastoreTaggingService datastoreTaggingService;

   @Autowired
   private LocksManager lockManager;

   @Autowired
   private ChangeMonitor changeMonitor;

   @Autowired
   private HmsTaskRepository taskRepo;

   @Autowired
   private GroupSpecValidator groupSpecValidator;

   @Autowired
   private MoveCollectionHandler moveCollectionHandler;

   /**
    * Cast to Group.VcReplicationSpec in go(), so any other Spec subtype fails there with a
    * ClassCastException.
    */
   private final Group.Spec spec;
   /**
    * Holds one entry per VM; each entry maps disk device keys to disk identities and is looked up
    * by the VM's moref value.
    */
   private final Group.IdSpec[] idSpec;
   /**
    * Shared group whose entity is reloaded from the database at several points, because
    * updateVmDisks and other helpers change the stored rows.
    */
   private final SecondaryGroupImpl<?, ?> group;

   public SecondaryReconfigureWorkflow(
         final Group.Spec spec,
         final Group.IdSpec[] idSpec,
         final SecondaryGroupImpl<?, ?> group) {

      this.spec = spec;
      this.idSpec = idSpec;
      this.group = group;
   }

   @Transactional
   private void updateSecondaryVmTx(SecondaryVirtualMachineEntity entity) {
      secondaryVirtualMachineRepository.update(entity);
   }

   @Transactional
   private DiskEntity updateDiskTx(DiskEntity entity) {
      return diskRepository.update(entity);
   }

   @Transactional
   private void removeHbrDiskTx(String id) {
      hbrDiskRepository.remove(hbrDiskRepository.findByReplicationId(id));
   }

   @Transactional
   private void removeDiskTx(long id) {
      diskRepository.remove(diskRepository.find(id));
   }

   @Transactional
   private void createHbrDiskEntityForRemoval(HbrDiskEntity hbrDiskEntity) {
      log.debug("Disk {} is scheduled for remove.", hbrDiskEntity.getDeviceKey());
      hbrDiskRepository.create(hbrDiskEntity);
   }

   /**
    * Turns NoResultException into null, so callers only need a null check to learn that no removal
    * is already scheduled for this replicated disk id.
    */
   @Transactional(readOnly = true)
   private HbrDiskEntity lookupScheduledForRemovalDisk(String replicatedDiskId) {
      HbrDiskEntity diskEntity = null;
      try {
         diskEntity = hbrDiskRepository.findByReplicationId(replicatedDiskId);
      } catch (NoResultException e) {
         log.debug("The disk Id is not found in the scheduled for removal disks.");
      }
      return diskEntity;
   }

   /**
    * Reads the row again by its database id and changes that copy rather than the passed instance.
    * removedOnTarget is reset to false because the replica file is only scheduled for deletion,
    * not yet deleted.
    */
   @Transactional
   private void updateDiskEntityExcluded(
         ManagedObjectReference diskMoRef,
         DiskEntity diskEntity,
         boolean isRemoved) {

      log.debug("Excluding entity with disk id {} which is for {}", diskEntity.getIdent(),
                diskMoRef);

      final DiskEntity entityToExclude = diskRepository.find(diskEntity.getDbId());

      entityToExclude.setExcluded(true);
      entityToExclude.setRemovedFromSource(isRemoved);
      entityToExclude.setRemovedOnTarget(false);
      diskRepository.update(entityToExclude);
   }

   /**
    * Any failure is logged and then turned into a fault. An InvalidTargetDiskUuid inside an
    * HmsException is unwrapped first, and HBR faults are converted using the datastore map and the
    * group name.
    */
   @Override
   public void go() throws Exception {
      try {
         log.info("Remote reconfigure replication with spec: " + spec);
         scheduledReconfigure((Group.VcReplicationSpec) spec, idSpec, this.task);
      } catch (Exception e) {
         log.error("Failed to reconfigure replication with spec: " + spec, e);

         // Without unwrapping, callers would see the generic HmsException wrapper instead of the
         // specific target-disk fault.
         if (e instanceof HmsException && e.getCause() instanceof InvalidTargetDiskUuid) {
            e = (InvalidTargetDiskUuid) e.getCause();
         }

         // unpackFault takes the underlying fault out of wrapper exceptions, so the HBR check
         // below tests the real cause.
         Exception fault = FaultFactory.unpackFault(e);
         if (HbrFaultConverter.isHbrFault(fault)) {
            throw HbrFaultConverter.convertHbrFault(this.datastoreInfoMap, fault,
                                                    this.spec.getSettings().getName());
         }

         throw fault;
      }
   }

   /**
    * Order matters here: lock, reload, check for recovery, reconfigure the disks, retag
    * datastores, run the optional move, apply storage policies, mark the task done and notify the
    * group. Each later step relies on database state written by the earlier ones.
    */
   private void scheduledReconfigure(final Group.VcReplicationSpec spec,
            final Group.IdSpec[] idSpecs, HmsTask task) throws Exception {
      // The lock is keyed on the group's moref value so that concurrent operations on the same
      // group run one at a time. It is released in finally, so a failed reconfigure does not leave
      // it held.
      final String lockToken = lockManager.lock(group._getRef().getValue());
      try {
         ReplicaCollectionMoveSpec moveSpec = null;

         // Reloading before the recovered check makes sure the check sees the latest stored state,
         // not whatever was cached when the task was built.
         group.loadSecondaryGroup();

         if (group.getEntity().isAlreadyRecovered()) {
            throw new GroupCommittedToImage();
         }

         // Takes a snapshot before any change so that retagGroupDatastores can compare the old set
         // of target datastores with the new one.
         final Set<String> targetDatastoresBefore = group.getEntity().getTargetDatastores();

         // Here we consider the common case where spec has exactly 1 VM
         final VirtualMachine.VcReplicationVmSpec vm = spec.getVms()[0];
         // findIndex returns -1 when the VM is missing. The assert only runs when assertions are
         // enabled; otherwise idSpecs[-1] throws ArrayIndexOutOfBoundsException.
         final int specIdx = ConfigHelper.findIndex(idSpecs, vm.vm.getValue());
         assert(-1 !=  specIdx);
         final Group.IdSpec idSpec = idSpecs[specIdx];

         // Fills vm.excludedDisks from the VM spec before the difference calculation, because that
         // calculation compares excluded disks too.
         vm.excludedDisks = ConfigHelper.DiskUtils.extractExcludedDisks(vm);

         final ReplicaReconfigureSpec replicaReconfigureSpec = reconfigureVirtualMachine(spec, idSpec, vm);

         moveSpec = replicaReconfigureSpec.getReplicaCollectionMoveSpec();

         // With no move, progress jumps to 90. With a move, it stays at 10 and the range 10..90 is
         // left for the move task to report.
         task.updateProgress(moveSpec == null ? 90 : 10);

         // The reconfiguration might have modified group DB, reload
         group.loadSecondaryGroup();
         // Uses the freshly reloaded entity so that datastores added or dropped by the disk
         // changes are retagged against the earlier snapshot.
         datastoreTaggingService.retagGroupDatastores(group.getEntity(), targetDatastoresBefore);

         if (moveSpec != null) { // Perform the move outside HBR calls

            final Future<ManagedObjectReference> taskFRef = new BlockingFuture<ManagedObjectReference>();

            moveCollectionHandler.moveCollection(moveSpec, null, false, group.getEntity().isScaleOut(),
                    taskFRef);
            // The callback scales the move task's progress into the 10..90 range: 0 maps to 10, 50
            // maps to 10 + 40 = 50, 100 maps to 90, and a null progress counts as 0.
            final TaskInfo[] moveCollectionTaskResult = HmsTask.waitLocalTasks(taskRepo, (taskExecId, progress, state) -> {
               task.updateProgress(10 + (int) (0.8 * (null == progress ? 0 : progress)));
            }, Long.MAX_VALUE, MOVE_TASK_CHECK_INTERVAL_MILLIS, taskFRef.get().getValue());

            // Only the first returned TaskInfo is checked. Its stored error is thrown as is, so
            // the failure reaches go() and is converted there.
            if (TaskInfo.State.success != moveCollectionTaskResult[0].getState()) {
               throw moveCollectionTaskResult[0].getError();
            }

            // Announces an update on the moved collection so that listeners refresh it.
            changeMonitor.onObjectChange(new MoRef(VirtualMachine.class, moveSpec.getCollectionId()),
                    ChangeRecord.ChangeType.update);
         }

         final ReplicaStorageProfileSpec profileSpec = replicaReconfigureSpec.getReplicaStorageProfileSpec();
         // Runs the vSAN policy application synchronously, so profile errors surface in this task
         // before it is marked successful.
         if (!profileSpec.isEmptySpec()) {
            HmsTaskManager.runSyncTransientTask(new ApplyReplicaStoragePolicyOnVsanWorkflow(profileSpec));
         }

         final TaskInfo info = task.buildInfo();
         final TaskInfo.State taskState = info.getState();

         // A state already set to error earlier in the task is left alone rather than overwritten
         // with success.
         if (taskState != TaskInfo.State.error) {
            task.setStateSuccess();
         }
         group.onUpdate();
      } finally {
         lockManager.release(lockToken);
      }
   }

   /**
    * Works out what the spec changes compared with the stored VM, then applies those changes in
    * order: storage profiles, updated disks, added or included disks, newly excluded disks,
    * removals on the HBR VM, and finally any leftover removals done only in the database. Returns
    * the move spec from prepareVmRelocation, which may be null, together with the vSAN profile
    * spec to apply later.
    */
   private ReplicaReconfigureSpec reconfigureVirtualMachine(
          Group.VcReplicationSpec spec, Group.IdSpec idSpec, VirtualMachine.VcReplicationVmSpec vm)
                throws Exception {

      final HbrServerEntity hbrServerEntity = this.group.getEntity().getHbrServer();
      final UUID hbrSvrUuid = hbrServerEntity.getUuid();
      final HbrServer hbrServer = group.getServerRegistry().getHbrServer(hbrSvrUuid);

      // Both validations run before any stored state or HBR state changes, so a rejected spec
      // leaves everything as it was.
      group.validateAndUseDsClusters(vm);
      groupSpecValidator.validateDatastores(spec);

      // Only the first secondary VM is used, which matches the single-VM assumption made in
      // scheduledReconfigure.
      SecondaryVirtualMachineEntity vmEntity =
              this.group.getEntity().getSecondaryVirtualMachines().get(0);
      final VirtualMachine.VcReplicationVmSpec hmsVmInDb = vmEntity.getSpec();
      final DatastorePath dbVmxPath = hmsVmInDb.configFileLocation;
      final DatastorePath specVmxPath = vm.configFileLocation;
      // If the vmx location moves to a different datastore or path and the spec names a file, an
      // existing file at the new location is rejected with InvalidSpecFault instead of being
      // reused or overwritten.
      if (!dbVmxPath.datastore.getValue().equals(specVmxPath.datastore.getValue()) ||
          !StringUtil.equalStrings(dbVmxPath.path, specVmxPath.path)) {
         if (specVmxPath.getFileName() != null) {
            final VcServerView vcUserView = this.serverRegistry.getLocalVcServer().getVcUserView();
            if (DatastoreHelper.checkFileInfoExists(vcUserView, specVmxPath)) {
               final String propName = "spec.vm.configFileLocation";
               final String vmfFilePath = PathHelper.formatDatastorePath(
                       ((VcConnectionContext) vcUserView.getConnectionContext()).getVmomiClient(),
                       specVmxPath.datastore, specVmxPath.path, specVmxPath.fileName);
               final InvalidSpecFault fault = new InvalidSpecFault();
               fault.setInvalidProperty(propName);
               fault.setOriginalMessage("Vmx file '" + vmfFilePath +
                       "' specified in '" + propName + "' already exists.");
               throw fault;
            }
         }
      }

      // Keyed by DiskInfo, the same key the difference calculator and idSpec lookups use. This map
      // is rebuilt after the reload below.
      final Map<DiskInfo, DiskEntity> dbDisks = new HashMap<DiskInfo, DiskEntity>();
      for (DiskEntity vmDisk : vmEntity.getDisks()) {
         dbDisks.put(vmDisk.getDiskInfo(), vmDisk);
      }

      // Disks already removed from the source are left out, so the difference calculation does not
      // treat them as still present.
      final List<DiskInfo> filteredDbDisks = dbDisks.entrySet().stream()
              .filter(entry -> !entry.getValue().isRemovedFromSource())
              .map(entry -> entry.getKey())
              .collect(Collectors.toList());

      // Maps each device key to its DiskInfo taken from the identity spec. With no diskIdSpec the
      // map stays empty and every spec disk is keyed by null.
      final Map<Integer, DiskInfo> keyDiskIdMap = new HashMap<Integer, DiskInfo>();

      if (idSpec.diskIdSpec != null) {
         for (Group.IdSpec.IdSpecDisk idSpecDisk : idSpec.diskIdSpec) {
            keyDiskIdMap.put(idSpecDisk.getKey(), new DiskInfo(idSpecDisk));
         }
      }

      final Map<DiskInfo, Disk> specDisks = new HashMap<DiskInfo, Disk>();
      final Disk[] disks = vm.getDisks();

      if (disks != null) {
         for (Disk disk : disks) {
            // A spec disk whose device key is missing from idSpec is stored under a null key; a
            // second such disk replaces the first.
            specDisks.put(keyDiskIdMap.get(disk.deviceKey), disk);
         }
      }

      final HmsVmDifference.Calculator hmsVmDiffCalc =
              new HmsVmDifference.Calculator(filteredDbDisks, keyDiskIdMap.values());
      final HmsVmDifference hmsVmDiff = hmsVmDiffCalc.calculateDifference(hmsVmInDb, vm);
      final Set<DiskInfo> disksToExclude =
              new HashSet<DiskInfo>(hmsVmDiff.getDisksMovedToExcludedDisks().keySet());
      final Map<DiskInfo, Disk> disksToInclude = hmsVmDiff.getExcludedDisksMovedToDisks();
      final Map<DiskInfo, Disk> disksToAdd = hmsVmDiff.getDisksAdded();
      // Disks removed outright and excluded disks that were removed both end up here, because both
      // need their HBR disk unconfigured.
      final Set<DiskInfo> disksToRemove = new HashSet<DiskInfo>(hmsVmDiff.getDisksRemoved()
              .keySet());
      disksToRemove.addAll(hmsVmDiff.getExcludedDisksRemoved());
      final Set<DiskInfo> disksNewExcluded = new HashSet<DiskInfo>(hmsVmDiff.getExcludedDisksAdded());
      final Map<DiskInfo, Disk> disksUpdated = hmsVmDiff.getUpdatedDisks();

      // Update the VM disks whose device key changed
      if (!hmsVmDiff.getDisksWithChangedDeviceKey().isEmpty()) {
         // Device-key changes are written first, so that the reload below and every later lookup
         // use the new keys.
         this.group.updateVmDisks(hmsVmDiff.getDisksWithChangedDeviceKey().keySet().stream()
                 .map(diskInfo -> new UpdatedDisk(diskInfo.getDeviceKey(), diskInfo.getUuid()))
                 .toArray(i -> new UpdatedDisk[i]));
      }

      // Reloading picks up the rows changed by updateVmDisks; dbDisks is then rebuilt from them.
      this.group.loadSecondaryGroup();

      vmEntity = this.group.getEntity().getSecondaryVirtualMachines().get(0);

      dbDisks.clear();
      for (DiskEntity vmDisk : vmEntity.getDisks()) {
         dbDisks.put(vmDisk.getDiskInfo(), vmDisk);
      }

      // Only disks that have a replicated id are mapped. Collectors.toMap throws
      // IllegalStateException if two disks share the same replicated id.
      final Map<String, DiskInfo> replicationIdToKeyMap = vmEntity.getDisks() .stream()
            .filter(d -> d.getReplicatedDiskId() != null)
            .collect(Collectors.toMap(DiskEntity::getReplicatedDiskId, DiskEntity::getDiskInfo));

      // Let's update changes, initiated by spec one by one

      final HbrServerView hbrServerView = (HbrServerView) hbrServer.getAdminView();
      final String hbrGroupID = this.group.getEntity().getHbrServerGroupId();
      final ManagedObjectReference moRef = new MoRef(ReplicationGroup.class, hbrGroupID);
      // Stub for the HBR replication group named by the group's stored HBR group id; its VM list
      // is read further down.
      final ReplicationGroup hbrGroup = hbrServerView.createStub(ReplicationGroup.class, moRef);
      final boolean isVmCryptSupported = group.getServerRegistry().getAdminVcGateway()
            .getEncryptionUtils().isVmCryptSupported();

      final ReplicaStorageProfileSpec storageProfileSpec =
              new ReplicaStorageProfileSpec(group._getRef().getValue());

      vmEntity = this.group.getEntity().getSecondaryVirtualMachines().get(0);
      final ProfileId profileNew = vm.storageProfileId;
      final ProfileId profileOld = vmEntity.getStorageProfileId();
      // A change from null to a profile, or the reverse, counts as a change only as far as
      // equalStorageProfileIDs says so.
      boolean isProfileChanged = !ConfigHelper.DiskUtils.equalStorageProfileIDs(profileNew, profileOld);

      // Check VM Storage policy first.

      if (isProfileChanged) {
         String profileNewId = profileNew == null ? null : profileNew.getUniqueId();
         // Checking that the profile exists comes before the encryption compatibility check, so an
         // unknown profile is reported as such.
         if (profileNewId != null) {
            // existence of the profile is validated before
            // checking for VMcrypt compatibility.
            this.serverRegistry.getAdminPbmService()
                  .verifyStorageProfilesExist(new HashSet<>(Collections.singletonList(profileNewId)));
         }
         this.vmCrypConfigurer.validateStorageProfileEncryption(
                 isVmCryptSupported, vmEntity.getGroupEntity().isVmcrypt(), vmEntity.getDatastoreMoId(),
                 profileNewId, "VM: " + vmEntity.getName());

         // On vSAN with apply-policy support the profile goes into the spec applied later;
         // otherwise it is persisted right away
         if (this.isApplyPolicySpecOnVsanSupported(
                 vm.configFileLocation.getDatastore().getValue())) {
            // Fall back to the datastore's default policy when no profile is given
            storageProfileSpec.setVmProfileId(
                   profileNew != null ? profileNew
                                      : getVsanDefaultStorageProfile(vm.configFileLocation.getDatastore()));
         } else {
            log.debug("Updating HMS with new VM storage profile = " + profileNewId);
            // On other datastores the new profile is saved right away, and a save failure is
            // logged and rethrown as HmsException.
            vmEntity.setStorageProfileId(profileNew);
            try {
               updateSecondaryVmTx(vmEntity);
            } catch (Exception e) {
               String message = "Failed to persist new VM storage profile.";
               Exceptions.logAsErrorAndThrow(log, message, new HmsException(message, e));
            }
         }
      }

      // Index 0 assumes the HBR group holds exactly one VM, the same assumption made for the
      // stored VM list.
      final ManagedObjectReference[] morVms = hbrGroup.getVms(); // cardinality = 1
      final ManagedObjectReference vmMoRef = morVms[0];
      final com.vmware.vim.binding.hbr.replica.VirtualMachine hbrVm =
              hbrServerView.createStub(com.vmware.vim.binding.hbr.replica.VirtualMachine.class, vmMoRef);
      final Map<String, String> folderLinksMap = new HashMap<>();
      // Gives spec disks with no destination file name the name already stored, so later path
      // resolution and comparisons use the existing file.
      fillInFileName(specDisks, dbDisks);

      // Every updated disk is saved at the end of its loop pass, even when its profile did not
      // change.
      for (Map.Entry<DiskInfo, Disk> diskEntry : disksUpdated.entrySet()) {
         final DiskInfo diskId = diskEntry.getKey();
         final Disk diskSpec = diskEntry.getValue();
         DiskEntity diskEntity = dbDisks.get(diskId);

         // Encryption is checked against the stored values for this disk, before any new profile
         // is set on the entity.
         this.vmCrypConfigurer.validateStorageProfileEncryption(
                 isVmCryptSupported, diskEntity.isEncrypted(),
                 diskEntity.getDatastoreMoId(), diskEntity.getStorageProfileIdentifier(),
                 "disk: " + diskEntity.getFileName());
         final ProfileId diskProfileNew = diskSpec.storageProfileId;
         final ProfileId diskProfileOld = diskEntity.getStorageProfileId();
         boolean diskStorageProfilesChanged = !ConfigHelper.DiskUtils.equalStorageProfileIDs(diskProfileNew, diskProfileOld);
         boolean oldNativeSnapshotsSupported = diskEntity.isNativeSnapshotSupported();
         if (diskStorageProfilesChanged) {
            // Uses the spec's profile, or the default profile of the destination datastore when
            // none is given; only a non-null result is checked for existence.
            final String diskProfile = getStorageProfileId(diskSpec, diskEntity);
            if (diskProfile != null) {
               this.serverRegistry.getAdminPbmService()
                     .verifyStorageProfilesExist(new HashSet<>(Collections.singletonList(diskProfile)));
            }

            // The target datastore comes from the spec destination when one is given, otherwise
            // from the datastore the disk already lives on.
            String targetDsMoId = diskSpec.destination != null
                  ? diskSpec.destination.datastore.getValue()
                  : diskEntity.getDestinationDatastoreMoid();
            boolean newNativeSnapshotsSupported = this.group.isNativeSnapshotsSupported(diskEntity, targetDsMoId, diskProfileNew);
            // As with the VM profile, vSAN disks record their profile and snapshot mode in the
            // deferred spec, while other datastores update the entity directly.
            if (this.isApplyPolicySpecOnVsanSupported(targetDsMoId)) {
               storageProfileSpec.addDiskProfileRecord(diskId,
                                                       diskProfileNew != null ? diskProfileNew : getVsanDefaultStorageProfile(new MoRef(Datastore.class, targetDsMoId)),
                                                       newNativeSnapshotsSupported);
            } else {
               log.debug("Storage profile id for disk " + diskEntity.getFileName()
                     + " changed from " + diskEntity.getStorageProfileId() + " to "
                     + diskSpec.getStorageProfileId());
               diskEntity.setStorageProfileId(diskSpec.getStorageProfileId());
               diskEntity.setNativeSnapshotSupported(newNativeSnapshotsSupported);
            }
            // Switching between native and non-native snapshots needs the replica to move to a new
            // datastore or path; if neither changes, the reconfigure is rejected rather than
            // leaving a disk whose format does not match its policy.
            if (newNativeSnapshotsSupported != oldNativeSnapshotsSupported) {
               DiskToDiskEntityDifference diff = DiskToDiskEntityDifference.Calculator.getInstance()
                     .calculateDifference(diskSpec, diskEntity, folderLinksMap, group.getLocalVcUserView());
               if ((!diff.isDestinationDatastoreMoIdChanged() && !diff.isDestinationPathChanged())) {
                  throw new HmsException("Validation error: Snapshot format of the replica disk is not compliant with the selected storage policy for disk: "
                        + diskEntity.getPath());
               }
            }
         }
         diskEntity = updateDiskTx(diskEntity);
      }

      // LinkedHashMap keeps insertion order; included disks go in after added ones, so an include
      // replaces an add for the same key.
      Map<DiskInfo, Disk> disksToAddOrInclude = new LinkedHashMap<>();
      disksToAddOrInclude.putAll(disksToAdd);
      disksToAddOrInclude.putAll(disksToInclude); // for the purpose of adding back
      Set<DiskInfo> diskIdentAddedOrIncluded = new LinkedHashSet<>();
      diskIdentAddedOrIncluded.addAll(disksToAddOrInclude.keySet());

      // Existing entities plus temporary ones for every added or included disk, so that
      // ReplicaTargetContextCache sees the complete set of disks when choosing target paths.
      final List<DiskEntity> allDisks = getAllDisks(disksToAddOrInclude, vmEntity, idSpec);
      ReplicaTargetContextCache replicaContext =
              new ReplicaTargetContextCache(allDisks, this.group.getLocalVcUserView(), null);

      // true: disk is included back from the excluded disks, false: disk is new
      Map<DiskEntity, Boolean> diskEntityToDiskAddInclude = new HashMap<>();

      // A disk already in dbDisks is being brought back from the excluded list; otherwise a new
      // entity is created for it.
      for (DiskInfo diskInfo : diskIdentAddedOrIncluded) {
         final Disk disk = disksToAddOrInclude.get(diskInfo);
         final int diskIndex =  ConfigHelper.findIndex(idSpec.diskIdSpec, diskInfo);
         DiskEntity diskEntity = dbDisks.get(diskInfo);

         boolean including;

         if (diskEntity == null) { // disk is new
            including = false;
            diskEntity = new DiskEntity();
         } else {
            including = true;
         }

         // The disk's position in diskIdSpec must exist; a -1 from findIndex throws
         // ArrayIndexOutOfBoundsException here.
         diskEntity.initReplicated(idSpec.diskIdSpec[diskIndex], disk, vmEntity);
         diskEntityToDiskAddInclude.put(diskEntity, including);
      }

      // Host encryption capability is checked for all added or included disks before any HBR call,
      // so a failure here changes nothing on HBR.
      this.vmCrypConfigurer.validateVMCryptCapableHost(new ArrayList<>(diskEntityToDiskAddInclude.keySet()));

      for (DiskEntity diskEntity : diskEntityToDiskAddInclude.keySet()) {
         // Snapshot support is worked out again for each added or included entity, using no
         // explicit profile override.
         diskEntity.setNativeSnapshotSupported(this.group.isNativeSnapshotsSupported(diskEntity, null));
      }

      final Set<DiskEntity> diskEntitiesToExclude = disksToExclude.stream()
              .map(d -> dbDisks.get(d))
              .collect(Collectors.toSet());

      final VcEncryptionUtils encryptionUtils = this.serverRegistry.getAdminVcGateway().getEncryptionUtils();
      // The map is a HashMap, so disks are added to HBR in no fixed order.
      for (Map.Entry<DiskEntity, Boolean> entry : diskEntityToDiskAddInclude.entrySet()) {
         DiskEntity diskEntity = entry.getKey();
         final DiskInfo diskInfo = diskEntity.getDiskInfo();
         final Disk disk = disksToAddOrInclude.get(diskInfo);
         final boolean including = entry.getValue();

         try {
            // Offline-copy seed disks have their encryption key adjusted before the key checks
            // below read it.
            if (diskEntity.isOfflineCopy()) {
               group.fixSeedDiskEncryptionKey(diskEntity);
            }
            // An encrypted disk must have its key available at this site and use the same key
            // provider type as the VM. Keys from vCenter or native providers are then added to
            // hosts before the disk is configured.
            if (diskEntity.isEncrypted()) {
               // Add required keys.
               final VcEncryptionUtils.EncryptionKeyInfo info =
                       encryptionUtils.getEncryptionKeyInfo(diskEntity, true);
               // check if target key is accessible
               if (!info.accessible) {
                  throw new HmsRuntimeFault("VMCrypt key for disk " + diskEntity.getFileName()
                                                  + " is not accessible at the destination site");
               }
               // verify VM and disk keys are from same kms.
               if (vmEntity.getVmKeyProviderType() != info.keyProviderType) {
                  throw new HmsRuntimeFault("VMCrypt key provider type " + info.keyProviderType
                                                  + " for disk " + diskEntity.getFileName()
                                                  + " is different" + " then the VM key provider type "
                                                  + vmEntity.getVmKeyProviderType());
               }

               if (info.isVCenterOrNativeKeyProvider()) {
                  hostKeyService.addKeys(diskEntity, info.keyProviderType);
               }
            }

            // Resolves the target folder against the cache and the shared folderLinksMap, which
            // prepareVmRelocation reuses later.
            final String newPath = this.group.resolveReplicationTargetDisk(isVmCryptSupported,
                                                                           replicaContext, diskEntity, folderLinksMap);
            diskEntity.setDestinationPath(newPath);
         } catch (Exception e) {
            String message = "Failed to resolve replication target disk for " + diskEntity;
            // HmsMethodFault is passed through unchanged; any other exception is wrapped in
            // HmsException with the disk in the message.
            Exception hmsException = e instanceof HmsMethodFault ? e : new HmsException(message, e);
            Exceptions.logAsErrorAndThrow(log, message, hmsException);
         }

         // Fills in the spec's destination file name from the entity when the caller left it
         // empty.
         if (disk.getDestination().getFileName() == null) {
            disk.getDestination().setFileName(diskEntity.getDestinationDiskFileName());
         }

         final DiskSpec diskSpec = new DiskSpec();
         final IdentSpec diskIdentSpec = new IdentSpec();
         final Datastore datastore = this.group.getLocalVcUserView()
                 .createStub(Datastore.class, disk.getDestination().getDatastore());
         final String datastoreUuid = DatastoreHelper.getUuid(datastore);
         // Builds the full file path; for example, "folder/sub" becomes "folder/sub/" and then
         // "folder/sub/disk.vmdk", and no extra slash is added when one is already there.
         String diskFilePath = PathHelper.backSlashToSlash(diskEntity.getDestinationPath());

         if (!diskFilePath.endsWith("/")) {
            diskFilePath += '/';
         }

         diskFilePath += diskEntity.getDestinationDiskFileName();

         // The HBR location is the datastore UUID plus the relative file path, and the id is the
         // entity's replicated disk id.
         diskIdentSpec.setLocation(LocationHelper.createHostLocation(datastoreUuid, diskFilePath));
         diskIdentSpec.setId(diskEntity.getReplicatedDiskId());

         diskSpec.setDiskIdent(diskIdentSpec);
         diskSpec.setUseNativeSnapshots(diskEntity.isNativeSnapshotSupported());
         diskSpec.setAllocationType(diskEntity.getAllocationType());
         diskSpec.setCapacity(diskEntity.getCapacityInBytes());
         log.debug("Adding disk " + diskSpec + " to " + hbrVm);

         ManagedObjectReference morNewHbrDisk = null;
         try {
            // addDisk returns a task reference; waitForHbrTask blocks until that task finishes and
            // returns the new disk's moref.
            final ManagedObjectReference hbrTaskRef = hbrVm.addDisk(diskSpec);
            morNewHbrDisk = (ManagedObjectReference)
                    HbrTaskMonitor.waitForHbrTask(hbrServerView, hbrTaskRef, "Add disk");
         } catch (Exception e) {
            // Wrapping the failure in ExecutionException stops the whole reconfigure at the first
            // disk that fails; disks added earlier in the loop are already on HBR.
            throw new ExecutionException(e);
         }

         log.debug("Created HBR disk " + morNewHbrDisk);

         // Both branches save through updateDiskTx; only the log message differs.
         if (including) {
            log.debug("Including disk entity for disk [" + diskInfo + "] "
                     + diskEntity.getDestinationDatastoreMoid() + " "
                     + diskEntity.getDestinationPath() + "/"
                     + diskEntity.getDestinationDiskFileName());
            diskEntity = updateDiskTx(diskEntity);
         } else { // adding
            log.debug("Creating disk entity for disk [" + diskInfo + "] "
                     + diskEntity.getDestinationDatastoreMoid() + " "
                     + diskEntity.getDestinationPath() + "/"
                     + diskEntity.getDestinationDiskFileName());
            diskEntity = updateDiskTx(diskEntity);
         }

         // Deletes any pending removal record for this replicated id, so a disk added back is not
         // deleted once it is released.
         clearHbrDiskRemovalJob(diskEntity);
      }

      // Null entries are skipped. Each new excluded disk gets a fresh entity that has only its
      // device key and UUID.
      for (DiskInfo newExcludedDisk : disksNewExcluded) {
         if (newExcludedDisk != null) {
            DiskEntity diskEntity = new DiskEntity();
            diskEntity.initExcluded(newExcludedDisk.getDeviceKey(), newExcludedDisk.getUuid(), vmEntity);
            diskEntity = updateDiskTx(diskEntity);
         }
      }

      // Removed and excluded disks go through the same HBR unconfigure path.
      Set<DiskInfo> disksToRemoveOrExclude = new HashSet<>();
      disksToRemoveOrExclude.addAll(disksToRemove);
      disksToRemoveOrExclude.addAll(disksToExclude);

      // remove disks
      ManagedObjectReference morDisks[] = hbrVm.getDisks();
      // Only disks that HBR actually reports are unconfigured; each one is matched to a stored
      // disk through its replicated id.
      for (ManagedObjectReference diskMoRef : morDisks) {
         com.vmware.vim.binding.hbr.replica.Disk hbrDisk = hbrServerView.createStub(
                 com.vmware.vim.binding.hbr.replica.Disk.class, diskMoRef);
         String replicationID = hbrDisk.getDiskIdent().getId();

         // An id missing from the map gives null, which matches only if the set happens to contain
         // null.
         DiskInfo diskInfo =  replicationIdToKeyMap.get(replicationID);
         if (disksToRemoveOrExclude.contains(diskInfo)) {
            // disk is removed or excluded
            DiskEntity diskEntity = dbDisks.get(diskInfo);
            // A disk with a removal already scheduled is not unconfigured again, which keeps
            // retries idempotent.
            if (lookupScheduledForRemovalDisk(replicationID) == null) {
               handleReconfigureDiskRemove(vm, hbrSvrUuid, hbrVm, diskMoRef, diskInfo, diskEntity);
            }

            // Matched entries are dropped whether or not work was done, so whatever is left has no
            // disk on HBR.
            disksToRemoveOrExclude.remove(diskInfo);
         }

      }

      // remove disks for which no corresponding disks existed on hbr
      // expect disksToRemoveOrExclude to be empty
      if (!disksToRemoveOrExclude.isEmpty()) {
         // Leftover entries are deleted both from the VM's collection and from the database, since
         // no HBR disk exists to unconfigure.
         Iterator<DiskEntity> diskIter = vmEntity.getDisks().iterator();
         while (diskIter.hasNext()) {
            DiskEntity diskEntity = diskIter.next();
            if (disksToRemoveOrExclude.contains(diskEntity.getDiskInfo())) {
               diskIter.remove();
               removeDiskTx(diskEntity.getDbId());
            }
         }
      }

      // Relocation is prepared after all disk changes, so the move spec reflects the final disk
      // set and the shared folder links.
      final String replicationId = GroupMoRef.stripSuffix(this.group.getEntity().getMoValue());
      final ReplicaCollectionMoveSpec moveSpec =
              this.group.prepareVmRelocation(replicationId, spec, vm, vmEntity, folderLinksMap,
                                             hbrServerView, hbrVm);

     changeMonitor.onObjectChange(new MoRef(VirtualMachine.class, vmEntity.getMoValue()),
             ChangeRecord.ChangeType.update);

     return new ReplicaReconfigureSpec(moveSpec, storageProfileSpec);
   }

   /**
    * True only when the datastore type is "vsan", compared without regard to case, and the policy
    * service reports support. The service's future is waited on, so this call blocks.
    */
   private boolean isApplyPolicySpecOnVsanSupported(String targetDsMoId)
      throws ExecutionException, InterruptedException {
      if ("vsan".equalsIgnoreCase(datastoreInfoMap.getDatastoreType(targetDsMoId))
            && serverRegistry.getAdminPbmService().isApplyPolicySpecOnVsanSupported()
            .get()) {
         return true;
      }
      return false;
   }

   /**
    * Looks up the datastore's default policy and fails with IllegalStateException when none is
    * found, instead of returning a null profile.
    */
   private ProfileId getVsanDefaultStorageProfile(ManagedObjectReference dsRef) {
      final DatastoreHelper.PBMPolicyInfo policyInfo = DatastoreHelper.resolvePolicyNoThrow(
            this.serverRegistry, dsRef.getValue(), null);
      if (policyInfo == null) {
         throw new IllegalStateException("Couldn't find default storage policy for datastore "
                                               + dsRef);
      }
      return new ProfileId(policyInfo.policyId);
   }

   /**
    * Builds temporary, unsaved entities from the given disk map and adds them after the VM's
    * existing disks. Each key must be present in idSpec.diskIdSpec.
    */
   private List<DiskEntity> getAllDisks(
         Map<DiskInfo, Disk> disksToAddOrRemove,
         SecondaryVirtualMachineEntity vmEntity, Group.IdSpec idSpec) {
      final List<DiskEntity> allDisks = new LinkedList<DiskEntity>();

      allDisks.addAll(vmEntity.getDisks());

      for (DiskInfo diskInfo : disksToAddOrRemove.keySet()) {
         final DiskEntity diskEntity = new DiskEntity();
         final Disk disk = disksToAddOrRemove.get(diskInfo);
         int index = ConfigHelper.findIndex(idSpec.diskIdSpec, diskInfo);

         diskEntity.initReplicated(idSpec.diskIdSpec[index], disk, vmEntity);

         allDisks.add(diskEntity);
      }

      return allDisks;
   }

   /**
    * Order: unconfigure on HBR, schedule deletion of the replica file, mark the entity excluded,
    * then remove host keys. Any failure is logged and rethrown as ExecutionException.
    */
   private void handleReconfigureDiskRemove(
           VirtualMachine.VcReplicationVmSpec vm,
           UUID hbrSvrUuid, com.vmware.vim.binding.hbr.replica.VirtualMachine hbrVm,
           ManagedObjectReference diskMoRef, DiskInfo diskInfo, DiskEntity diskEntity)
           throws ExecutionException {
      try {
         log.debug("Unconfiguring disk " + diskMoRef + " ("
                 + diskEntity.getReplicatedDiskId() + ") of HBR VM " + hbrVm);
         unconfigureDiskHbr(hbrVm, diskMoRef);
         boolean offlineCopy = diskEntity.isOfflineCopy();
         // An excluded-disk entry with a matching device key overrides the offline-copy flag
         // through its preserveReplicaDisk value.
         if (vm.excludedDiskSpecs != null) {
            ExcludedDiskSpec excludedDiskSpec = Arrays.stream(vm.excludedDiskSpecs)
               .filter(excludedDisk -> excludedDisk.key == diskEntity.getDeviceKey())
               .findFirst().orElse(null);
            if (excludedDiskSpec != null) {
               offlineCopy = excludedDiskSpec.preserveReplicaDisk;
            }
         }

         scheduleDiskForRemoval(hbrSvrUuid, hbrVm, diskMoRef, diskEntity, offlineCopy);

         // A disk missing from the spec's excluded list was removed from the source rather than
         // excluded.
         boolean isRemoved = !ConfigHelper.DiskUtils.findExcludedDisk(vm, diskInfo.getDeviceKey());
         updateDiskEntityExcluded(diskMoRef, diskEntity, isRemoved);
         // Host keys are removed only for disks whose key comes from a vCenter or native provider.
         if (diskEntity.isEncrypted()) {
            final VcEncryptionUtils encryptionUtils =
                     this.serverRegistry.getAdminVcGateway().getEncryptionUtils();
            final VcEncryptionUtils.EncryptionKeyInfo info = encryptionUtils
                    .getEncryptionKeyInfo(diskEntity, false);
            if (info.isVCenterOrNativeKeyProvider()) {
               hostKeyService.removeKeys(diskEntity, info.keyProviderType);
            }
         }
      } catch (Exception e) {
         Exceptions.logAsErrorAndThrow(
                 log,
                 "Cannot remove disk " + diskMoRef + " ("
                         + diskEntity.getReplicatedDiskId() + ") from VR Server" + hbrVm,
                 new ExecutionException(e));
      }
   }

   /**
    * Turns any unconfigure failure into ExecutionException so the caller can handle it with its
    * own wrapping.
    */
   private void unconfigureDiskHbr(com.vmware.vim.binding.hbr.replica.VirtualMachine hbrVm, ManagedObjectReference diskMoRef)
           throws ExecutionException {
      try {
         hbrVm.unconfigureDisk(diskMoRef);
      } catch (Exception e1) {
         throw new ExecutionException(e1);
      }
   }

   /**
    * Stores what is needed to delete or keep the replica file later: group, HBR VM, disk, server,
    * destination location, preserve flag, replicated id, device key and profile.
    */
   private void scheduleDiskForRemoval(UUID hbrSvrUuid, com.vmware.vim.binding.hbr.replica.VirtualMachine hbrVm, ManagedObjectReference diskMoRef,
                                       DiskEntity diskEntity, boolean preserveReplicaDisk) {
      log.info("Scheduling disk removal for when the disk is released.");
      HbrDiskEntity hbrDiskEntity = new HbrDiskEntity(group._getRef().getValue(), hbrVm._getRef().getValue(),
            diskMoRef.getValue(), hbrSvrUuid.toString(),
            diskEntity.getDestinationDatastoreMoid(), diskEntity.getDestinationPath(), diskEntity.getDestinationDiskFileName(),
            preserveReplicaDisk, diskEntity.getReplicatedDiskId(), diskEntity.getDeviceKey(),
            diskEntity.getStorageProfileIdentifier());
      createHbrDiskEntityForRemoval(hbrDiskEntity);
   }

   /**
    * Changes the spec disks in place; disks not found in the database are left untouched.
    */
   private void fillInFileName(Map<DiskInfo, Disk> diskSpecs, Map<DiskInfo, DiskEntity> dbDisks) {
      for (Map.Entry<DiskInfo, Disk> diskEntry : diskSpecs.entrySet()) {
         final DiskInfo diskInfo = diskEntry.getKey();
         final Disk diskSpec = diskEntry.getValue();
         DiskEntity diskEntity = dbDisks.get(diskInfo);
         if (diskEntity != null) {
            if (diskSpec.getDestination().getFileName() == null) {
               diskSpec.getDestination().setFileName(diskEntity.getDestinationDiskFileName());
            }
         }
      }
   }

   /**
    * A missing record shows up as NoResultException, which here only means no removal was pending.
    */
   private void clearHbrDiskRemovalJob(DiskEntity diskEntity) {
      try {
         removeHbrDiskTx(diskEntity.getReplicatedDiskId());
         log.debug("A previous schedule to remove hbr disk '{}' was removed",
                 diskEntity.getIdent());
      } catch (NoResultException e) {
         log.debug("Disk {} was not previously scheduled for remove.",
                 diskEntity.getIdent());
      }

   }

   /**
    * Returns the spec profile's unique id, or the destination datastore's default profile id.
    * Interruption and execution failures are wrapped in HmsException, while PbmGatewayException is
    * rethrown after a datastore context lookup.
    */
   private String getStorageProfileId(Disk diskSpec, DiskEntity dbDiskEntity) throws HmsException {
      try {
         String newStorageProfile = diskSpec.storageProfileId != null
                              ? diskSpec.storageProfileId.getUniqueId()
                              : serverRegistry.getAdminPbmService()
                                    .getDefaultStorageProfileId(
                                          diskSpec.getDestination().getDatastore().getValue());
         return newStorageProfile;
      } catch (PbmGatewayException e) {
         DatastoreHelper.getDatastoreContext(this.group.getLocalVcUserView(),
                                             diskSpec.getDestination().getDatastore().getValue());
         throw e;
      } catch (InterruptedException | ExecutionException e) {
         String message = "Failed to resolve storage profile for disk " + dbDiskEntity;
         throw new HmsException(message, e);
      }
   }

   /**
    * Adds the group moref value to the base task description so that log lines can be traced to a
    * group.
    */
   @Override
   protected String getTaskInfo() {
      return super.getTaskInfo() + "; groupMoId: " + this.group._getRef().getValue();
   }
}
