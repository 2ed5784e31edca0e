/*
 * Keeps a primary replication group's configuration in step with its target site, and turns
 * replication on or off for the group's VMs. The group's persistent entity is the shared state. It
 * is read to build identity specs and filter specs, and it is updated from secondary-site data
 * before being persisted. Enabling applies the entity's filter spec to one VM through a VC task,
 * waits for the task, then posts an event. Disabling reads each VM's live replication config,
 * disables the VMs that qualify, and posts unconfigured or cleaned-up events for the rest.
 * Subclasses supply the remote HBR server info and the remote VM infos used by the sync path.
 */
package com.vmware.hms.replication;

import com.vmware.hms.HmsException;
import com.vmware.hms.db.entities.DiskEntity;
import com.vmware.hms.db.entities.HbrServerInfoEntity;
import com.vmware.hms.db.entities.PrimaryGroupEntity;
import com.vmware.hms.db.entities.PrimaryVirtualMachineEntity;
import com.vmware.hms.db.entities.VirtualMachineEntity;
import com.vmware.hms.gateway.vc.VcGateway;
import com.vmware.hms.replication.utils.ConfigHelper;
import com.vmware.hms.updates.ChangeRecord;
import com.vmware.hms.util.EventPoster;
import com.vmware.hms.util.IdGenerator;
import com.vmware.hms.util.VcTaskMonitor;
import com.vmware.jvsl.sessions.net.VcServerView;
import com.vmware.jvsl.util.Exceptions;
import com.vmware.jvsl.util.MoRef;
import com.vmware.jvsl.util.StringUtil;
import com.vmware.vim.binding.hms.DatastorePath;
import com.vmware.vim.binding.hms.Disk;
import com.vmware.vim.binding.hms.ExtendedDatastorePath;
import com.vmware.vim.binding.hms.Group;
import com.vmware.vim.binding.hms.PrimaryGroup;
import com.vmware.vim.binding.hms.VirtualMachine;
import com.vmware.vim.binding.hms.fault.FaultToleranceUnsupportedFault;
import com.vmware.vim.binding.hms.remote.HbrServer;
import com.vmware.vim.binding.hms.remote.fault.HmsServerNotRegistered;
import com.vmware.vim.binding.vim.HbrManager;
import com.vmware.vim.binding.vim.TaskInfo;
import com.vmware.vim.binding.vim.encryption.CryptoKeyId;
import com.vmware.vim.binding.vim.encryption.KeyProviderId;
import com.vmware.vim.binding.vim.fault.InvalidState;
import com.vmware.vim.binding.vim.fault.ReplicationConfigFault;
import com.vmware.vim.binding.vim.fault.ReplicationDiskConfigFault;
import com.vmware.vim.binding.vim.fault.ReplicationVmConfigFault;
import com.vmware.vim.binding.vim.fault.VmConfigFault;
import com.vmware.vim.binding.vim.vm.ReplicationConfigSpec;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Configurable;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring configurable with preConstruction, so fields such as serverRegistry and changeMonitor are
 * injected before the constructor body runs. The type parameter S is not used in the shown code.
 */
