/*
 * Abstract persisted base for a replication group. It holds the group settings, the RPO-violation
 * state, recovery and test-recovery states stored as enum names, and retention-policy tiers.
 * Subclasses supply the VM list, the group info and the storage of each fault. The error accessors
 * convert between Exception and FaultEntity, and getSpec and getCommonInfoInternal assemble
 * binding objects from these fields and the subclass data.
 */
package com.vmware.hms.db.entities;

import com.vmware.hms.vmomifacade.converters.hms.RetentionPolicyVmodlConverter;
import com.vmware.vim.binding.hms.Group;
import com.vmware.vim.binding.hms.VirtualMachine;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.MethodFault;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.ForeignKey;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;
import javax.persistence.OneToMany;

import org.slf4j.Logger;

@Entity
@Inheritance(strategy = InheritanceType.TABLE_PER_CLASS)
public abstract class GroupEntity extends ManagedObjectEntity implements Serializable {

   private static final long serialVersionUID = 1L;

   /**
    * Each state has a fixed integer code, and fromCode maps a stored code back to its constant.
    */
   public static enum SyncStatus {

     NOT_SYNCING(0),
     ONLINE_SYNC(1),
     OFFLINE_SYNC(2),
     PENDING_ONLINE_SYNC_CLEANUP(3),
     PENDING_OFFLINE_SYNC_CLEANUP(4);

     private final int code;

     SyncStatus(int code) {
        this.code = code;
     }

     public int getCode() {
        return this.code;
     }

     /**
      * Returns null for a null code and throws for an unknown one; for example, 2 yields
      * OFFLINE_SYNC and 7 throws IllegalStateException.
      */
     public static SyncStatus fromCode(Integer code) {
        if (code == null) {
           return null;
        }

        for (SyncStatus val : values()) {
           if (val.getCode() == code) {
              return val;
           }
        }

        throw new IllegalStateException("no " + SyncStatus.class.getSimpleName()
                                        + " with code [" + code + "]");
     }

  }

   @Column(nullable = false)
   private String name;
   @Column(nullable = false)
   private long rpo;
   /**
    * Starts at -1, and setCurrentRpoViolation keeps rpoViolation consistent with it.
    */
   @Column(nullable = false)
   private int currentRpoViolation = -1;
   @Column(nullable = false)
   private boolean rpoViolation = false;

   @Column(nullable = false)
   private boolean quiesceGuestEnabled;
   @Column(nullable = false)
   private boolean networkCompressionEnabled;
   @Column
   private boolean lwdEncryption;
   @Column
   private boolean vmcrypt;

   /**
    * Starts at -1; both updateVersion overloads add one, so the first update gives 0.
    */
   @Column(nullable = false)
   private int version = -1;
   @Column(nullable = false)
   private boolean isDirty = false;
   @Column(nullable = false)
   private String recoveryState;
   @Column(nullable = false)
   private String testRecoveryState;

   /**
    * The final set is only ever changed in place; with orphanRemoval, tiers dropped from it are
    * deleted by the persistence provider.
    */
   @OneToMany(cascade = CascadeType.ALL, orphanRemoval = true)
   @JoinColumn(name = "group_moValue", foreignKey = @ForeignKey(name="FK_GroupRet_Group_MoValue"))
   private final Set<GroupRetentionPolicyTierEntity> retentionPolicyTiers
                                             = new HashSet<GroupRetentionPolicyTierEntity>();
   /**
    * Has no Column annotation; updateAggregateVersion is the only method shown that changes it.
    */
   protected long aggregateVersion;
   @Column(nullable = false)
   private boolean autoReplicateNewDisks;
   private String autoReplicateNewDisksType;

   @Column(nullable = false)
   private boolean dataSetsEnabled;

   @Column(nullable = false)
   private boolean dataSetsReplicationEnabled;

   @Column
   private boolean scaleOut;

   public long getAggregateVersion() {
      return this.aggregateVersion;
   }

   public String getName() {
      return this.name;
   }

   public void setName(String name) {
      this.name = name;
   }

   public long getRpo() {
      return this.rpo;
   }

   public void setRpo(long rpo) {
      this.rpo = rpo;
   }

   public boolean isQuiesceGuestEnabled() {
      return this.quiesceGuestEnabled;
   }

   public void setQuiesceGuestEnabled(boolean quiesceGuestEnabled) {
      this.quiesceGuestEnabled = quiesceGuestEnabled;
   }

   public boolean isNetworkCompressionEnabled() {
      return this.networkCompressionEnabled;
   }

   public void setNetworkCompressionEnabled(boolean networkCompressionEnabled) {
      this.networkCompressionEnabled = networkCompressionEnabled;
   }

