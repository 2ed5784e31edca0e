/*
 * Persists one replication group as seen from the receiving side: its source and destination
 * sites, its replicated VMs, the assigned HbrServer, fault records, committed image and a
 * versioned configuration state. getSecondaryInfo starts from the inherited common info and
 * overwrites fields with this entity's own values, and getInfo rewraps that result as a plain
 * group Info. updateConfigurationState is the versioned path for state changes. It accepts only
 * strictly newer versions and records once whether the first final state was ok. The two nested
 * enums are stored as int codes and read back through fromCode, which throws on an unknown code.
 */
package com.vmware.hms.db.entities;

import static com.vmware.hms.replication.SecondaryGroupImpl.configurationStateLog;

import com.vmware.hms.replication.VersionedGroupConfigurationState;
import com.vmware.hms.util.GroupMoRef;
import com.vmware.hms.util.MoRefFactory;
import com.vmware.jvsl.persistence.util.PersistenceUtils;
import com.vmware.jvsl.sessions.db.entitites.LocalServerEntity;
import com.vmware.jvsl.util.MoRef;
import com.vmware.vim.binding.hms.Group;
import com.vmware.vim.binding.hms.Group.CommonInfo;
import com.vmware.vim.binding.hms.Group.CommonInfo.ConfigurationState;
import com.vmware.vim.binding.hms.Group.CommonInfo.ReplicationState;
import com.vmware.vim.binding.hms.Group.Info;
import com.vmware.vim.binding.hms.Group.Recovery.RecoveryState;
import com.vmware.vim.binding.hms.Group.TestRecovery.TestRecoveryState;
import com.vmware.vim.binding.hms.PrimaryGroup;
import com.vmware.vim.binding.hms.SecondaryGroup.SecondaryInfo;
import com.vmware.vim.binding.hms.remote.HbrServer;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.time.LocalDateTime;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.ForeignKey;
import javax.persistence.Index;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.persistence.Transient;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Configurable;

/**
 * Each index covers one join column of the relations below, plus dormantReplicationId, so that
 * lookups and foreign-key checks by those columns avoid full scans of the table.
 */
@Entity
@Configurable
@Table(indexes = { @Index (name = "Idx_SecGrp_lastGroupError",columnList = "lastGroupError_entityid"),
      @Index(name = "Idx_SecGrp_RecoveryError", columnList = "recoveryError_entityid"),
      @Index(name = "Idx_SecGrp_TestRecoveryError", columnList = "testRecoveryError_entityid"),
      @Index(name = "Idx_SecGrp_SourceSite", columnList = "sourcesite_movalue"),
      @Index(name = "Idx_SecGrp_DestSite", columnList = "destinationsite_dbid"),
      @Index(name = "Idx_SecGrp_HbrServer", columnList = "hbrserver_movalue"),
      @Index(name = "Idx_SecGrp_CommittedImage", columnList = "committedimage_dbid"),
      @Index(name = "Idx_SecGrp_ConfigError", columnList = "configurationerror_entityid"),
      @Index(name = "Idx_SecGrp_primaryReplicationError", columnList = "primaryReplicationError_entityid"),
      @Index(name = "Idx_SecGrp_Dormant_repId", columnList = "dormantReplicationId")
      })

public class SecondaryGroupEntity extends GroupEntity {
   // Used by setHbrServer. Configuration-state transitions are logged through
   // configurationStateLog, which is imported from SecondaryGroupImpl.
   public static final Logger log = LoggerFactory.getLogger(SecondaryGroupEntity.class);

   private static final long serialVersionUID = 1L;

   // This fault record and the others below are owned one-to-one with CascadeType.ALL, so
   // persisting or removing the group does the same to them.
   @OneToOne(cascade={CascadeType.ALL})
   @JoinColumn(foreignKey = @ForeignKey(name = "FK_SecondaryGroup_lastGroupError"))
   private FaultEntity lastGroupError;

   @OneToOne(cascade={CascadeType.ALL})
   @JoinColumn(foreignKey = @ForeignKey(name = "FK_SecondaryGroup_RecoveryError"))
   private FaultEntity recoveryError;

