/*
 * Stores one primary-side replication group as a JPA entity on top of GroupEntity: its fault
 * records, destination and source sites, owned VM entities, HBR server link, configuration state
 * and versioned status. The read path layers these fields over the common info from the superclass
 * to build PrimaryGroup.PrimaryInfo, and then reshapes that into Group.Info. updateGroupStatus
 * accepts a new status only when its version is strictly higher than the stored one. The two build
 * methods derive ReplicationConfigSpec objects from group settings, the linked HbrServerInfoEntity
 * and each VM's non-excluded disks, so hbrServerInfo must be set before either is called.
 */
package com.vmware.hms.db.entities;

import com.vmware.hms.replication.PrimaryGroupImpl;
import com.vmware.hms.replication.VersionedGroupStatus;
import com.vmware.hms.util.GroupMoRef;
import com.vmware.jvsl.persistence.util.PersistenceUtils;
import com.vmware.jvsl.sessions.db.entitites.LocalServerEntity;
import com.vmware.jvsl.util.MoRef;
import com.vmware.jvsl.util.SslUtil;
import com.vmware.vim.binding.hms.Group;
import com.vmware.vim.binding.hms.PrimaryGroup;
import com.vmware.vim.binding.hms.SecondaryGroup;
import com.vmware.vim.binding.vim.vm.ReplicationConfigSpec;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.ArrayList;
import java.util.List;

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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each index covers a join column produced by an association below, and the column names follow
 * the field names, so renaming one of those fields changes its column and the matching index entry
 * must change with it.
 */
@Entity
@Table(indexes = {
   @Index (name = "Idx_PrimaryGroup_lastGroupError", columnList = "lastGroupError_entityid"),
   @Index (name = "Idx_PrimaryGroup_RecoveryError", columnList = "recoveryError_entityid"),
   @Index (name = "Idx_PrimaryGroup_TestRecoveryError", columnList = "testRecoveryError_entityid"),
   @Index (name = "Idx_PrimaryGroup_DestSite", columnList = "destinationsite_movalue"),
   @Index (name = "Idx_PrimaryGroup_SrcSite", columnList = "sourcesite_dbid"),
   @Index (name = "Idx_PrimaryGroup_HbrServerInfo", columnList = "hbrserverinfo_uuid"),
   @Index (name = "Idx_PriGrp_ConfigError", columnList = "configurationerror_entityid"),
   @Index (name = "Idx_PrimaryGroup_primaryReplicationError", columnList = "primaryReplicationError_entityid")
})
public class PrimaryGroupEntity extends GroupEntity
{
   public static final Logger log =
      LoggerFactory.getLogger(PrimaryGroupEntity.class);

   private static final long serialVersionUID = 1L;

   // The FaultEntity links use cascade ALL, so persisting, merging or removing the group carries
   // the same operation to the fault row it currently references.
   @OneToOne(cascade = CascadeType.ALL)
   @JoinColumn (foreignKey = @ForeignKey(name = "FK_PrimaryGroup_lastGroupError"))
   private FaultEntity lastGroupError;

   @OneToOne(cascade = CascadeType.ALL)
   @JoinColumn (foreignKey = @ForeignKey(name = "FK_PrimaryGroup_RecoveryError"))
   private FaultEntity recoveryError;

   @OneToOne(cascade = CascadeType.ALL)
   @JoinColumn (foreignKey = @ForeignKey(name = "FK_PrimaryGroup_TestRecoveryError"))
   private FaultEntity testRecoveryError;

   // optional=false means a group cannot be stored without a destination site; getPrimaryInfo
   // dereferences this field with no null check.
   @ManyToOne(optional=false)
   @JoinColumn (foreignKey = @ForeignKey(name = "FK_PrimaryGroup_DestSite"))
   private ManagedObjectServerEntity destinationSite;

   @ManyToOne
   @JoinColumn (foreignKey = @ForeignKey(name = "FK_PrimaryGroup_SrcSite"))
   private LocalServerEntity sourceSite;

   // The VM side owns this relation through its group field, so a VM's link to the group is stored
   // from that field. The list is loaded lazily on first access.
   @OneToMany(mappedBy="group", cascade = CascadeType.ALL, fetch = FetchType.LAZY)
   private List <PrimaryVirtualMachineEntity> vms;

   private int synchStatus;
   private String syncTaskMoid;

   // Plain stored counter; this class only reads and writes it and applies no ordering to it.
   private long expectedInstanceSeqNr;

