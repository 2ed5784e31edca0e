/*
 * Serves the recovery-site side of group recovery. It reports and sets which recovery solution
 * owns each replica group. It checks the protected site as a recovery source and the local VC
 * inventory as a recovery target, then starts the asynchronous recover-group job. Public
 * operations report results through the given Future, with failures converted by
 * FaultFactory.unpackFault. Target validation runs a fixed chain: group state from the
 * repositories, then host, pool, folder and datacenter checks through the VC user view, then disk,
 * datastore, privilege and VMX-file checks. init must run before any target validation, because
 * checkFolder compares against the VirtualMachine type name that init fills.
 */
package com.vmware.hms;

import com.vmware.hms.db.entities.DiskEntity;
import com.vmware.hms.db.entities.DiskInstanceEntity;
import com.vmware.hms.db.entities.GroupImageEntity;
import com.vmware.hms.db.entities.GroupInstanceEntity;
import com.vmware.hms.db.entities.HbrServerEntity;
import com.vmware.hms.db.entities.HmsServerEntity;
import com.vmware.hms.db.entities.PrimaryGroupEntity;
import com.vmware.hms.db.entities.PrimaryVirtualMachineEntity;
import com.vmware.hms.db.entities.SecondaryGroupEntity;
import com.vmware.hms.db.entities.VirtualMachineEntity;
import com.vmware.hms.db.entities.VirtualMachineInstanceEntity;
import com.vmware.hms.db.repository.GroupImageRepository;
import com.vmware.hms.db.repository.GroupInstanceRepository;
import com.vmware.hms.db.repository.HmsServerRepository;
import com.vmware.hms.db.repository.NetworkMappingRepository;
import com.vmware.hms.db.repository.PrimaryGroupRepository;
import com.vmware.hms.db.repository.SecondaryGroupRepository;
import com.vmware.hms.db.repository.SecondaryVirtualMachineRepository;
import com.vmware.hms.fault.FaultFactory;
import com.vmware.hms.gateway.vc.RegisterVmUtils;
import com.vmware.hms.monitor.host.EnableHostOnHbrHelper;
import com.vmware.hms.net.HbrServerView;
import com.vmware.hms.net.HmsConnectionContext;
import com.vmware.hms.net.HmsServer;
import com.vmware.hms.net.HmsServerView;
import com.vmware.hms.net.impl.hms.ServerViewImpl;
import com.vmware.hms.recovery.PoolInfo;
import com.vmware.hms.recovery.RecoverSpec;
import com.vmware.hms.recovery.RecoveryStateHelper;
import com.vmware.hms.recovery.RecoveryUtils;
import com.vmware.hms.recovery.VcGroupRecoverJob;
import com.vmware.hms.recovery.VmImageEntityWrapper;
import com.vmware.hms.replication.DatastoreInfoMap;
import com.vmware.hms.replication.SecondaryGroupImpl;
import com.vmware.hms.util.DatastoreHelper;
import com.vmware.hms.util.GroupMoRef;
import com.vmware.hms.util.ManagedEntityHelper;
import com.vmware.hms.util.ManagedObjectNameAndReference;
import com.vmware.hms.util.MoRefFactory;
import com.vmware.hms.util.VcTaskMonitor;
import com.vmware.hms.util.aspects.ValidateGroupId;
import com.vmware.hms.vmomifacade.adapters.RecoveryManagerBase;
import com.vmware.hms.vmomifacade.converters.hbr.HbrGroupInstanceToEntityConverter;
import com.vmware.hms.vmomifacade.converters.hms.image.GroupImageEntityToVmodlConverter;
import com.vmware.jvsl.sessions.net.VcConnectionContext;
import com.vmware.jvsl.sessions.net.VcServer;
import com.vmware.jvsl.sessions.net.VcServerView;
import com.vmware.jvsl.util.MoRef;
import com.vmware.jvsl.util.PathHelper;
import com.vmware.jvsl.util.StringUtil;
import com.vmware.vim.binding.hbr.replica.GroupInstanceDataEx;
import com.vmware.vim.binding.hbr.replica.ReplicationGroup;
import com.vmware.vim.binding.hbr.replica.VirtualMachineInstance;
import com.vmware.vim.binding.hms.DatastorePath;
import com.vmware.vim.binding.hms.DiskBacking;
import com.vmware.vim.binding.hms.Group;
import com.vmware.vim.binding.hms.GroupOperationError;
import com.vmware.vim.binding.hms.MoKeyedStringValue;
import com.vmware.vim.binding.hms.RecoveryManager;
import com.vmware.vim.binding.hms.fault.GroupInstanceNotFoundFault;
import com.vmware.vim.binding.hms.fault.GroupNotConfiguredFault;
import com.vmware.vim.binding.hms.fault.HbrServerDisconnectedFault;
import com.vmware.vim.binding.hms.fault.ImageAlreadyExistsFault;
import com.vmware.vim.binding.hms.fault.InvalidGroupState;
import com.vmware.vim.binding.hms.fault.InvalidVmPowerState;
import com.vmware.vim.binding.hms.fault.NotAuthenticated;
import com.vmware.vim.binding.hms.fault.ProtectedSiteNotAvailable;
import com.vmware.vim.binding.hms.fault.VmNotConnectedFault;
import com.vmware.vim.binding.hms.fault.recovery.AlreadyRecoveredFault;
import com.vmware.vim.binding.hms.fault.recovery.CannotExcludeReplicatedDiskFault;
import com.vmware.vim.binding.hms.fault.recovery.ExternalRecoverySolutionFault;
import com.vmware.vim.binding.hms.fault.recovery.HostInMaintenanceModeFault;
import com.vmware.vim.binding.hms.fault.recovery.HostNotConnectedFault;
import com.vmware.vim.binding.hms.fault.recovery.InvalidDiskBackingFault;
import com.vmware.vim.binding.hms.fault.recovery.InvalidHostForPoolFault;
import com.vmware.vim.binding.hms.fault.recovery.NoHostSuitableForRecoveryFault;
import com.vmware.vim.binding.hms.fault.recovery.NoHostsInClusterFault;
import com.vmware.vim.binding.hms.fault.recovery.NoInstanceAvailableFault;
import com.vmware.vim.binding.hms.fault.recovery.NoReadWriteDatastoreAccessFault;
import com.vmware.vim.binding.hms.fault.recovery.NonAutomatedDrsClusterHostRequiredFault;
import com.vmware.vim.binding.hms.fault.recovery.NotVmFolderFault;
import com.vmware.vim.binding.hms.fault.recovery.ReplicationPausedFault;
import com.vmware.vim.binding.hms.fault.recovery.VmxFileAlreadyExistsFault;
import com.vmware.vim.binding.hms.fault.recovery.VmxFileNotAlreadyExistsValidationFault;
import com.vmware.vim.binding.vim.AuthorizationManager;
import com.vmware.vim.binding.vim.ClusterComputeResource;
import com.vmware.vim.binding.vim.ComputeResource;
import com.vmware.vim.binding.vim.Datastore;
import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.Network;
import com.vmware.vim.binding.vim.ResourcePool;
import com.vmware.vim.binding.vim.SearchIndex;
import com.vmware.vim.binding.vim.VirtualDiskManager;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.cluster.ConfigInfoEx;
import com.vmware.vim.binding.vim.cluster.DrsConfigInfo;
import com.vmware.vim.binding.vim.fault.DatacenterMismatch;
import com.vmware.vim.binding.vim.fault.DuplicateName;
import com.vmware.vim.binding.vim.fault.NoPermission;
import com.vmware.vim.binding.vim.host.MountInfo;
import com.vmware.vim.binding.vim.host.RuntimeInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.TypeName;
import com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound;
import com.vmware.vim.binding.vmodl.fault.NotImplemented;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.core.types.VmodlTypeMap;
import com.vmware.vim.vmomi.server.AdapterServer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.persistence.EntityNotFoundException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.transaction.annotation.Transactional;

/**
 * Extends RecoveryManagerBase, which supplies the getServers and getLockManager accessors used to
 * reach VC, HBR and remote HMS views and to lock groups.
 */
public class RecoveryManagerImpl extends RecoveryManagerBase implements RecoveryManager {
   /**
    * Uses a fixed category name rather than the class name, so its output follows that category's
    * logging configuration.
    */
   private static final Logger log = LoggerFactory.getLogger("hms.recovery");

   /*
    * Suffix of the VM config (VMX) file.
    */
   private static final String VMX_CONFIG_FILE_SUFFIX = ".vmx";

   /**
    * Privileges required on VC to register VM and to place VM on specified folder and pool.
    */
   private static final String PRIVILEGE_VM_INVENTORY_REGISTER = "VirtualMachine.Inventory.Register";
   /**
    * Together with the register privilege above, these three are required on the target folder;
    * checkRequiredPrivileges reports every missing one in a single fault.
    */
   private static final String PRIVILEGE_VM_CONFIG_ADD_EXISTING_DISK = "VirtualMachine.Config.AddExistingDisk";
   private static final String PRIVILEGE_VM_CONFIG_ADDREMOVE_DEVICE = "VirtualMachine.Config.AddRemoveDevice";
   private static final String PRIVILEGE_VM_DEVICE_CONNECTION = "VirtualMachine.Interact.DeviceConnection";
   /**
    * Required only on the target resource pool, and only when a pool is given.
    */
   private static final String PRIVILEGE_RESOURCE_ADD_VM_TO_POOL = "Resource.AssignVMToPool";

   /**
    * Each datastore in the recovery set must grant all three of these privileges to the calling
    * session.
    */
   private static final String PRIVILEGE_SYSTEM_READ = "System.Read";
   private static final String PRIVILEGE_DATASTORE_FILE_MANAGEMENT = "Datastore.FileManagement";
   private static final String PRIVILEGE_DATASTORE_BROWSE = "Datastore.Browse";

   /**
    * The only privilege remoteValidateRecoverySource requires on each replicated VM.
    */
   private static final String PRIVILEGE_VM_HBR_MANAGEMENT = "VirtualMachine.Hbr.ReplicaManagement";

   /**
    * Resolves datastore UUIDs to MoRefs within a datacenter, gives parent datacenters, datastore
    * names and per-host mount info for the datastore set and access checks.
    */
   @Autowired
   private DatastoreInfoMap datastoreInfoMap;

