/* Stand-in for the replication server's generated API (hms): Group, written from its uses in this project. */
package com.vmware.vim.binding.hms;

import com.vmware.vim.binding.hms.fault.GroupNotRecovered;
import com.vmware.vim.binding.hms.fault.HmsMethodFault;
import com.vmware.vim.binding.hms.fault.InaccessibleDatastoreFault;
import com.vmware.vim.binding.hms.fault.InvalidTargetDiskUuid;
import com.vmware.vim.binding.hms.fault.InvalidVmPowerState;
import com.vmware.vim.binding.hms.fault.RecoveredDiskNotFound;
import com.vmware.vim.binding.hms.fault.SyncOngoingFault;
import com.vmware.vim.binding.hms.remote.HbrServer;
import com.vmware.vim.binding.pbm.profile.ProfileId;
import com.vmware.vim.binding.vim.encryption.CryptoKeyId;
import com.vmware.vim.binding.vim.vm.device.VirtualDisk;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;
import java.util.concurrent.ExecutionException;

public interface Group extends ManagedObject {
   Group.Info getInfo();
   ManagedObjectReference[] getVms();
   GroupStats getGroupStats();
   boolean isPaused();
   Group.VersionedStatus remoteSetConfigurationState(Group.VersionedConfigurationState configurationState, Exception configurationError) throws HmsMethodFault;
   Group.VersionedStatus pauseRpoViolationReporting() throws HmsMethodFault;
   Group.VersionedStatus resumeRpoViolationReporting() throws HmsMethodFault;
   ManagedObjectReference destroy(Boolean preserveReplicaDisks) throws HmsMethodFault;
   ManagedObjectReference remoteReconfigure(Group.Spec spec, Group.IdSpec[] ids) throws HmsMethodFault;
   Group.ProgressInfoKeyedValue[] getProgress() throws HmsMethodFault;
   ManagedObjectReference prepareReverseReplication(boolean deleteSnapshots);
   Group.ReverseReplicationInfo getReverseReplicationInfo();
   ManagedObjectReference postReverseReplicationCleanup(boolean unregisterVm);
   long getNextInstanceSequenceNumber();
   void setDataSetsEnabled(boolean dataSetsEnabled) throws HmsMethodFault;
   ReplicationTabularInfo getTabularInfo();
   Group.ExtendedInfo getExtendedInfo();
   ManagedObjectReference pause();
   ManagedObjectReference resume();
   ManagedObjectReference onlineSync();
   ManagedObjectReference fullSync();
   Group.Spec currentSpec();
   void reconfigure(Group.Spec spec, Future<ManagedObjectReference> f);
   ManagedObjectReference reconfigure(Group.Spec spec) throws HmsMethodFault;
   ManagedObjectReference offlineSync(Boolean optimizeReprotect) throws SyncOngoingFault, InvalidVmPowerState, HmsMethodFault;
   void setVmNicMacs(String vmMoId, String[] nicMacs, Future<Void> f);
   void setVmMemoryMb(String vmMoId, int memoryMb, Future<Void> f);
   void setVmCoresPerSocketCount(String vmMoId, int coresPerSocketCount, Future<Void> f);
   void setVmCpuCount(String vmMoId, int cpuCount, Future<Void> f);
   void setVmName(String vmMoId, String name, Future<Void> f);
   void setVmHardwareVersion(String vmMoId, String hardwareVersion, Future<Void> f);
   Exception getLastGroupError();
   Group.Info getInfoInternal();
   ManagedObjectReference[] getVmsInternal();
   ManagedObjectReference unconfigure(Boolean preserveReplicaDisks) throws HmsMethodFault;
   Exception getLastGroupErrorInternal();
   ManagedObjectReference moveTo(ManagedObjectReference newHbrServer) throws HmsMethodFault;
   ManagedObjectReference reverseConfigureReplication(Group.VmPair[] vms, Boolean removeSnapshots, Boolean unregisterOriginalVm) throws GroupNotRecovered, RecoveredDiskNotFound, InaccessibleDatastoreFault, InvalidTargetDiskUuid, HmsMethodFault;
   ManagedObjectReference remoteMoveTo(ManagedObjectReference newHbrServer, String primaryTaskId) throws HmsMethodFault;
   GroupStats getGroupStatsInternal() throws HmsMethodFault;
   void getInfo(Future<Group.Info> info);
   void destroy(Boolean preserveReplicaDisks, Future<ManagedObjectReference> fTask);
   private static void await(BlockingFuture<Void> f) throws HmsMethodFault {
      try {
         f.get();
      } catch (InterruptedException e) {
         Thread.currentThread().interrupt();
         throw new IllegalStateException(e);
      } catch (ExecutionException e) {
         Throwable c = e.getCause();
         if (c instanceof HmsMethodFault) {
            throw (HmsMethodFault) c;
         }
         if (c instanceof RuntimeException) {
            throw (RuntimeException) c;
         }
         throw new IllegalStateException(c);
      }
   }
   /** Waits for the future-based call of the same name. */
   default void setVmName(String vmMoId, String name) throws HmsMethodFault {
      BlockingFuture<Void> f = new BlockingFuture<>();
      setVmName(vmMoId, name, f);
      await(f);
   }
   /** Waits for the future-based call of the same name. */
   default void setVmHardwareVersion(String vmMoId, String hardwareVersion) throws HmsMethodFault {
      BlockingFuture<Void> f = new BlockingFuture<>();
      setVmHardwareVersion(vmMoId, hardwareVersion, f);
      await(f);
   }
   /** Waits for the future-based call of the same name. */
   default void setVmCpuCount(String vmMoId, int cpuCount) throws HmsMethodFault {
      BlockingFuture<Void> f = new BlockingFuture<>();
      setVmCpuCount(vmMoId, cpuCount, f);
      await(f);
   }
   /** Waits for the future-based call of the same name. */
   default void setVmCoresPerSocketCount(String vmMoId, int coresPerSocketCount) throws HmsMethodFault {
      BlockingFuture<Void> f = new BlockingFuture<>();
      setVmCoresPerSocketCount(vmMoId, coresPerSocketCount, f);
      await(f);
   }
   /** Waits for the future-based call of the same name. */
   default void setVmMemoryMb(String vmMoId, int memoryMb) throws HmsMethodFault {
      BlockingFuture<Void> f = new BlockingFuture<>();
      setVmMemoryMb(vmMoId, memoryMb, f);
      await(f);
   }
   /** Waits for the future-based call of the same name. */
   default void setVmNicMacs(String vmMoId, String[] nicMacs) throws HmsMethodFault {
      BlockingFuture<Void> f = new BlockingFuture<>();
      setVmNicMacs(vmMoId, nicMacs, f);
      await(f);
   }