   @ManyToOne
   @JoinColumn (foreignKey = @ForeignKey(name = "FK_PrimaryGroup_HbrServerInfo"))
   private HbrServerInfoEntity hbrServerInfo;

   // Held as the enum's name string, so getConfigurationState throws if the stored text is null or
   // is not a current ConfigurationState name.
   @Column (nullable=false)
   private String configurationState;

   @OneToOne(cascade = CascadeType.ALL)
   @JoinColumn (foreignKey = @ForeignKey(name = "FK_PriGrp_ConfigError"))
   private FaultEntity configurationError;

   @Column(nullable=false)
   private boolean detachedFromSourceVms;

   // groupStatus and groupStatusVersion form one pair: both are written together by
   // setGroupStatus, and the version decides in updateGroupStatus whether a new status is
   // accepted.
   @Column(nullable=false)
   private Group.Status groupStatus;

   @Column(nullable=false)
   private long groupStatusVersion;

   @Column (length= 64)
   private String eventPartitionId;

   // No mapping annotations, so JPA persists this flag as a basic column with default mapping.
   private boolean configureHbrManager;

   @OneToOne(cascade = CascadeType.ALL)
   @JoinColumn (foreignKey = @ForeignKey(name = "FK_PrimaryGroup_primaryReplicationError"))
   private FaultEntity primaryReplicationError;


   // No-argument constructor for the persistence provider.
   public PrimaryGroupEntity()
   {
      super();
   }

   // A null aggregateVersion keeps whatever value the superclass set; any other value replaces it.
   public PrimaryGroupEntity(final Long aggregateVersion)
   {
      super();
      if (aggregateVersion != null) {
         this.aggregateVersion = aggregateVersion;
      }
   }

   // Starts from the superclass common info, then overwrites the peer, destination UUID, RPO
   // violation, source UUID, configuration state, configuration error and status with values from
   // this entity. The final constructor argument is passed as null and the peer is set just after.
   public PrimaryGroup.PrimaryInfo getPrimaryInfo()
   {
      final Group.CommonInfo ci = getCommonInfoInternal();

      final PrimaryGroup.PrimaryInfo result = new PrimaryGroup.PrimaryInfo(
            ci.getSettings(),
            ci.getConfigurationState(),
            ci.getConfigurationError(),
            ci.getRecoveryState(),
            ci.getRecoveryError(),
            ci.getTestRecoveryState(),
            ci.getLastTestRecoveryError(),
            ci.getSourceSiteUuid(),
            ci.getDestinationSiteUuid(),
            ci.getCurrentRpoViolation(),
            ci.getHasInstance(),
            ci.getStatus(),
            null);

      // The peer is a SecondaryGroup reference with this group's MoValue on the destination
      // server; for example, destination UUID U gives a remote ref of SecondaryGroup with this
      // MoValue and server U.
      final String destinationSiteUuid = destinationSite.getUuid().toString();
      result.setPeer(GroupMoRef.toRemoteRef(new MoRef(SecondaryGroup.class, getMoValue(),
            destinationSiteUuid)));

      result.setDestinationSiteUuid(destinationSiteUuid);
      result.setCurrentRpoViolation(getCurrentRpoViolation());

      // The source site is always reported as the literal "localhost", whatever sourceSite holds.
      result.setSourceSiteUuid("localhost");
      result.setConfigurationState(getConfigurationState().toString());

      // The configuration error is overwritten only when a fault is stored; otherwise the value
      // from the common info stays in the result.
      final FaultEntity faultEntity = getConfigurationError();
      if (faultEntity != null) {
         result.setConfigurationError(faultEntity.getException());
      }

      result.setStatus(getGroupStatus().name());

      return result;
   }

   // Built from getPrimaryInfo, but the peer is rebuilt as a Group-typed reference on the same
   // server GUID, and the replication state is always reported as unknown.
   @Override
   public Group.Info getInfo()
   {
      final PrimaryGroup.PrimaryInfo pi = getPrimaryInfo();

      final ManagedObjectReference peer = GroupMoRef.toRemoteRef(new MoRef(Group.class, getMoValue(),
            pi.getPeer().getServerGuid()));
      return new Group.Info(
         pi.getSettings(),
         pi.getConfigurationState(),
         pi.getConfigurationError(),
         pi.getRecoveryState(),
         pi.getRecoveryError(),
         pi.getTestRecoveryState(),
         pi.getLastTestRecoveryError(),
         pi.getSourceSiteUuid(),
         pi.getDestinationSiteUuid(),
         peer,
         pi.getCurrentRpoViolation(),
         Group.CommonInfo.ReplicationState.unknown.toString(),
         pi.getHasInstance(),
         pi.getStatus());
   }

