/*
 * Moves a secondary replication group from its current replication server to the server given as
 * `newHbrServer`. `reconfigureGroup` first checks the target in `prepareMoveTo`. It then marks the
 * group as moving in `startMoving`, unconfigures the group on the old server, clears the old
 * server link, and loads the group on the target through its `ReplicationManager`. Finally
 * `setNewHbrServer` records the new server and group id and emits a change event. `stopMoving`
 * runs in a finally block whether the move succeeds, is skipped or fails. Every database step
 * reloads the group entity from the repository so it works on current state between the remote
 * calls, and any failure is unpacked and converted to a fault before it is rethrown.
 */
package com.vmware.hms.replication.reconfigure.hbr;

import com.vmware.hms.HmsException;
import com.vmware.hms.db.entities.HbrServerEntity;
import com.vmware.hms.db.entities.SecondaryGroupEntity;
import com.vmware.hms.db.repository.GroupImageRepository;
import com.vmware.hms.db.repository.HbrServerRepository;
import com.vmware.hms.db.repository.IssueCalcRequestRepository;
import com.vmware.hms.db.repository.SecondaryGroupRepository;
import com.vmware.hms.event.EventService;
import com.vmware.hms.event.group.HbrServerChangedEvent;
import com.vmware.hms.fault.FaultFactory;
import com.vmware.hms.fault.HbrFaultConverter;
import com.vmware.hms.hbr.HbrService;
import com.vmware.hms.net.HbrBrokerService;
import com.vmware.hms.net.HbrServer;
import com.vmware.hms.net.HbrServerView;
import com.vmware.hms.net.ServerRegistryHms;
import com.vmware.hms.remote.RemoteSiteInt;
import com.vmware.hms.remote.SiteManagerImpl;
import com.vmware.hms.replication.DatastoreInfoMap;
import com.vmware.hms.replication.ReplicationMonitor;
import com.vmware.hms.replication.SecondaryGroupImpl;
import com.vmware.hms.replication.capabilities.HbrApplianceConfigurationCapability;
import com.vmware.hms.replication.capabilities.ReplicationCapabilities;
import com.vmware.hms.replication.capabilities.ReplicationCapabilitiesResolver;
import com.vmware.hms.replication.capabilities.ScaleOutModeCapability;
import com.vmware.hms.replication.reconfigure.BaseSecondaryReconfigureWorkflow;
import com.vmware.hms.replication.utils.ConfigHelper;
import com.vmware.hms.replication.utils.GroupStatusCalculator;
import com.vmware.hms.util.HbrTaskMonitor;
import com.vmware.jvsl.util.MoRef;
import com.vmware.jvsl.util.StringUtil;
import com.vmware.vim.binding.hbr.replica.GroupSpec;
import com.vmware.vim.binding.hbr.replica.HostFilePathLocation;
import com.vmware.vim.binding.hbr.replica.Location;
import com.vmware.vim.binding.hbr.replica.ReplicationManager;
import com.vmware.vim.binding.hbr.replica.TaskInfo;
import com.vmware.vim.binding.hms.fault.GroupMoveToDisabledImagesExist;
import com.vmware.vim.binding.hms.fault.HbrServerConfigurationFault;
import com.vmware.vim.binding.hms.fault.HbrServerDisabledFault;
import com.vmware.vim.binding.hms.remote.fault.HmsServerNotRegistered;
import com.vmware.vim.binding.vim.fault.InvalidState;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound;

import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Configurable;
import org.springframework.transaction.annotation.Transactional;