   /**
    * Supplies the group-state checks and faults (ongoing recovery, already recovered, external
    * solution, configured) used by updateRecoveredBy and getGroupNameAndCheckGroup.
    */
   @Autowired
   private RecoveryStateHelper recoveryStateHelper;

   /**
    * Runs the recover-group job built in recoverGroup.
    */
   @Autowired
   private HmsTaskManager taskManager;

   @Autowired
   private SecondaryGroupRepository secondaryGroupRepository;

   @Autowired
   private PrimaryGroupRepository primaryGroupRepository;

   @Autowired
   private GroupImageRepository groupImageRepository;

   @Autowired
   private HmsServerRepository hmsServerRepository;

   @Autowired
   private GroupInstanceRepository groupInstanceRepository;

   @Autowired
   private SecondaryVirtualMachineRepository secondaryVirtualMachineRepository;

   /**
    * Turns entity references into local VC MoRefs for NoPermission faults and for replicated VM
    * references.
    */
   @Autowired
   private MoRefFactory moRefFactory;

   @Autowired
   private NetworkMappingRepository netMapRepo;

   /**
    * Resolved lazily, so the server is first touched when a group managed object is looked up by
    * MoId.
    */
   @Autowired @Lazy
   private AdapterServer adapterServer;

   /**
    * The VMODL type name of the VirtualMachine type.
    *
    * @see init() method.
    */
   private TypeName vimVirtualMachineTypeName;

   /**
    * The VMODL type name of the Network type.
    *
    * @see init() method.
    */
   private TypeName vimNetworkTypeName;

   /**
    * Field injection happens after this constructor returns, so no injected field may be used
    * here.
    */
   public RecoveryManagerImpl(ManagedObjectContext ctx) {
      super(ctx);
   }

   /**
    * Prepares the VMODL type names.
    */
   public void init() {

      // The type names are resolved once from the global VMODL type map; checkFolder compares a
      // folder's child type against the VirtualMachine name, so this must run before any target
      // validation.
      VmodlTypeMap vmodlTypeMap = VmodlTypeMap.Factory.getTypeMap();
      this.vimVirtualMachineTypeName = vmodlTypeMap.getVmodlType(VirtualMachine.class).getTypeName();
      this.vimNetworkTypeName = vmodlTypeMap.getVmodlType(Network.class).getTypeName();
   }

   /**
    * Reads each group's recoveredBy tag independently. A failure for one group becomes that
    * entry's fault and does not stop the others, so the result has one entry per input ref, in
    * input order.
    */
   @Override
   @ValidateGroupId
   public void getGroupsRecoverySolution(ManagedObjectReference[] groupRefs, Future<MoKeyedStringValue[]> fRecoveredBy) {

      List<MoKeyedStringValue> groupResults = new ArrayList<>(groupRefs.length);
      for (ManagedObjectReference groupRef : groupRefs) {
         MoKeyedStringValue groupResult = new MoKeyedStringValue();
         // The key is set before the lookup so that failed entries still identify their group.
         groupResult.setKey(groupRef);

         try {
            String recoveredBy = getRecoveredByInternal(groupRef.getValue());
            groupResult.setValue(recoveredBy);
         } catch (Exception ex) {
            log.error("Failed to get recoveredBy tag for group " + groupRef.getValue() + ": " + ex.toString(), ex);
            // The fault is unpacked so the client sees the underlying VMODL fault instead of a
            // wrapper.
            groupResult.setFault(FaultFactory.unpackFault(ex));
         }

         groupResults.add(groupResult);
      }

      // The Future is completed once, after every group has been processed.
      fRecoveredBy.set(groupResults.toArray(new MoKeyedStringValue[groupResults.size()]));
   }

   /**
    * An unknown MoId becomes ManagedObjectNotFound naming the Group MoRef; the caller stores it as
    * that entry's fault.
    */
   @Transactional(readOnly = true)
   private String getRecoveredByInternal(String groupMoId) {

      SecondaryGroupEntity secondaryGroupEntity = secondaryGroupRepository.find(groupMoId);
      if (secondaryGroupEntity == null) {
         ManagedObjectNotFound fault = new ManagedObjectNotFound();
         fault.setObj(new MoRef(Group.class, groupMoId));
         fault.setMessage("Group not found. moId = " + groupMoId);
         throw fault;
      }

      return secondaryGroupEntity.getRecoveredBy();
   }

   /**
    * Applies the tag-change rules. Setting the same value is a no-op, and switching from one
    * non-null solution to another is refused. Otherwise the group must not be mid-recovery, and
    * image checks apply. Example: old "A", new "B" throws ExternalRecoverySolutionFault naming
    * "A". Old "A", new null clears the tag if no recovery is ongoing and, for an uncommitted
    * group, no image exists.
    */
   @Transactional(rollbackFor = {InvalidGroupState.class, ExternalRecoverySolutionFault.class})
   private void updateRecoveredBy(String groupMoId, String recoveredBy)
      throws InvalidGroupState, ExternalRecoverySolutionFault {

      // setGroupsRecoverySolution calls this only after lockSecondaryGroupEntity has returned a
      // token for the same MoId, which rejects an unknown group.
      SecondaryGroupEntity secondaryGroupEntity = secondaryGroupRepository.find(groupMoId);

      String oldRecoveredBy = secondaryGroupEntity.getRecoveredBy();
      // Checked first, so re-applying the current value succeeds even when the state checks below
      // would fail.
      if (StringUtil.equalStrings(oldRecoveredBy, recoveredBy)) {
         // The recovery solution is being set to the value it already had - this is a NOOP.
         return;
      }

      // Both values non-null and different means one solution would replace another's claim; the
      // fault names the current owner.
      if (oldRecoveredBy != null && recoveredBy != null && !oldRecoveredBy.equals(recoveredBy)) {
         throw recoveryStateHelper.createExternalRecoverySolutionFault(groupMoId, oldRecoveredBy);
      }

      // Check that the recovery solution can be changed given the current state of the group.
      recoveryStateHelper.checkOngoingRecovery(secondaryGroupEntity);

      // Clearing the tag checks for an image only on uncommitted groups. Setting a tag
      // additionally requires that the group is not already recovered, and always requires that no
      // image exists.
      if (recoveredBy == null) {
         if (!secondaryGroupEntity.isCommitted()) {
            // Do not check image existence for committed groups.
            checkNoImageExists(new MoRef(Group.class, groupMoId));
         }
      } else {
         recoveryStateHelper.checkAlreadyRecovered(secondaryGroupEntity);
         checkNoImageExists(new MoRef(Group.class, groupMoId));
      }

      // Reached only after every check passed, so any fault above leaves the stored tag unchanged;
      // the change is made on the found entity without an explicit save call.
      secondaryGroupEntity.setRecoveredBy(recoveredBy);
   }

   /**
    * Applies one recoveredBy value to each group in turn, each under its own lock. Every group
    * yields a GroupOperationError whose fault is null on success, so the result matches the input
    * in length and order.
    */
   @Override
   @ValidateGroupId
   public void setGroupsRecoverySolution(
         ManagedObjectReference[] groupRefs,
         String recoveredBy,
         Future<GroupOperationError[]> f) {

      List<GroupOperationError> groupOperationResults = new ArrayList<>(groupRefs.length);
      for (ManagedObjectReference groupRef : groupRefs) {
         Exception fault = null;
         try {
            // Stays null if locking throws, so the finally block releases only a lock that was
            // actually taken.
            String lockToken = null;
            try {
               lockToken = lockSecondaryGroupEntity(groupRef.getValue());
               updateRecoveredBy(groupRef.getValue(), recoveredBy);
            } finally {
               if (lockToken != null) {
                  // Released even when updateRecoveredBy throws, so a refused change never leaves
                  // the group locked.
                  getLockManager().release(lockToken);
               }
            }
         } catch (ManagedObjectNotFound monf) {
            log.error("Failed to set recoveredBy tag for non-existent group " + groupRef.getValue(), monf);
            fault = monf;
         } catch (Exception ex) {
            log.error("Failed to set recoveredBy tag for group " + groupRef.getValue() + ": " + ex.toString(), ex);
            fault = FaultFactory.unpackFault(ex);
         }

         groupOperationResults.add(new GroupOperationError(groupRef, fault));
      }

      f.set(groupOperationResults.toArray(new GroupOperationError[groupOperationResults.size()]));
   }

   /**
    * Locks the group entity through the lock manager, passing 10 minutes as the time argument, and
    * returns the token the caller must release. An EntityNotFoundException from the lookup or the
    * lock is turned into ManagedObjectNotFound for the Group MoRef.
    */
   @Transactional(readOnly = true)
   private String lockSecondaryGroupEntity(String groupMoId) {
      String lockToken = null;
      SecondaryGroupEntity entity = null;
      try {
         entity = secondaryGroupRepository.getReference(groupMoId);
         lockToken = getLockManager().lock(entity, 10L, TimeUnit.MINUTES);
      } catch (EntityNotFoundException ex) {
         ManagedObjectNotFound fault = new ManagedObjectNotFound();
         fault.setObj(new MoRef(Group.class, groupMoId));
         fault.setMessage("Group not found. moId = " + groupMoId);
         throw fault;
      }
      return lockToken;
   }

   /**
    * Any failure of the remote ping becomes ProtectedSiteNotAvailable carrying the remote server's
    * name and UUID, with the unpacked original as the cause.
    */
   private void pingProtectionSite(HmsServer remoteHmsServer, HmsServerView remoteHmsView) throws ProtectedSiteNotAvailable {
      try {
         HmsConnectionContext ctx = (HmsConnectionContext) remoteHmsView.getConnectionContext();
         ctx.getSi().ping();
      } catch (Exception ex) {
         log.debug("Failed to invoke ping method on remote HMS - assume that primary site is gone and the ping "
               + "thread does not know it yet: " + ex, ex);

         ProtectedSiteNotAvailable fault = new ProtectedSiteNotAvailable(
               null,
               remoteHmsServer.getName(),
               remoteHmsServer.getUuid().toString());

         fault.setFaultCause(FaultFactory.unpackFault(ex));
         throw fault;
      }
   }

