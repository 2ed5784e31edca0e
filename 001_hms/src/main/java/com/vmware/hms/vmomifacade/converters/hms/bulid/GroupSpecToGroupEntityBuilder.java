/*
 * Turns a replication group spec into database entities. On the primary side, buildEntity builds a
 * PrimaryGroupEntity from the group settings and the local and destination sites, then adds one
 * PrimaryVirtualMachineEntity per VM spec; each VM's hardware, identity and disk data are read
 * from the local vCenter configuration and joined with the spec's disk list. On the secondary
 * side, buildSecondaryVirtualMachineEntities builds VM entities from the specs alone; identity and
 * disk data come from IdSpec objects paired with the specs by array index. Both paths overwrite
 * each spec's excludedDisks before building disk entities, so callers see their spec objects
 * changed.
 */
package com.vmware.hms.vmomifacade.converters.hms.bulid;

import com.vmware.hms.HmsException;
import com.vmware.hms.db.entities.DiskEntity;
import com.vmware.hms.db.entities.PeerSiteEntity;
import com.vmware.hms.db.entities.PrimaryGroupEntity;
import com.vmware.hms.db.entities.PrimaryVirtualMachineEntity;
import com.vmware.hms.db.entities.SecondaryGroupEntity;
import com.vmware.hms.db.entities.SecondaryVirtualMachineEntity;
import com.vmware.hms.fault.FaultFactory;
import com.vmware.hms.net.ServerRegistryHms;
import com.vmware.hms.remote.SiteManagerInt;
import com.vmware.hms.replication.DatastoreInfoMap;
import com.vmware.hms.replication.GroupSpecValidator;
import com.vmware.hms.replication.ReplicationPort;
import com.vmware.hms.replication.utils.AdapterTypeFinder;
import com.vmware.hms.replication.utils.ConfigHelper;
import com.vmware.hms.util.DatastoreRecommender;
import com.vmware.hms.util.GroupMoRef;
import com.vmware.hms.util.IdGenerator;
import com.vmware.hms.vmomifacade.converters.hms.RetentionPolicyVmodlConverter;
import com.vmware.jvsl.sessions.db.entitites.LocalServerEntity;
import com.vmware.jvsl.sessions.net.LocalSite;
import com.vmware.jvsl.sessions.net.VcServer;
import com.vmware.jvsl.sessions.net.VcServerView;
import com.vmware.jvsl.util.Exceptions;
import com.vmware.vim.binding.hms.Disk;
import com.vmware.vim.binding.hms.ExtendedDatastorePath;
import com.vmware.vim.binding.hms.Group;
import com.vmware.vim.binding.hms.VirtualMachine;
import com.vmware.vim.binding.hms.fault.AlreadyReplicatedVmFault;
import com.vmware.vim.binding.hms.remote.fault.HmsServerNotRegistered;
import com.vmware.vim.binding.vim.VirtualDiskManager;
import com.vmware.vim.binding.vim.encryption.CryptoKeyId;
import com.vmware.vim.binding.vim.vm.ConfigInfo;
import com.vmware.vim.binding.vim.vm.device.VirtualDevice;
import com.vmware.vim.binding.vim.vm.device.VirtualDisk;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.InvalidArgument;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ExecutionException;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class GroupSpecToGroupEntityBuilder {
   protected static final Logger log = LoggerFactory.getLogger(GroupSpecToGroupEntityBuilder.class);

   /**
    * Used on both paths to check a VM's instance UUID: by UUID and names for primary VMs, and by
    * the finished entity for secondary VMs.
    */
   @Autowired
   private GroupSpecValidator groupSpecValidator;

   /**
    * Used only on the secondary path, to resolve the config-files datastore's UUID and parent
    * datacenter; lookup failures there are logged, not thrown.
    */
   @Autowired
   protected DatastoreInfoMap datastoreInfoMap;

   /**
    * Supplies the local server identity for group ids and source site, and the local VC server
    * whose views are used to read VM configurations.
    */
   @Autowired
   private ServerRegistryHms serverRegistry;

   /**
    * Resolves the destination peer site from its UUID when a primary group is built.
    */
   @Autowired
   private SiteManagerInt siteManager;


   /**
    * Builds a new PrimaryGroupEntity from given groupConfigSpec
    */
   public PrimaryGroupEntity buildEntity(String replicationGroupId,
         Group.VcReplicationSpec groupConfigSpec, boolean isAdminView, Long initialGroupVersion,
         String eventPartitionId, UUID destinationSiteUuid, boolean optimizeReprotect)
         throws Exception {
      // The destination site entity is resolved first because the group MoId is derived from it.
      // Group-level fields are filled before any VM is built, so each VM entity can point back to
      // a populated group.
      PrimaryGroupEntity entity = buildCommonEntity(replicationGroupId, groupConfigSpec,
            initialGroupVersion, eventPartitionId,
            siteManager.getRemoteSite(destinationSiteUuid).getInternalState());
      // An exception from any VM ends the whole build, so a partially filled entity is never
      // returned.
      buildPrimaryVirtualMachineEntities(entity, groupConfigSpec, isAdminView, optimizeReprotect);
      return entity;
   }

   private PrimaryGroupEntity buildCommonEntity(String replicationGroupId,
         Group.Spec groupConfigSpec, Long initialGroupVersion, String eventPartitionId,
         PeerSiteEntity destinationSiteEntity) throws HmsServerNotRegistered {
      LocalSite thisSite = serverRegistry.getThisServer();
      LocalServerEntity thisSiteEntity = thisSite.getLocalServer();

      // The caller's id is replaced by a composed MoId built from it plus the local and
      // destination site UUIDs; the reassigned parameter is what setMoValue stores below.
      replicationGroupId = GroupMoRef.makePrimaryGroupMoId(replicationGroupId,
            thisSiteEntity.getUuid().toString(), destinationSiteEntity.getUuid().toString());

      // The constructor receives initialGroupVersion, while the version field is set to 0
      // separately further down.
      PrimaryGroupEntity entity = new PrimaryGroupEntity(initialGroupVersion);
      entity.setName(groupConfigSpec.getSettings().getName());
      entity.setRpo(groupConfigSpec.getSettings().getRpo());
      entity.setQuiesceGuestEnabled(groupConfigSpec.getSettings().isQuiesceGuestEnabled());
      entity.setNetworkCompressionEnabled(
            groupConfigSpec.getSettings().isNetworkCompressionEnabled());
      entity.setLwdEncryption(groupConfigSpec.getSettings().getLwdEncryptionEnabled());
      entity.setSourceSite(thisSiteEntity);
      entity.setDestinationSite(destinationSiteEntity);
      entity.setMoValue(replicationGroupId);

      // A new group always starts with version 0, configuration state notKnown, recovery
      // notStarted and test recovery none, whatever the spec holds.
      entity.setVersion(0);
      entity.setConfigurationState(Group.CommonInfo.ConfigurationState.notKnown);
      entity.setRecoveryState(Group.Recovery.RecoveryState.notStarted);
      entity.setTestRecoveryState(Group.TestRecovery.TestRecoveryState.none);
      entity.setRetentionPolicyTiers(
            RetentionPolicyVmodlConverter.fromVmodl(groupConfigSpec.getSettings()
                  .getRetentionPolicy()));
      entity.setEventPartitionId(eventPartitionId);
      // vmcrypt always starts false on this path; the per-VM key data is recorded separately on
      // each VM entity.
      entity.setVmcrypt(false);
      // Boolean.TRUE.equals turns a null setting into false without an unboxing
      // NullPointerException; scaleOut below follows the same rule.
      entity.setAutoReplicateNewDisks(
            Boolean.TRUE.equals(groupConfigSpec.getSettings().getAutoReplicateNewDisks()));
      entity.setAutoReplicateNewDisksType(
            groupConfigSpec.getSettings().getAutoReplicateNewDisksType());
      // Unlike autoReplicateNewDisks and scaleOut, an unset dataSetsReplicationEnabled defaults to
      // true.
      entity.setDataSetsReplicationEnabled(Optional.ofNullable(
            groupConfigSpec.getSettings().getDataSetsReplicationEnabled()).orElse(true));
      entity.setScaleOut(Boolean.TRUE.equals(groupConfigSpec.getSettings().getScaleOut()));
      return entity;
   }

   private void buildPrimaryVirtualMachineEntities(PrimaryGroupEntity entity,
         Group.VcReplicationSpec groupConfigSpec, boolean isAdminView, boolean optimizeReprotect)
         throws Exception {
      // One entity per VM spec, kept in the spec's order; the list replaces any VMs already on the
      // group.
      List<PrimaryVirtualMachineEntity> vms = new ArrayList<PrimaryVirtualMachineEntity>();
      for (VirtualMachine.VcReplicationVmSpec vm : groupConfigSpec.vms) {
         PrimaryVirtualMachineEntity vmEntity = buildVirtualMachineEntity(entity, vm, isAdminView,
               optimizeReprotect);
         vms.add(vmEntity);
      }
      entity.setPrimaryVirtualMachines(vms);
   }

   private PrimaryVirtualMachineEntity buildCommonVirtualMachineEntity(PrimaryGroupEntity entity,
         VirtualMachine.VcReplicationVmSpec vm, boolean isAdminView)
         throws InterruptedException, ExecutionException, HmsException, AlreadyReplicatedVmFault {

      PrimaryVirtualMachineEntity vmEntity = new PrimaryVirtualMachineEntity();
      vmEntity.setPrimaryGroup(entity);
      vmEntity.setVcVmMoId(vm.getVm().getValue());
      vmEntity.setDestConfigFilesDatastoreClusterMoId(
            DatastoreRecommender.getDsCluster(vm.configFileLocation));
      // Each VM gets a freshly generated HMS id, unrelated to its vCenter MoId.
      vmEntity.setMoValue(IdGenerator.getInstance().generateUniqueHmsVmID());
      // The admin or user view, chosen by isAdminView, decides the session used to read the VM's
      // name and configuration.
      VcServerView vcView = getLocalVcView(isAdminView);
      com.vmware.vim.binding.vim.VirtualMachine vcVm =
            (com.vmware.vim.binding.vim.VirtualMachine) vcView.createStub(
                  com.vmware.vim.binding.vim.VirtualMachine.class, vm.vm);

      ConfigInfo configInfo = vcVm.getConfig();
      // ensureDiskUuidsSet may return a different ConfigInfo, so the result is reassigned and the
      // instance UUID is read only afterwards.
      configInfo = ConfigHelper.DiskUtils.ensureDiskUuidsSet(configInfo, vm.vm, vcView, log);
      String primaryVmUuid = configInfo.getInstanceUuid();
      vmEntity.setInstanceUuid(primaryVmUuid);
      vmEntity.setName(vcVm.getName());
      vmEntity.setVirtualHardwareVersion(configInfo.getVersion());
      vmEntity.setDestinationPort(ReplicationPort.DEFAULT_TRAFFIC.port());
      // UUID.fromString throws IllegalArgumentException if the instance UUID is not in UUID form.
      // Validation runs before the hardware fields are copied, so a rejected VM stops the build
      // early.
      groupSpecValidator.validateVmInstanceUuid(UUID.fromString(primaryVmUuid), vmEntity.getName(),
            entity.getName());
      vmEntity.setNumCpu(configInfo.getHardware().getNumCPU());
      vmEntity.setNumCoresPerSocket(configInfo.getHardware().getNumCoresPerSocket());
      vmEntity.setMemoryMB(configInfo.getHardware().getMemoryMB());
      vmEntity.setMacs(ConfigHelper.getVmNicMacs(configInfo));
      // Key data is copied only when the VM configuration carries a key id; a missing provider id
      // yields a null provider rather than an exception.
      CryptoKeyId keyId = configInfo.getKeyId();
      if (keyId != null) {
         vmEntity.setVmKey(keyId.getKeyId());
         vmEntity
               .setVmKeyProvider(keyId.getProviderId() == null ? null : keyId.getProviderId().getId());
      }
      return vmEntity;
   }

   private PrimaryVirtualMachineEntity buildVirtualMachineEntity(PrimaryGroupEntity entity,
         VirtualMachine.VcReplicationVmSpec vm, boolean isAdminView, boolean optimizeReprotect)
         throws Exception {

      // The common part sets identity, hardware and key fields; this method adds storage,
      // reprotect and disk data.
      PrimaryVirtualMachineEntity vmEntity = buildCommonVirtualMachineEntity(entity, vm,
            isAdminView);

      VcServerView vcView = getLocalVcView(isAdminView);
      // A second stub is created and the configuration is fetched again; the disk entities below
      // are built from this fetched config.
      com.vmware.vim.binding.vim.VirtualMachine vcVm =
            (com.vmware.vim.binding.vim.VirtualMachine) vcView.createStub(
                  com.vmware.vim.binding.vim.VirtualMachine.class, vm.vm);
      ConfigInfo configInfo = vcVm.getConfig();
      vmEntity.setStorageProfileId(vm.getStorageProfileId());
      vmEntity.setConfigFilesDatastoreMoid(vm.configFileLocation.datastore.getValue());
      vmEntity.setConfigFilesPath(vm.configFileLocation.path);
      //check if dormant replication exists
      if (optimizeReprotect && !ConfigHelper.dormantReplicationExists(vcView.getHbrManager(), vm.vm)) {
         log.warn("Dormant replication doesn't exist for vm '" + vcVm.getName() +"'. "
               + "Failing back to non-optimized mode.");
         optimizeReprotect = false;
      }
      vmEntity.setOptimizeReprotect(optimizeReprotect);

      // The spec's excludedDisks is overwritten with the extracted list before use. Passing true
      // for hasDiskDestination means every listed disk must carry a destination, since it is
      // dereferenced unconditionally.
      vm.setExcludedDisks(ConfigHelper.DiskUtils.extractExcludedDisks(vm));
      setDisksEntities(configInfo, vm.disks, vm.excludedDisks, vmEntity, true);
      return vmEntity;

   }

   /**
    * Builds one DiskEntity per disk in disks and one per key in excludedDisks, then replaces the
    * VM's disk list. Per-device data from the VC configuration is gathered first into maps keyed
    * by device key, so each spec disk is joined to its virtual disk by key.
    */
   private void setDisksEntities(ConfigInfo configInfo, Disk[] disks, int[] excludedDisks,
         PrimaryVirtualMachineEntity vmEntity, boolean hasDiskDestination) throws HmsException {
      // Create maps based on (1) virtual disk key, (2) capacity, (3) file backing,
      // (4) disk Id, (5) disk type, (6) controller.

      VirtualDisk[] virtualDisks = ConfigHelper.DiskUtils.getVirtualDisks(configInfo);
      // keyCapacityMap also serves as the check that a spec disk's device key exists among the
      // VM's virtual disks.
      Map<Integer, Long> keyCapacityMap = new HashMap<>();
      Map<Integer, String> keyDiskFileNameMap = new HashMap<>();
      Map<Integer, String> keyDiskUuidMap = new HashMap<>();
      Map<Integer, VirtualDiskManager.VirtualDiskType> keyDiskTypeMap = new HashMap<>();
      Map<Integer, String> keyAdapterTypeMap = new HashMap<>();
      for (VirtualDisk virtualDisk : virtualDisks) {
         int key = virtualDisk.getKey();
         long capacity = virtualDisk.getCapacityInKB();
         keyCapacityMap.put(key, capacity);

         VirtualDevice.FileBackingInfo fileBacking = ConfigHelper.DiskUtils.getDiskFileBacking(virtualDisk);
         // The file name and disk type come from the base disk of the backing chain, while the
         // UUID below is read from the disk's own backing.
         VirtualDevice.FileBackingInfo baseFileBacking = ConfigHelper.DiskUtils.getBaseDisk(fileBacking);
         String diskFileName = baseFileBacking.getFileName();
         keyDiskFileNameMap.put(key, diskFileName);

         String diskUUID = ConfigHelper.DiskUtils.getDiskUUID(fileBacking);
         keyDiskUuidMap.put(key, diskUUID);

         VirtualDiskManager.VirtualDiskType diskType = ConfigHelper.DiskUtils.getBaseDiskType(baseFileBacking);
         keyDiskTypeMap.put(key, diskType);

         // Every key gets DEFAULT_ADAPTER_TYPE; no per-controller lookup is done here.
         String adapterType = AdapterTypeFinder.DEFAULT_ADAPTER_TYPE;
         keyAdapterTypeMap.put(key, adapterType);
      }
      List<DiskEntity> disksEntities = new ArrayList<DiskEntity>();
      if (disks != null) {
         for (Disk disk : disks) {
            int deviceKey = disk.getDeviceKey();
            // A spec disk whose device key is not a virtual disk of the VM is rejected with an
            // InvalidArgument whose invalid property holds the key. For example, key 2005 with
            // only keys 2000 and 2001 present fails here.
            if (keyCapacityMap.get(deviceKey) == null) {
               InvalidArgument fault = new InvalidArgument();
               String msg = "Invalid virtual disk device key:" + deviceKey;
               fault.setInvalidProperty(msg);
               Exceptions.logAsErrorAndThrow(log, msg, fault);
            }
            DiskEntity diskEntity = new DiskEntity();
            diskEntity.setDeviceKey(deviceKey);

            // A replication disk id from the spec is reused unless it is null, empty or
            // whitespace; for example " " causes a new id to be generated.
            diskEntity.setReplicatedDiskId(!StringUtils.isBlank(disk.getReplicationDiskId())
                  ? disk.getReplicationDiskId()
                  : IdGenerator.getInstance().generateUniqueReplicatedDiskID());
            diskEntity.setExcluded(false);
            diskEntity.setCapacityInKb(keyCapacityMap.get(deviceKey));
            diskEntity.setSourceDiskFileName(keyDiskFileNameMap.get(deviceKey));
            // diskUUID was retrieved from source disk file.
            diskEntity.setDiskUUID(keyDiskUuidMap.get(deviceKey));
            diskEntity.setAdapterType(keyAdapterTypeMap.get(deviceKey));

            // Only when destinations are expected are the destination file name, datastore and
            // path copied.
            if (hasDiskDestination) {
               diskEntity.setDestinationDiskFileName(disk.getDestination().fileName);
               diskEntity.setDestinationDatastoreMoid(disk.getDestination().datastore.getValue());
               diskEntity.setDestinationPath(disk.getDestination().path);
               // A datastore cluster is recorded only when the destination is an
               // ExtendedDatastorePath and its cluster reference is non-null.
               if (disk.getDestination() instanceof ExtendedDatastorePath) {
                  ManagedObjectReference dsCluster = ((ExtendedDatastorePath) disk.getDestination())
                        .getDsCluster();
                  if (dsCluster != null) {
                     diskEntity.setDestinationDsClusterMoId(dsCluster.getValue());
                  }
               }
            }
            diskEntity.setStorageProfileId(disk.getStorageProfileId());
            diskEntity.checkAndSetSkipDiskUuidValidation(disk.getSkipDiskUuidValidation());
            // An explicit type must match a VirtualDiskType constant name exactly, since valueOf
            // is case-sensitive; any other string becomes an InvalidArgument naming the device
            // key.
            if (disk.getVirtualDiskType() != null) {
               try {
                  VirtualDiskManager.VirtualDiskType diskType = VirtualDiskManager.VirtualDiskType
                        .valueOf(disk.getVirtualDiskType());
                  diskEntity.setDestinationDiskType(diskType.toString());
               } catch (IllegalArgumentException e) {
                  InvalidArgument fault = new InvalidArgument("");
                  fault.setMessage("Invalid disk type was specified for disk key:"
                        + disk.getDeviceKey());
                  throw fault;
               }
            } else {
               // When no disk type was specified for disk, we calculate a default
               // destination disk type based on source disk type
               VirtualDiskManager.VirtualDiskType sourceDiskType = keyDiskTypeMap.get(deviceKey);
               VirtualDiskManager.VirtualDiskType defaultDestinationDiskType = ConfigHelper.DiskUtils.getDefaultDestinationDiskType(
                     sourceDiskType);
               diskEntity.setDestinationDiskType(defaultDestinationDiskType.toString());
            }
            diskEntity.setVm(vmEntity);
            disksEntities.add(diskEntity);
         }
      }

      // Excluded disks get only key, excluded flag and UUID. Their keys are not checked against
      // the VC disks, so an unknown key leaves the UUID null.
      if (excludedDisks != null) {
         for (int deviceKey : excludedDisks) {
            DiskEntity diskEntity = new DiskEntity();
            diskEntity.setDeviceKey(deviceKey);
            diskEntity.setExcluded(true);
            diskEntity.setDiskUUID(keyDiskUuidMap.get(deviceKey));
            diskEntity.setVm(vmEntity);
            disksEntities.add(diskEntity);
         }
      }

      // Replicated disks come first in the list, followed by excluded ones, each in spec order.
      vmEntity.setDisks(disksEntities);
   }

   public List<SecondaryVirtualMachineEntity> buildSecondaryVirtualMachineEntities(
         SecondaryGroupEntity groupEntity, VirtualMachine.VcReplicationVmSpec[] vmSpecs,
         Group.IdSpec[] idSpec)
         throws AlreadyReplicatedVmFault {
      List<SecondaryVirtualMachineEntity> vms = new ArrayList<>();
      // vmSpecs[i] is paired with idSpec[i], so idSpec must have at least as many elements as
      // vmSpecs or an ArrayIndexOutOfBoundsException follows.
      for (int i = 0; i < vmSpecs.length; ++i) {
         VirtualMachine.VcReplicationVmSpec vm = vmSpecs[i];
         SecondaryVirtualMachineEntity vmEntity = new SecondaryVirtualMachineEntity();
         vmEntity.setConfigFilesDatastoreMoid(vm.configFileLocation.datastore.getValue());
         // The datastore UUID and datacenter lookups are best-effort: on any exception the field
         // is left unset, a warning is logged and the VM is still built.
         try {
            vmEntity.setDestinationConfigFilesDatastoreUuid(
                  datastoreInfoMap.getDatastoreUuid(vmEntity.getConfigFilesDatastoreMoid()));
         } catch (Exception e) {
            log.warn("Unable to determine UUID for config files datastore: "
                  + vmEntity.getConfigFilesDatastoreMoid(), e);
         }
         try {
            vmEntity.setDestinationConfigFilesDatacenter(
                  datastoreInfoMap.getParentDatacenterMoId(
                        vmEntity.getConfigFilesDatastoreMoid()));
         } catch (Exception e) {
            log.warn("Unable to determine parent DataCenter for config files datastore: "
                  + vmEntity.getConfigFilesDatastoreMoid(), e);
         }
         vmEntity.setConfigFilesPath(vm.configFileLocation.path);
         vmEntity.setStorageProfileId(vm.getStorageProfileId());
         vmEntity.setDestConfigFilesDatastoreClusterMoId
               (DatastoreRecommender.getDsCluster(vm.configFileLocation));
         ManagedObjectReference moRef = vm.getRecoveryFolder();
         // An absent recovery folder or resource pool is stored as a null MoId.
         vmEntity.setRecoveryFolderMoId(moRef != null ? moRef.getValue() : null);
         moRef = vm.getRecoveryResourcePool();
         vmEntity.setRecoveryResourcePoolMoId(moRef != null ? moRef.getValue() : null);
         // As on the primary path, the spec's excludedDisks is overwritten before disk entities
         // are built from it.
         vm.setExcludedDisks(ConfigHelper.DiskUtils.extractExcludedDisks(vm));
         setCommonSecondaryVmData(groupEntity, vmEntity, vm, idSpec[i], vm.disks,
               vm.excludedDisks);
         vms.add(vmEntity);
      }
      return vms;
   }

   /**
    * On the secondary side, identity, hardware version and key come from the IdSpec, not from a
    * vCenter query; the vCenter MoId comes from the spec.
    */
   private void setCommonSecondaryVmData(SecondaryGroupEntity groupEntity, SecondaryVirtualMachineEntity vmEntity, VirtualMachine.VmSpec vm, Group.IdSpec idSpec, Disk[] disks, int[] excludedDisks) throws AlreadyReplicatedVmFault {
      vmEntity.setVcVmMoId(vm.vm.getValue());
      vmEntity.setMoValue(IdGenerator.getInstance().generateUniqueHmsVmID());
      vmEntity.setInstanceUuid(idSpec.getVmInstanceUuid());
      vmEntity.setName(idSpec.getVmName());
      vmEntity.setReplicationTag(idSpec.getVmReplicationTag());
      vmEntity.setVirtualHardwareVersion(idSpec.getVmVirtualHardwareVersion());
      CryptoKeyId keyId = idSpec.getVmKey();
      if (keyId != null) {
         vmEntity.setVmKey(keyId.getKeyId());
         vmEntity.setVmKeyProvider(
               keyId.getProviderId() == null ? null : keyId.getProviderId().getId());
      }
      // Validation takes the entity, so it runs only after the identity fields above are set.
      groupSpecValidator.validateVmInstanceUuid(vmEntity);

      List<DiskEntity> disksEntities = new ArrayList<DiskEntity>();
      // Indexes the IdSpec disks by key so spec disks can be paired by device key; if two entries
      // share a key, the later one wins.
      Map<Integer, Group.IdSpec.IdSpecDisk> idSpecMap = new HashMap<>();
      if (idSpec.diskIdSpec != null) {
         for (Group.IdSpec.IdSpecDisk idSpecDisk : idSpec.diskIdSpec) {
            idSpecMap.put(idSpecDisk.getKey(), idSpecDisk);
         }
      }
      if (disks != null) {
         for (int j = 0; j < disks.length; ++j) {
            Disk disk = disks[j];
            int deviceKey = disk.getDeviceKey();
            // A disk with no matching IdSpec entry passes null to initReplicated.
            Group.IdSpec.IdSpecDisk diskIdSpec = idSpecMap.get(deviceKey);
            DiskEntity diskEntity = new DiskEntity();
            diskEntity.initReplicated(diskIdSpec, disk, vmEntity);
            disksEntities.add(diskEntity);
         }
      }
      if (excludedDisks != null) {
         for (int j = 0; j < excludedDisks.length; ++j) {
            int deviceKey = excludedDisks[j];
            Group.IdSpec.IdSpecDisk diskIdSpec = idSpecMap.get(deviceKey);
            // Each excluded key needs an entry in idSpec.diskIdSpec, because its source disk UUID
            // is read from it directly.
            String diskUuid = diskIdSpec.getSourceDiskUUID();
            DiskEntity diskEntity = new DiskEntity();
            diskEntity.initExcluded(deviceKey, diskUuid, vmEntity);
            disksEntities.add(diskEntity);
         }
      }
      vmEntity.setDisks(disksEntities);
      // The group link is set last, after the disk list is complete.
      vmEntity.setSecondaryGroup(groupEntity);
   }

   /**
    * Any failure while getting the local VC server or its view is wrapped in an HMS runtime fault,
    * so callers never receive a null view from this method.
    */
   private VcServerView getLocalVcView(boolean adminView) {
      VcServerView vcView = null;
      try {
         VcServer vcServer = serverRegistry.getLocalVcServer();
         vcView = adminView ? (VcServerView) vcServer.getAdminView() : vcServer.getVcUserView();
      } catch (Exception e) {
         throw FaultFactory.newHmsRuntimeFault("Error getting local VC view", e);
      }
      return vcView;
   }
}