@Configurable
public class SecondaryReconfigureHbrWorkflow extends BaseSecondaryReconfigureWorkflow {
   /**
    * Target server reference. Its value is resolved to an `HbrServerEntity` in both
    * `prepareMoveTo` and `setNewHbrServer`.
    */
   private final ManagedObjectReference newHbrServer;
   /**
    * Passed unchanged into the `HbrServerChangedEvent` that `setNewHbrServer` logs.
    */
   private final String primaryTaskId;
   /**
    * Used together with `timeUnit` only by `lock()`, and only when `internalLocking` is true.
    */
   private final long timeout;
   private final TimeUnit timeUnit;
   /**
    * Optional check on a freshly loaded group entity. Null skips the check. A false result aborts
    * the move before `startMoving`, although `stopMoving` still runs from the finally block.
    */
   private final Predicate<SecondaryGroupEntity> groupFilter;
   /**
    * Sent as the force argument of `loadGroup`, so it only matters on the `useVcFreeFlow` path.
    */
   private final boolean forceLoadGroup;
   private final boolean internalLocking;
   /**
    * When true, a target that is not host-based must be allowed by the pairing's
    * `HbrApplianceConfigurationCapability`.
    */
   private final boolean validateTargetHbr;
   @Autowired
   private ServerRegistryHms serverRegistry;
   @Autowired
   private SecondaryGroupRepository secondaryGroupRepository;
   @Autowired
   private HbrServerRepository hbrServerRepository;
   @Autowired
   private HbrService hbrService;
   @Autowired
   private GroupImageRepository groupImageRepository;
   @Autowired
   private GroupStatusCalculator groupStatusCalculator;
   @Autowired
   private ReplicationMonitor replicationMonitor;
   @Autowired
   private EventService eventService;
   @Autowired
   private HbrBrokerService hbrBrokerService;
   @Autowired
   private IssueCalcRequestRepository issueCalcRequestRepository;
   @Autowired
   private DatastoreInfoMap datastoreInfoMap;
   @Autowired
   private SiteManagerImpl siteManager;
   @Autowired
   private ReplicationCapabilitiesResolver capsResolver;

   public SecondaryReconfigureHbrWorkflow(SecondaryGroupImpl<?, ?> group, ManagedObjectReference newHbrServer,
         String primaryTaskId, long timeout, TimeUnit timeUnit, Predicate<SecondaryGroupEntity> groupFilter,
         boolean forceLoadGroup, boolean internalLocking, boolean validateTargetHbr) {
      super(group, LoggerFactory.getLogger(SecondaryReconfigureHbrWorkflow.class));
      this.newHbrServer = newHbrServer;
      this.primaryTaskId = primaryTaskId;
      this.timeout = timeout;
      this.timeUnit = timeUnit;
      this.groupFilter = groupFilter;
      this.forceLoadGroup = forceLoadGroup;
      this.internalLocking = internalLocking;
      this.validateTargetHbr = validateTargetHbr;
   }