   /**
    * Loads the group's persistent state first, because isPausedInternal and getEntity read from
    * it; a paused group fails with its name and MoId.
    */
   @Transactional(readOnly = true, rollbackFor = ReplicationPausedFault.class)
   private void checkReplicationNotPaused(SecondaryGroupImpl secondaryGroup)
         throws ReplicationPausedFault {

      secondaryGroup.load(secondaryGroupRepository);

      if (secondaryGroup.isPausedInternal()) {
         ReplicationPausedFault fault = new ReplicationPausedFault(
               null,
               ((SecondaryGroupEntity) secondaryGroup.getEntity()).getName(),
               secondaryGroup._getRef().getValue());

         fault.setMessage("Replication '" + ((SecondaryGroupEntity) secondaryGroup.getEntity()).getName() + "'"
               + "is paused. Synchronization can not be performed.");
         throw fault;
      }
   }

   /**
    * The source-side group precondition; the only check applied is that replication is not paused.
    */
   @Transactional(readOnly = true, rollbackFor = ReplicationPausedFault.class)
   private void validateGroupForRecovery(SecondaryGroupImpl secondaryGroup) throws ReplicationPausedFault {
      checkReplicationNotPaused(secondaryGroup);
   }

   /**
    * Builds the fault from the stored server record, because the live view could not be obtained;
    * with no record for the UUID, the server name is empty.
    */
   @Transactional(readOnly = true)
   private ProtectedSiteNotAvailable prepareProtectedSiteNotAvailableFault(UUID protectedSiteUuid, Exception ex) {

      HmsServerEntity hmsServerEntity = hmsServerRepository.findByUUID(protectedSiteUuid);
      ProtectedSiteNotAvailable fault = new ProtectedSiteNotAvailable(null,
                                                                      hmsServerEntity != null ? hmsServerEntity.getServerName() : "",
                                                                      protectedSiteUuid.toString());
      fault.setFaultCause(FaultFactory.unpackFault(ex));
      return fault;
   }

   /**
    * Verifies from the recovery site that the protected site can act as recovery source. The group
    * must exist locally, and a user view of the remote HMS must be obtainable and connected. A
    * ping must succeed, local replication must not be paused, and then the remote recovery manager
    * validates the group on its side. Any failure completes the Future exceptionally.
    */
   @Override
   @ValidateGroupId
   public void validateRecoverySource(ManagedObjectReference groupRef, Future<Void> f) {

      try {
         // The live managed object is needed for the source site UUID and for load.
         SecondaryGroupImpl secondaryGroup = (SecondaryGroupImpl) adapterServer.lookupManagedObject(groupRef.getValue());
         if (secondaryGroup == null) {
            throw new ManagedObjectNotFound(groupRef);
         }

         HmsServer remoteHmsServer = getServers().getHmsServer(secondaryGroup.getSourceSiteUuid());

         HmsServerView remoteHmsView;
         try {
            remoteHmsView = remoteHmsServer.getUserView();
         } catch (NotAuthenticated ex) {
            throw ex;
         } catch (Exception ex) {
            log.debug("Failed to get view to the primary site - assume that it is gone: " + ex, ex);
            ProtectedSiteNotAvailable fault = prepareProtectedSiteNotAvailableFault(secondaryGroup.getSourceSiteUuid(),
                  ex);
            throw fault;
         }

         // A view can exist while disconnected; that case gets the same fault, but without a
         // cause.
         if (!((ServerViewImpl) remoteHmsView).isConnected()) {
            throw new ProtectedSiteNotAvailable(
                  null,
                  remoteHmsServer.getName(),
                  remoteHmsServer.getUuid().toString());

         }

         // Check if remote HMS is reachable
         pingProtectionSite(remoteHmsServer, remoteHmsView);
         // Runs after the reachability checks, so an unreachable site is reported before a paused
         // replication.
         validateGroupForRecovery(secondaryGroup);

         // Stub for the remote recovery manager, addressed by the MoRef published in the remote
         // connection's service content.
         RecoveryManager remoteRecoveryManager = remoteHmsView.createStub(
               RecoveryManager.class,
               ((HmsConnectionContext) remoteHmsView.getConnectionContext()).getSic().getRecoveryManager());

         // The local group ref is translated with GroupMoRef.toRemoteRef before the call, because
         // the remote side identifies the group by its own reference.
         remoteRecoveryManager.remoteValidateRecoverySource(GroupMoRef.toRemoteRef(groupRef));

         f.set();
      } catch (Exception ex) {
         log.error("Failed to validate recovery source for replica group " + groupRef.getValue() + ": " + ex, ex);
         f.setException(FaultFactory.unpackFault(ex));
      }
   }

   /**
    * Picks the instance to recover. A null instance ID means the latest instance of the group, and
    * having none gives NoInstanceAvailableFault. A given ID must match an instance of this group,
    * else GroupInstanceNotFoundFault. groupName is used only in fault messages.
    */
   public GroupInstanceEntity selectGroupInstance(String groupName, String groupMoId, String groupInstanceId)
         throws NoInstanceAvailableFault, GroupInstanceNotFoundFault {

      GroupInstanceEntity groupInstanceEntity;
      if (groupInstanceId == null) {
         groupInstanceEntity = groupInstanceRepository.getLatestGroupInstance(groupMoId);

         if (groupInstanceEntity == null) {
            NoInstanceAvailableFault fault = new NoInstanceAvailableFault(null, groupName, groupMoId);
            fault.setMessage("No instance available yet for replication '" + groupName + "' ('"
                  + groupMoId + "').");
            throw fault;
         }
      } else {
         groupInstanceEntity = groupInstanceRepository.findById(groupMoId, groupInstanceId);
         if (groupInstanceEntity == null) {
            GroupInstanceNotFoundFault fault = new GroupInstanceNotFoundFault();
            fault.setMessage("Group instance " + groupInstanceId + " not found for replication '" + groupName + "' ('"
                  + groupMoId + "').");
            throw fault;
         }
      }

      return groupInstanceEntity;
   }

   /**
    * Builds the target VMX path from the first VM of the loaded group: its config-files datastore
    * and folder plus the given file name. Example: datastore moid ds-1, path vm1 and file vm1.vmx
    * yield a DatastorePath for vm1.vmx in folder vm1 on ds-1. Returns null when the group has no
    * VMs.
    */
   @Transactional(readOnly = true)
   private DatastorePath getVmxFileDatastorePath(SecondaryGroupImpl secondaryGroup,
                                                      String vmVmxConfigFile) {

      DatastorePath result = null;

      secondaryGroup.load(secondaryGroupRepository);

      if (!secondaryGroup.getVmEntities().isEmpty()) {
         VirtualMachineEntity vmEntity = (VirtualMachineEntity) secondaryGroup.getVmEntities().get(0);

         result = new DatastorePath(
               new MoRef(Datastore.class, vmEntity.getConfigFilesDatastoreMoid()),
               vmEntity.getConfigFilesPath(),
               vmVmxConfigFile);
      }

      return result;
   }

   /**
    * Checks if the VMX file to be generated during recovery does not already exist at the target.
    */
   private void checkVmxFilesNotAlreadyExist(VcServerView vcView, SecondaryGroupImpl secondaryGroup,
                                             GroupInstanceEntity groupInstanceEntity, ManagedObjectReference dataCenterRef)
            throws VmxFileAlreadyExistsFault, VmxFileNotAlreadyExistsValidationFault,
            InterruptedException, ExecutionException {

      String vmVmxConfigFile = null;
      List<VirtualMachineInstanceEntity> vms = groupInstanceEntity.getVms();
      // Only the first VM of the instance is checked, and an instance without VMs skips the check
      // entirely.
      if (vms != null && !vms.isEmpty()) {
         VirtualMachineInstanceEntity vm = vms.get(0);

         vmVmxConfigFile = getVmxConfigFile(vm);

         DatastorePath vmxPath = getVmxFileDatastorePath(secondaryGroup, vmVmxConfigFile);

         // An existing image of the group with the same VMX path is accepted. Otherwise the VMX file must not
         // exist at the target; if this cannot be verified, the recovery must not proceed, as files of another
         // VM might get overwritten.
         if (!checkVmxInExistingImage(secondaryGroup._getRef().getValue(), vmxPath, dataCenterRef)) {
            checkVmxFileNotAlreadyExists(vcView, vmxPath);
         }
      }
   }

   /**
    * Returns true only when the group already has an image whose VMX matches this path in the
    * given datacenter; with no image it returns false, so the caller checks the file itself.
    */
   private boolean checkVmxInExistingImage(String groupMoId, DatastorePath vmxPath, ManagedObjectReference dataCenterRef) {
      GroupImageEntity image = groupImageRepository.findByGroupMoId(groupMoId);
      if (image != null) {
         VmImageEntityWrapper imageWrapper = new VmImageEntityWrapper(image);
         return imageWrapper.isSameVmx(vmxPath, dataCenterRef);
      }
      return false;
   }

   /**
    * Separates two outcomes. A found file gives VmxFileAlreadyExistsFault with the formatted path.
    * A failure of the check itself gives VmxFileNotAlreadyExistsValidationFault with the unpacked
    * cause. Either one stops validation.
    */
   private void checkVmxFileNotAlreadyExists(VcServerView vcView, DatastorePath vmxFilePath)
            throws VmxFileAlreadyExistsFault, VmxFileNotAlreadyExistsValidationFault {

      try {
         if (DatastoreHelper.checkFileInfoExists(vcView, vmxFilePath)) {

            // The datastore path is formatted only for the fault field and message.
            String filePath = PathHelper.formatDatastorePath(
                  ((VcConnectionContext) vcView.getConnectionContext()).getVmomiClient(),
                  vmxFilePath.getDatastore(),
                  vmxFilePath.getPath(),
                  vmxFilePath.getFileName());
            VmxFileAlreadyExistsFault fault = new VmxFileAlreadyExistsFault(null, filePath);
            fault.setMessage("The config file '" + filePath + "' already exists.");
            throw fault;
         }
      } catch (VmxFileAlreadyExistsFault ex) {
         // Must rethrow and not execute the handler from the catch (Exception ex) below
         throw ex;
      } catch (Exception ex) {
         String message = "Cannot verify that config file '" + vmxFilePath.getFileName()
               + "' does not already exist at recovery target.";
         log.warn(message, ex);

         // Unpacking keeps the underlying VC fault visible to the client as the cause.
         Exception cause = FaultFactory.unpackFault(ex);

         VmxFileNotAlreadyExistsValidationFault fault =
            new VmxFileNotAlreadyExistsValidationFault(null, vmxFilePath.getFileName());
         fault.setMessage(message);
         fault.setFaultCause(cause);
         throw fault;
      }
   }

