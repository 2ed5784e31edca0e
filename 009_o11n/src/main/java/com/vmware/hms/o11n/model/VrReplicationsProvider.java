/*
 * Builds a details record for one VM replication on a remote site. getData runs
 * getReplicationDetails, which checks the tabular info against the requested replication and then
 * copies errors, target site, replication server, RPO, retention, encryption and last-sync values
 * from the extended group info. It also builds two disk lists: the replicated and excluded disks
 * from the group info, and the disks currently attached, read live from the local VC.
 * setDatastores then reads those replicated disks back, so it must run after
 * getReplicationDetails. It resolves datastore names, disk types and storage profiles on the
 * remote VC and SPBM. Created VmDisk and details objects are registered in the inventory shared
 * with the remote site.
 */
package com.vmware.hms.o11n.model;

import com.vmware.hms.o11n.connection.ISpbmServer;
import com.vmware.hms.o11n.connection.IVcServer;
import com.vmware.hms.o11n.model.builder.RemoteDatastoreBuilder;
import com.vmware.hms.o11n.util.DatastorePathUtil;
import com.vmware.hms.o11n.util.PbmUtil;
import com.vmware.hms.o11n.util.ReplicationUtil;
import com.vmware.vim.binding.hms.DatastorePath;
import com.vmware.vim.binding.hms.Disk;
import com.vmware.vim.binding.hms.Group;
import com.vmware.vim.binding.hms.ReplicationTabularInfo;
import com.vmware.vim.binding.hms.VirtualMachineExtendedInfo;
import com.vmware.vim.binding.hms.remote.HbrServer;
import com.vmware.vim.binding.pbm.profile.Profile;
import com.vmware.vim.binding.pbm.profile.ProfileId;
import com.vmware.vim.binding.pbm.profile.ProfileManager;
import com.vmware.vim.binding.vim.Datastore;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.vm.device.VirtualDisk;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.Validate;

/**
 * Provides vSphere Replication details for replications of a remote site.
 */
public class VrReplicationsProvider extends ScriptingObjectExt {
   /**
    * Site whose server, SPBM login, inventory and deployment are used for all remote lookups in
    * processDatastoreProperties and getRemoteDatastoreMap.
    */
   protected VcRemoteSite remoteSite;
   /**
    * Policy name given to every replicated disk by getVmDisks, whatever its policy id.
    */
   public static final String DATASTORE_DEFAULT = "Datastore Default";
   /**
    * Returned by getLastSyncTime when no transfer start time is known.
    */
   public static final String NOT_AVAILABLE = "N/A";

   /**
    * Inventory and deployment are taken from the remote site, so VmDisk and details objects
    * registered here land in that site's inventory, and SPBM servers are created through its
    * deployment.
    */
   public VrReplicationsProvider(VcRemoteSite remoteSite) {
      this.remoteSite = remoteSite;
      setInventory(remoteSite.getInventory());
      setDeployment(remoteSite.getDeployment());
   }

   /**
    * Assumes targetSite is a VcSite; the cast is unchecked here, unlike in getTargetHmsRef.
    */
   public String getTargetSiteName(ReplicationTabularInfo repTabInfo) {
      return ((ReplicationTabularInfo.VcSite) (Object) repTabInfo.targetSite).getSiteName();
   }

   /**
    * Same VcSite assumption as getTargetSiteName; the result is passed to the details unchanged,
    * including null.
    */
   public ManagedObjectReference getTargetVcRef(ReplicationTabularInfo repTabInfo) {
      return ((ReplicationTabularInfo.VcSite) (Object) repTabInfo.targetSite).getVc();
   }

   public String getHbrServerUuid(ReplicationTabularInfo repTabInfo) {
      return repTabInfo.getHbrServerUuid();
   }

   public String getHbrServerName(ReplicationTabularInfo repTabInfo) {
      return repTabInfo.getHbrServerName();
   }