   @Override
   protected void reconfigureGroup() throws Exception {
      // These locals are declared outside the try so the catch block can use them.
      // `stopProcessing` turns true once the new server is recorded, and from then on the
      // configuring mark on the target is not removed.
      String groupName = null;
      UUID newHbrUuid = null;
      boolean stopProcessing = false;
      HbrServer targetHbrServer = null;
      try {
         try {
            // Passing true means a failure to read the remote pairing capabilities falls back to
            // the local site capability instead of yielding false.
            boolean isScaleOutMode = pairingSupportsIncomingScaleOutRepications(true);
            PrepareMoveToResult prepareRes = prepareMoveTo(newHbrServer, isScaleOutMode);
            groupName = prepareRes.getGroupName();

            newHbrUuid = prepareRes.getNewHbrUuid();

            task.updateProgress(5);
            // When the target is the group's current server nothing is moved, and only
            // `stopMoving` runs.
            if (!prepareRes.isSameServer()) {
               if (groupFilter != null) {
                  if (!groupFilter.test(getRefreshedGroupEntity())) {
                     throw new IllegalStateException(String
                           .format("Group '%s' filter validation failed.", group._getRef().getValue()));
                  }
               }
               // Commits the moved flag and captures the old group id, the old server UUID and the
               // `GroupSpec` while the old server link still exists. `resetOldHbrServer` clears
               // that link a few steps later.
               StartMovingResult startMovingRes = startMoving();
               // Monitoring is stopped for the duration of the move and restarted only after a
               // successful load on the target.
               replicationMonitor.stopMonitoring(group._getRef().getValue());
               // The old server UUID is null when the group had no server group id, so a group
               // that was never configured skips the unconfigure step.
               if (startMovingRes.getOldHbrServerUuid() != null) {
                  try {
                     group.unconfigureHbrServer(true, startMovingRes.getOldHbrSrvGroupId(),
                           startMovingRes.getOldHbrServerUuid(), prepareRes.isNewHbrHostBased());
                  } catch (ManagedObjectNotFound monf) {
                     // A not-found error for the old group's own managed object means the group is
                     // already gone on the old server, so the error is ignored. A not-found error
                     // for any other object is rethrown. The rethrow escapes this try, so it is
                     // not caught by the general catch below and it aborts the move.
                     if (!Objects.equals(monf.getObj().getValue(), startMovingRes.getOldHbrSrvGroupId())) {
                        throw monf;
                     }
                     log.info("Ignoring not found error during unconfigure  operation for group managed object id "
                           + startMovingRes.getOldHbrSrvGroupId() + ".");
                  } catch (Exception e) {
                     // Any other unconfigure failure is only logged, and the move continues to the
                     // target.
                     log.warn(
                           "MoveVRS: Could not remove group in old VRS. An orphan group will be left behind and cleaned up if/when the old VRS reconnects",
                           e);
                  }
               }
               task.updateProgress(20);
               // Detaches the group from the old server in the database before the target is
               // loaded.
               resetOldHbrServer();
               task.updateProgress(25);
               targetHbrServer = serverRegistry.getHbrServer(newHbrUuid);
               HbrServerView targetHbrServerView = (HbrServerView) targetHbrServer.getAdminView();
               ReplicationManager rm = targetHbrServerView.getReplicationManager();
               // Marks the group as being configured on the live target server object. The catch
               // block removes this mark on failure, and `setNewHbrServer` turns it into
               // configured on success.
               targetHbrServer.setConfiguringGroup(group._getRef().getValue());
               String taskDescription = "Recover group with ";
               GroupSpec groupSpec = startMovingRes.getGroupConfigSpec();
               ManagedObjectReference groupRef;

               // Use loadGroup API if the unconfigure method is release and the HbrServer destination is hbrsrvuw
               boolean useVcFreeFlow = SecondaryGroupEntity.HbrGroupUnconfigureMethod.RELEASE
                     == group.getEntity().getHbrGroupUnconfigureMethod()
                     && prepareRes.isNewHbrHostBased();
               ManagedObjectReference recoverTask;
               String taskMethodDescription;
               if (useVcFreeFlow) {
                  // Just use the first VM for determining the datastore UUID
                  Location loc = groupSpec.getVms()[0].getVirtualMachineIdent().getLocation();
                  if (!(loc instanceof HostFilePathLocation)) {
                     throw new IllegalStateException("Unable to detect VM datastore UUID, location is of type: "
                           + loc.getClass().getName());
                  }
                  String targetDatastoreUUID = ((HostFilePathLocation) loc).getHostDatastoreUUID();

                  log.debug("hbr.ReplicationManager.loadGroup {} into hbr {} ({}) at datastore {}; force:{}...",
                        groupSpec.getId(), newHbrUuid, targetHbrServer.getName(), targetDatastoreUUID,
                        forceLoadGroup);
                  recoverTask = rm.loadGroup(groupSpec.getId(), targetDatastoreUUID, forceLoadGroup, null);
                  taskMethodDescription = "'loadGroup()' HBR API method.";
               } else {
                  log.debug("hbr.ReplicationManager.loadReplicationGroup {} into hbr {} ({}) ...", groupSpec.getId(),
                        newHbrUuid, targetHbrServer.getName());
                  recoverTask = rm.loadReplicationGroup(groupSpec);
                  taskMethodDescription = "'loadReplicationGroup' HBR API method.";
               }
               // This call hands back the `TaskInfo` itself, so the error state is checked here
               // rather than caught.
               TaskInfo ti = HbrTaskMonitor.waitForCompletingTaskInfo(targetHbrServerView, recoverTask,
                     taskDescription + taskMethodDescription);
               // A failed `loadReplicationGroup` rethrows the task error. A failed `loadGroup` is
               // retried once with `loadReplicationGroup` on the same spec, and that task's result
               // becomes the group reference.
               if (TaskInfo.State.error == ti.getState()) {
                  if (!useVcFreeFlow) {
                     throw ti.getError();
                  }

                  // Try with loadReplicationGroup
                  log.debug("Failed to load group with 'loadGroup()' method, trying with "
                        + "'loadReplicationGroup()' instead.", ti.getError());
                  recoverTask = rm.loadReplicationGroup(groupSpec);
                  groupRef = (ManagedObjectReference) HbrTaskMonitor.waitForHbrTask(targetHbrServerView, recoverTask,
                        taskDescription + "'loadReplicationGroup' HBR API method.");
               } else {
                  // On success the task result is the managed object reference of the group on the
                  // target server.
                  groupRef = (ManagedObjectReference) ti.getResult();
               }
               task.updateProgress(95);

               String newHbrUuidStr = newHbrUuid != null ? newHbrUuid.toString() : null;
               // Records the new server in the database, marks the group as configured on the
               // target and may log the change event.
               this.setNewHbrServer(groupRef.getValue(), newHbrServer, newHbrUuidStr, this.primaryTaskId);
               // From here the catch block must not remove the configuring mark, because the group
               // is now recorded as configured on the target.
               stopProcessing = true;
               replicationMonitor.startMonitoring(group._getRef().getValue());
               // Reads the server that `setNewHbrServer` just stored, so the broker mapping is
               // added only for a host-based target.
               if (group.getEntity().getHbrServer().isHostBased()) {
                  hbrBrokerService.addServerMapping(group.getEntity().getMoValue());
               }
            }
         } finally {
            // Always clears the moved flag and recalculates status. This covers the same-server
            // case, a filter failure and any failure during the move.
            stopMoving();
         }
      } catch (Exception ex) {
         // The configuring mark is undone only if the target server was resolved and the move had
         // not yet been recorded.
         if (!stopProcessing && targetHbrServer != null) {
            targetHbrServer.removeConfiguringGroup(group._getRef().getValue());
         }
         log.error("Error while moving a secondary group " + group._getRef().getValue() + ". Error description: "
               + ex.getMessage(), ex);
         // `groupName` is still null if `prepareMoveTo` failed before returning, and it is passed
         // as such to the HBR fault conversion.
         Exception mappedEx = FaultFactory.unpackFault(ex);
         if (HbrFaultConverter.isHbrFault(mappedEx)) {
            mappedEx = HbrFaultConverter.convertHbrFault(datastoreInfoMap, mappedEx, groupName);
         }
         throw mappedEx;
      }
   }