   public static class CommonInfo {
      public Exception configurationError;
      public String configurationState;
      public long currentRpoViolation;
      public String destinationSiteUuid;
      public Boolean hasInstance;
      public Exception lastTestRecoveryError;
      public Exception recoveryError;
      public String recoveryState;
      public Group.Settings settings;
      public String sourceSiteUuid;
      public String status;
      public String testRecoveryState;

      public CommonInfo() {
      }

      public CommonInfo(Group.Settings settings, String configurationState, Exception configurationError, String recoveryState, Exception recoveryError, String testRecoveryState, Exception lastTestRecoveryError, String sourceSiteUuid, String destinationSiteUuid, long currentRpoViolation, Boolean hasInstance, String status) {
         this.settings = settings;
         this.configurationState = configurationState;
         this.configurationError = configurationError;
         this.recoveryState = recoveryState;
         this.recoveryError = recoveryError;
         this.testRecoveryState = testRecoveryState;
         this.lastTestRecoveryError = lastTestRecoveryError;
         this.sourceSiteUuid = sourceSiteUuid;
         this.destinationSiteUuid = destinationSiteUuid;
         this.currentRpoViolation = currentRpoViolation;
         this.hasInstance = hasInstance;
         this.status = status;
      }

      public Exception getConfigurationError() {
         return configurationError;
      }
      public void setConfigurationError(Exception configurationError) {
         this.configurationError = configurationError;
      }
      public String getConfigurationState() {
         return configurationState;
      }
      public void setConfigurationState(String configurationState) {
         this.configurationState = configurationState;
      }
      public long getCurrentRpoViolation() {
         return currentRpoViolation;
      }
      public void setCurrentRpoViolation(long currentRpoViolation) {
         this.currentRpoViolation = currentRpoViolation;
      }
      public String getDestinationSiteUuid() {
         return destinationSiteUuid;
      }
      public void setDestinationSiteUuid(String destinationSiteUuid) {
         this.destinationSiteUuid = destinationSiteUuid;
      }
      public Boolean getHasInstance() {
         return hasInstance;
      }
      public Boolean isHasInstance() {
         return hasInstance;
      }
      public void setHasInstance(Boolean hasInstance) {
         this.hasInstance = hasInstance;
      }
      public Exception getLastTestRecoveryError() {
         return lastTestRecoveryError;
      }
      public void setLastTestRecoveryError(Exception lastTestRecoveryError) {
         this.lastTestRecoveryError = lastTestRecoveryError;
      }
      public Exception getRecoveryError() {
         return recoveryError;
      }
      public void setRecoveryError(Exception recoveryError) {
         this.recoveryError = recoveryError;
      }
      public String getRecoveryState() {
         return recoveryState;
      }
      public void setRecoveryState(String recoveryState) {
         this.recoveryState = recoveryState;
      }
      public Group.Settings getSettings() {
         return settings;
      }
      public void setSettings(Group.Settings settings) {
         this.settings = settings;
      }
      public String getSourceSiteUuid() {
         return sourceSiteUuid;
      }
      public void setSourceSiteUuid(String sourceSiteUuid) {
         this.sourceSiteUuid = sourceSiteUuid;
      }
      public String getStatus() {
         return status;
      }
      public void setStatus(String status) {
         this.status = status;
      }
      public String getTestRecoveryState() {
         return testRecoveryState;
      }
      public void setTestRecoveryState(String testRecoveryState) {
         this.testRecoveryState = testRecoveryState;
      }