   // Both getters return the mapped list itself, so changes made by callers change the group's VM
   // collection.
   @Override
   public List<PrimaryVirtualMachineEntity> getVirtualMachines() { return vms; }
   public List <PrimaryVirtualMachineEntity> getPrimaryVirtualMachines() { return vms; }
   public void setPrimaryVirtualMachines(final List <PrimaryVirtualMachineEntity> newList) { vms = newList; }

   public void setDestinationSite(final HmsServerEntity destinationSite)
   {
      this.destinationSite = destinationSite;
   }

   // Only HmsServerEntity is accepted; any other PeerSiteEntity subtype throws
   // IllegalArgumentException, and a null argument fails the instanceof test and throws
   // NullPointerException at getClass.
   public void setDestinationSite(final PeerSiteEntity destinationSite)
   {
      if (destinationSite instanceof HmsServerEntity) {
         this.destinationSite = (HmsServerEntity) destinationSite;
      } else {
         throw new IllegalArgumentException("Unsupported remote site type: " +
                  destinationSite.getClass().getName());
      }
   }

   // The cast throws ClassCastException if the unproxied object is not a PeerSiteEntity.
   public PeerSiteEntity getDestinationSite()
   {
      return (PeerSiteEntity) PersistenceUtils.unproxy(destinationSite);
   }

   public void setSourceSite(final LocalServerEntity sourceSite)
   {
      this.sourceSite = sourceSite;
   }

   public LocalServerEntity getSourceSite()
   {
      return sourceSite;
   }

   // Keeps the group's scale-out flag in step with the server's broker flag and logs only when it
   // changes. Example: isScaleOut false and isHbrBroker true gives setScaleOut(true) and one log
   // line. A null server leaves scale-out untouched.
   public void setHbrServerInfo(final HbrServerInfoEntity hbrServerInfo)
   {
      this.hbrServerInfo = hbrServerInfo;
      if (hbrServerInfo != null  &&  hbrServerInfo.isHbrBroker() != isScaleOut()) {
         setScaleOut(hbrServerInfo.isHbrBroker());
         log.info("replication {} scale-out config changed to {}", getMoValue(), isScaleOut());
      }
   }

   public HbrServerInfoEntity getHbrServerInfoEntity()
   {
      return hbrServerInfo;
   }

   // The sync status is stored in the field named synchStatus; the value has no range checks.
   public void setSyncStatus(final int syncStatus)
   {
      this.synchStatus = syncStatus;
   }

   public int getSyncStatus()
   {
      return this.synchStatus;
   }

   public void setSyncTaskMoid ( String syncTaskMoid)
   {
      this.syncTaskMoid = syncTaskMoid;
   }

   public String getSyncTaskMoid ( )
   {
      return this.syncTaskMoid;
   }

   public long getExpectedInstanceSeqNr() {
      return expectedInstanceSeqNr;
   }

   public void setExpectedInstanceSeqNr( long expectedInstanceSeqNr)
   {
      this.expectedInstanceSeqNr = expectedInstanceSeqNr;
   }

   // Stores the enum name; a null state throws NullPointerException at toString.
   public void setConfigurationState(final Group.CommonInfo.ConfigurationState configurationState)
   {
      this.configurationState = configurationState.toString();
   }

   public Group.CommonInfo.ConfigurationState getConfigurationState()
   {
      return Group.CommonInfo.ConfigurationState.valueOf(configurationState);
   }

   public void setConfigurationError(final FaultEntity configurationError)
   {
      this.configurationError = configurationError;
   }

   public FaultEntity getConfigurationError()
   {
      return this.configurationError;
   }

   public boolean isDetachedFromSourceVms()
   {
      return detachedFromSourceVms;
   }

   public void setDetachedFromSourceVms(final boolean detachedFromSourceVms)
   {
      this.detachedFromSourceVms = detachedFromSourceVms;
   }

   public Group.Status getGroupStatus()
   {
      return this.groupStatus;
   }

   public long getGroupStatusVersion()
   {
      return this.groupStatusVersion;
   }