   /**
    * Reloads the group and runs these checks in order: images exist while an old server is set,
    * target missing, target disabled (only when it differs from the current server), host-based
    * target without access to all target datastores, host-based target without incoming scale-out
    * support, and the appliance capability when `validateTargetHbr` is set. The first failing
    * check throws.
    */
   @Transactional(readOnly = true, rollbackFor = {
         GroupMoveToDisabledImagesExist.class})
   private PrepareMoveToResult prepareMoveTo(ManagedObjectReference newHbrServer, boolean isScaleOutMode)
         throws GroupMoveToDisabledImagesExist, HbrServerDisabledFault, HbrServerConfigurationFault {
      group.load(secondaryGroupRepository);

      HbrServerEntity oldHbrServer = group.getEntity().getHbrServer();
      // The images check applies only when the group currently has a server. A group with no
      // server passes even if images exist.
      if (oldHbrServer != null && hasImages()) {
         GroupMoveToDisabledImagesExist fault = new GroupMoveToDisabledImagesExist();
         fault.setMessage("You cannot move a replication group that has images created.");
         throw fault;
      }

      boolean sameHbrServer;
      HbrServerEntity newHbrServerObj = hbrServerRepository.find(newHbrServer.getValue());
      if (newHbrServerObj == null) {
         throw new ManagedObjectNotFound(newHbrServer);
      }

      String currentHbrServer = oldHbrServer != null ? oldHbrServer.getMoValue() : null;
      sameHbrServer = StringUtil.equalStrings(newHbrServerObj.getMoValue(), currentHbrServer);

      // The disabled check is skipped when re-selecting the current server, so a disabled current
      // server does not block that call.
      if (!sameHbrServer) {
         ConfigHelper.checkHbrDisabledAndThrow(newHbrServerObj, log);
      }

      // The datastore access check runs even when the target is the current server.
      if (newHbrServerObj.isHostBased()
            && !hbrService.checkHbrsrvuwDatastoreAccess(newHbrServerObj, group.getEntity().getTargetDatastores())) {
         HbrServerConfigurationFault fault = createHbrServerConfigurationFault(newHbrServerObj);
         fault.setMessage("Unable to switch to hbrsrvuw [" + newHbrServerObj.getUuid() + "]" + " for replication ["
               + group.getEntity().getName() + "] with id [" + group.getEntity().getMoValue() + "]"
               + " as it has no access to all the target datastores");
         throw fault;
      }

      // Example with a host-based target and a pairing that lacks incoming scale-out support: an
      // old appliance server throws, an old host-based server passes, and no old server passes
      // only when the unconfigure method is RELEASE.
      if (newHbrServerObj.isHostBased() && !isScaleOutMode) {
         if (oldHbrServer != null && !oldHbrServer.isHostBased()) {
            HbrServerConfigurationFault fault = createHbrServerConfigurationFault(newHbrServerObj);
            fault.setMessage("Unable to switch from hbrsrv appliance to hbrsrvuw for replication ["
                  + group.getEntity().getName() + "]" + " with id [" + group.getEntity().getMoValue() + "]"
                  + " as pairing [" + group.getEntity().getSourceSite().getMoValue() + "]"
                  + " does not support incoming scale-out replications");
            throw fault;
         }

         if (oldHbrServer == null) {
            if (group.getEntity().getHbrGroupUnconfigureMethod()
                  != SecondaryGroupEntity.HbrGroupUnconfigureMethod.RELEASE) {
               HbrServerConfigurationFault fault = createHbrServerConfigurationFault(newHbrServerObj);
               fault.setMessage("Unable \u0442\u043e setup hbrsrvuw for replication [" + group.getEntity().getName() + "]"
                     + " with id [" + group.getEntity().getMoValue() + "]" + " as pairing ["
                     + group.getEntity().getSourceSite().getMoValue() + "]"
                     + " does not support incoming scale-out replications");
               throw fault;
            }
         }
      }

      if (validateTargetHbr && !newHbrServerObj.isHostBased()) {
         Boolean hbrApplianceSupported;
         try {
            // Any failure to read the pairing capabilities is wrapped in an
            // `HbrServerConfigurationFault`, keeping the original message and cause.
            hbrApplianceSupported =
                  getPairingCapabilities().capabilityValue(HbrApplianceConfigurationCapability.class);
         } catch (Exception ex) {
            HbrServerConfigurationFault fault = createHbrServerConfigurationFault(newHbrServerObj);
            fault.setMessage(ex.getMessage());
            fault.setFaultCause(ex);

            throw fault;
         }

         if (!hbrApplianceSupported) {
            HbrServerConfigurationFault fault = createHbrServerConfigurationFault(newHbrServerObj);
            fault.setMessage("Unable to switch to HBR appliance [" + newHbrServerObj.getUuid() + "]"
                  + " for replication [" + group.getEntity().getName() + "]" + " with id ["
                  + group.getEntity().getMoValue() + "]"
                  + " as configuring replication to HBR appliance is restricted.");
            throw fault;
         }
      }

      return new PrepareMoveToResult(sameHbrServer, newHbrServerObj.getUuid(), group.getEntity().getName(),
            newHbrServerObj.isHostBased());
   }