   /**
    * Tries to get a path of a VM configuration (VMX) file.
    *
    * @param vm
    *           the VM.
    * @return a path of a VM configuration file, <code>null</code> if no VM configuration file found.
    */
   private String getVmxConfigFile(VirtualMachineInstanceEntity vm) {
      // Returns the first config file ending in .vmx, in list order. String.endsWith is
      // case-sensitive, so a name ending in .VMX does not match.
      for (String configFile : vm.getConfigFiles()) {
         if (configFile.endsWith(VMX_CONFIG_FILE_SUFFIX)) {
            return configFile;
         }
      }

      return null;
   }

   /**
    * Returns the host's display name for later faults, or null when no host was given, which
    * callers treat as no explicit placement. The connection state is tested before maintenance
    * mode, so a disconnected host in maintenance mode reports only HostNotConnectedFault.
    */
   private String checkHostState(VcServerView vcView, ManagedObjectReference hostRef)
         throws HostNotConnectedFault, HostInMaintenanceModeFault {

      if (hostRef == null) {
         return null;
      }

      HostSystem host = vcView.createStub(HostSystem.class, hostRef);

      String hostName = host.getName();

      RuntimeInfo runtimeInfo = host.getRuntime();
      if (!HostSystem.ConnectionState.connected.equals(runtimeInfo.getConnectionState())) {
         HostNotConnectedFault fault = new HostNotConnectedFault(
               null,
               hostRef,
               hostName,
               runtimeInfo.getConnectionState());
         fault.setMessage("Host '" + hostName + "' is not connected.");
         throw fault;
      }
      if (runtimeInfo.isInMaintenanceMode()) {
         HostInMaintenanceModeFault fault = new HostInMaintenanceModeFault(null, hostRef, hostName);
         fault.setMessage("Host '" + hostName + "' is in maintenance mode.");
         throw fault;
      }

      return hostName;
   }

   /**
    * Checks if there is no image for this group
    * @param groupRef - the group
    * @throws ImageAlreadyExistsFault
    */
   private void checkNoImageExists(ManagedObjectReference groupRef) throws ImageAlreadyExistsFault {
      // Any image stored for the group MoId fails the check. The fault carries that image
      // converted to VMODL, so the client can see which image blocks the operation.
      GroupImageEntity image = groupImageRepository.findByGroupMoId(groupRef.getValue());
      if (image != null) {
         ImageAlreadyExistsFault imageFault = new ImageAlreadyExistsFault();
         imageFault.setGroup(groupRef);
         imageFault.setImage(GroupImageEntityToVmodlConverter.toVmodl(image));
         String msg = "Can not create image for group with MOID: '" + groupRef.getValue()
               + "' because another image exist";
         log.warn(msg);
         imageFault.setMessage(msg);
         throw imageFault;
      }
   }

   /**
    * Performs basic sanity checks on the group and returns the replication name.
    *
    * @param secondaryGroup
    *           the group.
    *
    * @return the name of the replication.
    *
    * @throws ExternalRecoverySolutionFault
    *            if a recovery solution is already associated with the group.
    * @throws AlreadyRecoveredFault
    *            if the group is already recovered.
    * @throws GroupNotConfiguredFault
    *            if the group is not configured for recovery.
    * @throws HbrServerDisconnectedFault
    *            if the VR Server of the group is disconnected.
    */
   @Transactional(
         readOnly = true,
         rollbackFor = {
               ExternalRecoverySolutionFault.class,
               AlreadyRecoveredFault.class,
               GroupNotConfiguredFault.class,
               ImageAlreadyExistsFault.class
         })
   private String getGroupNameAndCheckGroup(SecondaryGroupImpl secondaryGroup)
         throws ExternalRecoverySolutionFault, AlreadyRecoveredFault, GroupNotConfiguredFault,
         ImageAlreadyExistsFault, HbrServerDisconnectedFault {

      // Loading refreshes the entity whose name and VR Server are read below.
      secondaryGroup.load(secondaryGroupRepository);
      SecondaryGroupEntity secondaryGroupEntity = (SecondaryGroupEntity) secondaryGroup.getEntity();
      String groupName = secondaryGroupEntity.getName();

      // check if the HBR connection of the secondary group is OK
      HbrServerEntity hbrServer = secondaryGroupEntity.getHbrServer();
      // Checked before the state helpers, so a disconnected VR Server is reported even when the
      // group would also fail those checks.
      if (!hbrServer.isConnected()) {
         String msg = "The specified VR Server '" + hbrServer.getHbrServerName() + "' for secondary group '"
                     + groupName + "' is disconnected.";
         log.error(msg);
               HbrServerDisconnectedFault fault = new HbrServerDisconnectedFault(
                     null,
                     hbrServer.getServerAddress(),
                     hbrServer.getServerPort(),
                     hbrServer.getServerName(),
                     hbrServer.getUuid().toString());
               fault.setMessage(msg);
         throw fault;
      }

      // The order decides which fault is reported: an external recovery solution wins over
      // already-recovered, which wins over not-configured.
      recoveryStateHelper.checkExternalRecoverySolution(secondaryGroupEntity);
      recoveryStateHelper.checkAlreadyRecovered(secondaryGroupEntity);
      recoveryStateHelper.checkConfigured(secondaryGroupEntity);

      return groupName;
   }

   /**
    * Matches hosts by MoRef value only, ignoring the type. A null host list behaves like an empty
    * one, so the check fails.
    */
   private void checkHostMemberOfPoolHosts(ManagedObjectReference hostRef, String hostName,
         ManagedObjectReference poolRef, ManagedObjectReference[] poolHosts) throws InvalidHostForPoolFault {

      // Check if the host belongs to the pool hosts
      boolean hostFound = false;
      if (poolHosts != null) {
         for (ManagedObjectReference poolHostRef : poolHosts) {
            if (poolHostRef.getValue().equals(hostRef.getValue())) {
               hostFound = true;
               break;
            }
         }
      }

      if (!hostFound) {
         InvalidHostForPoolFault fault = new InvalidHostForPoolFault(null, poolRef, hostRef, hostName);
         fault.setMessage("Host '" + hostName + "' is not part of the compute resource "
               + "of the given pool.");
         throw fault;
      }
   }