   /**
    * Other target site kinds, and a null site, give null rather than an exception.
    */
   public ManagedObjectReference getTargetHmsRef(ReplicationTabularInfo repTabInfo) {
      if ((Object) repTabInfo.targetSite instanceof ReplicationTabularInfo.VcSite) {
         return ((ReplicationTabularInfo.VcSite) (Object) repTabInfo.targetSite).getHms();
      } else {
         return null;
      }
   }

   /**
    * A null or non-HbrServer.Info server record counts as not internally managed, since instanceof
    * is false for null.
    */
   public boolean isHbrInternallyManaged(Group.ExtendedInfo extInfo) {
      if ((Object) extInfo.getHbr() instanceof HbrServer.Info) {
         return ((HbrServer.Info) (Object) extInfo.getHbr()).isInternallyManaged();
      } else {
         return false;
      }
   }

   // Replicated disks with their destination settings, followed by the disks excluded from replication
   public VmDisk[] getVmDisks(Group.ExtendedInfo extInfo, String peerVcGuid) {
      // Null info and a group without a usable VM both give an empty array rather than null, so
      // callers can iterate without checks.
      if (extInfo == null) {
         return new VmDisk[0];
      }

      if (!hasVm(extInfo)) {
         return new VmDisk[0];
      }

      // Only the first VM of the group is read; any further entries are ignored.
      ManagedObjectReference vmRef = extInfo.getVm()[0].vm;
      VirtualMachineExtendedInfo vmExtInfo = extInfo.getVm()[0];

      List<VmDisk> vmDisks = new ArrayList<VmDisk>();

      if (vmExtInfo.getDisks() != null) {
         for (Disk disk : vmExtInfo.getDisks()) {
            VmDisk vmDisk = new VmDisk(vmRef, disk.getDeviceKey());
            vmDisk.setReplicated(true);

            // Set disk format
            vmDisk.setDestinationDiskFormat(ReplicationUtil.getVirtualDiskFormat(disk
               .getVirtualDiskType()));

            // Set destination datastore path info
            DatastorePath vmDiskDestination = disk.getDestination();
            // The destination ref is patched in place by fixTargetDatastoreRef, so the group info
            // object itself now carries the peer GUID.
            vmDisk.setDestinationDatastoreRef(fixTargetDatastoreRef(vmDiskDestination.getDatastore(),
               peerVcGuid));
            vmDisk.setDestinationPath(DatastorePathUtil.constructPath(
               vmDiskDestination.getPath(),
               vmDiskDestination.getFileName()));

            // Without a profile id, the marker string is stored instead, and
            // processDatastoreProperties recognises it and uses the default storage profile
            // without an SPBM lookup.
            vmDisk.setDestinationStoragePolicyId(disk.getStorageProfileId() != null ?
               disk.getStorageProfileId().getUniqueId() : "dsbrowser.defaultStoragePolicy");
            vmDisk.setDestinationStoragePolicyName(DATASTORE_DEFAULT);
            // Only replicated disks are registered in the inventory here; excluded disks are
            // returned but not registered.
            getInventory().addToInventory("VmDisk", vmDisk);
            vmDisks.add(vmDisk);
         }
      }

      // disks that are not to be replicated
      if (vmExtInfo.getExcludedDisks() != null) {
         // Excluded disks carry only the VM ref and device key; no destination path is set, and
         // processDatastoreProperties only handles disks whose destination path is set.
         for (int diskDeviceKey : vmExtInfo.getExcludedDisks()) {
            VmDisk vmDisk = new VmDisk(vmRef, diskDeviceKey);
            vmDisk.setEnabledForReplication(false);
            vmDisks.add(vmDisk);
         }
      }

      // Order is fixed: all replicated disks first, in group-info order, then the excluded keys.
      return vmDisks.toArray(new VmDisk[vmDisks.size()]);
   }

