/*
 * Target-side (secondary) half of a replication group. The static factories build the concrete
 * group from an id, from a stored entity or from the spec a source site sends, and the two
 * constructors either build a new SecondaryGroupEntity from that spec or leave the entity to a
 * later load. The group reacts to what the replication monitor reports about its HBR group (state,
 * RPO violation, latest instance, last error), records configuration, recovery and test recovery
 * states, and logs the matching events back to the source site. Work on the HBR server (creating
 * the HBR group, moving it to another server, removing it) goes through HbrServerView stubs and
 * the workflows of this package. Every database step runs in its own transaction, and callers
 * that change the group hold the group lock.
 */
package com.vmware.hms.replication;

import com.vmware.hms.HmsException;
import com.vmware.hms.HmsTaskManager;
import com.vmware.hms.db.entities.BaseGroupInstanceEntity;
import com.vmware.hms.db.entities.DiskEntity;
import com.vmware.hms.db.entities.FaultEntity;
import com.vmware.hms.db.entities.GroupInstanceEntity;
import com.vmware.hms.db.entities.HbrServerEntity;
import com.vmware.hms.db.entities.LockingFailedException;
import com.vmware.hms.db.entities.SecondaryGroupEntity;
import com.vmware.hms.db.entities.SecondaryVirtualMachineEntity;
import com.vmware.hms.db.entities.VirtualMachineEntity;
import com.vmware.hms.db.repository.GroupImageRepository;
import com.vmware.hms.db.repository.GroupInstanceRepository;
import com.vmware.hms.db.repository.HbrServerRepository;
import com.vmware.hms.db.repository.IssueCalcRequestRepository;
import com.vmware.hms.db.repository.PrimaryGroupRepository;
import com.vmware.hms.db.repository.SecondaryGroupExtendedInfoRepository;
import com.vmware.hms.db.repository.SecondaryGroupRepository;
import com.vmware.hms.db.repository.SecondaryGroupTabularInfoRepository;
import com.vmware.hms.event.EventService;
import com.vmware.hms.event.SecondaryGroupLatestInstanceUpdatedEvent;
import com.vmware.hms.event.timeout.RetryRpoViolationReportingUpdateTimeoutEvent;
import com.vmware.hms.event.timeout.TimeoutEventService;
import com.vmware.hms.event.group.GroupReplicationErrorEvent;
import com.vmware.hms.event.group.RpoViolationChangedEvent;
import com.vmware.hms.event.group.SecondaryGroupConfigurationErrorEvent2;
import com.vmware.hms.event.group.SecondaryGroupRecoveryStateChangedEvent;
import com.vmware.hms.event.group.SecondaryGroupReplicationStateUpdatedEvent;
import com.vmware.hms.event.group.SecondaryGroupTestRecoveryStateChangedEvent;
import com.vmware.hms.fault.FaultFactory;
import com.vmware.hms.gateway.pbm.PbmService;
import com.vmware.hms.gateway.vc.VcEncryptionUtils;
import com.vmware.hms.hbr.HbrService;
import com.vmware.hms.net.HbrServer;
import com.vmware.hms.net.HbrServerView;
import com.vmware.hms.recovery.RecoveryInfo;
import com.vmware.hms.recovery.VmRecoveryInfo;
import com.vmware.hms.replication.capabilities.ReplicationCapabilities;
import com.vmware.hms.replication.capabilities.VmodlCapabilitiesAdapter;
import com.vmware.hms.replication.reconfigure.hbr.SecondaryReconfigureHbrWorkflow;
import com.vmware.hms.replication.utils.ConfigHelper;
import com.vmware.hms.replication.utils.GroupStatusCalculator;
import com.vmware.hms.sdrs.ReplicaCollectionMoveSpec;
import com.vmware.hms.task.TaskFuture;
import com.vmware.hms.updates.ChangeRecord;
import com.vmware.hms.util.DatastoreHelper;
import com.vmware.hms.util.GroupMoRef;
import com.vmware.hms.util.HbrTaskMonitor;
import com.vmware.hms.util.IdGenerator;
import com.vmware.hms.vmcrypt.hks.HostKeyService;
import com.vmware.hms.vmomifacade.converters.hbr.HbrGroupInstanceToEntityConverter;
import com.vmware.hms.vmomifacade.converters.hbr.HbrGroupStatsToHmsGroupStatsConverter;
import com.vmware.hms.vmomifacade.converters.hms.RetentionPolicyVmodlConverter;
import com.vmware.hms.vmomifacade.converters.hms.bulid.GroupSpecToGroupEntityBuilder;
import com.vmware.jvsl.sessions.net.VcServerView;
import com.vmware.jvsl.util.MoRef;
import com.vmware.jvsl.util.VimTaskMonitor;
import com.vmware.vim.binding.hbr.replica.GroupInstanceData;
import com.vmware.vim.binding.hbr.replica.GroupSpec;
import com.vmware.vim.binding.hbr.replica.ReplicationManager;
import com.vmware.vim.binding.hbr.replica.VirtualMachineSpec;
import com.vmware.vim.binding.hms.ExtendedDatastorePath;
import com.vmware.vim.binding.hms.Disk;
import com.vmware.vim.binding.hms.Group;
import com.vmware.vim.binding.hms.GroupInstance;
import com.vmware.vim.binding.hms.GroupStats;
import com.vmware.vim.binding.hms.ReplicationTabularInfo;
import com.vmware.vim.binding.hms.SecondaryGroup;
import com.vmware.vim.binding.hms.UpdatedDisk;
import com.vmware.vim.binding.hms.VirtualMachine;
import com.vmware.vim.binding.hms.fault.AlreadyReplicatedVmFault;
import com.vmware.vim.binding.hms.remote.fault.HmsServerNotRegistered;
import com.vmware.vim.binding.vim.fault.InvalidState;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound;
import com.vmware.vim.binding.vmodl.fault.NotImplemented;
import com.vmware.vim.vmomi.core.Future;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Configurable;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Secondary replication group common implementation.
 *
 * @param <S> group specification class
 * @param <V> VM specification class
 */
