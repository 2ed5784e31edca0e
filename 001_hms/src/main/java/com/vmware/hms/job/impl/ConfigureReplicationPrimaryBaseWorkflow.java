/*
 * Runs the primary-site side of configuring a replication group as one task. go() first validates
 * privileges, duplicates, the remote site and the spec, and settles the scale-out setting. It then
 * builds and persists the local group in state inprogress under a lock. After that it creates the
 * remote group, configures replication on the local VM and marks both sides configured. Subclasses
 * supply the spec, the VMs and all remote-site steps through the abstract hooks. Any failure
 * triggers a cleanup that either removes the local group or marks it as a configuration error, and
 * then the original exception is rethrown.
 */
package com.vmware.hms.job.impl;

import com.vmware.hms.app.event.ReplicationConfiguredEvent;
import com.vmware.hms.cfg.ConfigService;
import com.vmware.hms.db.LocksManager;
import com.vmware.hms.db.entities.PrimaryGroupEntity;
import com.vmware.hms.db.entities.PrimaryVirtualMachineEntity;
import com.vmware.hms.db.repository.IssueCalcRequestRepository;
import com.vmware.hms.db.repository.PrimaryGroupRepository;
import com.vmware.hms.db.repository.PrimaryVirtualMachineRepository;
import com.vmware.hms.fault.FaultFactory;
import com.vmware.hms.gateway.vc.VcConstants;
import com.vmware.hms.net.ServerRegistryHms;
import com.vmware.hms.remote.SiteManagerInt;
import com.vmware.hms.replication.PrimaryGroupImpl;
import com.vmware.hms.replication.VersionedGroupStatus;
import com.vmware.hms.replication.utils.ConfigHelper;
import com.vmware.hms.server.GroupFactory;
import com.vmware.hms.task.TaskRunnable;
import com.vmware.hms.util.IdGenerator;
import com.vmware.vim.binding.hms.Group;
import com.vmware.vim.binding.hms.VirtualMachine;
import com.vmware.vim.binding.hms.fault.AlreadyReplicatedVmFault;
import com.vmware.vim.binding.hms.fault.HmsMethodFault;
import com.vmware.vim.binding.hms.remote.HbrServer;
import com.vmware.vim.binding.hms.remote.fault.HmsServerNotRegistered;
import com.vmware.vim.binding.vim.fault.InvalidState;
import com.vmware.vim.binding.vim.fault.ReplicationVmConfigFault;
import com.vmware.vim.binding.vim.vm.ReplicationConfigSpec;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Configurable;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.transaction.annotation.Transactional;

/**
 * Workflow that Configure replications
 *
 * <p><b>Workflow</b></p>
 *
 * <u>Validation</u>
 * <br><ul>
 *   <li>Check the user privileges on the VMs.</li>
 *   <li>Check if VM is already replicated or its replication is being configured concurrently.</li>
 *   <li>Check the remote site and validate the group spec.</li>
 * </ul>
 *
 * <p>
 * <u>Configuration</u>
 * <br><ul>
 *   <li>Create group in database with state inprogress.</li>
 *   <li>Create remote group.</li>
 *   <li>Configure replications on local VMs.</li>
 * </ul>
 *
 * <u>Cleanup</u>
 * <br><ul>
 *   <li>1. Remove/update the entity of the local group. The local group is removed in case it was
 *   persisted but the remote group was not created.</li>
 *   <li>2. Otherwise mark the local group with configuration error, clean up the remote group and
 *   update the local group with the resulting status.</li>
 * </ul>
 *
 */
@Configurable
public abstract class ConfigureReplicationPrimaryBaseWorkflow<S extends Group.Spec> extends TaskRunnable {
   protected static final Logger log = LoggerFactory.getLogger("hms.job");

   @Autowired
   private GroupFactory groupFactory;

   /**
    * Used to hold a lock on the primary group's mo value from just before persistence until go()
    * ends, whether it succeeds or fails.
    */
   @Autowired
   private LocksManager lockManager;

   @Autowired
   private PrimaryGroupRepository primaryGroupRepository;

   @Autowired
   private PrimaryVirtualMachineRepository primaryVirtualMachineRepository;