   // VmDisk's of VmDisk array are currently attached to the VM
   public VmDisk[] getOriginalVmDisks(Group.ExtendedInfo extInfo) {
      if (extInfo == null) {
         return new VmDisk[0];
      }

      if (!hasVm(extInfo)) {
         return new VmDisk[0];
      }

      ManagedObjectReference vmRef = extInfo.getVm()[0].vm;
      // Reads the source VM from the local VC, not the remote site, so the data reflects the disks
      // as currently attached on the protected side.
      VirtualMachine vm = getLocalVcServer().createStub(VirtualMachine.class, vmRef);
      VmStorageData vmStorageData = getVmStorageData(vm);
      SpbmProvider spbmProvider = new SpbmProvider(getInventory(), getDeployment());
      // Profiles are keyed by disk device key, and createVmDisk looks up each disk's policy id and
      // name by that same key.
      Map<Integer, Profile> diskProfileMap = spbmProvider.getProfilePerDisk(vmRef.getValue());

      List<VmDisk> vmDisks =
         Arrays.stream(vmStorageData.getDisks())
            .map(disk -> createVmDisk(disk, vmRef, diskProfileMap))
            .collect(Collectors.toList());

      // Each element has already been registered in the inventory by createVmDisk.
      return vmDisks.toArray(new VmDisk[vmDisks.size()]);
   }


   // Get datastores on target vc:
   // 1) destination of the VM config file
   // 2) destination of replicated disks
   public Set<ManagedObjectReference> getTargetDatastoreRefs(
      Group.ExtendedInfo extInfo,
      String peerVcGuid) {
      // Unlike getVmDisks, there is no null check on extInfo; hasVm reads it directly.
      if (!hasVm(extInfo)) {
         return new HashSet<ManagedObjectReference>();
      }

      VirtualMachineExtendedInfo vmExtInfo = extInfo.getVm()[0];

      // A set, so a datastore shared by the config file and several disks appears once; for
      // example, config and two disks on one datastore give a set of size one.
      Set<ManagedObjectReference> datastoreRefs = new HashSet<ManagedObjectReference>();
      datastoreRefs.add(fixTargetDatastoreRef(
         vmExtInfo.getConfigFileLocation().getDatastore(), peerVcGuid));

      if (vmExtInfo.getDisks() != null) {
         for (Disk disk : vmExtInfo.getDisks()) {
            datastoreRefs.add(fixTargetDatastoreRef(
               disk.getDestination().getDatastore(), peerVcGuid));
         }
         return datastoreRefs;
      } else {
         return datastoreRefs;
      }
   }

   /**
    * True only when the VM array is non-null, has at least one entry and that first entry has a VM
    * ref; every reader of getVm()[0] relies on this.
    */
   private boolean hasVm(Group.ExtendedInfo info) {
      if (info.getVm() == null ||
         info.getVm().length < 1 ||
         info.getVm()[0].vm == null) {
         return false;
      }

      return true;
   }

   // Target datastore refs without a server GUID get the peer VC's GUID
   private ManagedObjectReference fixTargetDatastoreRef(
      ManagedObjectReference targetDatastoreRef,
      String peerVcGuid) {
      // Only an empty or null server GUID is replaced; a ref that already names a server keeps it.
      // A null ref is returned unchanged.
      if (targetDatastoreRef != null && StringUtils.isEmpty(targetDatastoreRef.getServerGuid())) {
         targetDatastoreRef.setServerGuid(peerVcGuid);
      }

      return targetDatastoreRef;
   }

   /**
    * Two GUIDs are used: vcServer's GUID fills missing server GUIDs on destination refs, while
    * targetVcGuid is the GUID put into the keys of the remote datastore name map.
    */
   public VrReplicationDetailsData getData(ManagedObjectReference replicationRef,
                                           IVcServer vcServer,
                                           String targetVcGuid,
                                           Group.ExtendedInfo extGroupInfo,
                                           ReplicationTabularInfo hmsVmGroupInfo) {
      // prepare vr replication details data object and obtain inventory info
      VrReplicationDetailsData vrReplicationDetailsData = getReplicationDetails(replicationRef,
         hmsVmGroupInfo, extGroupInfo, vcServer);
      // Must follow getReplicationDetails, because it reads the VmDisks set there and rewrites
      // their destination paths.
      setDatastores(vrReplicationDetailsData, extGroupInfo, targetVcGuid);
      getInventory().addToInventory("VrReplicationDetailsData", vrReplicationDetailsData);
      return vrReplicationDetailsData;
   }