@Configurable(preConstruction = true)
public abstract class SecondaryGroupImpl<S extends Group.Spec, V> extends AbstractGroup<SecondaryGroupEntity>
      implements SecondaryGroup {

   static final Logger log = LoggerFactory.getLogger("hms.replication.secondaryGroup");

   /**
    * Traces every configuration state decision of SecondaryGroupEntity.
    */
   public static final Logger configurationStateLog =
         LoggerFactory.getLogger("hms.replication.secondaryGroup.configurationState");

   /**
    * Lock timeout of a move to another HBR server started by a peer or by the scale-out service.
    */
   private static final long MOVE_LOCK_TIMEOUT_MINUTES = 15;

   /**
    * Delay before a pause or resume of RPO violation reporting is tried again.
    */
   private static final long RPO_REPORTING_RETRY_DELAY_MILLIS = 30000L;

   /**
    * Site of the primary group; every event this group logs is addressed to it.
    */
   protected final UUID sourceSiteUuid;

   @Autowired
   protected SecondaryGroupRepository secondaryGroupRepository;

   @Autowired
   private SecondaryGroupExtendedInfoRepository secondaryGroupExtendedInfoRepository;

   @Autowired
   private SecondaryGroupTabularInfoRepository secondaryGroupTabularInfoRepository;

   @Autowired
   private GroupInstanceRepository groupInstanceRepository;

   @Autowired
   private GroupImageRepository groupImageRepository;

   @Autowired
   private com.vmware.hms.db.repository.GroupImagePersistentRepository groupImagePersistentRepository;

   @Autowired
   private HbrServerRepository hbrServerRepository;

   @Autowired
   private IssueCalcRequestRepository issueCalcRequestRepository;

   @Autowired
   private PrimaryGroupRepository primaryGroupRepository;

   @Autowired
   protected GroupSpecToGroupEntityBuilder groupEntityBuilder;

   @Autowired
   private GroupStatusCalculator groupStatusCalculator;

   @Autowired
   private DatastoreInfoMap datastoreInfoMap;

   @Autowired
   private ReplicationMonitor replicationMonitor;

   @Autowired
   protected VmodlCapabilitiesAdapter vmodlCapsAdapter;

   @Autowired
   protected HmsTaskManager taskManager;

   @Autowired
   EventService eventService;

   @Autowired
   private TimeoutEventService timeoutEventService;

   @Autowired
   private HostKeyService hostKeyService;

   @Autowired(required = false) // no PbmService bean is defined: the registry builds it (getAdminPbmService)
   private PbmService pbmService;

   @Autowired
   private HbrService hbrService;

   @Autowired
   @Qualifier("threadPool")
   private Executor executor;

   /**
    * Builds a new group from the spec a source site sent. The group id is the remote form of the
    * primary group id carried by the id specs, and the entity starts in configuration state
    * notKnown at the primary's version, on the HBR server the settings name (if any), with its VMs
    * built by the subclass.
    */
   protected SecondaryGroupImpl(UUID sourceSiteUuid,
         S groupConfigSpec,
         V[] vmSpecs,
         Group.IdSpec[] idSpec,
         Long initialGroupVersion,
         long primaryGroupVersion) throws HmsServerNotRegistered, AlreadyReplicatedVmFault {
      super(SecondaryGroupEntity.class, GroupMoRef.toRemoteMoid(idSpec[0].getVmReplicationId()));
      this.sourceSiteUuid = sourceSiteUuid;

      SecondaryGroupEntity groupEntity = new SecondaryGroupEntity(initialGroupVersion);
      Group.Settings settings = groupConfigSpec.getSettings();
      groupEntity.setMoValue(_getRef().getValue());
      groupEntity.setName(settings.getName());
      groupEntity.setRpo(settings.getRpo());
      groupEntity.setQuiesceGuestEnabled(settings.isQuiesceGuestEnabled());
      groupEntity.setNetworkCompressionEnabled(settings.isNetworkCompressionEnabled());
      groupEntity.setLwdEncryption(settings.getLwdEncryptionEnabled());
      groupEntity.setAutoReplicateNewDisks(Boolean.TRUE.equals(settings.getAutoReplicateNewDisks()));
      groupEntity.setAutoReplicateNewDisksType(settings.getAutoReplicateNewDisksType());
      groupEntity.setDataSetsReplicationEnabled(
            Optional.ofNullable(settings.getDataSetsReplicationEnabled()).orElse(true));
      groupEntity.setScaleOut(Boolean.TRUE.equals(settings.getScaleOut()));
      groupEntity.setHbrServer(settings.getTargetHbrServer() == null ? null
            : findHbrServerTx(settings.getTargetHbrServer().getValue()));
      groupEntity.setSourceSite(siteManager.getRemoteSite(sourceSiteUuid).getInternalState());
      groupEntity.setDestinationSite(serverRegistry.getThisServer().getLocalServer());
      // A new group always starts with version 0, an unknown configuration state at the primary's
      // version, an unknown replication state and status (until its server reports a state; the
      // group info reads both), recovery notStarted and test recovery none.
      groupEntity.setVersion(0);
      groupEntity.setState(Group.CommonInfo.ReplicationState.unknown);
      groupEntity.setGroupStatus(Group.Status.unknown);
      groupEntity.setConfigurationState(Group.CommonInfo.ConfigurationState.notKnown, primaryGroupVersion);
      groupEntity.setRecoveryState(Group.Recovery.RecoveryState.notStarted);
      groupEntity.setTestRecoveryState(Group.TestRecovery.TestRecoveryState.none);
      groupEntity.setRetentionPolicyTiers(RetentionPolicyVmodlConverter.fromVmodl(settings.getRetentionPolicy()));
      groupEntity.setSecondaryVirtualMachines(buildVirtualMachinesEntities(groupEntity, vmSpecs, idSpec));
      this.entity = groupEntity;
   }

   /**
    * Used for a group built from an id; the entity is set later by load or by create(entity).
    */
   protected SecondaryGroupImpl(String id, UUID sourceSiteUuid) {
      super(SecondaryGroupEntity.class, id);
      this.sourceSiteUuid = sourceSiteUuid;
   }

   /**
    * Only group ids are accepted; any other kind of id throws IllegalArgumentException.
    */
   public static SecondaryGroupImpl<?, ?> create(String id, UUID sourceSiteUuid) {
      if (IdGenerator.getManagedObjectIdType(id) == IdGenerator.ManagedObjectIdType.GROUP) {
         return new SecondaryVcGroupImpl(id, sourceSiteUuid);
      }
      throw new IllegalArgumentException("unexpected group id [" + id + "]");
   }

   /**
    * Builds the group object around a stored entity; the source site comes from the entity.
    */
   public static SecondaryGroupImpl<?, ?> create(SecondaryGroupEntity entity) {
      SecondaryGroupImpl<?, ?> group = create(entity.getMoValue(), entity.getSourceSite().getUuid());
      group.entity = entity;
      return group;
   }

   /**
    * Builds a new, not yet persisted group from the spec of the source site.
    */
   public static SecondaryGroupImpl<?, ?> create(UUID sourceSiteUuid,
         Group.VcReplicationSpec groupConfigSpec,
         Group.IdSpec[] idSpec,
         Long initialGroupVersion,
         long primaryGroupVersion) throws HmsServerNotRegistered, AlreadyReplicatedVmFault {
      return new SecondaryVcGroupImpl(sourceSiteUuid, groupConfigSpec, idSpec, initialGroupVersion,
            primaryGroupVersion);
   }

   protected abstract List<SecondaryVirtualMachineEntity> buildVirtualMachinesEntities(
         SecondaryGroupEntity groupEntity, V[] vmSpecs, Group.IdSpec[] idSpec) throws AlreadyReplicatedVmFault;

   protected abstract ReplicaCollectionMoveSpec prepareVmRelocation(String replicationId,
         Group.Spec spec,
         VirtualMachine.VcReplicationVmSpec vmSpec,
         SecondaryVirtualMachineEntity vmEntity,
         Map<String, String> folderLinksMap,
         HbrServerView hbrServerView,
         com.vmware.vim.binding.hbr.replica.VirtualMachine hbrVm);

   /**
    * Checks that the chosen HBR server can serve the group before the HBR group is created on it.
    */
   protected abstract void setupHbrServer(HbrServer hbrServer) throws Exception;

   public UUID getSourceSiteUuid() {
      return sourceSiteUuid;
   }

   @Override
   protected SecondaryGroupRepository getGroupRepository() {
      return secondaryGroupRepository;
   }

   /**
    * Same as loadSecondaryGroup(true).
    */
   public void loadSecondaryGroup() {
      loadSecondaryGroup(true);
   }

   /**
    * Reloads the entity; with prefetch true the VMs, their disks, the retention policy tiers and
    * the source site (both read by getSpec) are touched while the transaction is open, so they can
    * be read after it ends.
    */
   @Transactional(readOnly = true)
   public void loadSecondaryGroup(boolean prefetch) {
      load(secondaryGroupRepository);
      if (prefetch) {
         prefetchSecondaryGroup();
      }
   }

   private void prefetchSecondaryGroup() {
      entity.getRetentionPolicyTiers().size();
      entity.getSourceSite();
      for (SecondaryVirtualMachineEntity vm : entity.getSecondaryVirtualMachines()) {
         vm.getDisks().size();
      }
   }

   /**
    * Writes the entity back and asks for a recalculation of the group's issues.
    */
   @Transactional(rollbackFor = InvalidState.class)
   public void updateGroup() throws InvalidState {
      persist(secondaryGroupRepository);
      issueCalcRequestRepository.logIssueCalcRequest(_getRef());
   }

   /**
    * Writes the entity back and touches its VMs and disks in the same transaction.
    */
   @Transactional(rollbackFor = InvalidState.class)
   public void updateAndPrefetchSecondaryGroupEntityTx() throws InvalidState {
      persist(secondaryGroupRepository);
      prefetchSecondaryGroup();
   }

   @Transactional(rollbackFor = InvalidState.class)
   private void persistSecondaryGroupTx() throws InvalidState {
      persist(secondaryGroupRepository);
   }

   /**
    * Writes a detached entity of this group back; the group then holds the stored one.
    */
   @Transactional
   public SecondaryGroupEntity updateSecondaryGroupTx(SecondaryGroupEntity groupEntity) {
      entity = secondaryGroupRepository.update(groupEntity);
      return entity;
   }

   /**
    * Recalculates the status of the group from its stored state.
    */
   @Transactional
   public void calculateAndUpdateGroupStatusTx() {
      load(secondaryGroupRepository);
      groupStatusCalculator.calculateAndUpdateGroupStatus(entity);
      onUpdate();
   }

   @Transactional(readOnly = true)
   public HbrServerEntity findHbrServerTx(String hbrServerMoId) {
      return hbrServerRepository.find(hbrServerMoId);
   }

   /**
    * The HBR server the group is configured on, null when it has none.
    */
   @Transactional(readOnly = true)
   public UUID getHbrServerUUID() {
      load(secondaryGroupRepository);
      return entity.getHbrServer() != null ? entity.getHbrServer().getUuid() : null;
   }

   /**
    * A group replicated within one site has its primary group on this site too.
    */
   @Transactional(readOnly = true)
   public boolean existsPrimaryGroup(String primaryGroupMoId) {
      return primaryGroupRepository.find(primaryGroupMoId) != null;
   }

   @Override
   public Group.Info getInfoImpl() {
      return entity.getInfo();
   }

   @Override
   protected ManagedObjectReference getTargetHbrServer() {
      HbrServerEntity hbrServer = entity.getHbrServer();
      return hbrServer != null
            ? new MoRef(com.vmware.vim.binding.hms.remote.HbrServer.class, hbrServer.getMoValue())
            : null;
   }

   @Override
   BaseGroupInstanceEntity getLatestGroupInstance() {
      return groupInstanceRepository.getLatestGroupInstance(_getRef().getValue());
   }

   @Override
   @Transactional
   protected void clearDirtyFlagTx() {
      load(secondaryGroupRepository);
      if (!entity.isDirty()) {
         return;
      }
      entity.clearDirtyFlag();
   }

   @Override
   @Transactional
   protected void doRefreshCurrentIssues() {
      load(secondaryGroupRepository);
      super.doRefreshCurrentIssues();
   }

   /**
    * Capabilities agreed with the source site of the group.
    */
   @Override
   public ReplicationCapabilities getReplicationCapabilities() throws HmsServerNotRegistered {
      return vmodlCapsAdapter.adaptForeignCapabilities(
            siteManager.getRemoteSite(sourceSiteUuid).getReplicationCapabilities());
   }

   /**
    * A group is configured once the source site has set its configuration state to configured. The
    * stored state is read; the group keeps the entity it holds (and what was fetched with it).
    */
   public boolean isConfigured() {
      return checkIsConfigured();
   }

   @Transactional(readOnly = true)
   private boolean checkIsConfigured() {
      return secondaryGroupRepository.find(_getRef().getValue()).isConfigured();
   }

   /**
    * A group is committed once it was recovered to an image that was committed.
    */
   @Transactional(readOnly = true)
   public boolean isCommitted() {
      load(secondaryGroupRepository);
      return entity.isCommitted();
   }

   /**
    * The entity must already be loaded, as RecoveryManagerImpl does before calling it.
    */
   @Transactional(readOnly = true)
   public boolean isPausedInternal() {
      return entity.isPaused();
   }

   // ---------------------------------------------------------------------------------------
   // Changes reported by the replication monitor for the group on the HBR server.
   // ---------------------------------------------------------------------------------------

   /**
    * Stores the replication state of the HBR group, recalculates the group status and tells the
    * source site about the new state.
    */
   public void onGroupStateChanged(Group.CommonInfo.ReplicationState state) {
      try {
         onGroupStateChangedInternal(state);
      } catch (Exception e) {
         log.error("Failed to handle replication state change of group " + _getRef().getValue()
               + " to " + state, e);
      }
   }

   @Transactional
   private void onGroupStateChangedInternal(Group.CommonInfo.ReplicationState state) {
      load(secondaryGroupRepository);
      if (state == entity.getState()) {
         return;
      }
      entity.setState(state);
      groupStatusCalculator.calculateAndUpdateGroupStatus(entity);
      eventService.logEvent(new SecondaryGroupReplicationStateUpdatedEvent(entity.getMoValue(),
            entity.updateAggregateVersion(), sourceSiteUuid.toString(),
            state != null ? state.name() : null, entity.getEventPartitionId()));
      issueCalcRequestRepository.logIssueCalcRequest(_getRef());
      onUpdate();
   }

   /**
    * A negative value means the HBR server no longer reports the property; it is stored as no
    * violation.
    */
   public void onCurrentRpoViolationChanged(Integer currentRpoViolation) {
      try {
         updateCurrentRpoViolation(currentRpoViolation == null ? -1 : currentRpoViolation);
      } catch (Exception e) {
         log.error("Failed to update RPO violation of group " + _getRef().getValue(), e);
      }
   }

   /**
    * Stores the violation (in minutes) and tells the source site about it. Issues are recalculated
    * only when the group enters or leaves violation.
    */
   @Transactional
   private void updateCurrentRpoViolation(int newRpoViolation) {
      load(secondaryGroupRepository);
      int rpoViolation = Math.max(newRpoViolation, 0);
      int lastRpoViolation = entity.getCurrentRpoViolation();
      if (lastRpoViolation == rpoViolation) {
         return;
      }
      entity.setCurrentRpoViolation(rpoViolation);
      if ((rpoViolation > 0) != (lastRpoViolation > 0)) {
         issueCalcRequestRepository.logIssueCalcRequest(_getRef());
      }
      eventService.logEvent(new RpoViolationChangedEvent(entity.getMoValue(), entity.updateAggregateVersion(),
            sourceSiteUuid.toString(), entity.getEventPartitionId(), rpoViolation));
      onUpdate();
   }

   /**
    * Checks the age of the latest instance against the RPO, for groups whose HBR server cannot
    * report a violation itself (for example while it is disconnected). Returns the violation in
    * minutes, 0 when the RPO is kept or no instance exists yet.
    */
   public int checkForRpoViolation() {
      int violation = checkForRpoViolationInternal();
      if (violation > 0) {
         updateCurrentRpoViolation(violation);
      }
      return violation;
   }

   @Transactional(readOnly = true)
   private int checkForRpoViolationInternal() {
      load(secondaryGroupRepository);
      Calendar lastInstanceTime = groupInstanceRepository.getLastGroupInstanceCreationTime(_getRef().getValue());
      if (lastInstanceTime == null) {
         return 0;
      }
      long ageMinutes = TimeUnit.MILLISECONDS.toMinutes(
            System.currentTimeMillis() - lastInstanceTime.getTimeInMillis());
      // Example: an RPO of 15 minutes and a latest instance 40 minutes old gives a violation of 25.
      long violation = ageMinutes - entity.getRpo();
      return violation > 0 ? (int) violation : 0;
   }

   /**
    * A new instance was created on the HBR server: the group now has an instance, the instance is
    * recorded (onLatestInstanceInfoChanged), and the stored instances are refreshed from the HBR
    * server on the thread pool.
    */
   public void onLatestInstanceChanged(GroupInstanceData latestInstance) {
      try {
         onLatestInstanceChangedInternal(latestInstance);
         HbrServerEntity hbrServer = entity.getHbrServer();
         if (latestInstance != null && hbrServer != null && entity.getHbrServerGroupId() != null) {
            onLatestInstanceInfoChanged(new GroupInstance(latestInstance.getId(), latestInstance.getStartTime(),
                  latestInstance.getTransferSeconds(), latestInstance.getTransferBytes(), latestInstance.getId(),
                  latestInstance.getSequenceNumber(), null, _getRef()));
            executor.execute(new SecondaryGroupImpl$1(this, hbrServer.getUuid(), entity.getHbrServerGroupId()));
         }
      } catch (Exception e) {
         log.error("Failed to handle latest instance change of group " + _getRef().getValue(), e);
      }
   }

   @Transactional
   private void onLatestInstanceChangedInternal(GroupInstanceData latestInstance) {
      load(secondaryGroupRepository);
      if (latestInstance != null && !entity.hasInstance()) {
         entity.setHasInstance(true);
         groupStatusCalculator.calculateAndUpdateGroupStatus(entity);
         issueCalcRequestRepository.logIssueCalcRequest(_getRef());
         onUpdate();
      }
   }

   /**
    * Records a new instance of the group (without its VMs, which updateLatestInstance reads) on the
    * group's HBR server and tells the source site about it; an instance already recorded is
    * ignored.
    */
   @Transactional
   public void onLatestInstanceInfoChanged(GroupInstance instance) {
      load(secondaryGroupRepository);
      String groupMoId = _getRef().getValue();
      if (groupInstanceRepository.findById(groupMoId, instance.getId()) != null) {
         return;
      }
      List<GroupInstanceEntity> instances = new ArrayList<>(Arrays.asList(
            groupInstanceRepository.findAllByGroupMoId(groupMoId)));
      long startTime = instance.getTransferStartTime().getTimeInMillis();
      instances.add(new GroupInstanceEntity(instance.getId(), startTime, instance.getTransferBytes(),
            instance.getTransferSeconds(), instance.getHbrId(), null, entity.getHbrServer().getUuid(), null, groupMoId,
            instance.getSequenceNumber(), instance.getQuiescedType()));
      groupInstanceRepository.updateAllGroupInstances(groupMoId, instances.toArray(new GroupInstanceEntity[0]));
      eventService.logEvent(new SecondaryGroupLatestInstanceUpdatedEvent(entity.getMoValue(),
            entity.updateAggregateVersion(), sourceSiteUuid.toString(), entity.getEventPartitionId(),
            instance.getId(), startTime, instance.getTransferSeconds(), instance.getTransferBytes(),
            instance.getHbrId(), instance.getSequenceNumber(), instance.getQuiescedType()));
      onUpdate();
   }

   /**
    * Re-reads the stored instances of the group from its HBR group, keeping every stored field but
    * the VM list and the quiesced type.
    */
   @Transactional
   public void updateLatestInstance(UUID hbrSrvUuid, ManagedObjectReference hbrGroupRef) throws Exception {
      HbrServerView hbrServerView = (HbrServerView) serverRegistry.getHbrServer(hbrSrvUuid).getAdminView();
      com.vmware.vim.binding.hbr.replica.ReplicationGroup hbrGroup =
            hbrServerView.createStub(com.vmware.vim.binding.hbr.replica.ReplicationGroup.class, hbrGroupRef);
      List<GroupInstanceEntity> updated = new ArrayList<>();
      GroupInstanceEntity[] instances = groupInstanceRepository.findAllByGroupMoId(_getRef().getValue());
      if (instances != null) {
         for (GroupInstanceEntity instance : instances) {
            com.vmware.vim.binding.hbr.replica.GroupInstanceDataEx data =
                  hbrGroup.getInstanceDataEx(instance.getHbrServerInstanceId());
            if (data != null) {
               updated.add(new GroupInstanceEntity(instance.getId(),
                     instance.getStartTime(),
                     instance.getTransferBytes(),
                     instance.getTransferSeconds(),
                     instance.getHbrServerInstanceId(),
                     HbrGroupInstanceToEntityConverter.fromVmodl(data.getVirtualMachines()),
                     instance.getHbrServerUUID(),
                     instance.getHbrServerGroupInstanceMoId(),
                     instance.getHmsGroupMoId(),
                     instance.getSequenceNumber(),
                     data.getQuiescedType() != null ? data.getQuiescedType().name() : null));
            }
         }
      }
      groupInstanceRepository.updateAllGroupInstances(_getRef().getValue(),
            updated.toArray(new GroupInstanceEntity[0]));
   }

   /**
    * Stores the last error of the HBR group; a null error clears it. The source site is told in
    * both cases.
    */
   public void onLastGroupErrorChanged(Exception error) {
      try {
         updateGroupLastError(error);
      } catch (Exception e) {
         log.error("Failed to update last error of group " + _getRef().getValue(), e);
      }
   }

   @Transactional
   private void updateGroupLastError(Exception error) {
      load(secondaryGroupRepository);
      if (error == null && entity.getLastGroupFaultEntity() == null) {
         return;
      }
      setLastGroupError(error);
      issueCalcRequestRepository.logIssueCalcRequest(_getRef());
      eventService.logEvent(new GroupReplicationErrorEvent(entity.getMoValue(), entity.updateAggregateVersion(),
            sourceSiteUuid.toString(), entity.getEventPartitionId(), error));
      onUpdate();
   }

   /**
    * The subscription for the HBR group failed; the failure is kept as the group's last error.
    */
   public void onReplicationMonitoringError(Throwable fault) {
      log.warn("Replication monitoring error for group " + _getRef().getValue() + ": " + fault.getMessage());
      Exception error = fault instanceof Exception ? (Exception) fault : new HmsException(fault.getMessage(), fault);
      onLastGroupErrorChanged(FaultFactory.unpackFault(error));
   }

   /**
    * Stores the primary replication error sent by the source site. The caller holds no lock, so
    * the group lock is taken here.
    */
   public void setPrimaryReplicationErrorLocked(Exception error) {
      String lockToken = lock(10L, TimeUnit.SECONDS);
      try {
         setPrimaryReplicationErrorTx(error);
      } finally {
         if (lockToken != null) {
            lockManager.release(lockToken);
         }
      }
   }

   @Transactional
   private void setPrimaryReplicationErrorTx(Exception error) {
      load(secondaryGroupRepository);
      setPrimaryReplicationError(error);
      issueCalcRequestRepository.logIssueCalcRequest(_getRef());
   }

   // ---------------------------------------------------------------------------------------
   // Configuration state and RPO violation reporting, set by the source site.
   // ---------------------------------------------------------------------------------------

   /**
    * Remote form of remoteSetConfigurationStateLocked: takes the group lock first, and reports
    * the result or the fault through the future.
    */
   public void remoteSetConfigurationState(Group.VersionedConfigurationState configurationState,
         Exception configurationError, Future<Group.VersionedStatus> f) {
      String lockToken = null;
      try {
         lockToken = lock(10L, TimeUnit.SECONDS);
         f.set(remoteSetConfigurationStateLocked(configurationState, configurationError));
      } catch (Exception e) {
         log.error("Failed to set configuration state of group " + _getRef().getValue(), e);
         f.setException(FaultFactory.unpackFault(e));
      } finally {
         if (lockToken != null) {
            lockManager.release(lockToken);
         }
      }
   }

   /**
    * Applies a configuration state sent by the source site. The entity accepts it only when its
    * version is newer than the stored one; then the error is stored with it, the group status is
    * recalculated and the error is reported back. The current status is returned in any case.
    */
   @Transactional
   public Group.VersionedStatus remoteSetConfigurationStateLocked(Group.VersionedConfigurationState configurationState,
         Exception configurationError) throws InvalidState {
      load(secondaryGroupRepository);
      if (entity.updateConfigurationState(new VersionedGroupConfigurationState(configurationState))) {
         setConfigurationError(configurationError);
         groupStatusCalculator.calculateAndUpdateGroupStatus(entity);
         if (configurationError != null) {
            eventService.logEvent(new SecondaryGroupConfigurationErrorEvent2(entity.getMoValue(),
                  entity.updateAggregateVersion(), sourceSiteUuid.toString(), entity.getEventPartitionId(),
                  entity.getConfigurationState().name(), configurationError));
         }
         issueCalcRequestRepository.logIssueCalcRequest(_getRef());
         onUpdate();
      }
      return getVersionedStatus();
   }

   /**
    * A null error clears the stored one; a replaced fault entity is removed afterwards.
    */
   @Transactional(propagation = Propagation.MANDATORY)
   private void setConfigurationError(Exception error) {
      FaultEntity oldError = entity.getConfigurationError();
      entity.setConfigurationError(error != null ? new FaultEntity(FaultFactory.unpackFault(error)) : null);
      if (oldError != null) {
         faultRepository.removeOrLogWarning(oldError, log);
      }
   }

   private Group.VersionedStatus getVersionedStatus() {
      return new Group.VersionedStatus(entity.getGroupStatus().name(), entity.getAggregateVersion());
   }

   /**
    * Remote form used by older source sites: a first, non-retried pause.
    */
   public void pauseRpoViolationReporting(Future<Group.VersionedStatus> f) {
      try {
         f.set(pauseRpoViolationReporting(null, false, Integer.valueOf(1)));
      } catch (Exception e) {
         f.setException(FaultFactory.unpackFault(e));
      }
   }

   public void resumeRpoViolationReporting(Future<Group.VersionedStatus> f) {
      try {
         f.set(resumeRpoViolationReporting(null, false, Integer.valueOf(1)));
      } catch (Exception e) {
         f.setException(FaultFactory.unpackFault(e));
      }
   }

   /**
    * Marks the group as paused, so RPO violations are no longer reported. A retry is ignored
    * (null is returned) when the group is paused already. When the group lock cannot be
    * taken, a retry is scheduled with retryNumber, unless retryNumber is null.
    */
   public Group.VersionedStatus pauseRpoViolationReporting(String operationId, boolean isRetry, Integer retryNumber) {
      return updateRpoViolationReporting(true, operationId, isRetry, retryNumber);
   }

   /**
    * Counterpart of pauseRpoViolationReporting; a retry is ignored when the group is not paused.
    */
   public Group.VersionedStatus resumeRpoViolationReporting(String operationId, boolean isRetry, Integer retryNumber) {
      return updateRpoViolationReporting(false, operationId, isRetry, retryNumber);
   }

   private Group.VersionedStatus updateRpoViolationReporting(boolean pause, String operationId, boolean isRetry,
         Integer retryNumber) {
      String lockToken;
      try {
         lockToken = lock(10L, TimeUnit.SECONDS);
      } catch (LockingFailedException e) {
         if (retryNumber == null) {
            throw e;
         }
         log.warn("Could not lock group " + _getRef().getValue() + " to " + (pause ? "pause" : "resume")
               + " RPO violation reporting, retry " + retryNumber + " is scheduled.", e);
         timeoutEventService.scheduleTimeoutEvent(new RetryRpoViolationReportingUpdateTimeoutEvent(
               RPO_REPORTING_RETRY_DELAY_MILLIS, operationId, _getRef().getValue(), pause, retryNumber));
         return null;
      }
      try {
         return pause ? pauseRpoViolationReportingTx(operationId, isRetry, retryNumber)
               : resumeRpoViolationReportingTx(operationId, isRetry, retryNumber);
      } finally {
         if (lockToken != null) {
            lockManager.release(lockToken);
         }
      }
   }

   @Transactional
   private Group.VersionedStatus pauseRpoViolationReportingTx(String operationId, boolean isRetry, Integer retryNumber) {
      load(secondaryGroupRepository);
      if (isRetry && entity.isPaused()) {
         return null;
      }
      return setPausedTx(true, operationId);
   }

   @Transactional
   private Group.VersionedStatus resumeRpoViolationReportingTx(String operationId, boolean isRetry, Integer retryNumber) {
      load(secondaryGroupRepository);
      if (isRetry && !entity.isPaused()) {
         return null;
      }
      return setPausedTx(false, operationId);
   }

   private Group.VersionedStatus setPausedTx(boolean paused, String operationId) {
      if (entity.isPaused() != paused) {
         log.info((paused ? "Pausing" : "Resuming") + " RPO violation reporting of group " + _getRef().getValue()
               + " (operation " + operationId + ")");
         entity.setPaused(paused);
         groupStatusCalculator.calculateAndUpdateGroupStatus(entity);
         issueCalcRequestRepository.logIssueCalcRequest(_getRef());
         onUpdate();
      }
      return getVersionedStatus();
   }

   public void isPaused(Future<Boolean> f) {
      try {
         f.set(isPausedTx());
      } catch (Exception e) {
         f.setException(FaultFactory.unpackFault(e));
      }
   }

   @Transactional(readOnly = true)
   private boolean isPausedTx() {
      load(secondaryGroupRepository);
      return entity.isPaused();
   }

   /**
    * The next instance the HBR group will create; the source site passes it to its sync
    * operation.
    */
   public void getNextInstanceSequenceNumber(Future<Long> f) {
      try {
         f.set(getNextInstanceSequenceNumberTx());
      } catch (Exception e) {
         log.error("Failed to get next instance sequence number of group " + _getRef().getValue(), e);
         f.setException(FaultFactory.unpackFault(e));
      }
   }

   @Transactional(readOnly = true)
   private long getNextInstanceSequenceNumberTx() {
      GroupInstanceEntity latest = groupInstanceRepository.getLatestGroupInstance(_getRef().getValue());
      return latest != null ? latest.getSequenceNumber() + 1 : 0L;
   }

   public void setDataSetsEnabled(boolean dataSetsEnabled, Future<Void> f) {
      try {
         updateDataSetsEnabledTx(dataSetsEnabled);
         f.set();
      } catch (Exception e) {
         f.setException(FaultFactory.unpackFault(e));
      }
   }

   @Transactional
   private void updateDataSetsEnabledTx(boolean dataSetsEnabled) {
      load(secondaryGroupRepository);
      entity.setDataSetsEnabled(dataSetsEnabled);
      issueCalcRequestRepository.logIssueCalcRequest(_getRef());
   }

   // ---------------------------------------------------------------------------------------
   // Changes of the source VMs, sent by the source site.
   // ---------------------------------------------------------------------------------------

   /**
    * The VMs of a secondary group are keyed by the VC id of their source VM.
    */
   private List<SecondaryVirtualMachineEntity> findVms(String sourceVcVmMoId) {
      List<SecondaryVirtualMachineEntity> result = new ArrayList<>();
      for (SecondaryVirtualMachineEntity vm : entity.getSecondaryVirtualMachines()) {
         if (vm.getVcVmMoId().equals(sourceVcVmMoId)) {
            result.add(vm);
         }
      }
      return result;
   }

   private void onVmChanged(VirtualMachineEntity vm) {
      changeMonitor.onObjectChange(new MoRef(VirtualMachine.class, vm.getMoValue()), ChangeRecord.ChangeType.update);
   }

   /**
    * The group takes the name of its VM, as the primary group does.
    */
   @Transactional
   public void vmNameChanged(ManagedObjectReference vcVmRef, String name) throws InvalidState {
      load(secondaryGroupRepository);
      for (SecondaryVirtualMachineEntity vm : findVms(vcVmRef.getValue())) {
         vm.setName(name);
         onVmChanged(vm);
      }
      entity.setName(name);
      persist(secondaryGroupRepository);
   }

   @Transactional
   public void vmPowerStateChanged(ManagedObjectReference vcVmRef,
         com.vmware.vim.binding.vim.VirtualMachine.PowerState powerState) {
      load(secondaryGroupRepository);
      for (SecondaryVirtualMachineEntity vm : findVms(vcVmRef.getValue())) {
         vm.setVmPowerState(powerState);
         onVmChanged(vm);
      }
   }

   public void vmVirtualHardwareVersionChanged(ManagedObjectReference vcVmRef, String hardwareVersion) {
      vmVirtualHardwareVersionChangedInternal(vcVmRef, hardwareVersion);
   }

   @Transactional
   private void vmVirtualHardwareVersionChangedInternal(ManagedObjectReference vcVmRef, String hardwareVersion) {
      load(secondaryGroupRepository);
      for (SecondaryVirtualMachineEntity vm : findVms(vcVmRef.getValue())) {
         vm.setVirtualHardwareVersion(hardwareVersion);
         onVmChanged(vm);
      }
   }

   /**
    * Remote forms of the VM configuration changes pushed by the source site. Each one applies the
    * value to the VMs that replicate the given source VM.
    */
   public void setVmName(String vmMoId, String name, Future<Void> f) {
      applyVmChange(f, () -> vmNameChanged(new MoRef(com.vmware.vim.binding.vim.VirtualMachine.class, vmMoId), name));
   }

   public void setVmHardwareVersion(String vmMoId, String hardwareVersion, Future<Void> f) {
      applyVmChange(f, () -> vmVirtualHardwareVersionChanged(
            new MoRef(com.vmware.vim.binding.vim.VirtualMachine.class, vmMoId), hardwareVersion));
   }

   public void setVmCpuCount(String vmMoId, int cpuCount, Future<Void> f) {
      applyVmChange(f, () -> updateVmsTx(vmMoId, vm -> vm.setNumCpu(cpuCount)));
   }

   public void setVmCoresPerSocketCount(String vmMoId, int coresPerSocketCount, Future<Void> f) {
      applyVmChange(f, () -> updateVmsTx(vmMoId, vm -> vm.setNumCoresPerSocket(coresPerSocketCount)));
   }

   public void setVmMemoryMb(String vmMoId, int memoryMb, Future<Void> f) {
      applyVmChange(f, () -> updateVmsTx(vmMoId, vm -> vm.setMemoryMB(memoryMb)));
   }

   public void setVmNicMacs(String vmMoId, String[] nicMacs, Future<Void> f) {
      applyVmChange(f, () -> updateVmsTx(vmMoId, vm -> vm.setMacs(java.util.Arrays.asList(nicMacs))));
   }

   private interface VmChange {
      void apply() throws Exception;
   }

   private void applyVmChange(Future<Void> f, VmChange change) {
      try {
         change.apply();
         f.set();
      } catch (Exception e) {
         log.error("Failed to apply VM change to group " + _getRef().getValue(), e);
         f.setException(FaultFactory.unpackFault(e));
      }
   }

   @Transactional
   private void updateVmsTx(String sourceVcVmMoId, java.util.function.Consumer<SecondaryVirtualMachineEntity> update) {
      load(secondaryGroupRepository);
      for (SecondaryVirtualMachineEntity vm : findVms(sourceVcVmMoId)) {
         update.accept(vm);
         onVmChanged(vm);
      }
   }

   /**
    * Source disks whose device key changed: the replica disk with the same UUID takes the new key.
    * A disk that cannot be found fails the whole update.
    */
   @Transactional
   public void updateVmDisks(UpdatedDisk[] updatedDisks) throws InvalidState {
      load(secondaryGroupRepository);
      for (UpdatedDisk updatedDisk : updatedDisks) {
         DiskEntity diskEntity = null;
         for (SecondaryVirtualMachineEntity vm : entity.getSecondaryVirtualMachines()) {
            for (DiskEntity disk : vm.getDisks()) {
               if (disk.getDiskUUID().equals(updatedDisk.getUuid()) && !disk.isRemovedFromSource()) {
                  diskEntity = disk;
               }
            }
         }
         if (diskEntity == null) {
            throw new IllegalArgumentException("Could not find replica disk for source VM disk with uuid: "
                  + updatedDisk.getUuid());
         }
         diskEntity.setDeviceKey(updatedDisk.getDeviceKey());
      }
      persist(secondaryGroupRepository);
   }

   public void updateVmDisks(UpdatedDisk[] updatedDisks, Future<Void> f) {
      try {
         updateVmDisks(updatedDisks);
         f.set();
      } catch (Exception e) {
         f.setException(FaultFactory.unpackFault(e));
      }
   }

   // ---------------------------------------------------------------------------------------
   // Recovery and test recovery states. Each change is logged to the source site.
   // ---------------------------------------------------------------------------------------

   /**
    * Name, config file location and hardware version of every VM, read in one transaction.
    */
   @Transactional(readOnly = true)
   public RecoveryInfo getRecoveryInfo() {
      load(secondaryGroupRepository);
      return buildRecoveryInfo();
   }

   private RecoveryInfo buildRecoveryInfo() {
      List<VmRecoveryInfo> vms = new ArrayList<>();
      for (SecondaryVirtualMachineEntity vm : entity.getSecondaryVirtualMachines()) {
         vms.add(new VmRecoveryInfo(vm.getName(), vm.getConfigFilesDatastoreMoid(), vm.getConfigFilesPath(),
               vm.getVirtualHardwareVersion()));
      }
      return new RecoveryInfo(entity.getName(), vms);
   }

   /**
    * Marks a real recovery as started; refused while the group is moving to another HBR server.
    */
   public RecoveryInfo updateStartRealRecovery(String operationId) throws HmsException {
      return updateStartRecoveryInternal(false, operationId);
   }

   /**
    * Marks a test recovery as started; refused while the group is moving to another HBR server.
    */
   public RecoveryInfo updateStartTestRecovery(String operationId) throws HmsException {
      return updateStartRecoveryInternal(true, operationId);
   }

   /**
    * Marks a recovery (a test recovery when testRecovery is set) as started, unless an ongoing
    * operation prevents it; returns what the recovery needs of the group.
    */
   @Transactional
   private RecoveryInfo updateStartRecoveryInternal(boolean testRecovery, String operationId) throws HmsException {
      checkOngoingOperationPreventsRecovery();
      if (testRecovery) {
         setTestRecoveryState(Group.TestRecovery.TestRecoveryState.testInProgress, null, operationId);
      } else {
         setRecoveryState(Group.Recovery.RecoveryState.inprogress, null, operationId);
      }
      return buildRecoveryInfo();
   }

   /**
    * Loads the group; a move to another HBR server prevents a recovery.
    */
   @Transactional(readOnly = true)
   public void checkOngoingOperationPreventsRecovery() throws HmsException {
      checkOngoingMoveToHbr();
   }

   /**
    * Loads the group; refused while the group is moving to another HBR server.
    */
   @Transactional(readOnly = true)
   public void checkOngoingMoveToHbr() throws HmsException {
      load(secondaryGroupRepository);
      if (entity.isMoved()) {
         throw new HmsException("Group " + _getRef().getValue() + " is moving to another VR server.");
      }
   }

   /**
    * A test run outside this server may end in the given test recovery state unless the group is
    * moving to another HBR server or being recovered.
    */
   @Transactional(readOnly = true)
   public void checkOngoingOperationPreventingFinishExternalTestWorkflow(Group.TestRecovery.TestRecoveryState state)
         throws HmsException {
      checkOngoingMoveToHbr();
      if (entity.isRecoveryInProgress()) {
         throw new HmsException("Group " + _getRef().getValue() + " is being recovered; its test cannot end in state "
               + state + ".");
      }
   }

   public void updateSuccessfulRecovery(String recoveredVmMoId, String operationId) {
      updateSuccessfulRecoveryInternal(recoveredVmMoId, operationId);
   }

   @Transactional
   private void updateSuccessfulRecoveryInternal(String recoveredVmMoId, String operationId) {
      load(secondaryGroupRepository);
      for (SecondaryVirtualMachineEntity vm : entity.getSecondaryVirtualMachines()) {
         vm.setRecoveredVmMoId(recoveredVmMoId);
      }
      setRecoveryState(Group.Recovery.RecoveryState.ok, null, operationId);
   }

   public void updateFailedRecovery(Exception error, Group.Recovery.RecoveryState state, String operationId) {
      updateFailedRecoveryInternal(error, state, operationId);
   }

   @Transactional
   private void updateFailedRecoveryInternal(Exception error, Group.Recovery.RecoveryState state, String operationId) {
      load(secondaryGroupRepository);
      setRecoveryState(state, error, operationId);
   }

   private void setRecoveryState(Group.Recovery.RecoveryState state, Exception error, String operationId) {
      entity.setRecoveryState(state);
      updateEntityRecoveryError(error != null ? new FaultEntity(FaultFactory.unpackFault(error)) : null);
      groupStatusCalculator.calculateAndUpdateGroupStatus(entity);
      eventService.logEvent(new SecondaryGroupRecoveryStateChangedEvent(entity.getMoValue(),
            entity.updateAggregateVersion(), sourceSiteUuid.toString(), entity.getEventPartitionId(),
            state.name(), error, operationId));
      issueCalcRequestRepository.logIssueCalcRequest(_getRef());
      onUpdate();
   }

   /**
    * A null error clears the stored one; a replaced fault entity is removed.
    */
   @Transactional(propagation = Propagation.MANDATORY)
   private void updateEntityRecoveryError(FaultEntity error) {
      FaultEntity oldError = entity.getRecoveryError();
      entity.setRecoveryError(error);
      if (oldError != null) {
         faultRepository.removeOrLogWarning(oldError, log);
      }
   }

   @Transactional(propagation = Propagation.MANDATORY)
   private void updateEntityTestRecoveryError(FaultEntity error) {
      FaultEntity oldError = entity.getTestRecoveryError();
      entity.setTestRecoveryError(error);
      if (oldError != null) {
         faultRepository.removeOrLogWarning(oldError, log);
      }
   }

   /**
    * A successful test recovery keeps the state testInProgress and records the test VM, which is
    * what marks the test as complete.
    */
   public void updateSuccessfulTestRecovery(String testVmMoId, String operationId) {
      updateSuccessfulTestRecoveryInternal(testVmMoId, operationId);
   }

   @Transactional
   private void updateSuccessfulTestRecoveryInternal(String testVmMoId, String operationId) {
      load(secondaryGroupRepository);
      for (SecondaryVirtualMachineEntity vm : entity.getSecondaryVirtualMachines()) {
         vm.setTestRecoveryVmMoId(testVmMoId);
      }
      setTestRecoveryState(Group.TestRecovery.TestRecoveryState.testInProgress, null, operationId);
   }

   /**
    * A failed test recovery leaves nothing to clean up, so the state returns to none with the
    * error.
    */
   public void updateFailedTestRecovery(Exception error, String operationId) {
      updateFailedTestInternal(error, Group.TestRecovery.TestRecoveryState.none, operationId);
   }

   public void updateStartTestCleanup(String operationId) {
      updateStartTestCleanupInternal(operationId);
   }

   @Transactional
   private void updateStartTestCleanupInternal(String operationId) {
      load(secondaryGroupRepository);
      setTestRecoveryState(Group.TestRecovery.TestRecoveryState.cleanupInProgress, null, operationId);
   }

   public void updateSuccessfulTestCleanup(String operationId) {
      updateSuccessfulTestCleanupInternal(operationId);
   }

   @Transactional
   private void updateSuccessfulTestCleanupInternal(String operationId) {
      load(secondaryGroupRepository);
      for (SecondaryVirtualMachineEntity vm : entity.getSecondaryVirtualMachines()) {
         vm.setTestRecoveryVmMoId(null);
      }
      setTestRecoveryState(Group.TestRecovery.TestRecoveryState.none, null, operationId);
   }

   public void updateFailedTestCleanup(Exception error, String operationId) {
      updateFailedTestInternal(error, Group.TestRecovery.TestRecoveryState.cleanupError, operationId);
   }

   /**
    * A failed test recovery or test cleanup: the test recovery state given, with the error.
    */
   @Transactional
   private void updateFailedTestInternal(Exception error, Group.TestRecovery.TestRecoveryState state,
         String operationId) {
      load(secondaryGroupRepository);
      setTestRecoveryState(state, error, operationId);
   }

   /**
    * Any test recovery state, as a test run outside this server reports it.
    */
   public void updateTestRecoveryState(Group.TestRecovery.TestRecoveryState state, Exception error,
         String operationId) {
      updateTestRecoveryStateInternal(state, error, operationId);
   }

   @Transactional
   private void updateTestRecoveryStateInternal(Group.TestRecovery.TestRecoveryState state, Exception error,
         String operationId) {
      load(secondaryGroupRepository);
      setTestRecoveryState(state, error, operationId);
   }

   private void setTestRecoveryState(Group.TestRecovery.TestRecoveryState state, Exception error, String operationId) {
      entity.setTestRecoveryState(state);
      updateEntityTestRecoveryError(error != null ? new FaultEntity(FaultFactory.unpackFault(error)) : null);
      eventService.logEvent(new SecondaryGroupTestRecoveryStateChangedEvent(entity.getMoValue(),
            entity.updateAggregateVersion(), sourceSiteUuid.toString(), entity.getEventPartitionId(),
            state.name(), error, operationId));
      issueCalcRequestRepository.logIssueCalcRequest(_getRef());
      onUpdate();
   }

   // ---------------------------------------------------------------------------------------
   // The group on the HBR server.
   // ---------------------------------------------------------------------------------------

   /**
    * Chooses an HBR server (the one the group was created with, else the least used: a host-based
    * one for scale-out groups, that can reach every target datastore), lets the subclass check it,
    * and creates the HBR group on it from buildGroupConfigSpec. The server keeps the group marked
    * as configuring until the HBR task ends, and the entity records the server and the HBR group
    * id. The caller persists the group.
    */
   public void configureHbrServer(String hbrTag, HbrService hbrService, Boolean scaleOut) throws Exception {
      loadGroupForConfigureHbrServer();
      HbrServer hbrServer = entity.getHbrServer() != null
            ? serverRegistry.getHbrServer(entity.getHbrServer().getUuid())
            : Boolean.TRUE.equals(scaleOut)
            ? hbrService.selectLeastUsedEnabledHbrsrvuw(entity.getTargetDatastores(), hbrTag)
            : hbrService.selectLeastUsedEnabledHbrsrv(hbrTag);
      if (hbrServer == null) {
         throw new HmsException("No enabled VR server is available for group " + _getRef().getValue()
               + (hbrTag != null ? " with tag '" + hbrTag + "'" : ""));
      }
      log.info("Configuring group " + _getRef().getValue() + " on VR server " + hbrServer.getName());
      setupHbrServer(hbrServer);

      hbrServer.setConfiguringGroup(_getRef().getValue());
      try {
         entity.setHbrServer(loadHbrEntityForConfigureHbrServer(hbrServer.getUUID()));
         GroupSpec groupSpec = buildGroupConfigSpec();
         HbrServerView hbrServerView = (HbrServerView) hbrServer.getAdminView();
         ReplicationManager rm = hbrServerView.getReplicationManager();
         ManagedObjectReference hbrGroupRef = (ManagedObjectReference) HbrTaskMonitor.waitForHbrTask(hbrServerView,
               rm.loadReplicationGroup(groupSpec), "Configure group " + _getRef().getValue());
         entity.setHbrServerGroupId(hbrGroupRef.getValue());
         hbrServer.markGroupAsConfigured(_getRef().getValue());
      } catch (Exception e) {
         hbrServer.removeConfiguringGroup(_getRef().getValue());
         throw e;
      }
   }

   @Transactional(readOnly = true)
   private void loadGroupForConfigureHbrServer() {
      load(secondaryGroupRepository);
      prefetchSecondaryGroup();
      entity.getTargetDatastores();
   }

   @Transactional(readOnly = true)
   private HbrServerEntity loadHbrEntityForConfigureHbrServer(UUID hbrServerUuid) {
      return hbrServerRepository.findByUuid(hbrServerUuid);
   }

   /**
    * The HBR form of the group: its id, RPO and one VM spec per VM, with every location resolved
    * to a datastore UUID. The HBR side knows the group, and the replication id of its VMs, by the
    * group id without its site suffix, the id the source site's replication filters use.
    */
   public GroupSpec buildGroupConfigSpec() {
      String replicationId = GroupMoRef.stripSuffix(_getRef().getValue());
      List<VirtualMachineSpec> vmSpecs = new ArrayList<>();
      for (SecondaryVirtualMachineEntity vm : entity.getSecondaryVirtualMachines()) {
         vmSpecs.add(SecondaryVirtualMachineMoIdBasedSpec.buildVmMoIdBasedSpec(replicationId, vm)
               .buildVmConfigSpec(datastoreInfoMap, entity));
      }
      GroupSpec groupSpec = new GroupSpec();
      groupSpec.setId(replicationId);
      groupSpec.setRpo((int) entity.getRpo());
      groupSpec.setVms(vmSpecs.toArray(new VirtualMachineSpec[0]));
      return groupSpec;
   }

   /**
    * Removes the group from its current HBR server; a group never configured on one is skipped.
    */
   public void unconfigureHbrServer(boolean moving) throws Exception {
      HbrServerEntity hbrServer = entity.getHbrServer();
      if (hbrServer == null || entity.getHbrServerGroupId() == null) {
         log.info("Group " + _getRef().getValue() + " is not configured on a VR server.");
         return;
      }
      unconfigureHbrServer(moving, entity.getHbrServerGroupId(), hbrServer.getUuid(), hbrServer.isHostBased());
   }

   /**
    * Removes the HBR group hbrSrvGroupId from the given server. While moving, the replica disks
    * stay for the next server; the group is only released when that server is host-based, which
    * lets it load the group from the datastore. The method used is stored on the entity.
    */
   public void unconfigureHbrServer(boolean moving, String hbrSrvGroupId, UUID hbrServerUuid,
         boolean newHbrHostBased) throws Exception {
      HbrServer hbrServer = serverRegistry.getHbrServer(hbrServerUuid);
      HbrServerView hbrServerView = (HbrServerView) hbrServer.getAdminView();
      com.vmware.vim.binding.hbr.replica.ReplicationGroup hbrGroup = hbrServerView.createStub(
            com.vmware.vim.binding.hbr.replica.ReplicationGroup.class,
            new MoRef(com.vmware.vim.binding.hbr.replica.ReplicationGroup.class, hbrSrvGroupId));
      HbrTaskMonitor.waitForHbrTask(hbrServerView, hbrGroup.remove(moving),
            "Remove group " + hbrSrvGroupId + " from VR server " + hbrServer.getName());
      hbrServer.removeConfiguredGroup(_getRef().getValue());
      setGroupUnconfigureMethod(moving && newHbrHostBased
            ? SecondaryGroupEntity.HbrGroupUnconfigureMethod.RELEASE
            : SecondaryGroupEntity.HbrGroupUnconfigureMethod.UNCONFIGURE);
   }

   @Transactional
   private SecondaryGroupEntity.HbrGroupUnconfigureMethod setGroupUnconfigureMethod(
         SecondaryGroupEntity.HbrGroupUnconfigureMethod method) {
      SecondaryGroupEntity stored = secondaryGroupRepository.find(_getRef().getValue());
      if (stored == null) {
         return null;
      }
      SecondaryGroupEntity.HbrGroupUnconfigureMethod previous = stored.getHbrGroupUnconfigureMethod();
      stored.setHbrGroupUnconfigureMethod(method);
      entity.setHbrGroupUnconfigureMethod(method);
      return previous;
   }

   /**
    * Deletes the placeholder disks this server created at the destination; disks that were seeded
    * (offline copies) or excluded are left alone. Each failure is logged and the next disk is
    * tried.
    */
   public void cleanupPlaceholderDisks(boolean reload) throws Exception {
      if (reload) {
         loadSecondaryGroup(true);
      }
      VcServerView vcView = getLocalVcUserView();
      for (SecondaryVirtualMachineEntity vm : entity.getSecondaryVirtualMachines()) {
         for (DiskEntity disk : vm.getDisks()) {
            if (disk.isExcluded() || disk.isOfflineCopy() || !disk.isCreatedByHms()) {
               continue;
            }
            try {
               ConfigHelper.getInstance().removePlaceholderDiskFile(datastoreInfoMap,
                     disk.getDestinationDatastoreMoid(), disk.getDestinationPath(),
                     disk.getDestinationDiskFileName(), vcView);
            } catch (Exception e) {
               log.warn("Failed to remove placeholder disk " + disk, e);
            }
         }
      }
   }

   /**
    * Moves the group to the given HBR server as a task, reporting progress to progressMonitor and
    * the task reference through f. Only groups matching groupFilter are moved.
    */
   public void switchHbrServer(ManagedObjectReference newHbrServer,
         VimTaskMonitor.ProgressUpdateCallback progressMonitor,
         Predicate<SecondaryGroupEntity> groupFilter,
         TaskFuture<ManagedObjectReference> f) {
      SecondaryReconfigureHbrWorkflow workflow = new SecondaryReconfigureHbrWorkflow(this, newHbrServer, null,
            MOVE_LOCK_TIMEOUT_MINUTES, TimeUnit.MINUTES, groupFilter, false, true, true);
      taskManager.runTaskBuilder(workflow)
            .name("Move group")
            .typeId("MoveToVrServerTask")
            .future(f)
            .executorId("move-to")
            .run();
      if (progressMonitor != null && workflow.getTask() != null) {
         workflow.getTask().setProgressUpdateCallback(progressMonitor);
      }
   }

   /**
    * Moves the group to the given HBR server as a task, as the load balancers do: the task waits
    * at most the given time for the group lock when internalLocking is set, only groups matching
    * groupFilter are moved, and the task reference goes to f.
    */
   public void switchHbrServer(ManagedObjectReference newHbrServer, long timeout, TimeUnit timeUnit,
         boolean internalLocking, Predicate<SecondaryGroupEntity> groupFilter,
         Future<ManagedObjectReference> f) {
      taskManager.runTaskBuilder(new SecondaryReconfigureHbrWorkflow(this, newHbrServer, null,
                  timeout, timeUnit, groupFilter, false, internalLocking, true))
            .name("Move group")
            .typeId("MoveToVrServerTask")
            .future(f)
            .executorId("move-to")
            .run();
   }

   /**
    * Remote part of a move started on the source site: the task is bound to the primary task id.
    */
   public void remoteMoveTo(ManagedObjectReference newHbrServer, String primaryTaskId,
         Future<ManagedObjectReference> fTask) {
      taskManager.runTaskBuilder(new SecondaryReconfigureHbrWorkflow(this, newHbrServer, primaryTaskId,
                  MOVE_LOCK_TIMEOUT_MINUTES, TimeUnit.MINUTES, null, false, true, true))
            .name("Move group")
            .typeId("MoveToVrServerTask")
            .future(fTask)
            .executorId("move-to")
            .run();
   }

   /**
    * Remote part of a move where the source site lets this site choose the HBR server: the least
    * used enabled server with the tag is chosen, host-based when scaleOut is true, an appliance
    * when false, and of the group's current kind when null.
    */
   public void autoAssignHbrServer(Boolean scaleOut, String hbrTag, String primaryTaskId,
         Future<ManagedObjectReference> fTask) {
      try {
         loadSecondaryGroup(true);
         boolean hostBased = scaleOut != null ? scaleOut : entity.isScaleOut();
         HbrServer hbrServer = hostBased
               ? hbrService.selectLeastUsedEnabledHbrsrvuw(entity.getTargetDatastores(), hbrTag)
               : hbrService.selectLeastUsedEnabledHbrsrv(hbrTag);
         if (hbrServer == null) {
            throw new HmsException("No enabled VR server is available for group " + _getRef().getValue());
         }
         remoteMoveTo(new MoRef(com.vmware.vim.binding.hms.remote.HbrServer.class, hbrServer.getMoId()),
               primaryTaskId, fTask);
      } catch (Exception e) {
         log.error("Failed to assign a VR server to group " + _getRef().getValue(), e);
         fTask.setException(FaultFactory.unpackFault(e));
      }
   }

   public ManagedObjectReference autoAssignHbrServer(Boolean scaleOut, String hbrTag, String primaryTaskId) {
      throw new NotImplemented();
   }

   /**
    * Remote reconfigure of the group, run as a SecondaryAggregateReconfigureWorkflow task.
    */
   public void remoteReconfigure(Group.Spec spec, Group.IdSpec[] ids, Future<ManagedObjectReference> f) {
      taskManager.runTaskBuilder(new SecondaryAggregateReconfigureWorkflow((Group.VcReplicationSpec) spec, ids, this))
            .name("Reconfigure")
            .typeId("ReconfigureReplicationTask")
            .future(f)
            .executorId("remote-reconfigure")
            .run();
   }

   /**
    * Reconfigures the VMs and their disks as SecondaryReconfigureWorkflow does, with the caller's
    * lock.
    */
   public void doReconfigure(Group.VcReplicationSpec spec, Group.IdSpec[] idSpec) throws Exception {
      HmsTaskManager.runSyncTransientTask(new SecondaryReconfigureWorkflow(spec, idSpec, this));
   }

   /**
    * Removes the group with its HBR group and, unless preserveReplicaDisks, its replica disks.
    */
   public void destroy(Boolean preserveReplicaDisks, Future<ManagedObjectReference> fTask) {
      taskManager.runTaskBuilder(new SecondaryDestroyJob(this, replicationMonitor, lockManager, changeMonitor,
                  true, true, Boolean.TRUE.equals(preserveReplicaDisks)))
            .name("Unconfigure")
            .typeId("UnconfigureReplicationTask")
            .future(fTask)
            .executorId("unconfigure")
            .run();
   }

   /**
    * Removes the group row and returns the aggregate version it had, so the source site can be
    * told which version was removed. Listeners hear about the group's VMs and then the group.
    */
   public long removeAndGetVersion() {
      List<ManagedObjectReference> childMos = new ArrayList<>();
      long version = removeAndGetVersionTx(childMos);
      for (ManagedObjectReference mo : childMos) {
         changeMonitor.onObjectChange(mo, ChangeRecord.ChangeType.remove);
      }
      onRemove();
      return version;
   }

   @Transactional
   private long removeAndGetVersionTx(List<ManagedObjectReference> childMos) {
      load(secondaryGroupRepository);
      childMos.addAll(getMOChildrenDeepList());
      long version = entity.updateAggregateVersion();
      // A committed image's VM images refer to the group's VMs, which the group's removal deletes
      // first: the image goes before them.
      com.vmware.hms.db.entities.GroupImageEntity committedImage = entity.getCommittedImage();
      if (committedImage != null) {
         entity.setCommittedImage(null);
         groupImagePersistentRepository.remove(committedImage);
      }
      secondaryGroupRepository.removeById(_getRef().getValue());
      return version;
   }

   // ---------------------------------------------------------------------------------------
   // Checks and preparation of the replica disks, used by the configure and reconfigure
   // workflows while they hold the group lock.
   // ---------------------------------------------------------------------------------------

   /**
    * Seeded disks already exist at the destination, so their key is the one found on the disk,
    * not the one the source site sent.
    */
   public void fixSeedDisksEncryptionKeys() {
      for (SecondaryVirtualMachineEntity vm : entity.getSecondaryVirtualMachines()) {
         for (DiskEntity disk : vm.getDisks()) {
            if (!disk.isExcluded() && disk.isOfflineCopy()) {
               fixSeedDiskEncryptionKey(disk);
            }
         }
      }
   }

   public void fixSeedDiskEncryptionKey(DiskEntity disk) {
      com.vmware.vim.binding.hms.DatastorePath diskPath = new com.vmware.vim.binding.hms.DatastorePath();
      diskPath.setDatastore(new MoRef(com.vmware.vim.binding.vim.Datastore.class, disk.getDestinationDatastoreMoid()));
      diskPath.setPath(disk.getDestinationPath());
      diskPath.setFileName(disk.getDestinationDiskFileName());
      com.vmware.vim.binding.vim.encryption.CryptoKeyId key =
            serverRegistry.getAdminVcGateway().getEncryptionUtils().getVmDiskKey(diskPath);
      disk.setKeyId(key != null ? key.getKeyId() : null);
      disk.setProviderKeyId(key != null && key.getProviderId() != null ? key.getProviderId().getId() : null);
   }

   /**
    * Every VM of the group uses the key provider found for the group's keys.
    */
   public void setupKeyProviderType(VcEncryptionUtils.EncryptionKeyInfo encryptionKeyInfo) {
      for (SecondaryVirtualMachineEntity vm : entity.getSecondaryVirtualMachines()) {
         vm.setVmKeyProviderType(encryptionKeyInfo.keyProviderType);
      }
   }

   /**
    * Keys of a VC or native key provider must be pushed to the hosts that will access the replica
    * disks; other providers serve the hosts themselves.
    */
   public void addHostKeys(VcEncryptionUtils.EncryptionKeyInfo encryptionKeyInfo) {
      if (!entity.isVmcrypt() || !encryptionKeyInfo.isVCenterOrNativeKeyProvider()) {
         return;
      }
      for (SecondaryVirtualMachineEntity vm : entity.getSecondaryVirtualMachines()) {
         for (DiskEntity disk : vm.getDisks()) {
            if (!disk.isExcluded() && disk.isEncrypted()) {
               hostKeyService.addKeys(disk, encryptionKeyInfo.keyProviderType);
            }
         }
      }
   }

   /**
    * Records the datastore cluster chosen for each destination of the VM spec (all VMs of the
    * stored spec when vmSpec is null). A destination given with a cluster must name a datastore,
    * or the spec is refused.
    */
   public void validateAndUseDsClusters(VirtualMachine.VcReplicationVmSpec vmSpec) throws HmsException {
      VirtualMachine.VcReplicationVmSpec[] vmSpecs = vmSpec != null
            ? new VirtualMachine.VcReplicationVmSpec[] {vmSpec}
            : entity.getSpec().getVms();
      for (VirtualMachine.VcReplicationVmSpec spec : vmSpecs) {
         for (SecondaryVirtualMachineEntity vm : findVms(spec.getVm().getValue())) {
            String configCluster = getDsCluster(spec.getConfigFileLocation());
            if (configCluster != null) {
               vm.setDestConfigFilesDatastoreClusterMoId(configCluster);
            }
            if (spec.getDisks() == null) {
               continue;
            }
            for (Disk diskSpec : spec.getDisks()) {
               String diskCluster = getDsCluster(diskSpec.getDestination());
               if (diskCluster == null) {
                  continue;
               }
               for (DiskEntity disk : vm.getDisks()) {
                  if (disk.getDeviceKey() == diskSpec.getDeviceKey()) {
                     disk.setDestinationDsClusterMoId(diskCluster);
                  }
               }
            }
         }
      }
   }

   private static String getDsCluster(com.vmware.vim.binding.hms.DatastorePath path) throws HmsException {
      if (!(path instanceof ExtendedDatastorePath) || ((ExtendedDatastorePath) path).getDsCluster() == null) {
         return null;
      }
      if (path.getDatastore() == null) {
         throw new HmsException("No datastore was chosen in datastore cluster "
               + ((ExtendedDatastorePath) path).getDsCluster().getValue());
      }
      return ((ExtendedDatastorePath) path).getDsCluster().getValue();
   }

   /**
    * Every target datastore of the group must be known in this site's datastore inventory.
    */
   public void checkDatastoreMappings() throws HmsException {
      java.util.Set<String> known = datastoreInfoMap.getAllDatastoresMoIds();
      for (String datastoreMoId : entity.getTargetDatastores()) {
         if (!known.contains(datastoreMoId)) {
            throw new HmsException("Target datastore " + datastoreMoId + " of group " + _getRef().getValue()
                  + " is not in the inventory of this site.");
         }
      }
   }

   /**
    * The target datastores of the given VMs must be mounted on at least one host.
    */
   protected void checkDatastoresVisibility(List<? extends VirtualMachineEntity> vms) throws HmsException {
      for (VirtualMachineEntity vm : vms) {
         for (String datastoreMoId : vm.getTargetDatastores()) {
            com.vmware.vim.binding.vim.Datastore.HostMount[] mounts =
                  datastoreInfoMap.getMountInfosPerDatastore(datastoreMoId);
            if (mounts == null || mounts.length == 0) {
               throw new HmsException("Target datastore " + datastoreMoId + " of VM " + vm.getName()
                     + " is not visible to any host.");
            }
         }
      }
   }

   /**
    * Gives every replicated disk of the group a destination path and a file name that no other
    * disk in the same folder uses.
    */
   public void resolveReplicationTargetDisks() throws Exception {
      boolean isVmCryptSupported = entity.isVmcrypt();
      for (SecondaryVirtualMachineEntity vm : entity.getSecondaryVirtualMachines()) {
         ReplicaTargetContextCache replicaContext =
               new ReplicaTargetContextCache(vm.getDisks(), getLocalVcUserView(), vm);
         Map<String, String> folderLinksMap = new HashMap<>();
         for (DiskEntity disk : vm.getDisks()) {
            if (!disk.isExcluded()) {
               disk.setDestinationPath(resolveReplicationTargetDisk(isVmCryptSupported, replicaContext, disk,
                     folderLinksMap));
            }
         }
      }
   }

   /**
    * The paths of the VM's configuration files and of its replica disks name the root folder of a
    * vSAN or VVOL datastore by its namespace id instead of its friendly name (folderLinksMap keeps
    * the ids already resolved).
    */
   @Transactional
   public void updateVMPaths(VirtualMachineEntity vm, Map<String, String> folderLinksMap) {
      VcServerView vcView = getLocalVcUserView();
      vm.setConfigFilesPath(DatastoreHelper.replaceRootDirFriendlyNameInPath(vm.getConfigFilesDatastoreMoid(),
            vm.getConfigFilesPath(), folderLinksMap, vcView));
      for (DiskEntity disk : vm.getDisks()) {
         if (!disk.isExcluded()) {
            disk.setDestinationPath(DatastoreHelper.replaceRootDirFriendlyNameInPath(
                  disk.getDestinationDatastoreMoid(), disk.getDestinationPath(), folderLinksMap, vcView));
         }
      }
   }

   /**
    * Returns the destination path of the disk, following a folder already resolved for another
    * disk of the same VM, and renames the disk file when its name is taken in that folder. An
    * encrypted disk needs VM encryption support at this site.
    */
   public String resolveReplicationTargetDisk(boolean isVmCryptSupported,
         ReplicaTargetContextCache replicaContext,
         DiskEntity disk,
         Map<String, String> folderLinksMap) throws Exception {
      if (disk.isEncrypted() && !isVmCryptSupported) {
         throw new HmsException("Disk " + disk.getDestinationDiskFileName()
               + " is encrypted, but VM encryption is not supported at the destination site.");
      }
      String folderKey = disk.getDestinationDatastoreMoid() + ":" + disk.getDestinationPath();
      String path = folderLinksMap.computeIfAbsent(folderKey, k -> disk.getDestinationPath());
      if (!disk.isOfflineCopy()) {
         disk.setDestinationDiskFileName(new DuplicateDiskProcessor(disk).resolveDuplicateDiskNames(replicaContext));
      }
      return path;
   }

   /**
    * Native snapshots are used on datastores of type vvol, and on datastores of type vsan whose
    * storage profile enables them.
    */
   public boolean isNativeSnapshotsSupported(DiskEntity disk, String targetDsMoId,
         com.vmware.vim.binding.pbm.profile.ProfileId profileId) throws InterruptedException, ExecutionException {
      String datastoreMoId = targetDsMoId != null ? targetDsMoId : disk.getDestinationDatastoreMoid();
      DatastoreHelper.DatastoreContext context = DatastoreHelper.getDatastoreContext(getLocalVcUserView(), datastoreMoId);
      if (context.isVvolDatastore()) {
         return true;
      }
      com.vmware.vim.binding.pbm.profile.ProfileId profile = profileId != null ? profileId : disk.getStorageProfileId();
      return context.isVsanDatastore() && profile != null
            && (pbmService != null ? pbmService : serverRegistry.getAdminPbmService())
                  .useNativeSnapshotsEnabled(profile.getUniqueId(), false);
   }

   public boolean isNativeSnapshotsSupported(DiskEntity disk, com.vmware.vim.binding.pbm.profile.ProfileId profileId)
         throws InterruptedException, ExecutionException {
      return isNativeSnapshotsSupported(disk, null, profileId);
   }

   // ---------------------------------------------------------------------------------------
   // Reads served to the source site and to the clients.
   // ---------------------------------------------------------------------------------------

   public void getSecondaryInfo(Future<SecondaryGroup.SecondaryInfo> f) {
      try {
         f.set(getSecondaryInfoTx());
      } catch (Exception e) {
         log.error("Failed to get secondary info for group " + _getRef().getValue(), e);
         f.setException(FaultFactory.unpackFault(e));
      }
   }

   @Transactional(readOnly = true)
   private SecondaryGroup.SecondaryInfo getSecondaryInfoTx() {
      load(secondaryGroupRepository);
      return entity.getSecondaryInfo();
   }

   @Transactional(readOnly = true)
   private Group.ExtendedInfo getExtendedInfoInternal() {
      return secondaryGroupExtendedInfoRepository.readGroup(_getRef().getValue());
   }

   public void getExtendedInfo(Future<Group.ExtendedInfo> f) {
      try {
         Group.ExtendedInfo info = getExtendedInfoInternal();
         if (info == null) {
            f.setException(new ManagedObjectNotFound(_getRef()));
         } else {
            f.set(info);
         }
      } catch (Exception e) {
         log.error("Failed to get extended info for group " + _getRef().getValue(), e);
         f.setException(FaultFactory.unpackFault(e));
      }
   }

   public void getSecondaryExtendedInfo(Future<SecondaryGroup.SecondaryExtendedInfo> f) {
      try {
         f.set(secondaryGroupExtendedInfoRepository.readSecondaryGroup(_getRef().getValue()));
      } catch (Exception e) {
         log.error("Failed to get secondary extended info for group " + _getRef().getValue(), e);
         f.setException(FaultFactory.unpackFault(e));
      }
   }

   @Transactional(readOnly = true)
   private ReplicationTabularInfo getTabularInfoInternal() {
      return secondaryGroupTabularInfoRepository.readGroup(_getRef().getValue());
   }

   public void getTabularInfo(Future<ReplicationTabularInfo> f) {
      try {
         f.set(getTabularInfoInternal());
      } catch (Exception e) {
         log.error("Failed to get tabular info for incoming replication " + _getRef().getValue(), e);
         f.setException(FaultFactory.unpackFault(e));
      }
   }

   /**
    * Statistics of the HBR group, asked from the group's HBR server; null while the group is not
    * configured on one.
    */
   public void getGroupStats(Future<GroupStats> f) {
      try {
         loadSecondaryGroup(false);
         HbrServerEntity hbrServer = entity.getHbrServer();
         if (hbrServer == null || entity.getHbrServerGroupId() == null) {
            f.set(null);
            return;
         }
         HbrServerView hbrServerView = (HbrServerView) serverRegistry.getHbrServer(hbrServer.getUuid()).getAdminView();
         com.vmware.vim.binding.hbr.replica.GroupStats[] stats = hbrServerView.getReplicationManager()
               .queryGroupsStats(new String[] {GroupMoRef.stripSuffix(_getRef().getValue())});
         f.set(stats != null && stats.length > 0 ? HbrGroupStatsToHmsGroupStatsConverter.convert(stats[0]) : null);
      } catch (Exception e) {
         log.error("Exception while getting group " + _getRef().getValue() + " statistics.", e);
         f.setException(FaultFactory.unpackFault(e));
      }
   }

   /**
    * The target side cannot run a sync or a reconfigure started on it directly; those go through
    * the primary group.
    */
   public void reconfigure(Group.Spec spec, Future<ManagedObjectReference> f) {
      f.setException(new NotImplemented());
   }
}
