/*
 * Manages the source side of a replication group. It handles replication errors reported for the
 * group, blocks reconfiguration of recovered or recovering groups, checks reconfigure specs, and
 * points each VM's replication at a target server. Group state lives in the inherited entity
 * field, which load(primaryGroupRepository) fills. Callers then change it, call updateVersion(log)
 * and then onUpdate(). Most logic sits in static ...Body methods that take the group and use its
 * fields directly, so the bodies that don't call load themselves expect the entity to be loaded
 * already. Filter reconfiguration goes through the VMs one at a time, collects the VMs whose task
 * failed and returns them instead of stopping.
 */
package com.vmware.hms.replication;
import com.vmware.hms.db.entities.DiskEntity;
import com.vmware.hms.db.entities.HbrServerInfoEntity;
import com.vmware.hms.db.entities.PrimaryGroupEntity;
import com.vmware.hms.db.entities.VirtualMachineEntity;
import com.vmware.hms.db.repository.PrimaryGroupExtendedInfoRepository;
import com.vmware.hms.db.repository.PrimaryGroupInstanceRepository;
import com.vmware.hms.db.repository.PrimaryGroupRepository;
import com.vmware.hms.db.repository.PrimaryGroupTabularInfoRepository;
import com.vmware.hms.gateway.vc.VcGateway;
import com.vmware.hms.replication.capabilities.ReplicationCapabilities;
import com.vmware.hms.replication.capabilities.VmodlCapabilitiesAdapter;
import com.vmware.hms.util.EventPoster;
import com.vmware.hms.util.VcTaskMonitor;
import com.vmware.jvsl.sessions.net.VcServerView;
import com.vmware.jvsl.util.MoRef;
import com.vmware.vim.binding.hms.Group;
import com.vmware.vim.binding.hms.OutgoingReplicationTabularInfo;
import com.vmware.vim.binding.hms.PrimaryGroup;
import com.vmware.vim.binding.hms.fault.GroupNotConfiguredFault;
import com.vmware.vim.binding.hms.fault.recovery.AlreadyRecoveredFault;
import com.vmware.vim.binding.hms.fault.recovery.OngoingRecoveryFault;
import com.vmware.vim.binding.hms.remote.RemoteSite;
import com.vmware.vim.binding.hms.remote.fault.HmsServerNotRegistered;
import com.vmware.vim.binding.vim.HbrManager;
import com.vmware.vim.binding.vim.TaskInfo;
import com.vmware.vim.binding.vim.fault.InvalidState;
import com.vmware.vim.binding.vim.vm.ReplicationConfigSpec;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Configurable;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * With preConstruction set, Spring injects the autowired repositories and helpers before the
 * constructor body runs, so subclass constructors can already use them.
 */
@Configurable(preConstruction = true)
public abstract class PrimaryGroupImpl<S extends Group.Spec> extends AbstractGroup<PrimaryGroupEntity> implements PrimaryGroup {
  /**
   * Static, so the static ...Body methods below can log through it without an instance.
   */
  protected static final Logger log = LoggerFactory.getLogger(PrimaryGroupImpl.class);


  /**
   * Identifies the remote site: it is used to look up that site's capabilities and is passed to
   * the spec validator on reconfigure.
   */
  protected final UUID destinationSiteUuid;

  @Autowired
  protected PrimaryGroupRepository primaryGroupRepository;

  @Autowired
  private PrimaryGroupExtendedInfoRepository primaryGroupExtendedInfoRepository;

  @Autowired
  private PrimaryGroupTabularInfoRepository primaryGroupTabularInfoRepository;

  @Autowired
  private PrimaryGroupInstanceRepository groupInstanceInfoRepository;

  @Autowired
  private GroupSpecValidator groupSpecValidator;