   /**
    * Each state change of the primary group logs an issue calc request here before the group is
    * persisted.
    */
   @Autowired
   private IssueCalcRequestRepository issueCalcRequestRepository;

   @Autowired
   private ServerRegistryHms serverRegistry;

   @Autowired
   private SiteManagerInt siteManager;

   @Autowired
   private ConfigService hmsConfigService;

   @Autowired
   private ApplicationEventPublisher applicationEventPublisher;

   /**
    * Never null after construction, because the constructor generates an id when none is given.
    */
   protected final String groupMoId;
   /**
    * Not assigned in this class; scaleOutSetup reads and may rewrite its scale-out setting, and
    * enableReplicationOnPrimary treats a null spec as encryption off.
    */
   protected S spec;
   protected final ManagedObjectReference destinationSite;
   /**
    * Starts null and is not assigned in this class; it is passed as is to the failure-path update
    * methods.
    */
   protected UUID destinationSiteUuid;
   protected final boolean useAdminViews;
   /**
    * Set in go() right after the group object is created; while it is null, the failure-path
    * update methods treat the group as never created and do nothing.
    */
   private ManagedObjectReference primaryGroupRef;
   protected final Long primaryGroupInitialVersion;
   protected final Long secondaryGroupInitialVersion;

   // A static list of the VMs, for which the configure replication is already invoked
   private static volatile List<String> configureReplicationInProgressVMs = new ArrayList<String>();
   // A list of the configureReplicationInProgressVMs for the current workflow instance; to be removed
   // once the local group is created in the database or the creation fails
   private final List<String> inProgressVMsCurrentThread = new ArrayList<String>();

   /**
    * Both initial versions may be null; a null secondaryGroupInitialVersion is later persisted as
    * -1 by createPrimaryGroupInDb.
    */
   public ConfigureReplicationPrimaryBaseWorkflow(
         String groupMoId,
         ManagedObjectReference destinationSite,
         boolean useAdminViews,
         Long primaryGroupInitialVersion,
         Long secondaryGroupInitialVersion) {
      this.groupMoId = groupMoId != null ? groupMoId : IdGenerator.getInstance().generateUniqueGroupID();
      this.destinationSite = destinationSite;
      this.useAdminViews = useAdminViews;
      this.primaryGroupInitialVersion = primaryGroupInitialVersion;
      this.secondaryGroupInitialVersion = secondaryGroupInitialVersion;
      this.destinationSiteUuid = null;
   }