   public int getVersion() {
      return this.version;
   }

   public void setVersion(int version) {
      this.version = version;
   }

   public void updateVersion() {
      ++this.version;
   }

   /**
    * Increments even when trace logging is off, because the message string is built before the
    * call; post-increment reads the old value first, so version 3 logs "from 3 to 4".
    */
   public void updateVersion(Logger log) {
      log.trace("Updating version for group " + this.name
               + " from " + (this.version++) + " to " + this.version);
   }

   public abstract List<? extends VirtualMachineEntity> getVirtualMachines();

   public boolean isDirty() {
      return isDirty;
   }

   public void clearDirtyFlag() {
      isDirty = false;
   }

   public Group.TestRecovery.TestRecoveryState getTestRecoveryState() {
      // Enum valueOf throws IllegalArgumentException if the stored text names no constant.
      return Group.TestRecovery.TestRecoveryState.valueOf(testRecoveryState);
   }

   public void setTestRecoveryState(Group.TestRecovery.TestRecoveryState testRecoveryState) {
      this.testRecoveryState = testRecoveryState.name();
   }

   public abstract FaultEntity getTestRecoveryError();
   public abstract void setTestRecoveryError(FaultEntity e);

   public Group.Recovery.RecoveryState getRecoveryState() {
      return Group.Recovery.RecoveryState.valueOf(recoveryState);
   }

   public void setRecoveryState(Group.Recovery.RecoveryState recoveryState) {
      this.recoveryState = recoveryState.toString();
   }

   public abstract FaultEntity getRecoveryError();
   public abstract void setRecoveryError(FaultEntity e);

   public boolean isAutoReplicateNewDisks() {
      return autoReplicateNewDisks;
   }

   public void setAutoReplicateNewDisks(boolean autoReplicateNewDisks) {
      this.autoReplicateNewDisks = autoReplicateNewDisks;
   }

   public String getAutoReplicateNewDisksType() {
      return autoReplicateNewDisksType;
   }

   public void setAutoReplicateNewDisksType(String autoReplicateNewDisksType) {
      this.autoReplicateNewDisksType = autoReplicateNewDisksType;
   }

   public boolean isDataSetsEnabled() {
      return dataSetsEnabled;
   }

   public void setDataSetsEnabled(boolean dataSetsEnabled) {
      this.dataSetsEnabled = dataSetsEnabled;
   }

   public boolean isDataSetsReplicationEnabled() {
      return dataSetsReplicationEnabled;
   }

   public void setDataSetsReplicationEnabled(boolean dataSetsReplicationEnabled) {
      this.dataSetsReplicationEnabled = dataSetsReplicationEnabled;
   }

   public void setScaleOut(boolean scaleOut) {
      this.scaleOut = scaleOut;
   }

   public abstract Group.Info getInfo();

   /**
    * Reuses the settings from the subclass's getInfo and adds one spec per VM, in list order; with
    * no VMs the array is empty.
    */
   public Group.VcReplicationSpec getSpec() {
      Group.Info info = getInfo();
      Group.Settings settings = info.getSettings();
      Group.VcReplicationSpec spec = new Group.VcReplicationSpec();
      spec.setSettings(settings);

      List<VirtualMachine.VcReplicationVmSpec> hmsVms = new ArrayList<>();
      List<? extends VirtualMachineEntity> virtualMachineEntities = getVirtualMachines();
      for (VirtualMachineEntity virtualMachineEntity : virtualMachineEntities) {
         hmsVms.add(virtualMachineEntity.getSpec());
      }
      spec.setVms(hmsVms.toArray(new VirtualMachine.VcReplicationVmSpec[hmsVms.size()]));

      return spec;
   }

   /**
    * The group status starts as unknown and the configuration state as notKnown, the site UUIDs
    * and hasInstance are left null, and the target HBR server is always null.
    */
   protected Group.CommonInfo getCommonInfoInternal() {
      String sourceSiteUuid = null;
      String destinationSiteUuid = null;
      long currentRpoViolation = -1;
      Boolean hasInstance = null;
      String groupStatus = Group.Status.unknown.name();

      // The retention policy is converted from the stored tiers on every call.
      Group.RetentionPolicy retentionPolicy = RetentionPolicyVmodlConverter.toVmodl(retentionPolicyTiers);
      ManagedObjectReference targetHbrServer = null;
      Group.Settings settings =
         new Group.Settings(getName(), getRpo(), isQuiesceGuestEnabled(),
                      networkCompressionEnabled, targetHbrServer, lwdEncryption,
                      retentionPolicy, getVersion() + "",
                      isAutoReplicateNewDisks(), getAutoReplicateNewDisksType(),
                      isDataSetsReplicationEnabled(), scaleOut);

      String configurationState = Group.Info.ConfigurationState.notKnown.toString();
      MethodFault configurationError = null;

      String recoveryState = getRecoveryState().name();
      // Each stored fault is rebuilt into an exception; a missing fault gives null.
      Exception recoveryError = getRecoveryError() != null ? this.getRecoveryError().getException() : null;

      Exception testRecoveryException = getTestRecoveryError() != null ? getTestRecoveryError().getException() : null;

      Group.CommonInfo groupInfo = new Group.CommonInfo(settings, configurationState,
                                      configurationError, recoveryState,
                                      recoveryError, testRecoveryState,
                                      testRecoveryException, sourceSiteUuid,
                                      destinationSiteUuid, currentRpoViolation,
                                      hasInstance, groupStatus);
      return groupInfo;
   }