   @OneToOne(cascade={CascadeType.ALL})
   @JoinColumn(foreignKey = @ForeignKey(name = "FK_SecondaryGroup_TestRecoveryError"))
   private FaultEntity testRecoveryError;

   // The relation is lazy, so the field may hold a persistence proxy; getSourceSite unproxies it
   // before casting. optional=false means a group cannot be stored without a source site.
   @ManyToOne(optional = false, fetch = FetchType.LAZY)
   @JoinColumn(foreignKey = @ForeignKey(name = "FK_SecGrp_SourceSite"))
   private ManagedObjectServerEntity sourceSite;

   @ManyToOne(fetch = FetchType.LAZY)
   @JoinColumn(foreignKey = @ForeignKey(name = "FK_SecGrp_DestSite"))
   private LocalServerEntity destinationSite;

   // mappedBy makes the VM entity's group field the owner of the link, so adding a VM to this list
   // alone does not set its foreign key. The list stays null until it is set or loaded.
   @OneToMany(mappedBy = "group", cascade = CascadeType.ALL, fetch = FetchType.LAZY)
   private List<SecondaryVirtualMachineEntity> vms;

   @ManyToOne
   @JoinColumn(foreignKey = @ForeignKey(name = "FK_SecGrp_HbrServer"))
   private HbrServerEntity hbrServer;
   private String hbrServerGroupId;

   // May be null in the table, but getSecondaryInfo calls toString on it, so it must be set before
   // that method is used.
   private ReplicationState state;

   @Column(nullable = false)
   private boolean hasInstance;

   // Holds the enum constant's name rather than the enum itself. getConfigurationState parses it
   // back with valueOf, so only constant names may be written, and only setConfigurationState
   // writes it.
   @Column(nullable = false)
   private String configurationState;

   // Version paired with configurationState; updateConfigurationState compares against it to drop
   // stale updates.
   @Column(nullable = false)
   long configurationStateVersion;

   private boolean isPaused;

   // Exposed under the name moved, through isMoved and setMoved.
   private boolean isMoving;

   private Group.Status groupStatus;

   // Code of a RecoveryOpState. The Java default 0 reads back as NO_RECOVERY_OP.
   private int recoveryOperation;

   @OneToOne(cascade = { CascadeType.ALL })
   @JoinColumn(foreignKey = @ForeignKey(name = "FK_SecGrp_CommittedImage"))
   private GroupImageEntity committedImage;

   @OneToOne(cascade = { CascadeType.ALL })
   @JoinColumn(foreignKey = @ForeignKey(name = "FK_SecGrp_ConfigError"))
   private FaultEntity configurationError;

   // Not a column: filled by Spring because of @Configurable, and used only in getSecondaryInfo to
   // build the HbrServer reference.
   @Transient
   @Autowired
   private MoRefFactory moRefFactory;

   private String recoveredBy;

   @Column(length = 64)
   private String eventPartitionId;

   private String reverseTunnelId;

   @OneToOne(cascade = { CascadeType.ALL })
   @JoinColumn(foreignKey = @ForeignKey(name = "FK_SecondaryGroup_primaryReplicationError"))
   private FaultEntity primaryReplicationError;

   private String dormantReplicationId;
   // Code of an HbrGroupUnconfigureMethod. The default 0 reads back as RELEASE.
   private int hbrGroupUnconfigureMethod;

   // Stamped by setHbrServer on every call.
   private LocalDateTime hbrsrvChangeTime;

   // Three-valued. It is null until updateConfigurationState accepts the first state other than
   // inprogress, then becomes true only if that state was ok; no shown code sets it again.
   private Boolean initiallyConfigured;
   
   /**
    * Default constructor.
    */
   public SecondaryGroupEntity() {
   }

   public SecondaryGroupEntity(final Long aggregateVersion) {
      if (aggregateVersion != null) { // a null aggregateVersion keeps the inherited value
         this.aggregateVersion = aggregateVersion;
      }
   }