      public static enum ConfigurationState {
         error, inprogress, notKnown, ok, recovered;
      }

      public static enum ReplicationState {
         diskresize, fullsync, lwd, opened, passive, prune, unknown;
      }
   }

   public static class ExtendedInfo extends Group.CommonInfo {
      public ManagedObjectReference group;
      public HbrServer.Info hbr;
      public GroupInstance instance;
      public ReplicationIssue issue;
      public Exception lastGroupError;
      public ManagedObjectReference peer;
      public String recoverySolution;
      public String state;
      public String uuid;
      public VirtualMachineExtendedInfo[] vm;

      public ExtendedInfo() {
      }

      public ExtendedInfo(Group.Settings settings, String configurationState, Exception configurationError, String recoveryState, Exception recoveryError, String testRecoveryState, Exception lastTestRecoveryError, String sourceSiteUuid, String destinationSiteUuid, ManagedObjectReference peer, long currentRpoViolation, String state, Boolean hasInstance, String status, ManagedObjectReference group, GroupInstance instance, VirtualMachineExtendedInfo[] vm, HbrServer.Info hbr, Exception lastGroupError, ReplicationIssue issue, String recoverySolution) {
         this.settings = settings;
         this.configurationState = configurationState;
         this.configurationError = configurationError;
         this.recoveryState = recoveryState;
         this.recoveryError = recoveryError;
         this.testRecoveryState = testRecoveryState;
         this.lastTestRecoveryError = lastTestRecoveryError;
         this.sourceSiteUuid = sourceSiteUuid;
         this.destinationSiteUuid = destinationSiteUuid;
         this.peer = peer;
         this.currentRpoViolation = currentRpoViolation;
         this.state = state;
         this.hasInstance = hasInstance;
         this.status = status;
         this.group = group;
         this.instance = instance;
         this.vm = vm;
         this.hbr = hbr;
         this.lastGroupError = lastGroupError;
         this.issue = issue;
         this.recoverySolution = recoverySolution;
      }