   private VrReplicationDetailsData getReplicationDetails(
      ManagedObjectReference replicationRef,
      ReplicationTabularInfo groupInfo,
      Group.ExtendedInfo extGroupInfo,
      IVcServer vcServer) {
      // Throws ManagedObjectNotFound for replicationRef when groupInfo is null; otherwise a match
      // on either the ref value or the server GUID lets processing continue.
      if (groupInfo == null ||
         !(groupInfo.getReplication().getValue().equals(replicationRef.getValue()) ||
         groupInfo.getReplication().getServerGuid().equals(replicationRef.getServerGuid()))) {
         throw new ManagedObjectNotFound(replicationRef);
      }
      VrReplicationDetailsData detailsData = new VrReplicationDetailsData();
      // Both id and name start as the VM ref value; the name is replaced below by the replication
      // name.
      detailsData.setId(groupInfo.getVm().getVm().getValue());
      detailsData.setName(groupInfo.getVm().getVm().getValue());
      detailsData.setReplicationRef(replicationRef);
      detailsData.setVmRef(groupInfo.getVm().getVm());
      // Errors are copied as they are, except the recovery error, which is reduced to its
      // localized message or null.
      detailsData.setConfigurationError(extGroupInfo.getConfigurationError());

      // Last group error
      detailsData.setLastGroupError(extGroupInfo.getLastGroupError());

      // Recovery error
      detailsData.setRecoveryError(extGroupInfo.getRecoveryError() != null ?
         extGroupInfo.getRecoveryError().getLocalizedMessage() : null);

      // Replication name
      detailsData.setName(getReplicationName(groupInfo));

      // Target site VC
      ManagedObjectReference targetVcRef = getTargetVcRef(groupInfo);
      detailsData.setTargetVcRef(targetVcRef != null ? targetVcRef : null);

      // Target site HMS
      ManagedObjectReference targetHmsRef = getTargetHmsRef(groupInfo);
      detailsData.setTargetHmsRef(targetHmsRef != null ? targetHmsRef : null);

      // Target site Name
      detailsData.setTargetSiteName(getTargetSiteName(groupInfo));

      // Server UUID
      detailsData.setHbrServerUuid(getHbrServerUuid(groupInfo));

      // Server Name
      detailsData.setHbrServerName(getHbrServerName(groupInfo));

      // Internally managed flag
      detailsData.setHbrInternallyManaged(isHbrInternallyManaged(extGroupInfo));

      // VM Disks
      detailsData.setVmDisks(getVmDisks(extGroupInfo, vcServer.getServerGuid()));
      detailsData.setOriginalVmDisks(getOriginalVmDisks(extGroupInfo));

      // RPO
      detailsData.setRPO(getRpo(extGroupInfo));

      // Replication settings
      detailsData.setQuiescingEnabled(isQuiescingEnabled(extGroupInfo));
      detailsData.setNetworkCompressionEnabled(isNetworkCompressionEnabled(extGroupInfo));
      detailsData.setMpitEnabled(isMpitEnabled(extGroupInfo));
      detailsData.setMpitInstances(getMpitInstances(extGroupInfo));
      detailsData.setMpitDays(getMpitDays(extGroupInfo));
      // Read through the public settings field rather than getSettings, so a null settings object
      // fails here as in the other settings getters.
      detailsData.setDataSetsReplicationEnabled(extGroupInfo.settings.getDataSetsReplicationEnabled());
      detailsData.setEncryptionEnabled(getEncryptionEnabled(extGroupInfo));

      //AutoEnableNewDisk
      detailsData.setAutoReplicateNewDisks(getAutoReplicateNewDisks(extGroupInfo));

      // Last sync details
      detailsData.setLastSyncTime(getLastSyncTime(extGroupInfo));
      detailsData.setLastSyncDuration(getLastSyncDuration(extGroupInfo));
      detailsData.setLastSyncSize(getLastSyncSize(extGroupInfo));
      detailsData.setLastSyncDate(getLastSyncDate(extGroupInfo));
      // Computed from the current clock, so the value depends on when the details are built.
      detailsData.setRpoViolationMinutes(getRpoViolationMinutes(extGroupInfo));

      return detailsData;
   }