   // Unproxying resolves the lazy reference to its real class, so the cast to PeerSiteEntity
   // checks the loaded entity and not a proxy subclass.
   public com.vmware.hms.db.entities.PeerSiteEntity getSourceSite() {
      return (PeerSiteEntity) PersistenceUtils.unproxy(sourceSite);
   }

   public void setSourceSite(final HmsServerEntity sourceSite) {
      this.sourceSite = sourceSite;
   }

   /**
    * @param sourceSite
    *           the sourceSite to set
    */
   public void setSourceSite(final PeerSiteEntity sourceSite) {
      // Only HmsServerEntity is accepted. Any other PeerSiteEntity throws, and a null argument
      // also fails the instanceof test and ends in an exception.
      if (sourceSite instanceof HmsServerEntity) {
         this.sourceSite = (HmsServerEntity) sourceSite;
      } else {
         throw new IllegalArgumentException("Unsupported remote site type: " + sourceSite.getClass().getName());
      }
   }

   /**
    * @param destinationSite
    *           the destinationSite to set
    */
   public void setDestinationSite(final LocalServerEntity destinationSite) {
      this.destinationSite = destinationSite;
   }

   /**
    * @return the destinationSite
    */
   public LocalServerEntity getDestinationSite() {
      return destinationSite;
   }

   public List<SecondaryVirtualMachineEntity> getSecondaryVirtualMachines() {
      return vms;
   }

   public void setSecondaryVirtualMachines(final List<SecondaryVirtualMachineEntity> vms) {
      this.vms = vms;
   }

   public HbrServerEntity getHbrServer() {
      return hbrServer;
   }

   public void setHbrServer(final HbrServerEntity hbrServer) {
      this.hbrServer = hbrServer;
      // Keeps the group's scale-out flag equal to the server's host-based flag. Example:
      // isScaleOut false and a host-based server sets it to true and logs. A null server leaves
      // the flag as it was.
      if (hbrServer != null && hbrServer.isHostBased() != isScaleOut()) {
         setScaleOut(hbrServer.isHostBased());
         log.info("replication {} scale-out config changed to {}", getMoValue(), isScaleOut());
      }
      // Runs for null and for the same server as before, so the time marks the last call rather
      // than the last real change.
      setHbrsrvChangeTime(LocalDateTime.now());
   }

   public SecondaryInfo getSecondaryInfo() {
      final CommonInfo ci = getCommonInfoInternal();
      // The last two constructor arguments are null, and the fields below are then overwritten
      // with this entity's values, so they take precedence over the common info.
      final SecondaryInfo result = new SecondaryInfo(ci.getSettings(), ci.getConfigurationState(),
         ci.getConfigurationError(), ci.getRecoveryState(), ci.getRecoveryError(), ci.getTestRecoveryState(),
         ci.getLastTestRecoveryError(), ci.getSourceSiteUuid(), ci.getDestinationSiteUuid(),
         ci.getCurrentRpoViolation(), ci.getHasInstance(), ci.getStatus(), null, null);
      // Dereferences sourceSite, so the source site must be set. The peer is a PrimaryGroup
      // reference with the same moValue on the source site.
      final String sourceSiteUuid = sourceSite.getUuid().toString();
      result.setPeer(GroupMoRef.toRemoteRef(new MoRef(PrimaryGroup.class, getMoValue(), sourceSiteUuid)));
      result.setCurrentRpoViolation(getCurrentRpoViolation());
      // TODO: centralize this "localhost" madness
      result.setDestinationSiteUuid("localhost");
      result.setSourceSiteUuid(sourceSiteUuid);
      // getState and getGroupStatus must both be non-null here, since their results are
      // dereferenced.
      result.setState(getState().toString());
      result.setStatus(getGroupStatus().name());
      final HbrServerEntity hbrServer = getHbrServer();
      if (hbrServer != null) {
         // Requires moRefFactory to have been injected. With no HbrServer assigned, the target
         // server in the settings keeps whatever the common info carried.
         final ManagedObjectReference hbrMoRef = moRefFactory.toLocalHms(HbrServer.class, hbrServer.getMoValue());
         result.getSettings().setTargetHbrServer(hbrMoRef);
      }
      result.setConfigurationState(getConfigurationState().toString());
      // The common info's configuration error is replaced by this entity's own fault, or cleared
      // when there is none.
      if (getConfigurationError() == null) {
         result.setConfigurationError(null);
      } else {
         result.setConfigurationError(getConfigurationError().getException());
      }
      return result;
   }