      public ManagedObjectReference getGroup() {
         return group;
      }
      public void setGroup(ManagedObjectReference group) {
         this.group = group;
      }
      public HbrServer.Info getHbr() {
         return hbr;
      }
      public void setHbr(HbrServer.Info hbr) {
         this.hbr = hbr;
      }
      public GroupInstance getInstance() {
         return instance;
      }
      public void setInstance(GroupInstance instance) {
         this.instance = instance;
      }
      public ReplicationIssue getIssue() {
         return issue;
      }
      public void setIssue(ReplicationIssue issue) {
         this.issue = issue;
      }
      public Exception getLastGroupError() {
         return lastGroupError;
      }
      public void setLastGroupError(Exception lastGroupError) {
         this.lastGroupError = lastGroupError;
      }
      public ManagedObjectReference getPeer() {
         return peer;
      }
      public void setPeer(ManagedObjectReference peer) {
         this.peer = peer;
      }
      public String getRecoverySolution() {
         return recoverySolution;
      }
      public void setRecoverySolution(String recoverySolution) {
         this.recoverySolution = recoverySolution;
      }
      public String getState() {
         return state;
      }
      public void setState(String state) {
         this.state = state;
      }
      public String getUuid() {
         return uuid;
      }
      public void setUuid(String uuid) {
         this.uuid = uuid;
      }
      public VirtualMachineExtendedInfo[] getVm() {
         return vm;
      }
      public void setVm(VirtualMachineExtendedInfo[] vm) {
         this.vm = vm;
      }

      public static class Page {
         public Group.ExtendedInfo[] info;
         public int requestedCount;
         public int startPosition;
         public int totalCount;

         public Page() {
         }

         public Page(int startPosition, int requestedCount, int totalCount, Group.ExtendedInfo[] info) {
            this.startPosition = startPosition;
            this.requestedCount = requestedCount;
            this.totalCount = totalCount;
            this.info = info;
         }

         public Group.ExtendedInfo[] getInfo() {
            return info;
         }
         public void setInfo(Group.ExtendedInfo[] info) {
            this.info = info;
         }
         public int getRequestedCount() {
            return requestedCount;
         }
         public void setRequestedCount(int requestedCount) {
            this.requestedCount = requestedCount;
         }
         public int getStartPosition() {
            return startPosition;
         }
         public void setStartPosition(int startPosition) {
            this.startPosition = startPosition;
         }
         public int getTotalCount() {
            return totalCount;
         }
         public void setTotalCount(int totalCount) {
            this.totalCount = totalCount;
         }
      }
   }

   public static class GroupPage {
      public ManagedObjectReference[] groups;
      public int requestedCount;
      public int startPosition;
      public int totalCount;

      public ManagedObjectReference[] getGroups() {
         return groups;
      }
      public void setGroups(ManagedObjectReference[] groups) {
         this.groups = groups;
      }
      public int getRequestedCount() {
         return requestedCount;
      }
      public void setRequestedCount(int requestedCount) {
         this.requestedCount = requestedCount;
      }
      public int getStartPosition() {
         return startPosition;
      }
      public void setStartPosition(int startPosition) {
         this.startPosition = startPosition;
      }
      public int getTotalCount() {
         return totalCount;
      }
      public void setTotalCount(int totalCount) {
         this.totalCount = totalCount;
      }
   }

   public static class IdSpec {
      public Group.IdSpec.IdSpecDisk[] diskIdSpec;
      public String vmInstanceUuid;
      public CryptoKeyId vmKey;
      public String vmMoId;
      public String vmName;
      public String vmReplicationId;
      public String vmReplicationTag;
      public String vmVirtualHardwareVersion;

      public IdSpec() {
      }

      public IdSpec(String vmMoId, String vmName, String vmInstanceUuid, String vmVirtualHardwareVersion, String vmReplicationId, String vmReplicationTag, Group.IdSpec.IdSpecDisk[] diskIdSpec, CryptoKeyId vmKey) {
         this.vmMoId = vmMoId;
         this.vmName = vmName;
         this.vmInstanceUuid = vmInstanceUuid;
         this.vmVirtualHardwareVersion = vmVirtualHardwareVersion;
         this.vmReplicationId = vmReplicationId;
         this.vmReplicationTag = vmReplicationTag;
         this.diskIdSpec = diskIdSpec;
         this.vmKey = vmKey;
      }