   /**
    * Zero both when no instance is reported and when the instance reports zero bytes; callers
    * cannot tell these apart.
    */
   private long getLastSyncSize(Group.ExtendedInfo extGroupInfo) {
      if (extGroupInfo.getInstance() != null) {
         return extGroupInfo.getInstance().getTransferBytes();
      } else {
         return 0;
      }
   }

   private long getLastSyncDuration(Group.ExtendedInfo extGroupInfo) {
      if (extGroupInfo.getInstance() != null) {
         return extGroupInfo.getInstance().getTransferSeconds();
      } else {
         return 0;
      }
   }

   /**
    * Formatted in the JVM's default time zone with a new formatter each call, so no formatter is
    * shared between threads.
    */
   private String getLastSyncTime(Group.ExtendedInfo extGroupInfo) {
      if (extGroupInfo.getInstance() != null &&
         extGroupInfo.getInstance().getTransferStartTime() != null) {
         Date syncDate = extGroupInfo.getInstance().getTransferStartTime().getTime();
         DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
         return dateFormat.format(syncDate);
      } else {
         return NOT_AVAILABLE;
      }
   }

   /**
    * The same start time as getLastSyncTime but as a Date, or null when unknown, for callers that
    * need to compare or reformat it.
    */
   private Date getLastSyncDate(Group.ExtendedInfo extGroupInfo) {
      if (extGroupInfo.getInstance() != null &&
         extGroupInfo.getInstance().getTransferStartTime() != null) {
         return extGroupInfo.getInstance().getTransferStartTime().getTime();
      } else {
         return null;
      }
   }

   private long getRpoViolationMinutes(Group.ExtendedInfo extGroupInfo) {
      if (extGroupInfo.getInstance() != null &&
         extGroupInfo.getInstance().getTransferStartTime() != null) {
         // Elapsed whole minutes since the last transfer started; integer division truncates, so
         // 119,999 ms counts as 1 minute.
         long currentDelayMinutes = (Calendar.getInstance().getTimeInMillis() -
            (extGroupInfo.getInstance().getTransferStartTime()).getTimeInMillis()) / (1000 * 60);
         long currentRpo = getRpo(extGroupInfo);
         // Worked example: start 90 minutes ago with an RPO of 60 gives 30; a delay of 45 or
         // exactly 60 gives 0.
         if (currentDelayMinutes > currentRpo) {
            return currentDelayMinutes - currentRpo;
         }
      }

      return 0;
   }

   private boolean getAutoReplicateNewDisks(Group.ExtendedInfo extendedInfo) {
      // A null Boolean is mapped to false instead of being unboxed, which would throw.
      if (extendedInfo.getSettings().getAutoReplicateNewDisks() != null) {
         return extendedInfo.getSettings().getAutoReplicateNewDisks();
      } else {
         return false;
      }
   }

   private void setDatastores(VrReplicationDetailsData detailsData,
                              Group.ExtendedInfo extendedInfo, String targetVcGuid) {
      // Names come from the remote site's full datastore list, keyed by refs rebuilt with
      // targetVcGuid.
      Map<ManagedObjectReference, String> datastoreMap = getRemoteDatastoreMap(targetVcGuid);

      processDatastoreProperties(datastoreMap, detailsData);

   }

   private Map<ManagedObjectReference, String> getRemoteDatastoreMap(String targetVcGuid) {
      Map<ManagedObjectReference, String> datastoreMap = new HashMap<>();
      // Any datastore whose type and id repeat overwrites the earlier name in the map.
      List<RemoteDatastore> datastores = new RemoteDatastoreBuilder(remoteSite).build();

      for (RemoteDatastore datastore : datastores) {
         ManagedObjectReference moRef = new ManagedObjectReference(datastore.getMorType(),
            datastore.getId(), targetVcGuid);
         datastoreMap.put(moRef, datastore.getName());
      }
      return datastoreMap;
   }