   @Override
   public Info getInfo() {
      final SecondaryInfo si = getSecondaryInfo();
      // Reuses the secondary view but retypes the peer from PrimaryGroup to Group, keeping the
      // same moValue and server GUID.
      final ManagedObjectReference peer = GroupMoRef
         .toRemoteRef(new MoRef(Group.class, getMoValue(), si.getPeer().getServerGuid()));
      return new Info(si.getSettings(), si.getConfigurationState(), si.getConfigurationError(), si.getRecoveryState(),
         si.getRecoveryError(), si.getTestRecoveryState(), si.getLastTestRecoveryError(), si.getSourceSiteUuid(),
         si.getDestinationSiteUuid(), peer, si.getCurrentRpoViolation(), si.getState(), si.getHasInstance(),
         si.getStatus());
   }

   @Override
   public List<SecondaryVirtualMachineEntity> getVirtualMachines() {
      // Same list as getSecondaryVirtualMachines, and null until set or loaded.
      return vms;
   }

   public void setHbrServerGroupId(final String hbrServerGroupId) {
      this.hbrServerGroupId = hbrServerGroupId;
   }

   public String getHbrServerGroupId() {
      return hbrServerGroupId;
   }

   public ReplicationState getState() {
      return state;
   }

   public void setState(ReplicationState state) {
      this.state = state;
   }

   public void setHasInstance(final boolean hasInstance) {
      this.hasInstance = hasInstance;
   }

   public boolean hasInstance() {
      return hasInstance;
   }

   // Stores both values with no version check, and a null state fails on toString. Callers that
   // must not go backwards use updateConfigurationState.
   public void setConfigurationState(final ConfigurationState configurationState, final long configurationStateVersion) {
      this.configurationState = configurationState.toString();
      this.configurationStateVersion = configurationStateVersion;

   }

   // Example with the current value [ok; 5]: [ok; 5] matches and returns false. [error; 5] or
   // [error; 4] is not newer and is ignored, returning false. [inprogress; 6] is stored and
   // returns true while initiallyConfigured stays null. A later [ok; 7] is stored and sets
   // initiallyConfigured to true.
   public boolean updateConfigurationState(final VersionedGroupConfigurationState newState) {
      boolean configurationStateUpdated = false;
      if (newState.getConfigurationState().toString().equals(configurationState)
            && newState.getVersion() == configurationStateVersion) {
         configurationStateLog.trace("The configurationState and version of group {} are already [{}; {}], no change is necessary.",
         getMoValue(), configurationState, configurationStateVersion);
      } else if (newState.getVersion() <= configurationStateVersion) {
         configurationStateLog.trace("Current configurationState version of group {} : [{}; {}] is not lower then the new configurationState [{}; {}] (will be ignored).",
              getMoValue(), configurationState, configurationStateVersion,
              newState.getConfigurationState(), newState.getVersion());
      } else {
         configurationStateLog.trace("The configurationState of group {} changed from [{}; {}] to [{}; {}]",
              getMoValue(), configurationState, configurationStateVersion,
              newState.getConfigurationState(), newState.getVersion());
         this.setConfigurationState(newState.getConfigurationState(), newState.getVersion());
         configurationStateUpdated = true;

         // anything other than 'inprogress' state defines that configuration is 'final'
         if (initiallyConfigured == null
                 && newState.getConfigurationState() != ConfigurationState.inprogress) {
            initiallyConfigured =  newState.getConfigurationState() == ConfigurationState.ok;
            configurationStateLog.trace("set {}.initiallyConfigured={}", getMoValue(), initiallyConfigured);
         }
      }
      return configurationStateUpdated;
   }

   public ConfigurationState getConfigurationState() {
      // valueOf throws IllegalArgumentException if the stored text is not a constant name. The
      // column is non-null, so a loaded row always has some value.
      return ConfigurationState.valueOf(configurationState);
   }