      public Group.IdSpec.IdSpecDisk[] getDiskIdSpec() {
         return diskIdSpec;
      }
      public void setDiskIdSpec(Group.IdSpec.IdSpecDisk[] diskIdSpec) {
         this.diskIdSpec = diskIdSpec;
      }
      public String getVmInstanceUuid() {
         return vmInstanceUuid;
      }
      public void setVmInstanceUuid(String vmInstanceUuid) {
         this.vmInstanceUuid = vmInstanceUuid;
      }
      public CryptoKeyId getVmKey() {
         return vmKey;
      }
      public void setVmKey(CryptoKeyId vmKey) {
         this.vmKey = vmKey;
      }
      public String getVmMoId() {
         return vmMoId;
      }
      public void setVmMoId(String vmMoId) {
         this.vmMoId = vmMoId;
      }
      public String getVmName() {
         return vmName;
      }
      public void setVmName(String vmName) {
         this.vmName = vmName;
      }
      public String getVmReplicationId() {
         return vmReplicationId;
      }
      public void setVmReplicationId(String vmReplicationId) {
         this.vmReplicationId = vmReplicationId;
      }
      public String getVmReplicationTag() {
         return vmReplicationTag;
      }
      public void setVmReplicationTag(String vmReplicationTag) {
         this.vmReplicationTag = vmReplicationTag;
      }
      public String getVmVirtualHardwareVersion() {
         return vmVirtualHardwareVersion;
      }
      public void setVmVirtualHardwareVersion(String vmVirtualHardwareVersion) {
         this.vmVirtualHardwareVersion = vmVirtualHardwareVersion;
      }

      public static class IdSpecDisk {
         public String adapterType;
         public long capacityInKB;
         public String destinationDiskType;
         public String diskReplicationId;
         public int key;
         public String sourceDiskFileName;
         public String sourceDiskUUID;
         public CryptoKeyId vmDiskKey;

         public IdSpecDisk() {
         }

         public IdSpecDisk(int key, String diskReplicationId, long capacityInKB, String sourceDiskFileName, String sourceDiskUUID, String destinationDiskType, String adapterType, CryptoKeyId vmDiskKey) {
            this.key = key;
            this.diskReplicationId = diskReplicationId;
            this.capacityInKB = capacityInKB;
            this.sourceDiskFileName = sourceDiskFileName;
            this.sourceDiskUUID = sourceDiskUUID;
            this.destinationDiskType = destinationDiskType;
            this.adapterType = adapterType;
            this.vmDiskKey = vmDiskKey;
         }

         public String getAdapterType() {
            return adapterType;
         }
         public void setAdapterType(String adapterType) {
            this.adapterType = adapterType;
         }
         public long getCapacityInKB() {
            return capacityInKB;
         }
         public void setCapacityInKB(long capacityInKB) {
            this.capacityInKB = capacityInKB;
         }
         public String getDestinationDiskType() {
            return destinationDiskType;
         }
         public void setDestinationDiskType(String destinationDiskType) {
            this.destinationDiskType = destinationDiskType;
         }
         public String getDiskReplicationId() {
            return diskReplicationId;
         }
         public void setDiskReplicationId(String diskReplicationId) {
            this.diskReplicationId = diskReplicationId;
         }
         public int getKey() {
            return key;
         }
         public void setKey(int key) {
            this.key = key;
         }
         public String getSourceDiskFileName() {
            return sourceDiskFileName;
         }
         public void setSourceDiskFileName(String sourceDiskFileName) {
            this.sourceDiskFileName = sourceDiskFileName;
         }
         public String getSourceDiskUUID() {
            return sourceDiskUUID;
         }
         public void setSourceDiskUUID(String sourceDiskUUID) {
            this.sourceDiskUUID = sourceDiskUUID;
         }
         public CryptoKeyId getVmDiskKey() {
            return vmDiskKey;
         }
         public void setVmDiskKey(CryptoKeyId vmDiskKey) {
            this.vmDiskKey = vmDiskKey;
         }
      }
   }

   public static class Info extends Group.CommonInfo {
      public ManagedObjectReference peer;
      public String state;
      public ManagedObjectReference[] vm;

      public Info() {
      }