   /**
    * Group is considered configured if it has at least 1 VM replica configured
    * for it
    *
    * @return true if group is considered configured
    */
   public boolean isConfigured() {
      // A null or empty VM list means the group is not configured.
      List<? extends VirtualMachineEntity> vms = getVirtualMachines();
      if (vms != null && vms.size() > 0) {
         return true;
      }
      return false;
   }

   /**
    * rpoViolation is true only for positive values: -1 and 0 give false, 5 gives true.
    */
   public void setCurrentRpoViolation(int currentRpoViolation) {
      this.currentRpoViolation = currentRpoViolation;
      this.rpoViolation = this.currentRpoViolation > 0;
   }

   public boolean isRpoViolation() {
      return rpoViolation;
   }

   public int getCurrentRpoViolation() {
      return this.currentRpoViolation;
   }

   public boolean getLwdEncryption() {
      return lwdEncryption;
   }

   public boolean isVmcrypt() {
      return vmcrypt;
   }

   public void setLwdEncryption(boolean lwdEncryption) {
      this.lwdEncryption = lwdEncryption;
   }

   public void setVmcrypt(boolean vmcrypt) {
      this.vmcrypt = vmcrypt;
   }

   /**
    * A null exception clears the stored fault; otherwise the exception is converted into a new
    * FaultEntity tree.
    */
   public void setLastGroupError(Exception e) throws IllegalArgumentException {
      if (e == null) {
         setLastGroupFaultEntity(null);
      } else {
         setLastGroupFaultEntity(new FaultEntity(e));
      }
   }

   public Exception getLastGroupError() {
      if (getLastGroupFaultEntity() == null) {
         return null;
      }

      return getLastGroupFaultEntity().getException();
   }

   public abstract FaultEntity getLastGroupFaultEntity();

   protected abstract void setLastGroupFaultEntity(FaultEntity faultEntity);

   public Set<GroupRetentionPolicyTierEntity> getRetentionPolicyTiers() {
      return this.retentionPolicyTiers;
   }

   /**
    * Replaces the contents rather than the set itself; a null argument leaves the group with no
    * tiers.
    */
   public void setRetentionPolicyTiers(Set<GroupRetentionPolicyTierEntity> retentionPolicyTiers) {
      this.retentionPolicyTiers.clear();
      if (retentionPolicyTiers != null) {
         this.retentionPolicyTiers.addAll(retentionPolicyTiers);
      }
   }

   public boolean isRetentionPolicyConfigured() {
      return !this.retentionPolicyTiers.isEmpty();
   }

   /**
    * Returns false for the same set instance and true when newTiers is null; otherwise it compares
    * the two sets with equals, which depends on the tier entities' equals.
    */
   public boolean isRetentionPolicyChanged(Set<GroupRetentionPolicyTierEntity> newTiers) {
      if (newTiers == this.retentionPolicyTiers) {
         return false;
      }
      if (newTiers == null || this.retentionPolicyTiers == null) {
         return true;
      }
      return !newTiers.equals(this.retentionPolicyTiers);
   }

   /**
    * Pre-increments, so a value of 4 becomes 5 and 5 is returned.
    */
   public long updateAggregateVersion() {
      return ++this.aggregateVersion;
   }

   public Exception getPrimaryReplicationError() {
      return getPrimaryReplicationFaultEntity() != null ? getPrimaryReplicationFaultEntity().getException() : null;
   }

   /**
    * A null exception stores null; otherwise the exception is converted into a new FaultEntity.
    */
   public void setPrimaryReplicationError(Exception e) throws IllegalArgumentException {
      setPrimaryReplicationFaultEntity(e != null ? new FaultEntity(e) : null);
   }

   public boolean isScaleOut() {
      return this.scaleOut;
   }

   public abstract FaultEntity getPrimaryReplicationFaultEntity();
   public abstract void setPrimaryReplicationFaultEntity(FaultEntity faultEntity);
}