   public long getConfigurationStateVersion() {
      return configurationStateVersion;
   }

   public void setConfigurationError(final FaultEntity configurationError) {
      this.configurationError = configurationError;
   }

   public FaultEntity getConfigurationError() {
      return configurationError;
   }

   @Override
   public boolean isConfigured() {
      // TODO: The 'configured' flag should be actual info from HBRSRV
      if (getHbrServerGroupId() != null) {
         return true;
      }
      return false;
   }

   public boolean isPaused() {
      return isPaused;
   }

   public void setPaused(final boolean isPaused) {
      this.isPaused = isPaused;
   }

   public boolean isMoved() {
      return isMoving;
   }

   public void setMoved(final boolean isMoved) {
      this.isMoving = isMoved;
   }

   public Group.Status getGroupStatus() {
      return groupStatus;
   }

   public void setGroupStatus(final Group.Status groupStatus) {
      this.groupStatus = groupStatus;
   }

   /**
    * @return the committedImage
    */
   public GroupImageEntity getCommittedImage() {
      return committedImage;
   }

   /**
    *
    * @param committedImage
    *           the committedImage to set
    */
   public void setCommittedImage(final GroupImageEntity committedImage) {
      this.committedImage = committedImage;
   }

   public boolean isCommitted() {
      // Committed means a committed image is attached, whatever the recovery state.
      if (committedImage != null) {
         return true;
      }
      return false;
   }

   public String getRecoveredBy() {
      return recoveredBy;
   }

   public void setRecoveredBy(final String recoveredBy) {
      this.recoveredBy = recoveredBy;
   }

   public Set<String> getTargetDatastores() {
      // Collects the target datastore ids of every VM into a new set. The overload below lets a
      // caller gather several groups into one set.
      final Set<String> datastoreMoids = new HashSet<>();
      getTargetDatastores(datastoreMoids);
      return datastoreMoids;
   }
   public void getTargetDatastores(final Set<String> datastoreMoids) {
      // Expects the VM list to be non-null, since it is iterated directly.
      for (final VirtualMachineEntity vm : getVirtualMachines()) {
           vm.getTargetDatastores(datastoreMoids);
      }
   }

   public boolean isAlreadyRecovered() {
      // Counts as recovered when the recovery state is ok or a committed image exists. Example:
      // state inprogress with an image returns true, and state inprogress without one returns
      // false.
      if (RecoveryState.ok != getRecoveryState() && !isCommitted()) {
         return false;
      } else {
         return true;
      }
   }

   public boolean isRecoveryInProgress() {
      if (RecoveryState.inprogress == getRecoveryState()) {
         return true;
      } else {
         return false;
      }
   }

   public boolean isTestRecoveryInProgress() {
      if (TestRecoveryState.testInProgress == getTestRecoveryState()) {
         return true;
      } else {
         return false;
      }
   }

   public boolean isTestCleanupInProgress() {
      if (TestRecoveryState.cleanupInProgress == getTestRecoveryState()) {
         return true;
      } else {
         return false;
      }
   }

   public boolean isTestRecoveryComplete() {
      // Get the VM associated with group
      final List<SecondaryVirtualMachineEntity> vms = getSecondaryVirtualMachines();
      // Only the first VM is checked, and a null or empty list counts as not complete.
      if (vms != null && !vms.isEmpty()) {
         final SecondaryVirtualMachineEntity vm = vms.get(0);
         if (vm != null) {
            if (vm.getTestRecoveryVmMoId() != null) {
               return true;
            }
         }
      }
      return false;
   }

   public RecoveryOpState getRecoveryOperation() {
      // Unknown codes throw IllegalStateException from fromCode.
      return RecoveryOpState.fromCode(recoveryOperation);
   }

   public void setRecoveryOperation(final RecoveryOpState recoveryOperation) {
      // Stores only the code, so the row keeps working if the constants are reordered, as long as
      // the codes stay the same.
      this.recoveryOperation = recoveryOperation.getCode();
   }

   public String getEventPartitionId() {
      return eventPartitionId;
   }