      public Info(Group.Settings settings, String configurationState, Exception configurationError, String recoveryState, Exception recoveryError, String testRecoveryState, Exception lastTestRecoveryError, String sourceSiteUuid, String destinationSiteUuid, ManagedObjectReference peer, long currentRpoViolation, String state, Boolean hasInstance, String status) {
         this.settings = settings;
         this.configurationState = configurationState;
         this.configurationError = configurationError;
         this.recoveryState = recoveryState;
         this.recoveryError = recoveryError;
         this.testRecoveryState = testRecoveryState;
         this.lastTestRecoveryError = lastTestRecoveryError;
         this.sourceSiteUuid = sourceSiteUuid;
         this.destinationSiteUuid = destinationSiteUuid;
         this.peer = peer;
         this.currentRpoViolation = currentRpoViolation;
         this.state = state;
         this.hasInstance = hasInstance;
         this.status = status;
      }

      public ManagedObjectReference getPeer() {
         return peer;
      }
      public void setPeer(ManagedObjectReference peer) {
         this.peer = peer;
      }
      public String getState() {
         return state;
      }
      public void setState(String state) {
         this.state = state;
      }
      public ManagedObjectReference[] getVm() {
         return vm;
      }
      public void setVm(ManagedObjectReference[] vm) {
         this.vm = vm;
      }
   }

   public static enum IssueType {
      configurationError, dataSetsNotReplicated, inaccessibleNkpEncryptionKeys, lwdEncryptionNotApplied, quiescingNotApplied, replicationError, replicationNotActive, replicationPaused, rpoViolated;
   }

   public static class ProgressInfoKeyedValue {
      public Exception fault;
      public ManagedObjectReference key;
      public ProgressInfo value;

      public Exception getFault() {
         return fault;
      }
      public void setFault(Exception fault) {
         this.fault = fault;
      }
      public ManagedObjectReference getKey() {
         return key;
      }
      public void setKey(ManagedObjectReference key) {
         this.key = key;
      }
      public ProgressInfo getValue() {
         return value;
      }
      public void setValue(ProgressInfo value) {
         this.value = value;
      }
   }

   public static enum Property {
      hbrServer, name, rpo, sourceSiteUuid, destinationSiteUuid, status, hbrServerName, quiescingMode, currentRpoViolation;
   }

   public static class Recovery {

      public static enum RecoveryState {
         error, inprogress, notStarted, ready, unknown, ok;
      }
   }

   public static class RetentionPolicy {
      public Group.RetentionPolicy.Tier[] tiers;

      public RetentionPolicy() {
      }

      public RetentionPolicy(Group.RetentionPolicy.Tier[] tiers) {
         this.tiers = tiers;
      }

      public Group.RetentionPolicy.Tier[] getTiers() {
         return tiers;
      }
      public void setTiers(Group.RetentionPolicy.Tier[] tiers) {
         this.tiers = tiers;
      }

      public static class Tier {
         public int granularityMinutes;
         public int numSlots;

         public Tier() {
         }

         public Tier(int granularityMinutes, int numSlots) {
            this.granularityMinutes = granularityMinutes;
            this.numSlots = numSlots;
         }

         public int getGranularityMinutes() {
            return granularityMinutes;
         }
         public void setGranularityMinutes(int granularityMinutes) {
            this.granularityMinutes = granularityMinutes;
         }
         public int getNumSlots() {
            return numSlots;
         }
         public void setNumSlots(int numSlots) {
            this.numSlots = numSlots;
         }
      }
   }

   public static class ReverseReplicationInfo {
      public DatastorePath originalConfigFilesLocation;
      public Group.ReverseReplicationInfo.ReverseReplicationDisk[] originalDisks;
      public ProfileId storageProfileId;

      public DatastorePath getOriginalConfigFilesLocation() {
         return originalConfigFilesLocation;
      }
      public void setOriginalConfigFilesLocation(DatastorePath originalConfigFilesLocation) {
         this.originalConfigFilesLocation = originalConfigFilesLocation;
      }
      public Group.ReverseReplicationInfo.ReverseReplicationDisk[] getOriginalDisks() {
         return originalDisks;
      }
      public void setOriginalDisks(Group.ReverseReplicationInfo.ReverseReplicationDisk[] originalDisks) {
         this.originalDisks = originalDisks;
      }
      public ProfileId getStorageProfileId() {
         return storageProfileId;
      }
      public void setStorageProfileId(ProfileId storageProfileId) {
         this.storageProfileId = storageProfileId;
      }