@Configurable(preConstruction = true)
public abstract class PrimaryGroupImpl<S extends Group.Spec> extends AbstractGroup<PrimaryGroupEntity> implements
      PrimaryGroup {
   /**
    * One logger shared by all subclasses and by the static helpers below, always tagged with
    * PrimaryGroupImpl.
    */
   protected static final Logger log = LoggerFactory.getLogger(PrimaryGroupImpl.class);

   /**
    * Synchronized on the group so the entity's VM and disk lists are not changed by
    * setSecondaryConfig while they are being read.
    */
   public synchronized Collection<Group.IdSpec> getIdSpecsCollection() {
      return getIdSpecsCollection(entity);
   }

   /**
    * Builds one IdSpec per VM entity, in the entity's VM order, and one IdSpecDisk per disk, in
    * the disk order. Each VM's spec takes its replication id from the group entity's mo value, not
    * from the VM. A group with no VMs returns an empty list.
    */
   public static Collection<Group.IdSpec> getIdSpecsCollection(PrimaryGroupEntity entity) {
      List<Group.IdSpec> idSpecList = new ArrayList<>();
      for (VirtualMachineEntity vmEntity : entity.getVirtualMachines()) {
         Group.IdSpec idSpec = new Group.IdSpec();
         // Populate VM identity. This includes the VM-replicationId created
         // for replication configuration
         idSpec.setVmReplicationId(entity.getMoValue());
         // default not set
         idSpec.setVmInstanceUuid("unset");
         // The instance UUID set just above is always overwritten on the following line with the
         // entity's value.
         idSpec.setVmMoId(vmEntity.getVcVmMoId());
         idSpec.setVmInstanceUuid(vmEntity.getInstanceUuid());
         idSpec.setVmName(vmEntity.getName());
         idSpec.setVmVirtualHardwareVersion(vmEntity.getVirtualHardwareVersion());
         idSpec.setVmReplicationTag(vmEntity.getReplicationTag());

         // Populate disk identity
         Collection<Group.IdSpec.IdSpecDisk> diskIdSpecs = new LinkedList<Group.IdSpec.IdSpecDisk>();
         for (DiskEntity diskEntity : vmEntity.getDisks()) {
            Group.IdSpec.IdSpecDisk idSpecDisk = new Group.IdSpec.IdSpecDisk();
            // deviceKey is populated for both included and excluded disks
            idSpecDisk.key = diskEntity.getDeviceKey();
            idSpecDisk.sourceDiskUUID = diskEntity.getDiskUUID();
            // Only relevant for included disks
            if (!diskEntity.isExcluded()) {
               idSpecDisk.capacityInKB = diskEntity.getCapacityInKb();
               // DiskReplicationId. This includes the Disk-replicationId
               // created for replication configuration
               idSpecDisk.diskReplicationId = diskEntity.getReplicatedDiskId();
               // Populate sourceDiskFileName field
               idSpecDisk.sourceDiskFileName = diskEntity.getSourceDiskFileName();
               idSpecDisk.destinationDiskType = diskEntity.getDestinationDiskType();
               idSpecDisk.setAdapterType(diskEntity.getAdapterType());

               // A crypto key id is attached only when the disk has a key id. The provider is
               // added only when it is also present, so an encrypted disk without a provider id
               // gets a key id with no provider.
               if (diskEntity.getKeyId() != null) {
                  CryptoKeyId cryptoKeyId = new CryptoKeyId();
                  cryptoKeyId.setKeyId(diskEntity.getKeyId());
                  if (diskEntity.getProviderKeyId() != null) {
                     cryptoKeyId.setProviderId(new KeyProviderId(diskEntity.getProviderKeyId()));
                  }
                  idSpecDisk.setVmDiskKey(cryptoKeyId);
               }
            }

            diskIdSpecs.add(idSpecDisk);
         }
         // The LinkedList is copied into an array because the IdSpec stores disks as an array.
         idSpec.setDiskIdSpec(diskIdSpecs.toArray(new Group.IdSpec.IdSpecDisk[] {}));
         idSpecList.add(idSpec);
      }
      return idSpecList;
   }

   @Override
   public Group.IdSpec[] getIdSpecs() {
      // Copies the synchronized collection into an array. The lock is released before the copy,
      // but the copy works on a fresh list, not on the entity.
      return getIdSpecsCollection().toArray(new Group.IdSpec[] {});
   }

   /**
    * Copies the secondary site's placement and port onto the primary entity, then persists it.
    * When vms is non-null, every VM in the group must appear in vms by moid, and every included
    * disk must appear by device key. Otherwise an HmsException is thrown, persistPrimaryGroupTx is
    * not reached, and any earlier in-memory updates stay unpersisted.
    */
   public synchronized void setSecondaryConfig(final HbrServer.ExtendedInfo hbrServerInfo,
         final List<VirtualMachine.VcReplicationVmInfo> vms, final String eventPartitionId, final boolean reloadGroup)
         throws HmsException, InvalidState {
      // With reloadGroup true, loadPrimaryGroupTx(true) runs first, so the updates below are
      // applied to the freshly loaded entity.
      if (reloadGroup) {
         loadPrimaryGroupTx(true);
      }

      HbrServerInfoEntity hbrServerInfoEntity = mergeHbrServerEntity(hbrServerInfo);

      entity.setHbrServerInfo(hbrServerInfoEntity);

      Integer portInteger = hbrServerInfo.getReplicationTrafficPort();

      // A null port from the server info falls back to ReplicationPort.DEFAULT_TRAFFIC, so every
      // VM always gets a concrete destination port.
      int hmsVmsPort = portInteger != null ? portInteger.intValue() : ReplicationPort.DEFAULT_TRAFFIC.port();

      if (vms != null) {

         // Map of moid of the secondary VM to VM information
         Map<String, VirtualMachine.VcReplicationVmInfo> secondaryVmMap =
               new HashMap<String, VirtualMachine.VcReplicationVmInfo>();

         for (VirtualMachine.VcReplicationVmInfo hmsVm : vms) {
            // Keys by moid value. If two infos share a moid, the later one wins.
            secondaryVmMap.put(hmsVm.getVm().getValue(), hmsVm);
         }

         for (VirtualMachineEntity vmEntity : entity.getVirtualMachines()) {
            // Extra infos in vms that match no group VM are ignored. Only a group VM missing from
            // vms is an error.
            if (secondaryVmMap.containsKey(vmEntity.getVcVmMoId())) {
               VirtualMachine.VcReplicationVmInfo hmsVm = secondaryVmMap.get(vmEntity.getVcVmMoId());
               // Map of deviceKey of the secondary disk to the disk's
               // information
               Map<Integer, Disk> secondaryDiskMap = new HashMap<Integer, Disk>();
               // A VM info with null disks leaves the map empty. Any included disk then fails the
               // match and throws, while a VM whose disks are all excluded still passes.
               if (hmsVm.getDisks() != null) {
                  for (Disk hmsDisk : hmsVm.getDisks()) {
                     secondaryDiskMap.put(hmsDisk.getDeviceKey(), hmsDisk);
                  }
               }

               boolean vmChanged = false;
               for (DiskEntity diskEntity : vmEntity.getDisks()) {
                  // Excluded disks have no secondary counterpart, so they are skipped rather than
                  // treated as a mismatch.
                  if (diskEntity.isExcluded()) {
                     continue;
                  } else if (secondaryDiskMap.containsKey(diskEntity.getDeviceKey())) {
                     Disk secondaryDisk = secondaryDiskMap.get(diskEntity.getDeviceKey());
                     DatastorePath destinationPath = secondaryDisk.getDestination();
                     diskEntity.setDestinationDatastoreMoid(destinationPath.getDatastore().getValue());
                     diskEntity.setDestinationPath(destinationPath.getPath());

                     diskEntity.setDestinationDiskFileName(destinationPath.getFileName());

                     // Only an ExtendedDatastorePath can carry a datastore cluster, and the
                     // entity's cluster moid is set only when that cluster is non-null. An earlier
                     // value is never cleared here.
                     if (destinationPath instanceof ExtendedDatastorePath) {
                        ManagedObjectReference dsCluster = ((ExtendedDatastorePath) destinationPath).getDsCluster();
                        if (dsCluster != null) {
                           diskEntity.setDestinationDsClusterMoId(dsCluster.getValue());
                        }
                     }

                     diskEntity.setOfflineCopy(secondaryDisk.getUseOfflineCopy());

                     diskEntity.setDestinationDiskType(secondaryDisk.getVirtualDiskType());

                     // Any matched included disk marks the VM as changed, even if every copied
                     // value equals the old one, so a change record is posted for it.
                     vmChanged = true;

                  } else {
                     throw new HmsException("Primary and secondary disk configurations does not match");
                  }

               }

               DatastorePath hmsVmLocation = hmsVm.getConfigFileLocation();
               ManagedObjectReference hmsVmDatastoreRef = hmsVmLocation.getDatastore();
               String hmsVmDatastore = hmsVmDatastoreRef.getValue();
               String vmDatastore = vmEntity.getConfigFilesDatastoreMoid();
               // The config-file datastore and path are compared null-aware and updated one at a
               // time. Each real difference also marks the VM as changed.
               if (!StringUtil.equalStrings(vmDatastore, hmsVmDatastore)) {
                  vmEntity.setConfigFilesDatastoreMoid(hmsVmDatastore);
                  vmChanged = true;
               }

               String hmsVmPath = hmsVmLocation.getPath();
               String vmPath = vmEntity.getConfigFilesPath();
               if (!StringUtil.equalStrings(vmPath, hmsVmPath)) {
                  vmEntity.setConfigFilesPath(hmsVmPath);
                  vmChanged = true;
               }

               // The cast assumes every VM entity in a primary group is a
               // PrimaryVirtualMachineEntity. Any other subtype would throw a ClassCastException
               // here.
               PrimaryVirtualMachineEntity primaryVmEntity = (PrimaryVirtualMachineEntity) vmEntity;
               vmChanged |= updateVmEntityDestinationPort(primaryVmEntity, hmsVmsPort);

               // One update record per VM, whatever number of fields changed, tells the change
               // monitor that the VirtualMachine object needs refreshing.
               if (vmChanged) {
                  changeMonitor.onObjectChange(new MoRef(VirtualMachine.class, vmEntity.getMoValue()),
                        ChangeRecord.ChangeType.update);
               }
            } else {
               throw new HmsException("Primary and secondary VM configuration does not match");
            }
         }
      } else {
         // With no VM infos, only the destination port is refreshed. Disk and config-file
         // placement are left as they were.
         for (VirtualMachineEntity vmEntity : entity.getVirtualMachines()) {
            boolean vmChanged = false;
            PrimaryVirtualMachineEntity primaryVmEntity = (PrimaryVirtualMachineEntity) vmEntity;
            vmChanged = updateVmEntityDestinationPort(primaryVmEntity, hmsVmsPort);
            if (vmChanged) {
               changeMonitor.onObjectChange(new MoRef(VirtualMachine.class, vmEntity.getMoValue()),
                     ChangeRecord.ChangeType.update);
            }
         }
      }

      // The event partition id is written whether or not vms was given, and before the persist, so
      // it is saved along with the other changes.
      entity.setEventPartitionId(eventPartitionId);

      // Persist changes
      persistPrimaryGroupTx();
   }

   /**
    * Pulls the current HBR server info and VM infos from the remote side, then applies them with a
    * reload, so the local entity is refreshed before it is overwritten.
    */
   public void syncSourceSiteConfigFromTargetSite(String eventPartitionId) throws Exception {
      HbrServer.ExtendedInfo hbrInfo = getRemoteHbrInfo();
      List<VirtualMachine.VcReplicationVmInfo> remoteVmInfos = getRemoteVmInfos();
      setSecondaryConfig(hbrInfo, remoteVmInfos, eventPartitionId, true);
   }

   protected abstract HbrServer.ExtendedInfo getRemoteHbrInfo() throws InterruptedException, ExecutionException,
         HmsServerNotRegistered;

   protected abstract List<VirtualMachine.VcReplicationVmInfo> getRemoteVmInfos() throws HmsServerNotRegistered,
         NumberFormatException, InterruptedException, ExecutionException;

   /**
    * Writes the port only if it differs and reports whether it did. For example, an old port of 0
    * and a new port of 31031 returns true, while equal ports return false and leave the entity
    * untouched.
    */
   private boolean updateVmEntityDestinationPort(PrimaryVirtualMachineEntity vmEntity, int port) {
      boolean changed = false;
      int oldPort = vmEntity.getDestinationPort();
      if (oldPort != port) {
         vmEntity.setDestinationPort(port);
         changed = true;
      }
      return changed;
   }

   /**
    * An immutable holder that carries the spec, one VM moid, the group name and the reprotect flag
    * from prepareEnableData to enableReplication.
    */
   private static class EnableReplicationData {
      private final ReplicationConfigSpec vmConfigSpecs;
      private final String vcVmMoIds;
      private final String groupName;
      private final boolean optimizeReprotect;

      public EnableReplicationData(ReplicationConfigSpec vmConfigSpecs, String vcVmMoIds, String groupName,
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

   /**
    * Always builds the spec with optimizeReprotect false. It uses only the first VM of the group,
    * and throws NoSuchElementException if the group has no VMs.
    */
   @Transactional(readOnly = true)
   private EnableReplicationData prepareEnableData() throws ReplicationConfigFault, InvalidState {
      ReplicationConfigSpec configSpec = buildHbrFilterSpec(false);
      MoRef vmRef = new MoRef(VirtualMachine.class, entity.getVirtualMachines().iterator().next().getVcVmMoId());
      return new EnableReplicationData(configSpec, vmRef.getValue(), entity.getName(), false);
   }

   /**
    * Enable replication for the group's VM.
    */
   public synchronized void enableReplication(final boolean isAdminView, Boolean isLwdEncryptionEnabled)
         throws Exception, ExecutionException {
      // Every throwable, checked or not, is funnelled to rethrow$ at the end, so callers see
      // whatever that helper produces rather than the raw throwable.
      try {
         EnableReplicationData enableReplicationData = prepareEnableData();

         VcGateway vcGateway = serverRegistry.getAdminVcGateway(isAdminView);
         VcServerView vcView = getLocalVcView(isAdminView);

         String vmMoId = enableReplicationData.getVcVmMoIds();
         MoRef vmRef = new MoRef(com.vmware.vim.binding.vim.VirtualMachine.class, vmMoId);
         ReplicationConfigSpec replicationSpec = enableReplicationData.getVmConfigSpecs();
         boolean optimizeReprotect = enableReplicationData.isOptimizeReprotect();
         // Apply the hbr filter configuration to enable replication for the VM
         ManagedObjectReference taskRef = vcGateway.applyHbrFilterConfiguration(vmRef, replicationSpec,
               optimizeReprotect, entity.isScaleOut());

         // Blocks until the VC task finishes, then branches on its final state.
         final TaskInfo resultInfo = VcTaskMonitor.waitForCompletingTaskInfo(vcView, taskRef,
               "Configure replication for vm " + vmMoId);

         if (resultInfo.getState() != TaskInfo.State.success) {
            log.error("Error enabling replication for VM moid: {}", vmMoId);
            Object error = resultInfo.getError();
            // A VmConfigFault is checked against the VM's FT info using the admin view. If FT is
            // configured, the error is wrapped as FaultToleranceUnsupportedFault with the original
            // fault as its cause. If the lookup itself fails, it is only logged and the original
            // fault is kept.
            if (error instanceof VmConfigFault) {
               try {
                  // If the VM has FT enabled, report a FaultToleranceUnsupportedFault instead.
                  com.vmware.vim.binding.vim.VirtualMachine vm = (com.vmware.vim.binding.vim.VirtualMachine) getLocalVcView(
                        true).createStub(com.vmware.vim.binding.vim.VirtualMachine.class,
                        new MoRef(com.vmware.vim.binding.vim.VirtualMachine.class, vmMoId));
                  if (vm.getConfig().getFtInfo() != null) {
                     FaultToleranceUnsupportedFault ftUnsupported = new FaultToleranceUnsupportedFault(null,
                           enableReplicationData.getGroupName(), vmMoId);
                     ftUnsupported.setFaultCause((Exception) error);
                     error = ftUnsupported;
                  }
               } catch (Exception e) {
                  log.warn("Could not determine if FaultTolerance is enabled for vm: " + vmMoId, e);
               }
            }
            log.debug("Task " + taskRef.getValue() + " failed.", (Throwable) error);
            // The task's error object, possibly replaced by the FT fault, is thrown as is and
            // reaches the outer catch.
            throw (Throwable) error;
         } else {
            log.debug("Successfully enabled replication for VM " + vmMoId);
            // The success event is always posted through the admin view, even when the task ran
            // under the user view.
            VcServerView vcAdminView = getLocalVcView(true);
            ReplicationConfiguredEvent event = new ReplicationConfiguredEvent();
            event.setManagedObject(new MoRef(com.vmware.vim.binding.vim.VirtualMachine.class, vmMoId));
            EventPoster.getInstance().postEvent(vcAdminView, event);
         }
      } catch (Throwable undeclared$) {
         throw rethrow$(undeclared$);
      }
   }

   /**
    * Asks HbrManager for the first replicated VM's config and treats any successful read as
    * enabled. A ReplicationVmConfigFault with reason replicationNotEnabled means disabled, and
    * every other fault propagates.
    */
   public boolean isReplicationEnabledInHbr() throws ReplicationVmConfigFault, ReplicationDiskConfigFault,
         ReplicationConfigFault, InvalidState {

      ManagedObjectReference vmRef = safeGetReplicatedVmRef();
      VcServerView vcView = getLocalVcView(true);
      HbrManager hbrManager = vcView.getHbrManager();

      boolean enabled = false;

      try {
         hbrManager.retrieveReplicationConfig(vmRef);
         enabled = true;
      } catch (ReplicationVmConfigFault e) {
         if (ReplicationVmConfigFault.ReasonForFault.replicationNotEnabled.toString().equals(e.getReason())) {
            enabled = false;
         } else {
            throw e;
         }
      }

      return enabled;
   }

   /**
    * The VM names by moid map serves two purposes: its keys are the VMs to disable, and its values
    * name the VMs in cleaned-up events. useUserView picks the view used for disabling, while
    * events always go through the admin view.
    */
   private void disableReplicationInternal(Map<String, String> vcVmNamesByMoId, boolean useUserView) throws Exception {
      List<String> vmsToFireUnconfigureEventFor = new ArrayList<String>();
      List<String> vmsToFireCleanUpEventFor = new ArrayList<String>();

      // The keys are copied into a list before disabling, so the static helper walks a fixed
      // snapshot.
      List<String> vcVmMoIds = new ArrayList<String>(vcVmNamesByMoId.keySet());

      VcServerView vcView = getLocalVcView(!useUserView);

      // Disable replication on the VMs.
      disableReplication(vcVmMoIds, vcView, vmsToFireUnconfigureEventFor, vmsToFireCleanUpEventFor);

      VcServerView vcAdminView = getLocalVcView(true);

      // Fire the events for the ones that have been successfully un-configured.
      for (String vcVmMoId : vmsToFireUnconfigureEventFor) {
         ReplicationUnconfiguredEvent event = new ReplicationUnconfiguredEvent();
         event.setManagedObject(new MoRef(com.vmware.vim.binding.vim.VirtualMachine.class, vcVmMoId));
         EventPoster.getInstance().postEvent(vcAdminView, event);
      }

      // Fire the events for the ones that need cleanup.
      for (String vcVmMoId : vmsToFireCleanUpEventFor) {
         String vmName = vcVmNamesByMoId.get(vcVmMoId);
         String vm = vmName + " (" + vcVmMoId + ")";
         ReplicationCleanedUpEvent event = new ReplicationCleanedUpEvent(vm);
         EventPoster.getInstance().postEvent(vcAdminView, event);
      }
   }

   private Map<String, String> getVcVmNamesByMoId() {
      return ConfigHelper.getInstance().getVcVmNamesByMoId(entity.getVirtualMachines());
   }

   /**
    * This method disables replication on all the replicated VMs contained in
    * the group.
    *
    * @param useUserView whether to use the user VC view instead of the admin view
    */
   public synchronized void disableReplication(boolean useUserView) throws Exception {
      disableReplicationInternal(getVcVmNamesByMoId(), useUserView);
   }

   /**
    * For each moid, reads the replication config. A VM whose reason is replicationNotEnabled, or a
    * VM missing from inventory, is skipped and added to vmsNotReplicated. Any other read failure
    * is logged and thrown, which stops the loop. VMs already disabled stay disabled.
    */
   public static void disableReplication(final Collection<String> vcVmMoIds, final VcServerView vcView,
         final Collection<String> vmsUnconfigured, final Collection<String> vmsNotReplicated) throws Exception {
      for (String vcVmMoId : vcVmMoIds) {
         MoRef vmRef = new MoRef(com.vmware.vim.binding.vim.VirtualMachine.class, vcVmMoId);
         // The HbrManager is fetched from the view on each pass, so every VM uses the same view.
         HbrManager hbrManager = vcView.getHbrManager();
         ReplicationConfigSpec configSpec = null;
         try {
            // Read the current replication configuration of the VM.
            configSpec = hbrManager.retrieveReplicationConfig(vmRef);
         } catch (ReplicationVmConfigFault e) {
            String replicationNotEnabledReason = ReplicationVmConfigFault.ReasonForFault.replicationNotEnabled.name();
            if (replicationNotEnabledReason.equals(e.getReason())) {
               log.warn("Skipping virtual machine " + vcVmMoId + " while stopping replication, "
                     + "VM is not enabled for replication. ");
            } else {
               Exceptions.logAsErrorAndThrow(log,
                     " Cannot read replication status for virtual machine " + vcVmMoId, e);
            }
         } catch (ManagedObjectNotFound objNotFound) {
            log.warn("Skipping virtual machine " + vcVmMoId + " while stopping replication, "
                  + "VM is not found in VC inventory. ");
         } catch (Exception e) {
            Exceptions.logAsErrorAndThrow(log,
                  " Cannot read replication status for virtual machine " + vcVmMoId, e);
         }

         // Three outcomes: a null spec goes to vmsNotReplicated; a valid id that is not dormant is
         // disabled, waited on, and goes to vmsUnconfigured; a spec with an invalid id or a
         // dormant one goes to neither list and gets no event.
         if (configSpec != null) {
            String vmReplicationId = configSpec.getVmReplicationId();
            // Count this as unconfigured only if the replicationId pattern
            // matches and it is not a dormant replication.
            if (IdGenerator.isReplicationIdValid(vmReplicationId) && !ConfigHelper.isDormantReplication(configSpec)) {
               ManagedObjectReference disableReplicationTaskMor = hbrManager.disableReplication(vmRef);

               // Waits for each disable task before moving to the next VM, so VMs are disabled one
               // after another.
               VcTaskMonitor.waitForTask(vcView, disableReplicationTaskMor, "Disable replication for " + vmRef);
               vmsUnconfigured.add(vcVmMoId);
            }
         } else {
            vmsNotReplicated.add(vcVmMoId);
         }
      }
   }

   /**
    * Starts from the entity's own filter spec. Only when optimizeReprotect is true is the
    * generation replaced with the live one.
    */
   private ReplicationConfigSpec buildHbrFilterSpec(boolean optimizeReprotect) throws ReplicationConfigFault,
         InvalidState {
      ReplicationConfigSpec spec = entity.buildHbrFilterSpec();

      if (optimizeReprotect) {
         spec = updateHbrFilterOptimizeReprotectSpec(spec);
      }

      return spec;
   }

   /**
    * Reads the first VM's current config through the user view and copies its generation into the
    * new spec. The spec is changed in place, and the same object is returned.
    */
   private ReplicationConfigSpec updateHbrFilterOptimizeReprotectSpec(ReplicationConfigSpec spec)
         throws ReplicationConfigFault, InvalidState {
      // Get the moID of replicated VM.
      MoRef vmRef = new MoRef(com.vmware.vim.binding.vim.VirtualMachine.class, entity.getVirtualMachines().get(0)
            .getVcVmMoId());
      ReplicationConfigSpec dormantReplicationSpec = getLocalVcUserView().getHbrManager().retrieveReplicationConfig(
            vmRef);

      spec.setGeneration(dormantReplicationSpec.getGeneration());

      return spec;
   }
}