   private void processDatastoreProperties(Map<ManagedObjectReference, String> datastoreMaps,
                                           VrReplicationDetailsData detailsData) {
      List<DiskType> diskTypes = new ArrayList<>();
      List<StorageProfile> storageProfiles = new ArrayList<>();
      List<RemoteDatastore> datastores = new ArrayList<>();

      IVcServer remoteVcServer = remoteSite.getServer();
      // The SPBM server is built from the remote VC, and the login below happens before any
      // retrieveContent call in the loop.
      ISpbmServer spbmServer = getDeployment().createSpbmServer(remoteVcServer);

      ProfileManager profileManager = spbmServer.getProfileManager();
      remoteSite.loginSpbmServer();

      // Each processed disk adds exactly one entry to each of the three lists, so index i in
      // diskTypes, storageProfiles and datastores refers to the same disk.
      for (VmDisk vmDisk : detailsData.getVmDisks()) {
         if (vmDisk.getDestinationPath() != null) {
            // The destination path is prefixed with the datastore name found under the disk's
            // destination ref; this overwrites the path set by getVmDisks.
            String dsName = datastoreMaps.get(vmDisk.getDestinationDatastoreRef());
            String dsPath = vmDisk.getDestinationPath();
            String destinationPath = DatastorePathUtil.prefixWithDatastoreName(dsName, dsPath);
            vmDisk.setDestinationPath(destinationPath);

            // Disk Type
            String diskTypeId = ReplicationUtil.getVirtualDiskType(vmDisk.getDestinationDiskFormat
               ());
            diskTypes.add(new DiskType(ReplicationUtil.getDiskTypeName(diskTypeId), diskTypeId,
               getInventory(), getDeployment()));

            // Storage Profile
            String storageProfileId = vmDisk.getDestinationStoragePolicyId();
            if (storageProfileId != null && !"dsbrowser.defaultStoragePolicy".equals
               (storageProfileId)) {
               ProfileId[] profileIds = new ProfileId[] {new ProfileId(storageProfileId)};
               // One SPBM request per disk with a real policy id; an empty or null result falls
               // back to the default profile instead of failing.
               Profile[] profiles = profileManager.retrieveContent(profileIds);
               if (ArrayUtils.isEmpty(profiles)) {
                  storageProfiles.add(ReplicationUtil.constructDefaultStorageProfile());
               } else {
                  storageProfiles.add(new StorageProfile(profiles[0].getName(), storageProfileId,
                     getInventory(), getDeployment()));
               }
            } else {
               storageProfiles.add(ReplicationUtil.constructDefaultStorageProfile());
            }

            // Datastore
            ManagedObjectReference datastoreRef = vmDisk.getDestinationDatastoreRef();
            // A stub on the remote VC for the disk's destination ref; the builder receives an
            // empty name rather than the name resolved above.
            Datastore datastore = remoteSite.getServer().createStub(Datastore.class, datastoreRef);
            datastores.add(new RemoteDatastoreBuilder(remoteSite).build(
               datastoreRef, "", datastore));
         }
      }
      detailsData.setDiskTypes(diskTypes.toArray(new DiskType[0]));
      detailsData.setStorageProfiles(storageProfiles.toArray(new StorageProfile[0]));
      detailsData.setDatastores(datastores.toArray(new RemoteDatastore[0]));
   }

   private VmDisk createVmDisk(VirtualDisk disk, ManagedObjectReference vmRef,
                               Map<Integer, Profile> diskProfileMap){
      // Keyed by the VirtualDisk device key, the same key used in diskProfileMap and in the
      // replicated disk entries.
      VmDisk vmDisk = new VmDisk(vmRef, disk.getKey());

      vmDisk.setLabel(disk.getDeviceInfo().getLabel());
      vmDisk.setCapacityInKB(disk.capacityInKB);
      // Source-side disks are always marked as new and carry source format and policy, not
      // destination settings.
      vmDisk.setNewDisk(true);

      vmDisk.setSourceDiskFormat(ReplicationUtil.getVirtualDiskFormat(disk));
      vmDisk.setSourceStoragePolicyId(PbmUtil.getStoragePolicyId(
         disk.getKey(), diskProfileMap));
      vmDisk.setSourceStoragePolicyName(PbmUtil.getStoragePolicyName(
         disk.getKey(), diskProfileMap));
      getInventory().addToInventory("VmDisk", vmDisk);
      return vmDisk;
   }