      public static class ReverseReplicationDisk {
         public String contentId;
         public ProfileId profileId;
         public VirtualDisk vmDisk;

         public ReverseReplicationDisk() {
         }

         public ReverseReplicationDisk(VirtualDisk vmDisk, ProfileId profileId, String contentId) {
            this.vmDisk = vmDisk;
            this.profileId = profileId;
            this.contentId = contentId;
         }

         public String getContentId() {
            return contentId;
         }
         public void setContentId(String contentId) {
            this.contentId = contentId;
         }
         public ProfileId getProfileId() {
            return profileId;
         }
         public void setProfileId(ProfileId profileId) {
            this.profileId = profileId;
         }
         public VirtualDisk getVmDisk() {
            return vmDisk;
         }
         public void setVmDisk(VirtualDisk vmDisk) {
            this.vmDisk = vmDisk;
         }
      }
   }

   public static class Settings {
      public Boolean autoReplicateNewDisks;
      public String autoReplicateNewDisksType;
      public Boolean dataSetsReplicationEnabled;
      public Boolean lwdEncryptionEnabled;
      public String name;
      public boolean networkCompressionEnabled;
      public boolean quiesceGuestEnabled;
      public Group.RetentionPolicy retentionPolicy;
      public long rpo;
      public Boolean scaleOut;
      public ManagedObjectReference targetHbrServer;
      public String version;

      public Settings() {
      }

      public Settings(String name, long rpo, boolean quiesceGuestEnabled, boolean networkCompressionEnabled, ManagedObjectReference targetHbrServer, Boolean lwdEncryptionEnabled, Group.RetentionPolicy retentionPolicy, String version, Boolean autoReplicateNewDisks, String autoReplicateNewDisksType, Boolean dataSetsReplicationEnabled, Boolean scaleOut) {
         this.name = name;
         this.rpo = rpo;
         this.quiesceGuestEnabled = quiesceGuestEnabled;
         this.networkCompressionEnabled = networkCompressionEnabled;
         this.targetHbrServer = targetHbrServer;
         this.lwdEncryptionEnabled = lwdEncryptionEnabled;
         this.retentionPolicy = retentionPolicy;
         this.version = version;
         this.autoReplicateNewDisks = autoReplicateNewDisks;
         this.autoReplicateNewDisksType = autoReplicateNewDisksType;
         this.dataSetsReplicationEnabled = dataSetsReplicationEnabled;
         this.scaleOut = scaleOut;
      }