   /**
    * The inner try/finally always releases this workflow's in-progress VM marks once the
    * validation and persistence phase ends, whether it succeeded or threw. Concurrent workflows
    * for the same VMs are only blocked until the group exists in the database, where
    * checkVmsAlreadyReplicated finds it instead.
    */
   @Override
   public void go() throws Exception {
      log.info("Configure replication job started with spec: " + getGroupSpec());
      PrimaryGroupImpl primaryGroup = null;
      boolean primaryGroupCreatedInDb = false;
      String lockToken = null;
      try {
         task.setStateRunning();

         log.info("Creating replications for group " + getGroupSpec().getSettings().getName());
         // Stays -1 if persistence is never reached; otherwise it holds the aggregate version
         // returned by the last persist and is handed to the remote calls.
         long currentPrimaryGroupVersion = -1;
         try {
            // Validation phase.
            validateLocalUserPrivileges();
            checkVmsAlreadyReplicated();
            HbrServer.ExtendedInfo remoteHbrServerInfo = checkRemoteSite();
            validateGroupSpec();

            // tune scaleOut in case it is not explicitly provided
            // (either from the group spec or from the target hbr server)
            scaleOutSetup(remoteHbrServerInfo);

            // Create the local group object
            PrimaryGroupEntity entity = buildPrimaryGroupEntity();
            primaryGroup = createPrimaryGroupManagedObject(entity);
            // The ref is kept in a field so that configureLocalSite and the failure-path methods
            // can reload the group by its mo value.
            primaryGroupRef = primaryGroup._getRef();

            // Set up VM encryption for the group
            vmCryptSetup(primaryGroup);

            // Lock the group
            lockToken = lockManager.lock(primaryGroupRef.getValue());

            // From now on the primary group is persisted in state inprogress
            // and even if the flow is interrupted, it will be possible to get the primary
            // group from DB.
            currentPrimaryGroupVersion = createPrimaryGroupInDb(primaryGroup);
            // This flag and isSecondaryGroupCreated() together decide which cleanup branch runs if
            // a later step fails.
            primaryGroupCreatedInDb = true;

            // Reject replications not owned by HMS
            checkForExistingHbrReplications(primaryGroup);
         } finally {
            // Release the in-progress marks of the VMs we are currently working on
            synchronized (configureReplicationInProgressVMs) {
               configureReplicationInProgressVMs.removeAll(inProgressVMsCurrentThread);
            }
         }

         // Create remote group
         createRemoteGroup(primaryGroup, currentPrimaryGroupVersion);
         task.updateProgress(30);

         // Initialize config based on the one from target site
         primaryGroup.syncSourceSiteConfigFromTargetSite(getEventPartitionId());
         task.updateProgress(60);

         // Local site configuration flow - configure replications on the local VMs
         configureLocalSite();
         task.updateProgress(90);

         // Change the configuration state
         currentPrimaryGroupVersion = updatePrimaryConfigured(primaryGroup);
         Group.VersionedStatus newStatusInfo = setRemoteConfigurationState(currentPrimaryGroupVersion);
         primaryGroup.secondaryGroupStatusChanged(new VersionedGroupStatus(newStatusInfo));

         // Disable the modification methods for the vm
         disableSourceVmMethods();

         // Success.
         task.setStateSuccess(primaryGroupRef);
         applicationEventPublisher.publishEvent(
               new ReplicationConfiguredEvent(primaryGroup._getRef().getValue()));
      } catch (Exception ex) {

         log.error("Configure replication failure", ex);
         try {
            // If the group was persisted but the remote group does not exist, removing the local
            // group is enough. In every other case, including failures before persistence, the
            // else branch runs; there, updatePrimaryConfigureFailed returns -1 when no group ref
            // was ever set.
            if (primaryGroupCreatedInDb && !isSecondaryGroupCreated()) {
               // The local group was persisted, but the secondary group was not created. The group
               // can be removed.
               primaryGroup.remove();
            } else {
               // The local group is marked as configuration error.
               long currentPrimaryGroupVersion = updatePrimaryConfigureFailed(destinationSiteUuid, ex);

               // Clean up the secondary group object.
               Group.VersionedStatus overallStatus = safeCleanupSecondaryGroup(ex, currentPrimaryGroupVersion);

               // Update primary with latest overall status.
               updatePrimaryGroupStatusAfterCleanup(destinationSiteUuid, overallStatus);
            }
         } catch (Exception e) {
            // Cleanup errors are only logged, so the exception from the main flow is always the
            // one rethrown below.
            log.error ("Error while cleaning up group.", e);
         }
         throw ex;
      } finally {
         if (lockToken != null) {
            // The lock is released only when it was acquired, that is, when lockToken was
            // assigned.
            lockManager.release(lockToken);
         }
      }
   }

   /**
    * Settles the spec's scale-out flag in three cases. An explicit false is kept. An explicit true
    * fails with IllegalStateException when the helper says scale-out is not possible. A null value
    * stays null when it is possible, so the target site decides, and becomes false when it is not.
    * For example, with null and an impossible mode, the flag ends up false. The target-server
    * alignment runs first, so a given target HBR server always yields an explicit value.
    */
   private void scaleOutSetup(HbrServer.ExtendedInfo remoteHbrServerInfo) {
      scaleOutSetupFromTargetHbrServer(remoteHbrServerInfo);
      Boolean scaleOut = spec.settings.getScaleOut();

      if (Boolean.FALSE.equals(scaleOut)) {
         log.info("{} scaleOut: {}", groupMoId, scaleOut);
         return;
      }

      // Only the first VM of the spec is checked, so this relies on at least one VmSpec being
      // present.
      boolean scaleOutModePossible = ConfigHelper.isScaleOutModePossible(
            siteManager, serverRegistry,
            destinationSiteUuid, getVmSpecVms()[0].getVm(),
            groupMoId, log);

      if (Boolean.TRUE.equals(scaleOut)) {
         // honor caller
         if (scaleOutModePossible) {
            log.info("{} requested scaleOut: {} (OK)", groupMoId, scaleOut);
         } else {
            throw new IllegalStateException("Unable to configure scale-out replication.");
         }
      } else {
         if (scaleOutModePossible) {
            // leave scaleOut null, let the target site decide
            log.info("Configure replication {} : leaving scaleOut=null (to be decided by the target site)", groupMoId);
         } else {
            spec.settings.setScaleOut(false);
            log.info("Configure replication {} : auto-set scaleOut=false", groupMoId);
         }
      }
   }