   /**
    * Throws for a null VM via Validate.notNull; the devices, file layout and datastore refs are
    * all read from that VM object.
    */
   public static VmStorageData getVmStorageData(VirtualMachine vm) {
      Validate.notNull(vm);
      VmStorageData data = new VmStorageData();
      data.setVmRef(vm._getRef());
      data.setVmName(vm.getName());
      data.setDevices(vm.getConfig().hardware.device);
      data.setVmFileConfig(vm.getConfig().files);
      ManagedObjectReference[] dsRefs = vm.getDatastore();
      data.setVmDatastoreRefs(dsRefs);
      return data;
   }

   public String getReplicationName(ReplicationTabularInfo repTabInfo) {
      return repTabInfo.getName();
   }

   /**
    * RPO as reported by the settings; getRpoViolationMinutes compares it directly with elapsed
    * minutes.
    */
   public long getRpo(Group.ExtendedInfo extInfo) {
      return extInfo.getSettings().getRpo();
   }

   public boolean isQuiescingEnabled(Group.ExtendedInfo extInfo) {
      return extInfo.getSettings().isQuiesceGuestEnabled();
   }

   public boolean isNetworkCompressionEnabled(Group.ExtendedInfo extInfo) {
      return extInfo.getSettings().isNetworkCompressionEnabled();
   }

   /**
    * Enabled exactly when the retention policy has at least one tier; getMpitInstances and
    * getMpitDays call this before reading tier 0.
    */
   public boolean isMpitEnabled(Group.ExtendedInfo extInfo) {
      if (extInfo.getSettings().retentionPolicy != null &&
          extInfo.getSettings().retentionPolicy.tiers != null &&
          extInfo.getSettings().retentionPolicy.tiers.length > 0) {
         return true;
      } else {
         return false;
      }
   }

   public int getMpitInstances(Group.ExtendedInfo extInfo) {
      return isMpitEnabled(extInfo) ? calcMpitInstances(getMpitTier(extInfo)) : 0;
   }

   public int getMpitDays(Group.ExtendedInfo extInfo){
      return isMpitEnabled(extInfo) ? calcMpitDays(getMpitTier(extInfo)) : 0;
   }

   public boolean getEncryptionEnabled(Group.ExtendedInfo extendedInfo) {
      return extendedInfo.getSettings().getLwdEncryptionEnabled();
   }

   /**
    * Instances come only from the first tier's granularity, as computed by ReplicationUtil.
    */
   private int calcMpitInstances(Group.RetentionPolicy.Tier tier) {
      return ReplicationUtil.calcMpitGranularity(tier.granularityMinutes);
   }

   private int calcMpitDays(Group.RetentionPolicy.Tier tier) {
      // Integer division: for example, 24 slots with a computed granularity of 4 gives 6 days, and
      // 25 slots also gives 6.
      return tier.numSlots / ReplicationUtil.calcMpitGranularity(tier.granularityMinutes);
   }

   private Group.RetentionPolicy.Tier getMpitTier(Group.ExtendedInfo extInfo) {
      // Reads the first tier only, without bounds checks; callers must have checked isMpitEnabled.
      return extInfo.getSettings().retentionPolicy.tiers[0];
   }

   public VcRemoteSite getRemoteSite() {
      return remoteSite;
   }

   /**
    * Later calls use the new site, but the inventory and deployment set by the constructor are not
    * replaced.
    */
   public void setRemoteSite(VcRemoteSite remoteSite) {
      this.remoteSite = remoteSite;
   }
}