   // Writes both values with no version check; updateGroupStatus is the path that enforces
   // ordering.
   public void setGroupStatus(final Group.Status groupStatus, final long groupStatusVersion)
   {
      this.groupStatus = groupStatus;
      this.groupStatusVersion = groupStatusVersion;
   }

   // Returns true only when the stored pair changed. Example with stored [S; 5]: new [S; 5]
   // matches and is left alone; new [T; 5] or [T; 4] is ignored because 5 is not lower than 5 or
   // 4; new [S; 6] or [T; 6] is applied. A same-status update with a higher version is applied, so
   // the version moves even when the status does not.
   public boolean updateGroupStatus(final VersionedGroupStatus newStatus)
   {
      boolean statusUpdated = false;
      // This equality test only selects the log message; the branch below would also reject the
      // same pair, since its version is not higher.
      if (newStatus.getStatus() == groupStatus &&
            newStatus.getVersion() == groupStatusVersion) {
         PrimaryGroupImpl.statusLog.trace("The status and version of group " + getMoValue() + " is" +
               " already [" + groupStatus + "; " + groupStatusVersion +
               "], no change is necessary.");
      } else {
         if (newStatus.getVersion() <= groupStatusVersion) {
            PrimaryGroupImpl.statusLog.trace("Current status version of group " + getMoValue() + " : [" +
                  groupStatus + "; " + groupStatusVersion + "] is not lower then the new " +
                  "status [" + newStatus.getStatus() + "; " + newStatus.getVersion() + "]" +
                  " (will be ignored).");
         } else {
            PrimaryGroupImpl.statusLog.trace("The status of group " + getMoValue() + " changed from [" +
                  groupStatus + "; " + groupStatusVersion + "] to [" + newStatus.getStatus() +
                  "; " + newStatus.getVersion() + "]");
            setGroupStatus(newStatus.getStatus(), newStatus.getVersion());
            statusUpdated = true;
         }
      }
      return statusUpdated;
   }

   public String getEventPartitionId()
   {
      return this.eventPartitionId;
   }

   public void setEventPartitionId(final String eventPartitionId)
   {
      this.eventPartitionId = eventPartitionId;
   }

   // Builds one spec per VM, all sharing the group-level RPO, quiesce, compression, encryption and
   // data-sets settings, with the port taken from each VM. An empty VM list gives an empty array;
   // every VM must be a PrimaryVirtualMachineEntity or the cast throws.
   public ReplicationConfigSpec[] buildReplicationConfigSpecs()
   {
      final ArrayList <ReplicationConfigSpec> vmConfigSpecs = new ArrayList <>();

      for (final VirtualMachineEntity vmEntity : getVirtualMachines()) {
         final ReplicationConfigSpec confSpec = new ReplicationConfigSpec();
         confSpec.setRpo(getRpo());
         confSpec.setQuiesceGuestEnabled(isQuiesceGuestEnabled());
         confSpec.setNetCompressionEnabled( isNetworkCompressionEnabled());
         confSpec.setDestination(hbrServerInfo.getResolvedReplicationTrafficAddress());
         confSpec.setVmReplicationId(GroupMoRef.stripSuffix(getMoValue()));
         confSpec.setPort(((PrimaryVirtualMachineEntity) vmEntity).getDestinationPort());
         confSpec.setNetEncryptionEnabled(getLwdEncryption());
         // With encryption on, the resolved address moves to encryptionDestination and the plain
         // destination becomes loopback 127.0.0.1. This method sets no encryption port or
         // thumbprint and does not consider scale-out.
         if (confSpec.netEncryptionEnabled) {
            confSpec.setEncryptionDestination(confSpec.getDestination());
            confSpec.setDestination("127.0.0.1");
         }

         confSpec.setDataSetsReplicationEnabled(isDataSetsReplicationEnabled());


         final List <ReplicationConfigSpec.DiskSettings> diskSettings =
            new ArrayList <ReplicationConfigSpec.DiskSettings> ();
         // Excluded disks are skipped, so a VM whose disks are all excluded gets an empty disk
         // array.
         for (final DiskEntity diskEntity : vmEntity.getDisks()) {
            if (!diskEntity.isExcluded()) {
               final ReplicationConfigSpec.DiskSettings diskSetting =
                  new ReplicationConfigSpec.DiskSettings();
               diskSetting.setDiskReplicationId(diskEntity.getReplicatedDiskId());
               diskSetting.setKey(diskEntity.getDeviceKey());
               diskSettings.add(diskSetting);
            }
         }
         confSpec.setDisk(diskSettings.toArray(new ReplicationConfigSpec.DiskSettings [0]));
         vmConfigSpecs.add(confSpec);
      }

      return vmConfigSpecs.toArray(new ReplicationConfigSpec [0]);
   }