   /**
    * When the remote server info is known, the scale-out flag is overwritten to match it: a
    * host-based server forces true and an appliance forces false, whatever the caller asked. A
    * conflicting explicit value is logged as a warning but still replaced. A null info leaves the
    * spec untouched.
    */
   private void scaleOutSetupFromTargetHbrServer(HbrServer.ExtendedInfo remoteHbrServerInfo) {
      if (remoteHbrServerInfo == null) {
         return;
      }

      Boolean scaleOut = spec.settings.getScaleOut();
      // a host-based target hbr server means scale-out
      boolean isRemoteHbrHostBased = Boolean.TRUE.equals(remoteHbrServerInfo.getIsHostBased());
      log.info("{}: the specified target hbr server {} is {}", groupMoId,
            spec.getSettings().getTargetHbrServer().getValue(),
            isRemoteHbrHostBased ? "hbrsrvuw" : "appliance");

      // scaleOut is unboxed here, which is safe because the null case is excluded first.
      if (scaleOut != null && scaleOut != isRemoteHbrHostBased) {
         log.warn("{}: Fixing scaleOut setting from {} to {} to match the specified target hbr server",
               groupMoId, scaleOut, isRemoteHbrHostBased);
      }

      spec.settings.setScaleOut(isRemoteHbrHostBased);
   }

   /**
    * Disables the listed VC methods only on the first VM of the spec, tagging the change with the
    * configured extension key so it can be attributed.
    */
   private void disableSourceVmMethods() {
      String sourceHmsId = hmsConfigService.getProperty("hms-extension-key");
      serverRegistry.getAdminVcGateway().getVcAuthorizationService().disableEntityMethods(getVmSpecVms()[0].getVm(),
            VcConstants.DISABLED_METHODS_FOR_REPLICATED_VM, sourceHmsId, "Disabled by HMS");
   }

   /**
    * Create the local group object from the entity
    */
   protected abstract PrimaryGroupImpl createPrimaryGroupManagedObject(
         PrimaryGroupEntity entity) throws Exception;

   /**
    * Set up VM encryption for the local group
    */
   protected abstract void vmCryptSetup(PrimaryGroupImpl<?> primaryGroup) throws Exception;

   /**
    * Build the local group entity
    */
   protected abstract PrimaryGroupEntity buildPrimaryGroupEntity() throws Exception;

   /**
    * Validate the group spec
    */
   protected abstract void validateGroupSpec() throws Exception;

   /**
    * Get the remote site uuid
    */
   protected abstract UUID findRemoteSiteUuid(ManagedObjectReference remoteSite);

   /**
    * Get the remote site and remote HBR server info
    */
   protected abstract HbrServer.ExtendedInfo checkRemoteSite() throws Exception;

   /**
    * Partition id for the events.
    */
   protected abstract String getEventPartitionId();

   /**
    * Whether the remote group was created
    */
   protected abstract boolean isSecondaryGroupCreated();

   /**
    * Update the remote group configuration state.
    */
   protected abstract Group.VersionedStatus setRemoteConfigurationState(long currentPrimaryGroupVersion)
         throws HmsMethodFault;

   /**
    * Accessor for the group spec
    */
   protected abstract Group.Spec getGroupSpec();

   /**
    * Create the remote group object
    */
   protected abstract void createRemoteGroup(PrimaryGroupImpl primaryGroup,
         long currentPrimaryGroupVersion) throws Exception;

   /**
    * Accessor for the vmSpec objects
    */
   protected abstract VirtualMachine.VmSpec[] getVmSpecVms();