   /**
    * Reads `ScaleOutModeCapability` from the pairing and returns its incoming flag. On any
    * exception it logs a warning. It then uses the local site capability when the argument is
    * true, and otherwise returns false.
    */
   private boolean pairingSupportsIncomingScaleOutRepications(boolean ignoreRemoteCapabilitiesFailure) {
      try {
         ScaleOutModeCapability cap = getPairingCapabilities().capability(ScaleOutModeCapability.class);
         return cap.incoming();
      } catch (Exception e) {
         log.warn("FAILED to check pairing " + group.getSourceSiteUuid() + " ScaleOut support"
               + (ignoreRemoteCapabilitiesFailure ? "; will check local site capability" : ""));
         if (ignoreRemoteCapabilitiesFailure) {
            // fall back to the local site capability
            ReplicationCapabilities localCaps = capsResolver.getLocalCapabilities();
            ScaleOutModeCapability cap = localCaps.capability(ScaleOutModeCapability.class);
            return cap.incoming();
         }
      }
      return false;
   }

   /**
    * Resolves the remote site by the group's source site UUID. Throws `HmsServerNotRegistered`
    * when no such site is registered.
    */
   private ReplicationCapabilities getPairingCapabilities() throws HmsServerNotRegistered {
      RemoteSiteInt remSite = siteManager.getRemoteSite(group.getSourceSiteUuid());
      return remSite.getPairingCapabilities();
   }