  @Autowired
  protected VmodlCapabilitiesAdapter vmodlCapsAdapter;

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
   * MANDATORY propagation means Spring rejects the call unless a transaction is already open. A
   * failure on one VM is logged and posted as a ReplicationTagCreationFailedEvent on the local VC,
   * and the loop goes on with the next VM.
   */
  @Transactional(propagation = Propagation.MANDATORY)
  public void createVcVmReplicationTags() {
    List<VirtualMachineEntity> vmEntries = this.getGroupRepository().findVirtualMachinesByGroup(_getRef().getValue());
    for (VirtualMachineEntity vmEntry : vmEntries) {
      try {
        // The local VC view is fetched again for each VM, and once more in the catch block for
        // posting the event.
        vmEntry.applyReplicationTagToVm(this.getLocalVcView(true));
      } catch (Exception e) {
        log.error("Failed to create replication tag on vm "
                + vmEntry.getVcVmMoId(), e);
        ReplicationTagCreationFailedEvent replicationTagCreationFailedEvent =
                new ReplicationTagCreationFailedEvent();
        replicationTagCreationFailedEvent.setManagedObject(vmEntry.getVMRef());
        EventPoster.getInstance().postEvent(this.getLocalVcView(true), replicationTagCreationFailedEvent);
      }
    }
  }

  @Override
  protected PrimaryGroupRepository getGroupRepository() {
    return primaryGroupRepository;
  }