   /**
    * Checks are done in the user's VC context, one VM at a time; the first VM that fails the check
    * stops validation through whatever the authorization service throws.
    */
   private void validateLocalUserPrivileges() {
      for (VirtualMachine.VmSpec vmSpec : getVmSpecVms()) {
         // Verify user privilege to access the vm
         serverRegistry.getUserVcGateway().getVcAuthorizationService().verifyVmConfigureReplicationPrivilege(vmSpec
               .getVm());
      }
   }

   /**
    * Cleanup the remote group. If the remote group is marked with error, then try to force remove the
    * object
    */
   protected abstract Group.VersionedStatus safeCleanupSecondaryGroup(Exception ex,
         long currentPrimaryGroupVersion);

   /**
    * Reads the owning group's mo value on a found entity so the lazily loaded group is fetched
    * before the entity is returned, because callers read getPrimaryGroup() afterwards. A null
    * result means the VM is not in any persisted primary group.
    */
   @Transactional (readOnly = true)
   private PrimaryVirtualMachineEntity findVmByVcMoId(String vmMoID) {
      PrimaryVirtualMachineEntity result = primaryVirtualMachineRepository.findVmByVcMoId(vmMoID);
      if (result != null) {
         // Workaround to force fetching of lazy objects
         result.getPrimaryGroup().getMoValue();
      }
      return result;
   }

   /**
    * Holds the shared static list's monitor for the whole loop, so checking and marking a VM
    * happen as one step against other workflows. Each VM is rejected if the database already has
    * it or another workflow has marked it; otherwise it is added to both the shared list and this
    * instance's list. A VM listed twice in the same spec is rejected on its second occurrence,
    * since the first pass already marked it. If a later VM throws, the earlier marks stay in
    * inProgressVMsCurrentThread and are removed by go()'s finally block.
    */
   private void checkVmsAlreadyReplicated() throws AlreadyReplicatedVmFault {
      VirtualMachine.VmSpec[] vmSpecVms = getVmSpecVms();
      // A null VM array skips the check entirely without marking anything.
      if (vmSpecVms == null) {
         return;
      }

      synchronized (configureReplicationInProgressVMs) {
         for (VirtualMachine.VmSpec vm : vmSpecVms) {
            String vmMoID = vm.getVm().getValue();
            PrimaryVirtualMachineEntity replicatedVm = findVmByVcMoId(vmMoID);
            // The name is fetched for every VM but is only used in the concurrent-configuration
            // fault below.
            String vmName = serverRegistry.getAdminVcGateway().getVirtualMachine(vm.getVm()).getName();
            if (replicatedVm != null) {
               // VM is already replicated according to database
               throw new AlreadyReplicatedVmFault(
                     null,
                     getGroupSpec().getSettings().getName(),
                     replicatedVm.getPrimaryGroup().getMoValue(),
                     replicatedVm.getName());
            }

            if (configureReplicationInProgressVMs.contains(vmMoID)) {
               // VM is already replicated according to inprogress list of configuring VMs
               throw new AlreadyReplicatedVmFault(
                     "Concurrent replications configured",
                     getGroupSpec().getSettings().getName(),
                     "GroupId:unassigned",
                     vmName);
            }

            // Mark as processed for the next one.
            configureReplicationInProgressVMs.add(vmMoID);
            inProgressVMsCurrentThread.add(vmMoID);
         }
      }
   }

   /**
    * Check for an existing replication configuration of the replicated VM, which is not owned by HMS.
    */
   private void checkForExistingHbrReplications(PrimaryGroupImpl<?> primaryGroup) throws Exception {
      ManagedObjectReference morVm = primaryGroup.safeGetReplicatedVmRef();
      PrimaryVirtualMachineEntity replicatedVm = findVmByVcMoId(morVm.getValue());
      ReplicationConfigSpec replicationConfigSpec = serverRegistry.getAdminVcGateway().getVmReplicationConfigSpec(morVm);
      if (replicationConfigSpec != null) {
         String vmReplicationId = replicationConfigSpec.getVmReplicationId();
         if (!IdGenerator.isReplicationIdValid(vmReplicationId)) {
            log.warn("Another replication configuration, not owned by HMS is detected for group "
                  + primaryGroup._getRef().getValue() + ". A new replication won't be created.");
            throw new AlreadyReplicatedVmFault(null/*reason*/,
                  primaryGroup.getEntity().getName(),
                  primaryGroup._getRef().getValue() /*alreadyReplicatedGroup*/,
                  replicatedVm.getName());
         }
      }
   }