   /*
    * Checks if DRS is enabled and is in other than manual mode.
    */
   private boolean isAutomatedDrsEnabled(ClusterComputeResource cluster) {

      // The configuration is read in its extended form, which carries the DRS settings. Enabled is
      // compared through Boolean.TRUE, so a null flag counts as disabled. Example: enabled with
      // partiallyAutomated gives true; enabled with manual, or a null enabled flag, gives false.
      ComputeResource.ConfigInfo configInfo = cluster.getConfigurationEx();
      ConfigInfoEx configInfoEx = (ConfigInfoEx) configInfo;
      DrsConfigInfo drsConfigInfo = configInfoEx.getDrsConfig();

      if (Boolean.TRUE.equals(drsConfigInfo.getEnabled()) &&
            !DrsConfigInfo.DrsBehavior.manual.equals(drsConfigInfo.getDefaultVmBehavior())) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Checks the pool state if the pool MoRef is specified.
    *
    * @param vcView
    *           the VC server view.
    * @param poolRef
    *           pool moref to check.
    * @param hostRef
    *           host on which the VM should be placed.
    * @param hostName
    *           display name of the host.
    * @return information collected about the pool, <code>null</code> if no pool is specified.
    * @throws InvalidHostForPoolFault
    *            if pool does not contain givem host.
    * @throws NoHostsInClusterFault
    *            if the target cluster does not contain any hosts.
    * @throws NonAutomatedDrsClusterHostRequiredFault
    *            if the target cluster is not DRS enabled or in manual mode and no host was specified for placement.
    */
   private PoolInfo checkPool(VcServerView vcView, ManagedObjectReference poolRef, ManagedObjectReference hostRef,
         String hostName)
               throws InvalidHostForPoolFault, NoHostsInClusterFault, NonAutomatedDrsClusterHostRequiredFault {
      // With no pool there are no pool constraints; the placement checks later rely on hostRef
      // alone.
      if (poolRef == null) {
         return null;
      }

      // The pool's owner type decides whether a cluster or a standalone compute resource stub is
      // made; only the cluster form is checked for DRS below.
      ResourcePool resourcePool = (ResourcePool) vcView.createStub(ResourcePool.class, poolRef);
      ManagedObjectReference computeResourceRef = resourcePool.getOwner();
      ComputeResource computeResource = null;

      if (MoRef.getVmodlTypeName(ClusterComputeResource.class).equals(computeResourceRef.getType())) {
         computeResource = (ComputeResource) vcView.createStub(ClusterComputeResource.class, computeResourceRef);
      } else {
         computeResource = (ComputeResource) vcView.createStub(ComputeResource.class, computeResourceRef);
      }

      String clusterName = computeResource.getName();
      ManagedObjectReference[] poolHosts = computeResource.getHost();

      // PoolInfo is returned only when at least one host exists, which lets validateRecoveryTarget
      // read getHosts()[0] and lets checkAtLeastOneSuitableHost rely on a non-empty host list.
      PoolInfo poolInfo = new PoolInfo(computeResource, clusterName, poolHosts);
      if (poolHosts == null || poolHosts.length == 0) {
         NoHostsInClusterFault fault = new NoHostsInClusterFault(
               null,
               poolRef,
               new MoRef(ClusterComputeResource.class, computeResourceRef.getValue()),
               clusterName);
         fault.setMessage("Cluster '" + clusterName + "' contains no hosts.");
         throw fault;
      }

      // An explicit host must be one of the pool owner's hosts.
      if (hostRef != null) {
         checkHostMemberOfPoolHosts(hostRef, hostName, poolRef, poolInfo.getHosts());
      }

      // If the host is not specified, the pool's cluster must have DRS enabled in other than manual mode.
      if (poolInfo.getComputeResource() instanceof ClusterComputeResource
            && hostRef == null && !isAutomatedDrsEnabled((ClusterComputeResource) poolInfo.getComputeResource())) {
         // Without an explicit host, only a cluster with automated DRS can place the VM; a
         // standalone compute resource never reaches this fault, because the instanceof test
         // excludes it.
         NonAutomatedDrsClusterHostRequiredFault fault = new NonAutomatedDrsClusterHostRequiredFault(
               null,
               poolRef,
               poolInfo.getComputeResource()._getRef(),
               poolInfo.getClusterName());
         fault.setMessage("Cluster '" + poolInfo.getClusterName() + "' is not DRS enabled or is in manual mode"
               + " - host must be specified.");
         throw fault;
      }

      return poolInfo;
   }

   /**
    * The target folder must hold VMs and must have no child named like any VM of the group; the
    * first clash throws DuplicateName with the existing child's reference. A null folder skips
    * both checks.
    */
   private void checkFolder(VcServerView vcView, ManagedObjectReference folderRef, Set<String> vmNames)
         throws NotVmFolderFault, DuplicateName, InterruptedException, ExecutionException {

      if (folderRef == null) {
         return;
      }

      if (!RegisterVmUtils.isFolderOfType(vcView, folderRef, vimVirtualMachineTypeName)) {
         NotVmFolderFault fault = new NotVmFolderFault(null, folderRef);
         fault.setMessage("Invalid folder type - not for virtual machines.");
         throw fault;
      }

      // SearchIndex.findChild looks only at direct children of the folder, matching the exact
      // name, and returns null when none exists.
      SearchIndex searchIndex = vcView.<SearchIndex> createStub(SearchIndex.class,
            ((VcConnectionContext) vcView.getConnectionContext()).getSic().getSearchIndex());

      for (String vmName : vmNames) {
         ManagedObjectReference childRef = searchIndex.findChild(folderRef, vmName);
         if (childRef != null) {
            throw new DuplicateName(vmName, childRef);
         }
      }
   }

   /**
    * Resolves the datacenter of each non-null argument in folder, pool, host order. The first one
    * resolved becomes the expected datacenter, and later mismatches are collected. Example: folder
    * in dc-1, pool in dc-2 and host in dc-1 give one mismatch, for the pool, with dc-1 expected.
    * Returns the common datacenter, or null when all three are null.
    */
   public static ManagedObjectReference checkSameDatacenter(VcServerView vcView, ManagedObjectReference folderRef,
                                           ManagedObjectReference poolRef, ManagedObjectReference hostRef) throws DatacenterMismatch,
         HmsException, ExecutionException, InterruptedException {

      List<DatacenterMismatch.Argument> invalidArguments = new ArrayList<>(3);

      ManagedObjectReference expectedDatacenter = null;

      for (ManagedObjectReference entityRef : new ManagedObjectReference[] { folderRef, poolRef, hostRef }) {
         if (entityRef != null) {
            ManagedObjectReference datacenterRef = ManagedEntityHelper.getDatacenter(vcView, entityRef);
            if (expectedDatacenter == null) {
               expectedDatacenter = datacenterRef;
            } else if (!expectedDatacenter.equals(datacenterRef)) {
               invalidArguments.add(new DatacenterMismatch.Argument(entityRef, datacenterRef));
            }
         }
      }

      if (!invalidArguments.isEmpty()) {
         DatacenterMismatch fault = new DatacenterMismatch(
               invalidArguments.toArray(new DatacenterMismatch.Argument[0]),
               expectedDatacenter);

         throw fault;
      }

      return expectedDatacenter;
   }

   /**
    * Checks if all provided objects exist in the same Datacenter. Does nothing if the Folder or the Datastores are
    * not specified.
    *
    * @param vcView
    *           the VC server view.
    * @param folderRef
    *           the Folder to check. Can be <code>null</code>.
    * @param datastoreRefs
    *           the Datastores to check. Can be <code>null</code>.
    * @throws DatacenterMismatch
    *            if the objects are not in the same Datacenter.
    * @throws HmsException
    *            if objects cannot be found.
    * @throws ExecutionException
    *            if there was a problem reading ancestry.
    * @throws InterruptedException
    *            on cancellation.
    */
   private void checkSameDatacenter(VcServerView vcView, ManagedObjectReference folderRef,
            ManagedObjectReference[] datastoreRefs)
            throws DatacenterMismatch, HmsException,
                   ExecutionException, InterruptedException {

      // Datastores are compared only against the folder's datacenter, so without a folder nothing
      // is checked even when datastores are given.
      if (folderRef == null || datastoreRefs == null || datastoreRefs.length == 0) {
         return;
      }

      ManagedObjectReference expectedDatacenter = ManagedEntityHelper.getDatacenter(vcView, folderRef);

      List<DatacenterMismatch.Argument> invalidArguments = new ArrayList<DatacenterMismatch.Argument>();

      for (ManagedObjectReference datastoreRef : datastoreRefs) {
         ManagedObjectReference datacenterRef = ManagedEntityHelper.getDatacenter(vcView, datastoreRef);
         if (!expectedDatacenter.equals(datacenterRef)) {
            invalidArguments.add(new DatacenterMismatch.Argument(datastoreRef, datacenterRef));
         }
      }

      if (!invalidArguments.isEmpty()) {
         DatacenterMismatch fault = new DatacenterMismatch(
               invalidArguments.toArray(new DatacenterMismatch.Argument[0]),
               expectedDatacenter);

         throw fault;
      }
   }

   /**
    * Checks if all excluded disk backings are not replicated.
    *
    * @param secondaryGroup
    *           the persistent secondary group instance.
    * @param excludedDiskBackings
    *           disk backings to check.
    * @throws CannotExcludeReplicatedDiskFault
    *            if at least one disk backing is replicated.
    * @throws ExecutionException
    * @throws InterruptedException
    */
   @Transactional(readOnly = true)
   private void checkNotExcludingReplicatedDisks(SecondaryGroupImpl secondaryGroup,
         DiskBacking[] excludedDiskBackings)
            throws CannotExcludeReplicatedDiskFault, InterruptedException, ExecutionException  {

      // Loads the group first so the VM and disk entities are current.
      secondaryGroup.load(secondaryGroupRepository);
      List<VirtualMachineEntity> vms = secondaryGroup.getVmEntities();
      // According to current implementation, there should be only one VM instance in the group.
      VirtualMachineEntity virtualMachine = vms.get(0);
      List<DiskEntity> allDisks = virtualMachine.getDisks();
      // A VM with no disk list lets every exclusion pass.
      if (allDisks != null) {
         // Collects device keys of the replicated, non-excluded disks; an exclusion naming one of
         // them is refused. Example: replicated keys {2000, 2001} and a backing with key 2001
         // throws, while key 2002 passes.
         Set<Integer> replicaDiskDeviceKeys = new HashSet<>(allDisks.size());
         for (DiskEntity disk : allDisks) {
            if (!disk.isExcluded()) {
               replicaDiskDeviceKeys.add(disk.getDeviceKey());
            }
         }

         for (DiskBacking diskBacking : excludedDiskBackings) {
            if (replicaDiskDeviceKeys.contains(diskBacking.getKey())) {
               CannotExcludeReplicatedDiskFault fault = new CannotExcludeReplicatedDiskFault(null,
                     diskBacking.getKey());
               fault.setMessage("Invalid disk specified for exclusion - disk is replicated (key: "
                     + diskBacking.getKey() + ").");

               throw fault;
            }
         }
      }
   }

   /**
    * Checks that the path of the specified disk backing can be resolved and that the virtual disk info can be
    * queried. Does nothing if the disk backing has no path.
    *
    * @param vcView
    *           vc server view.
    * @param diskBacking
    *           disk backing to check.
    * @throws InvalidDiskBackingFault
    *            if the disk cannot be validated - see the cause.
    */
   private void checkVmdk(VcServerView vcView, DiskBacking diskBacking)
         throws InvalidDiskBackingFault {

      DatastorePath diskDatastorePath = diskBacking.getDiskPath();
      if (diskDatastorePath == null) {
         return;
      }

      // Every failure in this block, path formatting included, becomes InvalidDiskBackingFault
      // with the unpacked original as cause; the inner catch only adds a log line for the
      // formatting step.
      try {
         String diskPath;
         try {
            // check that vdisk file can be resolved
            diskPath = PathHelper.formatDatastorePath(
                  ((VcConnectionContext) vcView.getConnectionContext()).getVmomiClient(),
                  diskDatastorePath.getDatastore(),
                  diskDatastorePath.getPath(),
                  diskDatastorePath.getFileName());
         } catch (Exception ex) {
            log.error("Failed to format datastore path " + diskDatastorePath + " for disk "
                    + diskBacking.getKey() + ": " + ex, ex);
            throw ex;
         }

         // The disk query needs the datacenter that owns the disk's datastore.
         ManagedObjectReference datacenterRef =
            ManagedEntityHelper.getDatacenter(vcView, diskDatastorePath.getDatastore());
         ManagedObjectReference vdmMoRef =
            ((VcConnectionContext) vcView.getConnectionContext()).getSic().getVirtualDiskManager();
         VirtualDiskManager diskMgr = (VirtualDiskManager) vcView.createStub(VirtualDiskManager.class, vdmMoRef);
         // The query returns a task; the check passes when waitForTask returns, and a failing task
         // surfaces through its exception.
         ManagedObjectReference queryVirtualDiskInfoTaskRef = diskMgr.queryVirtualDiskInfo(
               diskPath, datacenterRef, true);
         VcTaskMonitor.waitForTask(vcView, queryVirtualDiskInfoTaskRef, "Query virtual disk info "
               + diskPath);

      } catch (Exception ex) {
         String message = "Could not validate vmdk for disk " + diskBacking.getKey() + ".";
         log.warn(message, ex);

         InvalidDiskBackingFault fault = new InvalidDiskBackingFault(null, diskBacking.getKey());
         fault.setMessage(message);
         fault.setFaultCause(FaultFactory.unpackFault(ex));

         throw fault;
      }
   }

   /**
    * Checks if all paths of all disk backings are valid.
    *
    * @param vcView
    *           vc server view.
    * @param excludedDiskBackings
    *           disk backings to check.
    * @throws InvalidDiskBackingFault
    *            if any of paths is invalid - see the cause.
    */
   private void checkVmdks(VcServerView vcView, DiskBacking[] excludedDiskBackings)
         throws InvalidDiskBackingFault {

      // Stops at the first invalid backing, so only one disk is reported.
      for (DiskBacking diskBacking : excludedDiskBackings) {
         checkVmdk(vcView, diskBacking);
      }
   }

   /**
    * Checks excluded disk backings precondition states.
    *
    * @param vcView
    *           the VC server view.
    * @param group
    *           the secondary replica group.
    * @param excludedDiskBackings
    *           disk backings to check.
    * @throws CannotExcludeReplicatedDiskFault
    *            if at least one disk backing is replicated.
    * @throws InvalidDiskBackingFault
    *            if any disk backing is invalid.
    * @throws InterruptedException
    *            on cancellation.
    * @throws ExecutionException
    *            on error reading data from VirtualCenter
    * @remark <code>excludedDiskBackings</code> can be <code>null</code>.
    */
   private void checkExcludedDiskBackings(VcServerView vcView, SecondaryGroupImpl group,
         DiskBacking[] excludedDiskBackings) throws CannotExcludeReplicatedDiskFault, InvalidDiskBackingFault,
         InterruptedException, ExecutionException {

      // Null means no disks are excluded; an empty array passes both checks without any work.
      if (excludedDiskBackings == null) {
         return;
      }

      // The repository check runs before the VC disk queries, so a replicated disk is refused
      // without contacting VC.
      checkNotExcludingReplicatedDisks(group, excludedDiskBackings);
      checkVmdks(vcView, excludedDiskBackings);
   }

   /**
    * Returns datastore MoId of the datastore where a VM's config files are placed and fills set with MoIds of all
    * datastores where all disks and config files of the group are instantiated at the destination.
    *
    * @param secondaryGroup
    *           the persistent secondary group object.
    * @param datastoreMoIds
    *           set to fill with MoIds of datastores where VM disk files will be instantiated during recovery.
    * @return MoId of the datastore where all configuration files will be instantiated.
    */
   @Transactional(readOnly = true)
   private String addGroupVmDatastores(SecondaryGroupImpl secondaryGroup, Set<String> datastoreMoIds) {

      String configFileDatastoreMoId = null;

      secondaryGroup.load(secondaryGroupRepository);
      List<VirtualMachineEntity> vms = secondaryGroup.getVmEntities();
      if (vms != null) {
         // The assertion is active only when assertions are enabled; otherwise any VMs after the
         // first are ignored.
         assert vms.size() == 1;
         VirtualMachineEntity vm = vms.get(0);

         configFileDatastoreMoId = vm.getConfigFilesDatastoreMoid();
         datastoreMoIds.add(configFileDatastoreMoId);

         // For now the code works because there is a single VM per ReplicationGroup.
         List<DiskEntity> disks = vm.getDisks();
         if (disks != null) {
            for (DiskEntity disk : disks) {
               // Excluded replica disks are skipped; for exclusions, the datastores come from the
               // requested backings in getExcludedDisksDatastores.
               if (!disk.isExcluded()) {
                  datastoreMoIds.add(disk.getDestinationDatastoreMoid());
               }
            }
         }
      }

      return configFileDatastoreMoId;
   }

   /**
    * Maps each disk instance's datastore UUID to a MoId within the given datacenter. A UUID not
    * found there is logged and skipped instead of failing validation, and duplicates collapse in
    * the set.
    */
   private void addDiskInstanceDatastores(List<DiskInstanceEntity> diskInstanceEntities,
                                          ManagedObjectReference dataCenterRef, Set<String> datastoreMoIds)
            throws HmsException, InterruptedException, ExecutionException {

      if (diskInstanceEntities == null) {
         return;
      }

      for (DiskInstanceEntity diskEntity : diskInstanceEntities) {
         String datastoreUuid = diskEntity.getIdentSpecDatastoreUuid();
         ManagedObjectNameAndReference datastoreRef = datastoreInfoMap.getDatastoreByUuidAndDatacenter(
               datastoreUuid,
               dataCenterRef);

         if (datastoreRef != null) {
            datastoreMoIds.add(datastoreRef.getRef().getValue());
         } else {
            log.warn("Unable to find datastore with uuid " + datastoreUuid
                  + " in datacenter " + dataCenterRef.getValue());
         }
      }
   }

   /**
    * Starts with the configured VMX and disk datastores, then adds those of every stored group
    * instance, resolving their UUIDs in the datacenter that holds the VMX datastore. When no VMX
    * datastore is known, only the configured datastores are returned.
    */
   private Set<String> getInstanceDatastores(SecondaryGroupImpl secondaryGroup)
         throws InterruptedException, ExecutionException, HmsException {

      Set<String> datastoreMoIds = new HashSet<>();

      String vmxDatastoreMoId = addGroupVmDatastores(secondaryGroup, datastoreMoIds);
      if (vmxDatastoreMoId != null) {
         GroupInstanceEntity[] instances = groupInstanceRepository.findAllByGroupMoId(
               secondaryGroup._getRef().getValue());
         if (instances != null) {
            // One datacenter lookup serves all instances, because every instance is resolved
            // against the VMX datastore's datacenter.
            ManagedObjectReference dataCenterRef = datastoreInfoMap.getParentDatacenter(vmxDatastoreMoId);
            for (GroupInstanceEntity instance : instances) {
               List<VirtualMachineInstanceEntity> vmInstanceEntities = instance.getVms();
               if (vmInstanceEntities != null) {
                  // According to current implementation, there should be only one VM instance in the group.
                  assert vmInstanceEntities.size() == 1;

                  VirtualMachineInstanceEntity vmInstanceEntity = vmInstanceEntities.get(0);
                  addDiskInstanceDatastores(vmInstanceEntity.getDisks(), dataCenterRef, datastoreMoIds);
               }
            }

            return datastoreMoIds;
         }
      }

      return datastoreMoIds;
   }

   /**
    * Collects the datastores of excluded backings that have a path; backings without one add
    * nothing. Null or empty input returns an immutable empty set, which the caller only reads.
    */
   private Set<String> getExcludedDisksDatastores(DiskBacking[] excludedDiskBackings) {

      if (excludedDiskBackings == null || excludedDiskBackings.length == 0) {
         return Collections.emptySet();
      }

      Set<String> datastoreMoIds = new HashSet<>();

      for (DiskBacking disk : excludedDiskBackings) {
         if (disk.getDiskPath() != null) {
            datastoreMoIds.add(disk.getDiskPath().getDatastore().getValue());
         }
      }

      return datastoreMoIds;
   }

   /**
    * Gets all datastores that can be used during the recovery - all configuration files of all VM instances plus
    * all disk files of all VM instances that are to be recovered.
    *
    * @param secondaryGroup
    *           the persistent group object.
    * @param excludedDiskBackings
    *           list of excluded disk backings. Can be <code>null</code>.
    * @return array of distinct datastore MoRefs.
    * @throws InterruptedException
    * @throws ExecutionException
    * @throws HmsException
    *
    */
   private ManagedObjectReference[] getDatastoreRefs(SecondaryGroupImpl secondaryGroup,
                                                     DiskBacking[] excludedDiskBackings)
                     throws InterruptedException, ExecutionException, HmsException {

      // Merging into a new set removes datastores that appear as both instance and excluded-disk
      // locations, so each MoRef appears once; the order follows HashSet iteration and carries no
      // meaning.
      Set<String> instanceDatastoreMoIds = getInstanceDatastores(secondaryGroup);
      Set<String> excludedDisksDatastoreMoIds = getExcludedDisksDatastores(excludedDiskBackings);

      Set<String> datastoreMoIds = new HashSet<>();
      datastoreMoIds.addAll(instanceDatastoreMoIds);
      datastoreMoIds.addAll(excludedDisksDatastoreMoIds);

      List<ManagedObjectReference> datastoreRefs = new ArrayList<>(datastoreMoIds.size());

      for (String datastoreMoId : datastoreMoIds) {
         // The sets hold only MoId strings, so the Datastore type is reattached here.
         datastoreRefs.add(new MoRef(Datastore.class, datastoreMoId));
      }

      return datastoreRefs.toArray(new ManagedObjectReference[datastoreRefs.size()]);
   }

   /**
    * Checks if Datastores are accessible for read-write from Host.
    *
    * @param hostRef
    *           the Host.
    * @param hostName
    *           display name of Host which is used to generate precondition exception.
    * @param datastoreRefs
    *           the Datastores.
    * @throws NoReadWriteDatastoreAccessFault
    *            if at least one Datastore is not accessible in read-write from Host.
    */
   private void checkDatastoreAccess(ManagedObjectReference hostRef, String hostName,
         ManagedObjectReference[] datastoreRefs) throws NoReadWriteDatastoreAccessFault {

      if (datastoreRefs == null) {
         return;
      }

      for (ManagedObjectReference datastoreRef : datastoreRefs) {
         // The mount info for this datastore and host pair is judged by EnableHostOnHbrHelper; the
         // first datastore that fails ends the check, with its name in the fault.
         MountInfo mountInfo = datastoreInfoMap.getMountInfo(datastoreRef, hostRef);

         if (!EnableHostOnHbrHelper.isDataStoreAccessibleInReadWriteMode(mountInfo)) {
            String datastoreName = datastoreInfoMap.getDatastoreName(datastoreRef);
            NoReadWriteDatastoreAccessFault fault = new NoReadWriteDatastoreAccessFault(null,
                  datastoreRef, datastoreName, hostRef, hostName);
            fault.setMessage("Datastore " + datastoreName + " is not accessible in read-write mode "
                  + "from host " + hostName);

            throw fault;
         }
      }
   }

   /**
    * Gets set of names of all VMs in the group.
    *
    * @param secondaryGroup
    *           the group.
    * @return set of VM names.
    */
   @Transactional(readOnly = true)
   private Set<String> getVmNames(SecondaryGroupImpl secondaryGroup) {

      // Names go into a set, so VMs sharing a name are checked once in checkFolder. A group
      // without a VM list yields an immutable empty set.
      secondaryGroup.load(secondaryGroupRepository);
      List<VirtualMachineEntity> vms = secondaryGroup.getVmEntities();
      if (vms != null) {
         Set<String> result = new HashSet<>(vms.size());
         for (VirtualMachineEntity vm : vms) {
            result.add(vm.getName());
         }
         return result;
      }

      return Collections.emptySet();
   }

   @Transactional(readOnly = true)
   private String getVmVirtualHardwareVersion(SecondaryGroupImpl secondaryGroup) {
      // Uses the first VM's hardware version; null when the group has no VMs, and that null is
      // passed on to the version checks.
      secondaryGroup.load(secondaryGroupRepository);
      List<VirtualMachineEntity> vms = secondaryGroup.getVmEntities();
      if (vms != null && !vms.isEmpty()) {
         return vms.get(0).getVirtualHardwareVersion();
      }

      return null;
   }

   /**
    * Tries the pool's hosts in order and returns at the first one that is connected, not in
    * maintenance mode, supports the VM hardware version and can write every datastore. Example: h1
    * in maintenance mode and h2 passing return after h2. Per-host failures are only logged at
    * debug level; only when all fail is NoHostSuitableForRecoveryFault thrown, without individual
    * causes.
    */
   private void checkAtLeastOneSuitableHost(VcServerView vcView, ManagedObjectReference poolRef,
         PoolInfo poolInfo, String virtualHardwareVersion, ManagedObjectReference[] datastoreRefs)
               throws NoHostSuitableForRecoveryFault {

      // Non-empty here, because checkPool rejects a pool owner without hosts.
      for (ManagedObjectReference hostRef : poolInfo.getHosts()) {
         boolean hostOk;

         try {
            String hostName = checkHostState(vcView, hostRef);
            RegisterVmUtils.checkVmVirtualHardwareVersion(vcView, virtualHardwareVersion, hostRef, hostName);
            checkDatastoreAccess(hostRef, hostName, datastoreRefs);
            hostOk = true;
         } catch (Exception ex) {
            log.debug("Host " + hostRef.getValue() + " from pool " + poolRef.getValue()
                  + " is not suitable for recovery: " + ex, ex);
            hostOk = false;
         }

         if (hostOk) {
            return;
         }
      }

      NoHostSuitableForRecoveryFault fault = new NoHostSuitableForRecoveryFault(
            null,
            poolRef,
            poolInfo.getComputeResource()._getRef(),
            poolInfo.getClusterName());

      fault.setMessage("No host in cluster " + poolInfo.getClusterName() + " is suitable for the recovery.");
      throw fault;
   }

   /**
    * Asks VC whether the calling session holds each privilege on the entity; the answer has one
    * boolean per requested privilege in the same order, so index i maps back to
    * requiredPrivileges[i]. Example: requesting {A, B, C} with answer {true, false, false} throws
    * NoPermission for B, listing B and C.
    */
   private void checkRequiredPrivileges(VcServerView vcView, AuthorizationManager authorizationManager,
         ManagedObjectReference entity, String [] requiredPrivileges) {

      boolean[] hasPrivilegeArray = authorizationManager.hasPrivilegeOnEntity(entity, vcView.getSessionId(),
            requiredPrivileges);

      List<String> missingPrivilegeIds = IntStream.range(0, hasPrivilegeArray.length)
            .filter(index -> !hasPrivilegeArray[index])
            .boxed()
            .map(index -> requiredPrivileges[index])
            .collect(Collectors.toList());

      if (!missingPrivilegeIds.isEmpty()) {
         // The entity is expressed as a local VC reference in both fault fields.
         ManagedObjectReference objRef = moRefFactory.toLocalVc(entity);
         throw new NoPermission(objRef, missingPrivilegeIds.get(0),
               new NoPermission.EntityPrivileges[] {
                     new NoPermission.EntityPrivileges(objRef, missingPrivilegeIds.toArray(new String[0]))} );
      }
   }

   private void checkFolderPermissions(VcServerView vcView, AuthorizationManager authorizationManager,
         ManagedObjectReference folderRef) throws InterruptedException, ExecutionException {

      if (folderRef != null) {
         checkRequiredPrivileges(vcView, authorizationManager, folderRef,
               new String [] {PRIVILEGE_VM_INVENTORY_REGISTER, PRIVILEGE_VM_CONFIG_ADD_EXISTING_DISK,
                              PRIVILEGE_VM_CONFIG_ADDREMOVE_DEVICE, PRIVILEGE_VM_DEVICE_CONNECTION});
      }
   }

   private void checkPoolPermissions(VcServerView vcView, AuthorizationManager authorizationManager,
         ManagedObjectReference poolRef) throws InterruptedException, ExecutionException {

      if (poolRef != null) {
         checkRequiredPrivileges(vcView, authorizationManager, poolRef,
               new String [] {PRIVILEGE_RESOURCE_ADD_VM_TO_POOL});
      }
   }

   private void checkDatastorePermissions(VcServerView vcView, AuthorizationManager authorizationManager,
         ManagedObjectReference [] datastoreRefs) throws InterruptedException, ExecutionException {

      if (datastoreRefs == null || datastoreRefs.length == 0) {
         return;
      }

      // Each datastore is checked separately, so the fault names the first datastore missing any
      // privilege.
      for (ManagedObjectReference datastoreRef : datastoreRefs) {
         checkRequiredPrivileges(vcView, authorizationManager, datastoreRef,
               new String [] {PRIVILEGE_SYSTEM_READ, PRIVILEGE_DATASTORE_FILE_MANAGEMENT, PRIVILEGE_DATASTORE_BROWSE});
      }
   }

   private void checkPermissions(VcServerView vcView,
         ManagedObjectReference folderRef,
         ManagedObjectReference poolRef,
         ManagedObjectReference hostRef,
         ManagedObjectReference [] datastoreRefs)
               throws InterruptedException, ExecutionException {

      // The authorization manager is reached through the service content of this view's
      // connection.
      ManagedObjectReference authorizationManagerRef = ((VcConnectionContext) vcView.getConnectionContext()).getSic()
            .getAuthorizationManager();

      AuthorizationManager authorizationManager = vcView.<AuthorizationManager> createStub(AuthorizationManager.class,
            authorizationManagerRef);

      // Folder, then pool, then datastores; the first entity with missing privileges ends the
      // check.
      checkFolderPermissions(vcView, authorizationManager, folderRef);
      checkPoolPermissions(vcView, authorizationManager, poolRef);
      checkDatastorePermissions(vcView, authorizationManager, datastoreRefs);
   }

   /**
    * Runs every target precondition without changing state, in a fixed order so the first failing
    * check decides the fault. The order is group state, host, pool, folder, common datacenter,
    * excluded disks, privileges, datastore datacenter, then hardware version and datastore access.
    * Instances are then refreshed from HBR and the requested or latest one is selected, and the
    * VMX file is checked last.
    */
   @Override
   @ValidateGroupId
   public void validateRecoveryTarget(
         ManagedObjectReference groupRef,
         String groupInstanceId,
         ManagedObjectReference folderRef,
         ManagedObjectReference poolRef,
         ManagedObjectReference hostRef,
         DiskBacking[] excludedDiskBackings,
         Boolean forceConfigFileOverwrite,
         Future<Void> f) {

      try {
         // The group must exist as a live managed object; a missing one is reported like any
         // unknown MoRef.
         SecondaryGroupImpl secondaryGroup = (SecondaryGroupImpl) adapterServer.lookupManagedObject(groupRef.getValue());
         if (secondaryGroup == null) {
            throw new ManagedObjectNotFound(groupRef);
         }

         VcServer vcServer = getServers().getLocalVcServer();
         // The user view makes VC queries and privilege checks reflect the calling user's session.
         VcServerView vcView = vcServer.getVcUserView();

         // - group is not already recovered;
         String groupName = getGroupNameAndCheckGroup(secondaryGroup);
         // Null when no host is given; the pool check and host-level checks below use it only when
         // a host exists.
         String hostName = this.checkHostState(vcView, hostRef);
         PoolInfo poolInfo = checkPool(vcView, poolRef, hostRef, hostName);
         Set<String> vmNames = getVmNames(secondaryGroup);
         checkFolder(vcView, folderRef, vmNames);
         // Kept for the final VMX check, which compares the target path with an existing image in
         // this datacenter.
         ManagedObjectReference datacenterRef = checkSameDatacenter(vcView, folderRef, poolRef, hostRef);
         checkExcludedDiskBackings(vcView, secondaryGroup, excludedDiskBackings);
         ManagedObjectReference[] datastoreRefs = getDatastoreRefs(secondaryGroup, excludedDiskBackings);
         checkPermissions(vcView, folderRef, poolRef, hostRef, datastoreRefs);
         // This overload compares the datastores only against the folder's datacenter.
         checkSameDatacenter(vcView, folderRef, datastoreRefs);

         String virtualHardwareVersion = getVmVirtualHardwareVersion(secondaryGroup);
         // An explicit host is checked directly. Otherwise a cluster pool needs at least one
         // qualifying member host, and a standalone compute resource's first host must qualify.
         // With neither host nor pool, no host-level checks run.
         if (hostRef != null) {
            RegisterVmUtils.checkVmVirtualHardwareVersion(vcView, virtualHardwareVersion, hostRef, hostName);
            checkDatastoreAccess(hostRef, hostName, datastoreRefs);
         } else if (poolRef != null) {
            if (poolInfo.getComputeResource() instanceof ClusterComputeResource) {
               checkAtLeastOneSuitableHost(vcView, poolRef, poolInfo, virtualHardwareVersion, datastoreRefs);
            } else {
               // Index 0 exists because checkPool rejected an owner without hosts.
               ManagedObjectReference hostFromPoolRef = poolInfo.getHosts()[0];
               String hostFromPoolName = this.checkHostState(vcView, hostFromPoolRef);
               RegisterVmUtils.checkVmVirtualHardwareVersion(vcView, virtualHardwareVersion, hostFromPoolRef, hostFromPoolName);

               checkDatastoreAccess(hostFromPoolRef, hostFromPoolName, datastoreRefs);
            }
         }

         String groupMoId = groupRef.getValue();
         // Refreshes the stored instances from the HBR server before selecting one, so the
         // selected instance's VM and config-file data match the server's current view.
         reloadGroupInstancesWithVms(groupMoId);
         GroupInstanceEntity groupInstanceEntity = selectGroupInstance(groupName, groupMoId, groupInstanceId);

         // Boolean.TRUE.equals treats a null flag as not forced.
         if ((hostRef != null || poolRef != null) && !Boolean.TRUE.equals(forceConfigFileOverwrite)) {
            // The VMX file existence is checked only when a host or a pool is specified and overwriting
            // the config file is not forced.
            checkVmxFilesNotAlreadyExist(vcView, secondaryGroup, groupInstanceEntity, datacenterRef);
         }

         f.set();
      } catch (Exception ex) {
         log.error("Failed to validate recovery target for replica group " + groupRef.getValue() + ": " + ex, ex);
         f.setException(FaultFactory.unpackFault(ex));
      }
   }

   /**
    * Starts recovery as an asynchronous job after a shorter pre-check. The group must exist and
    * not be already recovered, instances are refreshed from HBR, and the caller must hold folder,
    * pool and datastore privileges. The rest of the target validation is not repeated here.
    */
   @Override
   @ValidateGroupId
   public void recoverGroup(
         ManagedObjectReference groupRef,
         String groupInstanceId,
         ManagedObjectReference folderRef,
         ManagedObjectReference poolRef,
         ManagedObjectReference hostRef,
         DiskBacking[] excludedDiskBackings,
         boolean sync,
         Boolean powerOn,
         RecoveryType recoveryType,
         Future<ManagedObjectReference> fRecoveryGroupTask) {

      try {
         VcServer vcServer = getServers().getLocalVcServer();
         VcServerView vcView = vcServer.getVcUserView();

         SecondaryGroupImpl secondaryGroup =
               (SecondaryGroupImpl) adapterServer.lookupManagedObject(groupRef.getValue());
         if (secondaryGroup == null) {
            throw new ManagedObjectNotFound(groupRef);
         }

         SecondaryGroupEntity secondaryGroupEntity = (SecondaryGroupEntity) secondaryGroup.getEntity();

         // An already-recovered group completes the Future exceptionally and returns before any
         // HBR or VC call.
         if (secondaryGroupEntity.isAlreadyRecovered()) {
            AlreadyRecoveredFault fault = new AlreadyRecoveredFault(
                  "The replication '" + secondaryGroupEntity.getName() + "' has already been recovered.",
                  secondaryGroupEntity.getName(),
                  secondaryGroupEntity.getMoValue());

            fRecoveryGroupTask.setException(fault);
            return;
         }

         reloadGroupInstancesWithVms(groupRef.getValue());
         ManagedObjectReference[] datastoreRefs = getDatastoreRefs(secondaryGroup, excludedDiskBackings);
         checkPermissions(vcView, folderRef, poolRef, hostRef, datastoreRefs);
      } catch (com.vmware.jvsl.sessions.NotInitializedException | InterruptedException | ExecutionException
            | HmsException ex) {
         // Only the listed exception types are caught here; unchecked faults raised above, such as
         // ManagedObjectNotFound or NoPermission, leave the method instead of reaching the Future.
         log.error("Permissions check for recovery target for replica group " + groupRef.getValue()
               + " failed: " + ex, ex);
         fRecoveryGroupTask.setException(FaultFactory.unpackFault(ex));
         return;
      }

      // powerOn is mapped through RecoveryUtils.getDefaultRecoveryPowerOnValue before it goes into
      // the spec.
      RecoverSpec spec = new RecoverSpec(
            groupRef.getValue(),
            groupInstanceId,
            folderRef,
            poolRef,
            hostRef,
            null,
            false,
            excludedDiskBackings,
            sync,
            RecoveryUtils.getDefaultRecoveryPowerOnValue(powerOn),
            recoveryType,
            false,
            null);

      // The job runs on the executor named "recover" with task type RecoverReplicatedVmTask; the
      // caller's Future is handed to the builder, which links the job's task to it.
      taskManager.runTaskBuilder(new VcGroupRecoverJob(spec))
            .name("Recover group")
            .typeId("RecoverReplicatedVmTask")
            .future(fRecoveryGroupTask)
            .executorId("recover")
            .run();
   }

   /**
    * Always completes the Future with NotImplemented.
    */
   @Override
   @ValidateGroupId
   public void testCleanup(ManagedObjectReference group, Future<ManagedObjectReference> fCleanupGroupTask) {
      // Not implemented.
      fCleanupGroupTask.setException(new NotImplemented());
   }

   /**
    * Validates the recovery source on behalf of the other site. Every VM of the primary group must
    * be connected and not powered on, and the session must hold the replica-management privilege
    * on each VM. The first failure completes the Future exceptionally.
    */
   @Override
   @ValidateGroupId
   public void remoteValidateRecoverySource(ManagedObjectReference groupRef, Future<Void> f) {

      try {
         // All VM states are checked before any privilege query, so a powered-on VM is reported
         // even when privileges are also missing.
         List<ManagedObjectReference> replicatedVcVmRefs = getReplicatedVcVms(groupRef);
         for (ManagedObjectReference replicatedVcVmRef : replicatedVcVmRefs) {
            checkReplicatedVcVmPermissions(replicatedVcVmRef);
         }

         f.set();
      } catch (Exception ex) {
         log.error("Failed to validate recovery source on protection site for replica group "
               + groupRef.getValue() + ": " + ex, ex);
         f.setException(FaultFactory.unpackFault(ex));
      }
   }

   /**
    * Stored states are compared by enum name. Connection must be exactly connected, while any
    * power state other than poweredOn, including a null one, is accepted. An unknown primary group
    * throws ManagedObjectNotFound.
    */
   @Transactional(readOnly = true, rollbackFor = {VmNotConnectedFault.class, InvalidVmPowerState.class})
   private List<ManagedObjectReference> getReplicatedVcVms(ManagedObjectReference primaryGroupRef)
         throws VmNotConnectedFault, InvalidVmPowerState {

      PrimaryGroupEntity groupEntity = primaryGroupRepository.find(primaryGroupRef.getValue());
      if (groupEntity == null) {
         throw new ManagedObjectNotFound(primaryGroupRef);
      }

      List<PrimaryVirtualMachineEntity> primaryHmsVms = groupEntity.getPrimaryVirtualMachines();

      List<ManagedObjectReference> vcVmRefs = new LinkedList<>();
      for (PrimaryVirtualMachineEntity primaryHmsVm : primaryHmsVms) {

         if (!VirtualMachine.ConnectionState.connected.name().equals(primaryHmsVm.getConnectionState())) {
            throw new VmNotConnectedFault("VM " + primaryHmsVm.getVcVmMoId()
                  + " is not connected at the protection site.");
         }

         if (VirtualMachine.PowerState.poweredOn.name().equals(primaryHmsVm.getPowerState())) {
            throw new InvalidVmPowerState("VM " + primaryHmsVm.getVcVmMoId()
                  + " is powered on at protection site.");
         }

         // Converted to local VC MoRefs for the privilege check that follows.
         vcVmRefs.add(moRefFactory.toLocalVc(VirtualMachine.class, primaryHmsVm.getVcVmMoId()));
      }

      return vcVmRefs;
   }

   /**
    * Opens the user view and authorization manager on each call, once per replicated VM, and
    * requires only the replica-management privilege.
    */
   private void checkReplicatedVcVmPermissions(ManagedObjectReference vcVmRef)
         throws com.vmware.jvsl.sessions.NotInitializedException, InterruptedException, ExecutionException {

      VcServer vcServer = getServers().getLocalVcServer();
      VcServerView vcView = vcServer.getVcUserView();

      ManagedObjectReference authorizationManagerRef = ((VcConnectionContext) vcView.getConnectionContext()).getSic()
            .getAuthorizationManager();

      AuthorizationManager authorizationManager = vcView.<AuthorizationManager> createStub(AuthorizationManager.class,
            authorizationManagerRef);

      checkRequiredPrivileges(vcView, authorizationManager, vcVmRef,
            new String [] {PRIVILEGE_VM_HBR_MANAGEMENT});

   }

   /**
    * Re-loads and refreshes all group instances with their VM instances. Method assumes that HBR server is available.
    *
    * @param groupMoId
    *           the ID of the replication group.
    */
   @Transactional(readOnly = true)
   private void reloadGroupInstancesWithVms(String groupMoId) {
      // For each stored instance, asks the group's HBR server for fresh data and rebuilds the
      // entity with the server's VM list and quiesced type, keeping every other field from the
      // stored instance. Instances for which the server returns no data are left out of the
      // update. Any HBR call failure propagates to the caller.
      SecondaryGroupEntity secondaryGroupEntity = secondaryGroupRepository.find(groupMoId);

      UUID hbrServerUuid = secondaryGroupEntity.getHbrServer().getUuid();
      String hbrServerGroupId = secondaryGroupEntity.getHbrServerGroupId();
      // The admin view is used to read instance data from the HBR server.
      HbrServerView hbrServerView = (HbrServerView) getServers().getHbrServer(hbrServerUuid).getAdminView();
      ReplicationGroup hbrGroup = hbrServerView.createStub(ReplicationGroup.class,
            new MoRef(ReplicationGroup.class, hbrServerGroupId));

      List<GroupInstanceEntity> updInstances = new ArrayList<GroupInstanceEntity>();
      GroupInstanceEntity[] instances = groupInstanceRepository.findAllByGroupMoId(groupMoId);
      if (instances != null) {
         for (GroupInstanceEntity instance : instances) {
            GroupInstanceDataEx hbrInstanceDataEx = hbrGroup.getInstanceDataEx(instance.getHbrServerInstanceId());
            if (hbrInstanceDataEx != null) {
               VirtualMachineInstance[] hbrVms = hbrInstanceDataEx.getVirtualMachines();

               List<VirtualMachineInstanceEntity> vms = HbrGroupInstanceToEntityConverter
                     .fromVmodl(hbrVms);
               // A null quiesced type is stored as null, otherwise as its enum name.
               String quiescedType = hbrInstanceDataEx.getQuiescedType() != null ?
                     hbrInstanceDataEx.getQuiescedType().name() : null;
               GroupInstanceEntity updInstance = new GroupInstanceEntity(
                     instance.getId(),
                     instance.getStartTime(),
                     instance.getTransferBytes(),
                     instance.getTransferSeconds(),
                     instance.getHbrServerInstanceId(),
                     vms,
                     instance.getHbrServerUUID(),
                     instance.getHbrServerGroupInstanceMoId(),
                     instance.getHmsGroupMoId(),
                     instance.getSequenceNumber(),
                     quiescedType);
               updInstances.add(updInstance);
            }
         }
      }

      // Called even when no instance produced data, in which case the array is empty.
      groupInstanceRepository.updateAllGroupInstances(groupMoId,
            updInstances.toArray(new GroupInstanceEntity[0]));
   }
}