  /**
   * Works only on a group in the error state. A group already resolving returns at once, so a
   * repeated report is ignored, and any other state throws InvalidState. Otherwise the group moves
   * to resolving, and the controller picks a next action that decides the sync type, the
   * resolve-attempt counter and whether an error event is logged.
   */
  @Transactional
  public void onPrimaryReplicationError(Exception error) throws InvalidState {
    try {
      load(primaryGroupRepository);
      log.info("On primary replication error: " + getMoId() + ", error=" + error.getMessage());
      if (Group.State.resolving == ((PrimaryGroupEntity)entity).getGroupState()) {
        log.info("Already resolving error. Replication=" + getMoId() + ", current state="
                + Group.State.resolving);
        return;
      }
      if (!Group.State.error.equals(((PrimaryGroupEntity)entity).getGroupState())) {
        String msg = String.format("Wrong replication group state %s on primary replication error for HBR, " +
                  "moId of the group is %s", ((PrimaryGroupEntity)entity).getGroupState(), getMoId());
        InvalidState ex = new InvalidState();
        ex.setMessage(msg);
        throw ex;
      }
      ((PrimaryGroupEntity)entity).setGroupState(Group.State.resolving);
      // With a null error the stored error message becomes null, so no error event can be logged
      // at the end.
      String originalErrorMessage = null;
      if (error != null) {
        originalErrorMessage = error.getMessage();
      }
      ((PrimaryGroupEntity)entity).setErrorMessage(originalErrorMessage);
      // Every VM is flagged for a complete sync before the next action is chosen, whatever that
      // action turns out to be.
      for (VirtualMachineEntity vmEntity : ((PrimaryGroupEntity)entity).getVirtualMachines()) {
        vmEntity.setHbrCompleteSyncRequired(true);
      }
      VcHbrController vcHbrController =
              new VcHbrController(configService, serverRegistry.getAdminVcGateway());
      // The VcHbrController is built per call from the config service and the admin VC gateway.
      NextActionForError actionForError = vcHbrController.getNextActionForError(error);
      log.info("Next action for error is: " + actionForError.toString());
      boolean errorIsTransient = false;
      // A full sync resets the attempt counter, sets doInSync and reconfigures the HBR filter with
      // the stored server info and LWD encryption flag. errorIsTransient stays false, so an error
      // event follows.
      if (actionForError == NextActionForError.FULL_SYNC) {
        ((PrimaryGroupEntity)entity).setResolveAttempts(0);
        log.info("Reconfiguring HBR filter with sync type=" + SyncType.full);
        ((PrimaryGroupEntity)entity).setDoInSync(true);
        reconfigureHbrFilter(((PrimaryGroupEntity)entity).getHbrServerInfoEntity(),
                ((PrimaryGroupEntity)entity).getLwdEncryption());
      } else {
        // The retry budget comes from configuration and is shared by the RETRY, DELTA_SYNC and
        // IGNORE branches through the entity's resolveAttempts counter.
        int maxAutoRecoverableErrorsRead =
                configService.getConfig(ConfigType.AUTO_RECOVERABLE_ERROR_RETRY_COUNT).intValue();
        if (actionForError == NextActionForError.RETRY) {
          // Within budget, the stored message gets the attempt number as a prefix and the counter
          // goes up. Example: with 2 attempts and a budget of 3 the message starts "2th: Retrying
          // RETRY" and the counter becomes 3. Once the budget is used up nothing changes and the
          // error is treated as not transient.
          if (((PrimaryGroupEntity)entity).getResolveAttempts() < maxAutoRecoverableErrorsRead) {
            String retryErrorMessage = ((PrimaryGroupEntity)entity).getResolveAttempts() + "th" +
                    ": Retrying " + actionForError + " for  error:" + error.getMessage();
            ((PrimaryGroupEntity)entity).setErrorMessage(retryErrorMessage);
            errorIsTransient = true;
            ((PrimaryGroupEntity)entity).setResolveAttempts(((PrimaryGroupEntity)entity).getResolveAttempts() + 1);
          }
        } else if (actionForError == NextActionForError.DELTA_SYNC) {
          // Within budget the filter is reconfigured (logged as delta) and the counter goes up.
          // Once the budget is used up the branch escalates to a full sync.
          if (((PrimaryGroupEntity) entity).getResolveAttempts() < maxAutoRecoverableErrorsRead) {
            String retryErrorMessage = ((PrimaryGroupEntity) entity).getResolveAttempts() + "th" +
                    ": Retrying " + actionForError + " for  error:" + error.getMessage();
            ((PrimaryGroupEntity) entity).setErrorMessage(retryErrorMessage);

            log.info("Reconfiguring HBR filter with sync type=" +
                    SyncType.delta);
            reconfigureHbrFilter(((PrimaryGroupEntity) entity).getHbrServerInfoEntity(),
                    ((PrimaryGroupEntity) entity).getLwdEncryption());
            errorIsTransient = true;
            ((PrimaryGroupEntity) entity).setResolveAttempts(((PrimaryGroupEntity) entity).getResolveAttempts() + 1);
          } else {
            // actionForError is reassigned so the summary log reports FULL_SYNC. errorIsTransient
            // stays false, so this escalation logs an error event.
            actionForError = NextActionForError.FULL_SYNC;
            ((PrimaryGroupEntity) entity).setResolveAttempts(0);
            log.info("Reconfiguring HBR filter with sync type=" + SyncType.full);
            ((PrimaryGroupEntity) entity).setDoInSync(true);
            reconfigureHbrFilter(((PrimaryGroupEntity) entity).getHbrServerInfoEntity(),
                    ((PrimaryGroupEntity) entity).getLwdEncryption());
          }
        } else if (actionForError == NextActionForError.IGNORE) {
          // Always counts as transient. Example: with a budget of 3, the counter goes from 0 to 3
          // over three ignored errors, and the fourth resets it to 0 and reconfigures the filter
          // as a delta sync.
          updateGroupError(error, true);
          errorIsTransient = true;
          if (((PrimaryGroupEntity) entity).getResolveAttempts() >= maxAutoRecoverableErrorsRead) {
            ((PrimaryGroupEntity) entity).setResolveAttempts(0);
            actionForError = NextActionForError.DELTA_SYNC;

            log.info("Reconfiguring HBR filter with sync type=" +
                    SyncType.delta);
            reconfigureHbrFilter(((PrimaryGroupEntity) entity).getHbrServerInfoEntity(),
                    ((PrimaryGroupEntity) entity).getLwdEncryption());
          } else {
            ((PrimaryGroupEntity) entity).setResolveAttempts(((PrimaryGroupEntity) entity).getResolveAttempts() + 1);
          }
        } else if (actionForError == NextActionForError.NONE) {
          ((PrimaryGroupEntity) entity).setResolveAttempts(0);
        } else if (actionForError == NextActionForError.DISALLOW) {
          // DISALLOW aborts the whole handling with a RuntimeException. The rethrow below passes
          // it on, and the group is not marked as updated by onUpdate().
          throw new RuntimeException("Wrong GroupState=" +
                  ((PrimaryGroupEntity) entity).getGroupState());
        } else if (actionForError == NextActionForError.STATE) {
          ((PrimaryGroupEntity) entity).setGroupState(Group.State.paused);
          // STATE first sets the entity to paused and then lets the controller set the group state
          // for the local site through setGroupStateAsEnabled.
          vcHbrController.setGroupStateAsEnabled(_getRef().getValue(), this.entity,
                  GlobalHmsLocator.getLocalSiteUuid().toString(), true, true);
        } else {
          // Any enum value not handled above ends up here and is reported with the group's state
          // and operation.
          throw new RuntimeException("Should never reach here, NextActionForError: " +
                  actionForError + ", GroupState=" + ((PrimaryGroupEntity) entity).getGroupState() +
                  ", GroupOperation=" + ((PrimaryGroupEntity) entity).getGroupOperation());
        }
      }
      log.info("Applying NextActionForError=" + actionForError + " for replication group="
                + getMoId());
      ((PrimaryGroupEntity)entity).updateVersion(log);
      // Only non-transient outcomes that still have an error message produce a PrimaryGroupError
      // entry at ERROR severity, so retried and ignored errors stay quiet.
      if (!errorIsTransient) {
        String errorMessageInternal = ((PrimaryGroupEntity) entity).getErrorMessage();
        if (errorMessageInternal != null) {
          logEntity((PrimaryGroupEntity) entity,
                  ((PrimaryGroupEntity)entity).getErrorMessage(),
                  EventSeverity.ERROR,
                  VmwareEventId.PrimaryGroupError);
        }
      }
      // Runs after the version bump, so listeners see the new version.
      onUpdate();
    } catch (Throwable thrown) {
      // Every throwable, including the declared InvalidState, goes through rethrow$ and the result
      // is thrown.
      throw rethrow$(thrown);
    }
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

      List<VirtualMachineEntity> originalVms = group.entity.getVirtualMachines();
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
      throw rethrow$(thrown);
    }
  }

  /**
   * Immutable holder for reconfigure flags. validateReconfigSpecBody passes
   * validateSimpleSpecSettings and isAdminUser on to the validator.
   */
  static class ReconfigureSettings {
    final boolean internalLocking;
    final boolean isAdminUser;
    final boolean validateSimpleSpecSettings;

    ReconfigureSettings(boolean internalLocking,
                        boolean isAdminUser,
                        boolean validateSimpleSpecSettings) {
      this.internalLocking = internalLocking;
      this.isAdminUser = isAdminUser;
      this.validateSimpleSpecSettings = validateSimpleSpecSettings;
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
      throw rethrow$(thrown);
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
      throw rethrow$(thrown);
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
      List<VirtualMachineEntity> vms = group.entity.getVirtualMachines();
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
      throw rethrow$(thrown);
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
    List<VirtualMachineEntity> vms = group.entity.getVirtualMachines();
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
   * Holds the single spec and VM moId that prepareEnableDataBody builds from the group's first VM,
   * together with the group name and the optimizeReprotect flag.
   */
  private static class EnableReplicationData {
    private final ReplicationConfigSpec vmConfigSpecs;
    private final String vcVmMoIds;
    private final String groupName;
    private final boolean optimizeReprotect;

    public EnableReplicationData(ReplicationConfigSpec vmConfigSpecs,
                                 String vcVmMoIds,
                                 String groupName,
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
}