   /**
    * Persist the group into database. After this block, the localGroup is configured
    * and from now on it is possible even if the task is interrupted to remove the local group.
    */
   @Transactional (rollbackFor = InvalidState.class)
   private long createPrimaryGroupInDb(PrimaryGroupImpl<?> primaryGroup) throws InvalidState {

      primaryGroup.setConfigurationStateAndError(
            Group.CommonInfo.ConfigurationState.inprogress, null);

      final long secondaryGroupVersionToPersist =
            (secondaryGroupInitialVersion == null) ? -1 : secondaryGroupInitialVersion;
      primaryGroup.setInitialGroupStatus(Group.Status.configuring, secondaryGroupVersionToPersist);

      // An issue calc request should be logged to account for the change in status.
      issueCalcRequestRepository.logIssueCalcRequest(primaryGroup._getRef());
      primaryGroup.persist(primaryGroupRepository);

      // The VC replication tags are created after the group is persisted.
      primaryGroup.createVcVmReplicationTags();

      return primaryGroup.getEntity().getAggregateVersion();
   }

   /**
    * Configure replication on the local site.
    */
   private void configureLocalSite() throws Exception {
      log.info("Configure replication on the local site");
      // Load the primary group
      log.info("Load primary group");
      PrimaryGroupImpl<?> primaryGroup =
            (PrimaryGroupImpl<?>)groupFactory.loadPrimaryGroup(primaryGroupRef.getValue());

      // Enable replication on the primary site
      log.info("Enable replication on primary site");
      enableReplicationOnPrimary(primaryGroup, useAdminViews);
   }

   /**
    * A workaround to avoid workflow failure in some cases
    * in which 'Replication already Enabled' unexpectedly happens
    * which will cause replication to be freshly enabled in-the-end
    *
    * @param primaryGroup local group object
    * @param useAdminView using admin or user context
    * @throws Exception in case the replication enabling failed
    */
   protected void enableReplicationOnPrimary(PrimaryGroupImpl primaryGroup, boolean useAdminView) throws Exception {
      // With a null spec, encryption is passed as false; otherwise the spec's value is passed
      // through, which may itself be null.
      Boolean isLwdEncryptionEnabled = spec == null ? Boolean.FALSE : spec.getSettings().getLwdEncryptionEnabled();
      try {
         primaryGroup.enableReplication(useAdminView, isLwdEncryptionEnabled);
         primaryGroup.startVmMonitoring();
      } catch (ReplicationVmConfigFault rvcf) {
         boolean enableSucceeded = false;
         if (ReplicationVmConfigFault.ReasonForFault.replicationAlreadyEnabled.toString().equals(rvcf.getReason())) {
            ManagedObjectReference morVm = primaryGroup.safeGetReplicatedVmRef();
            ReplicationConfigSpec replicationConfigSpec = serverRegistry.getAdminVcGateway().getVmReplicationConfigSpec(morVm);
            if (replicationConfigSpec != null) {
               String vmReplicationId = replicationConfigSpec.getVmReplicationId();
               if (IdGenerator.isReplicationIdValid(vmReplicationId)) {
                  log.warn("Stale replication configuration detected for group "
                        + primaryGroup._getRef().getValue() + ". Will clean up and retry enabling replication.");
                  // Stale replication, disable
                  // use opposite context
                  primaryGroup.disableReplication(!useAdminView);
                  // and try to enable again
                  primaryGroup.enableReplication(useAdminView, isLwdEncryptionEnabled);
                  primaryGroup.startVmMonitoring();
                  enableSucceeded = true;
               } else {
                  log.warn("Trying to enable a replication for a VM, which is already enabled for a replication, which is not owned by HMS: "
                        + primaryGroup._getRef().getValue() + ". The operation will be canceled.");
               }
            }
         }
         if (!enableSucceeded) {
            throw rvcf;
         }
      }
   }