   /**
    * Builds a fault that identifies the group by name and the server by reference, UUID and name.
    * Callers set the message afterwards.
    */
   private HbrServerConfigurationFault createHbrServerConfigurationFault(HbrServerEntity newHbrServerObj) {
      return new HbrServerConfigurationFault(null, group.getEntity().getName(),
            new MoRef(com.vmware.vim.binding.hms.remote.HbrServer.class, newHbrServerObj.getMoValue()),
            newHbrServerObj.getUuid().toString(), newHbrServerObj.getHbrServerName());
   }

   /**
    * True when the image repository returns any non-null result for the group's managed object id.
    */
   protected boolean hasImages() {
      if (groupImageRepository.findByGroupMoId(group._getRef().getValue()) != null) {
         return true;
      }
      return false;
   }

   /**
    * The returned entity is handed to `groupFilter` outside this method, which is why the VM list
    * is loaded here.
    */
   @Transactional(readOnly = true)
   private SecondaryGroupEntity getRefreshedGroupEntity() {
      group.load(secondaryGroupRepository);
      SecondaryGroupEntity se = group.getEntity();
      List<?> groupVms = se.getVirtualMachines();
      if (groupVms != null) {
         // touch the vms collection so that we will load all group vms now while the session is open
         groupVms.size();
      }
      return se;
   }

   /**
    * Sets the moved flag, recalculates and saves the group status, and queues an issue
    * recalculation for the group. The returned old server UUID is null whenever the old group id
    * is null.
    */
   @Transactional(rollbackFor = {
         HmsException.class})
   private StartMovingResult startMoving() throws HmsException {
      group.load(secondaryGroupRepository);
      SecondaryGroupEntity entity = group.getEntity();
      entity.setMoved(true);

      groupStatusCalculator.calculateAndUpdateGroupStatus(entity);
      secondaryGroupRepository.update(entity);
      issueCalcRequestRepository.logIssueCalcRequest(group._getRef());

      // Get the group configuration before it is unconfigured from the old HBR server
      GroupSpec groupSpec = group.buildGroupConfigSpec();

      String oldHbrSrvGroupId = group.getEntity().getHbrServerGroupId();
      return new StartMovingResult(oldHbrSrvGroupId,
            oldHbrSrvGroupId != null ? group.getEntity().getHbrServer().getUuid() : null, groupSpec);
   }

   /**
    * Clears both the server group id and the server link so the group is detached from the old
    * server.
    */
   @Transactional
   private void resetOldHbrServer() {
      group.load(secondaryGroupRepository);
      group.getEntity().setHbrServerGroupId(null);
      group.getEntity().setHbrServer(null);
   }