      public Boolean getAutoReplicateNewDisks() {
         return autoReplicateNewDisks;
      }
      public Boolean isAutoReplicateNewDisks() {
         return autoReplicateNewDisks;
      }
      public void setAutoReplicateNewDisks(Boolean autoReplicateNewDisks) {
         this.autoReplicateNewDisks = autoReplicateNewDisks;
      }
      public String getAutoReplicateNewDisksType() {
         return autoReplicateNewDisksType;
      }
      public void setAutoReplicateNewDisksType(String autoReplicateNewDisksType) {
         this.autoReplicateNewDisksType = autoReplicateNewDisksType;
      }
      public Boolean getDataSetsReplicationEnabled() {
         return dataSetsReplicationEnabled;
      }
      public Boolean isDataSetsReplicationEnabled() {
         return dataSetsReplicationEnabled;
      }
      public void setDataSetsReplicationEnabled(Boolean dataSetsReplicationEnabled) {
         this.dataSetsReplicationEnabled = dataSetsReplicationEnabled;
      }
      public Boolean getLwdEncryptionEnabled() {
         return lwdEncryptionEnabled;
      }
      public Boolean isLwdEncryptionEnabled() {
         return lwdEncryptionEnabled;
      }
      public void setLwdEncryptionEnabled(Boolean lwdEncryptionEnabled) {
         this.lwdEncryptionEnabled = lwdEncryptionEnabled;
      }
      public String getName() {
         return name;
      }
      public void setName(String name) {
         this.name = name;
      }
      public boolean isNetworkCompressionEnabled() {
         return networkCompressionEnabled;
      }
      public void setNetworkCompressionEnabled(boolean networkCompressionEnabled) {
         this.networkCompressionEnabled = networkCompressionEnabled;
      }
      public boolean isQuiesceGuestEnabled() {
         return quiesceGuestEnabled;
      }
      public void setQuiesceGuestEnabled(boolean quiesceGuestEnabled) {
         this.quiesceGuestEnabled = quiesceGuestEnabled;
      }
      public Group.RetentionPolicy getRetentionPolicy() {
         return retentionPolicy;
      }
      public void setRetentionPolicy(Group.RetentionPolicy retentionPolicy) {
         this.retentionPolicy = retentionPolicy;
      }
      public long getRpo() {
         return rpo;
      }
      public void setRpo(long rpo) {
         this.rpo = rpo;
      }
      public Boolean getScaleOut() {
         return scaleOut;
      }
      public Boolean isScaleOut() {
         return scaleOut;
      }
      public void setScaleOut(Boolean scaleOut) {
         this.scaleOut = scaleOut;
      }
      public ManagedObjectReference getTargetHbrServer() {
         return targetHbrServer;
      }
      public void setTargetHbrServer(ManagedObjectReference targetHbrServer) {
         this.targetHbrServer = targetHbrServer;
      }
      public String getVersion() {
         return version;
      }
      public void setVersion(String version) {
         this.version = version;
      }
   }

   public static class Spec {
      public Group.Settings settings;

      public Group.Settings getSettings() {
         return settings;
      }
      public void setSettings(Group.Settings settings) {
         this.settings = settings;
      }
   }

   public static enum State {
      error, paused, resolving;
   }

   public static enum Status {
      configuring, diskResizing, error, fullSync, initialFullSync, moving, notActive, paused, recovered, recovering, sync, unknown, OK;
   }

   public static class TestRecovery {

      public static enum TestRecoveryState {
         cleanupError, cleanupInProgress, none, testInProgress;
      }
   }

   public static class UpdateStats {
      public int updatesProcessed;
      public int updatesReceived;

      public int getUpdatesProcessed() {
         return updatesProcessed;
      }
      public void setUpdatesProcessed(int updatesProcessed) {
         this.updatesProcessed = updatesProcessed;
      }
      public int getUpdatesReceived() {
         return updatesReceived;
      }
      public void setUpdatesReceived(int updatesReceived) {
         this.updatesReceived = updatesReceived;
      }
   }

   public static class VcReplicationSpec extends Group.Spec {
      public VirtualMachine.VcReplicationVmSpec[] vms;

      public VcReplicationSpec() {
      }

      public VcReplicationSpec(Group.Settings settings, VirtualMachine.VcReplicationVmSpec[] vms) {
         this.settings = settings;
         this.vms = vms;
      }

      public VirtualMachine.VcReplicationVmSpec[] getVms() {
         return vms;
      }
      public void setVms(VirtualMachine.VcReplicationVmSpec[] vms) {
         this.vms = vms;
      }
   }

   public static class VersionedConfigurationState {
      public String configurationState;
      public long version;

      public VersionedConfigurationState() {
      }

      public VersionedConfigurationState(String configurationState, long version) {
         this.configurationState = configurationState;
         this.version = version;
      }

      public String getConfigurationState() {
         return configurationState;
      }
      public void setConfigurationState(String configurationState) {
         this.configurationState = configurationState;
      }
      public long getVersion() {
         return version;
      }
      public void setVersion(long version) {
         this.version = version;
      }
   }

   public static class VersionedStatus {
      public String status;
      public long version;

      public VersionedStatus() {
      }

      public VersionedStatus(String status, long version) {
         this.status = status;
         this.version = version;
      }

      public String getStatus() {
         return status;
      }
      public void setStatus(String status) {
         this.status = status;
      }
      public long getVersion() {
         return version;
      }
      public void setVersion(long version) {
         this.version = version;
      }
   }

   public static class VmPair {
   }
}