   public void setEventPartitionId(final String eventPartitionId) {
      this.eventPartitionId = eventPartitionId;
   }

   public String getReverseTunnelId() {
      return reverseTunnelId;
   }

   public void setReverseTunnelId(final String reverseTunnelId) {
      this.reverseTunnelId = reverseTunnelId;
   }

   @Override
   public FaultEntity getLastGroupFaultEntity() {
      return lastGroupError;
   }

   @Override
   public void setLastGroupFaultEntity(final FaultEntity lastGroupError) {
      this.lastGroupError = lastGroupError;
   }

   @Override
   public FaultEntity getRecoveryError() {
      return recoveryError;
   }

   @Override
   public void setRecoveryError(FaultEntity recoveryError) {
      this.recoveryError = recoveryError;
   }

   @Override
   public FaultEntity getTestRecoveryError() {
      return testRecoveryError;
   }

   @Override
   public void setTestRecoveryError(FaultEntity testRecoveryError) {
      this.testRecoveryError = testRecoveryError;
   }

   @Override
   public FaultEntity getPrimaryReplicationFaultEntity() {
      return primaryReplicationError;
   }

   @Override
   public void setPrimaryReplicationFaultEntity(final FaultEntity primaryReplicationError) {
      this.primaryReplicationError = primaryReplicationError;
   }

   public String getDormantReplicationId() {
      return dormantReplicationId;
   }

   public void setDormantReplicationId(final String dormantReplicationId) {
      this.dormantReplicationId = dormantReplicationId;
   }

   public HbrGroupUnconfigureMethod getHbrGroupUnconfigureMethod() {
      return HbrGroupUnconfigureMethod.fromCode(hbrGroupUnconfigureMethod);
   }

   public void setHbrGroupUnconfigureMethod(final HbrGroupUnconfigureMethod hbrGroupUnconfigureMethod) {
      this.hbrGroupUnconfigureMethod = hbrGroupUnconfigureMethod.getCode();
   }

   public LocalDateTime getHbrsrvChangeTime() {
      return hbrsrvChangeTime;
   }

   // Private: only setHbrServer updates it.
   private void setHbrsrvChangeTime(LocalDateTime hbrServerChangedTime) {
      this.hbrsrvChangeTime = hbrServerChangedTime;
   }

   public boolean isInitiallyConfigured() {
      // A null value, meaning no final state was seen yet, reads as false.
      if  (initiallyConfigured != null && initiallyConfigured) {
         return true;
      } else {
         return false;
      }
   }

   // Codes are persisted in hbrGroupUnconfigureMethod, so changing a number would misread stored
   // rows.
   @RequiredArgsConstructor
   public enum HbrGroupUnconfigureMethod {
      RELEASE(0),
      UNCONFIGURE(1)
      ;
      @Getter
      private final int code;

      /**
       * Linear search over the constants. A code with no constant throws rather than returning
       * null.
       */
      public static HbrGroupUnconfigureMethod fromCode(final int code) {
          for (final HbrGroupUnconfigureMethod val : values()) {
              if (val.code == code) {
                  return val;
              }
          }
          throw new IllegalStateException("no " + HbrGroupUnconfigureMethod.class.getSimpleName() + " with code ["
                  + code + "]");
      }
   }

   @RequiredArgsConstructor
   public enum RecoveryOpState {
      /**
       * Codes 0 to 3 are persisted in recoveryOperation, so they must keep their numbers.
       */
      NO_RECOVERY_OP(0), RECOVERY_OP_IN_PROGRESS(1), TEST_RECOVERY_OP_IN_PROGRESS(2), CLEANUP_OP_IN_PROGRESS(3);
      @Getter
      private final int code;

      /**
       * Same lookup as HbrGroupUnconfigureMethod.fromCode: an unknown code throws
       * IllegalStateException naming the code.
       */
      public static RecoveryOpState fromCode(final int code) {
         for (final RecoveryOpState val : values()) {
            if (val.code == code) {
               return val;
            }
         }
         throw new IllegalStateException(
            "no " + RecoveryOpState.class.getSimpleName() + " with code [" + code + "]");
      }
   }
}