   /**
    * Mark the local group as configured
    */
   @Transactional (rollbackFor = InvalidState.class)
   private long updatePrimaryConfigured(PrimaryGroupImpl<?> primaryGroup) throws InvalidState {
      primaryGroup.load(primaryGroupRepository);
      primaryGroup.setConfigurationStateAndError(
            Group.CommonInfo.ConfigurationState.ok, null);
      issueCalcRequestRepository.logIssueCalcRequest(primaryGroup._getRef());
      primaryGroup.persist(primaryGroupRepository);
      return primaryGroup.getEntity().getAggregateVersion();
   }

   /**
    * Try to change the local group persistent object to Configuration error
    */
   @Transactional (rollbackFor = InvalidState.class)
   private long updatePrimaryConfigureFailed(UUID destinationSiteUuid, Exception error) throws InvalidState {
      if (primaryGroupRef == null) {
         // the primary group was never created, so nothing to update
         return -1;
      }
      PrimaryGroupImpl<?> primaryGroup = PrimaryGroupImpl.create(primaryGroupRef.getValue(), destinationSiteUuid);
      try {
         primaryGroup.load(primaryGroupRepository);
         try {
            primaryGroup.stopVmMonitoring();
         } catch (Exception e) {
            log.warn("Failed to stop vm monitoring for group " + primaryGroup._getRef().getValue(), e);
         }
         // Converts the workflow's exception through FaultFactory before it is stored as the
         // group's configuration error.
         Exception hmsError = FaultFactory.unpackFault(error);
         primaryGroup.setConfigurationStateAndError(Group.CommonInfo.ConfigurationState.error, hmsError);
         issueCalcRequestRepository.logIssueCalcRequest(primaryGroup._getRef());
         primaryGroup.persist(primaryGroupRepository);
         return primaryGroup.getEntity().getAggregateVersion();
      } catch (Exception e) {
         log.error("Failed setting the primary group to configuration state error", e);
         return -1;
      }
   }

   /**
    * Update primary side of the group with the status provided from
    * the secondary side
    */
   @Transactional
   private void updatePrimaryGroupStatusAfterCleanup(UUID destinationSiteUuid, Group.VersionedStatus groupStatus) {
      if (primaryGroupRef == null) {
         // the primary group was never created, so nothing to update
         return;
      }
      PrimaryGroupImpl<?> primaryGroup = PrimaryGroupImpl.create(primaryGroupRef.getValue(), destinationSiteUuid);
      try {
         primaryGroup.secondaryGroupStatusChanged(new VersionedGroupStatus(groupStatus));
      } catch (Exception e) {
         log.error("Failed update the primary group status after cleanup", e);
      }
   }


   /**
    * Get the remote site uuid
    */
   protected UUID getRemoteSiteUuid(ManagedObjectReference remoteSite)
         throws HmsServerNotRegistered {
      UUID result = findRemoteSiteUuid(remoteSite);
      if (result == null) {
         String msg = "Remote HMS server with mo id = " + remoteSite.getValue() + " not found.";
         HmsServerNotRegistered fault = new HmsServerNotRegistered();
         fault.setMessage(msg);
         fault.setAddress("unknown");
         fault.setPort(-2);
         fault.setName("unknown");
         fault.setUuid("unknown");
         throw fault;
      }
      return result;
   }

   /**
    * Loads the group from the repository first so the returned id specs reflect its persisted
    * state.
    */
   @Transactional(readOnly =  true)
   protected Group.IdSpec[] loadIdSpecs(PrimaryGroupImpl primaryGroup) {
      primaryGroup.load(primaryGroupRepository);
      return primaryGroup.getIdSpecs();
   }

   /**
    * Calls the abstract getEventPartitionId(), so the subclass must be able to answer it whenever
    * task info is built.
    */
   @Override
   protected String getTaskInfo() {
      return new StringBuilder(super.getTaskInfo())
            .append("; groupMoId: ").append(groupMoId)
            .append("; destinationSite: ").append(destinationSite)
            .append("; primaryGroupInitialVersion: ").append(primaryGroupInitialVersion)
            .append("; secondaryGroupInitialVersion: ").append(secondaryGroupInitialVersion)
            .append("; useAdminViews: ").append(useAdminViews)
            .append("; eventPartitionId: ").append(getEventPartitionId())
            .toString();
   }
}