   /**
    * Stores the new group id and server, persists them, and marks the group as configured on the
    * live server. Any `InvalidState` rolls back the transaction.
    */
   @Transactional(rollbackFor = {
         InvalidState.class})
   private void setNewHbrServer(String hbrServerGroupId, ManagedObjectReference newHbrServer, String hbrUuid,
         String primaryTaskId) throws InvalidState {
      group.load(secondaryGroupRepository);

      HbrServerEntity newHbrServerObj = hbrServerRepository.find(newHbrServer.getValue());
      boolean wasScaleOutMode = group.getEntity().isScaleOut();
      group.getEntity().setHbrServerGroupId(hbrServerGroupId);
      group.getEntity().setHbrServer(newHbrServerObj);
      boolean isScaleOutMode = group.getEntity().isScaleOut();

      group.updateGroup();

      // `hbrUuid` must be a valid UUID string here, because `UUID.fromString` parses it.
      serverRegistry.getHbrServer(UUID.fromString(hbrUuid)).markGroupAsConfigured(group._getRef().getValue());

      // Example: scale-out before and after gives no event. False before and true after gives an
      // event. False both times also gives an event, because the new state is not scale-out.
      if (!isScaleOutMode || wasScaleOutMode != isScaleOutMode) {
         HbrServerChangedEvent event =
               new HbrServerChangedEvent(group.getEntity().getMoValue(), group.getEntity().updateAggregateVersion(),
                     group.getEntity().getSourceSite().getUuid().toString(),
                     group.getEntity().getEventPartitionId(), hbrUuid, primaryTaskId);
         eventService.logEvent(event);
      }
   }

   /**
    * Reverses `startMoving`: clears the moved flag, recalculates the status, saves the group and
    * queues another issue recalculation.
    */
   @Transactional(rollbackFor = {
         InvalidState.class})
   private void stopMoving() throws InvalidState {
      group.load(secondaryGroupRepository);
      group.getEntity().setMoved(false);
      groupStatusCalculator.calculateAndUpdateGroupStatus(group.getEntity());
      group.updateGroup();
      issueCalcRequestRepository.logIssueCalcRequest(group._getRef());
   }

   /**
    * Locks the group's managed object id with the configured timeout, or returns null without
    * locking when `internalLocking` is false.
    */
   @Override
   protected String lock() {
      return internalLocking
            ? locksManager.lock(group._getRef().getValue(), timeout, timeUnit)
            : null;
   }

   /**
    * Carries what `startMoving` read from the group before it was detached: the old server group
    * id, the old server UUID (null when the id is null) and the group spec.
    */
   static class StartMovingResult {
      private final String oldHbrSrvGroupId;
      private final UUID oldHbrServerUuid;
      private final GroupSpec groupConfigSpec;

      public StartMovingResult(String oldHbrSrvGroupId, UUID oldHbrServerUuid, GroupSpec groupConfigSpec) {
         this.oldHbrSrvGroupId = oldHbrSrvGroupId;
         this.oldHbrServerUuid = oldHbrServerUuid;
         this.groupConfigSpec = groupConfigSpec;
      }

      public String getOldHbrSrvGroupId() {
         return this.oldHbrSrvGroupId;
      }

      public UUID getOldHbrServerUuid() {
         return this.oldHbrServerUuid;
      }

      public GroupSpec getGroupConfigSpec() {
         return this.groupConfigSpec;
      }
   }

   /**
    * Carries the outcome of `prepareMoveTo`: whether the target is the current server, the
    * target's UUID, the group name and whether the target is host-based.
    */
   static class PrepareMoveToResult {
      private final boolean sameServer;
      private final UUID newHbrUuid;
      private final String groupName;
      private final boolean newHbrHostBased;

      public PrepareMoveToResult(boolean sameServer, UUID newHbrUuid, String groupName, boolean newHbrHostBased) {
         this.sameServer = sameServer;
         this.newHbrUuid = newHbrUuid;
         this.groupName = groupName;
         this.newHbrHostBased = newHbrHostBased;
      }

      public boolean isSameServer() {
         return this.sameServer;
      }

      public UUID getNewHbrUuid() {
         return this.newHbrUuid;
      }

      public String getGroupName() {
         return this.groupName;
      }

      public boolean isNewHbrHostBased() {
         return this.newHbrHostBased;
      }
   }
}