   // Uses only the first VM in the list; an empty list throws IndexOutOfBoundsException.
   public ReplicationConfigSpec buildHbrFilterSpec()
   {
      final VirtualMachineEntity vmEntity = getVirtualMachines().get (0);

      final ReplicationConfigSpec confSpec = new ReplicationConfigSpec();
      confSpec.setRpo( getRpo());
      confSpec.setQuiesceGuestEnabled( isQuiesceGuestEnabled());
      confSpec.setNetCompressionEnabled( isNetworkCompressionEnabled());
      confSpec.setDestination(hbrServerInfo.getResolvedReplicationTrafficAddress());
      confSpec.setVmReplicationId(GroupMoRef.stripSuffix(getMoValue()));

      final int port = ((PrimaryVirtualMachineEntity) vmEntity).getDestinationPort();
      confSpec.setPort( port );


      final boolean lwdEncryption = getLwdEncryption();
      confSpec.setNetEncryptionEnabled( lwdEncryption);
      if (lwdEncryption || isScaleOut()) {
         confSpec.setNetEncryptionEnabled( true);

         confSpec.setEncryptionDestination( confSpec.getDestination());
         confSpec.setDestination( "127.0.0.1");

         confSpec.setEncryptionPort( (lwdEncryption) ? hbrServerInfo.getEncryptedTrafficPort() :  port);

         // Without LWD encryption a fixed placeholder thumbprint is sent
         final String thumbprint = (lwdEncryption) ? hbrServerInfo.getThumbprint()
               : "E3B0C44298FC1C149AFBF4C8996FB92427AE41E4649B934CA495991B7852B855";
         // The spec carries the thumbprint in base64, so the hex value is converted before it is
         // set.
         final String base64Thumb = SslUtil.hex2base64Safe( thumbprint);
         confSpec.setRemoteCertificateThumbprint( base64Thumb);
      }

      confSpec.setDataSetsReplicationEnabled(isDataSetsReplicationEnabled());


      final List <ReplicationConfigSpec.DiskSettings> diskSettings =
         new ArrayList <ReplicationConfigSpec.DiskSettings> ();
      // Same disk filtering as buildReplicationConfigSpecs: only non-excluded disks, keyed by
      // device key and replicated disk id.
      for( final DiskEntity diskEntity : vmEntity.getDisks()) {
         if (! diskEntity.isExcluded()) {
            final ReplicationConfigSpec.DiskSettings diskSetting =
               new ReplicationConfigSpec.DiskSettings();
            diskSetting.setDiskReplicationId(diskEntity.getReplicatedDiskId());
            diskSetting.setKey(diskEntity.getDeviceKey());
            diskSettings.add(diskSetting);
         }
      }

      confSpec.setDisk( diskSettings.toArray( new ReplicationConfigSpec.DiskSettings [0]));
      return confSpec;
   }

   public boolean getConfigureHbrManager()
   {
     return configureHbrManager;
   }

   public void setConfigureHbrManager(final boolean configureHbrManager)
   {
       this.configureHbrManager = configureHbrManager;
   }

   // These overrides map GroupEntity's fault accessors onto this entity's own fault fields, each
   // stored through its own foreign key.
   @Override
   public FaultEntity getLastGroupFaultEntity() {
      return lastGroupError;
   }

   @Override
   public void setLastGroupFaultEntity(final FaultEntity lastGroupError)
   {
      this.lastGroupError = lastGroupError;
   }

   @Override
   public FaultEntity getRecoveryError() {
      return recoveryError;
   }

   @Override
   public void setRecoveryError(final FaultEntity recoveryError)
   {
      this.recoveryError = recoveryError;
   }

   @Override
   public FaultEntity getTestRecoveryError() {
      return testRecoveryError;
   }

   @Override
   public void setTestRecoveryError(final FaultEntity testRecoveryError)
   {
      this.testRecoveryError = testRecoveryError;
   }

   @Override
   public FaultEntity getPrimaryReplicationFaultEntity()
   {
      return primaryReplicationError;
   }

   @Override
   public void setPrimaryReplicationFaultEntity(final FaultEntity primaryReplicationError)
   {
      this.primaryReplicationError = primaryReplicationError;
   }
}
