/*
 * Implements the secondary side of a replication group whose destination is a vCenter,
 * specializing the generic secondary group for VC replication group and VM specs. One constructor
 * creates the group from a replication spec and the other reloads it by id. When a VM is prepared
 * for relocation, destination disk and config file paths on datastores that cannot create
 * top-level directories are first rewritten in place to the datastore's stable path. Only then is
 * the relocation spec built. Setting up an HBR server checks that the group VMs' destination
 * datastores are visible, unless the group is scale-out.
 */
package com.vmware.hms.replication;

import com.vmware.hms.db.entities.SecondaryGroupEntity;
import com.vmware.hms.db.entities.SecondaryVirtualMachineEntity;
import com.vmware.hms.net.HbrServer;
import com.vmware.hms.net.HbrServerView;
import com.vmware.hms.sdrs.ReplicaCollectionMoveSpec;
import com.vmware.hms.util.DatastoreHelper;
import com.vmware.jvsl.sessions.net.VcServerView;
import com.vmware.vim.binding.hms.DatastorePath;
import com.vmware.vim.binding.hms.Disk;
import com.vmware.vim.binding.hms.Group;
import com.vmware.vim.binding.hms.VirtualMachine;
import com.vmware.vim.binding.hms.fault.AlreadyReplicatedVmFault;
import com.vmware.vim.binding.hms.remote.fault.HmsServerNotRegistered;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Configurable;

@Configurable(preConstruction = true)
public abstract class SecondaryToVcGroupBaseImpl extends SecondaryGroupImpl<Group.VcReplicationSpec,
                                                                            VirtualMachine.VcReplicationVmSpec>
{
   /**
    * Create a Secondary*VC replication group impl in the HBR db. Access to HBR view
    * object is guaranteed.
    *
    */
   SecondaryToVcGroupBaseImpl(UUID sourceSiteUuid,
                              Group.VcReplicationSpec groupConfigSpec,
                              Group.IdSpec[] idSpec,
                              Long initialGroupVersion,
                              long primaryGroupVersion)
      throws HmsServerNotRegistered, AlreadyReplicatedVmFault
   {
      // The spec's own VM array is passed as the VM spec list, so the group and its VMs always
      // come from the same spec object.
      super(sourceSiteUuid,
            groupConfigSpec,
            groupConfigSpec.getVms(),
            idSpec,
            initialGroupVersion,
            primaryGroupVersion);
   }

   /**
    * Create {@link SecondaryToVcGroupBaseImpl} instance from a
    * {@link SecondaryGroupEntity} represents a persisted entity in the HMS
    * database. No access to HBR SDK view is required.
    *
    */
   SecondaryToVcGroupBaseImpl(String id, UUID sourceSiteUuid)
   {
      // The reload path takes no spec, so nothing here touches datastore paths or VM specs.
      super(id, sourceSiteUuid);
   }

   /**
    * Process {@link Group.VcReplicationSpec} and build/persist
    * {@link SecondaryVirtualMachineEntity}, every entity in the list is
    * for a different VM in the group.
    *
    */
   @Override
   protected List<SecondaryVirtualMachineEntity> buildVirtualMachinesEntities(
                           SecondaryGroupEntity groupEntity,
                           VirtualMachine.VcReplicationVmSpec[] vmSpecs,
                           Group.IdSpec[] idSpec)
      throws AlreadyReplicatedVmFault
   {
      // A VM that is already replicated makes the builder throw AlreadyReplicatedVmFault, which
      // propagates unchanged to the caller.
      return groupEntityBuilder.buildSecondaryVirtualMachineEntities(groupEntity, vmSpecs, idSpec);
   }

   /**
    * Convert object store paths and prepare the VM relocation spec.
    */
   @Override
   protected ReplicaCollectionMoveSpec prepareVmRelocation(
                           String replicationId,
                           Group.Spec spec,
                           VirtualMachine.VcReplicationVmSpec vmSpec,
                           SecondaryVirtualMachineEntity vmEntity,
                           Map<String, String> folderLinksMap,
                           HbrServerView hbrServerView,
                           com.vmware.vim.binding.hbr.replica.VirtualMachine hbrVm)
   {
      // This must run first because it edits vmSpec in place, and the relocation spec built next
      // reads those rewritten paths.
      convertObjectStorePaths(vmSpec);
      return ReconfigureVcReplicationGroupWorkflow.prepareVmRelocation(vmSpec,
                                                                       vmEntity,
                                                                       folderLinksMap,
                                                                       getLocalVcUserView());
   }

   /**
    * If destination datastore is running above object store then use destination datastore
    * stable friendly name (uuid) instead of current destination folder
    */
   private void convertObjectStorePaths(VirtualMachine.VcReplicationVmSpec vmSpec) {
      // Convert destination disks paths to ds stable name
      // DestinationConfig.destinationFolderPath
      List<DatastorePath> specPaths = new ArrayList<DatastorePath>();
      // A spec with no disk array still has its config file location considered below.
      if (vmSpec.getDisks() != null) {
         for (Disk diskSpec : vmSpec.getDisks()) {
            // Disks whose destination path is unset are left untouched and never converted.
            if (diskSpec.getDestination().getPath() != null) {
               specPaths.add(diskSpec.getDestination());
            }
         }
      }
      // DestinationConfig.configFileLocation
      if (vmSpec.getConfigFileLocation().getPath() != null) {
         specPaths.add(vmSpec.getConfigFileLocation());
      }
      // With no paths to convert, the method returns before any vCenter lookup.
      if (specPaths.isEmpty()) {
         return;
      }

      // Caches converted paths by datastore and path, so a path repeated across disks is resolved
      // only once.
      Map<String, String> stablePaths = new HashMap<String, String>();
      // Caches the object-store verdict per datastore id, so capabilities are fetched at most once
      // per datastore.
      Map<String, Boolean> objectStores = new HashMap<String, Boolean>();
      VcServerView vcView = getLocalVcUserView();

      for (DatastorePath dsPath : specPaths) {
         // Get friendly name current path
         String friendlyPath = dsPath.getPath();
         String destDsMoId = dsPath.getDatastore().getValue();

         // Is destination datastore running above object store?
         if (!objectStores.containsKey(destDsMoId)) {
            // capabilities.topLevelDirectoryCreateSupported may be unset
            Boolean topLevelDirectories = DatastoreHelper.getDatastoreContext(vcView, destDsMoId).capabilities.getTopLevelDirectoryCreateSupported();
            // A datastore counts as object store only when the capability is explicitly false, so
            // false gives true and both true and null give false.
            objectStores.put(destDsMoId, topLevelDirectories != null ? !topLevelDirectories : false);
         }

         // Boolean.TRUE.equals also reads any missing map entry as false.
         if (Boolean.TRUE.equals(objectStores.get(destDsMoId))) {
            // Replace destination folder with ds stable id
            String stablePathKey = new StringBuilder(String.valueOf(destDsMoId)).append(friendlyPath).toString();
            // The key joins the datastore id and the path directly, so id "ds-1" with path "/a"
            // gives "ds-1/a".
            String stablePath = stablePaths.get(stablePathKey);
            if (stablePath == null) {
               stablePath = DatastoreHelper.replaceRootDirFriendlyNameInPath(
                     destDsMoId,
                     friendlyPath,
                     null,
                     vcView);
               stablePaths.put(stablePathKey, stablePath);
            }
            // The spec's DatastorePath is overwritten, so the caller's vmSpec now carries the
            // stable path.
            dsPath.setPath(stablePath);
         }
      }
   }

   /**
    * A scale-out group skips the visibility check. Any other group checks the datastores of the
    * persisted VMs, reached by casting entity to SecondaryGroupEntity.
    */
   @Override
   protected void setupHbrServer(HbrServer hbrServer) throws Exception
   {
      // Scale-out replication groups skip the destination datastores
      // visibility check.
      if (entity.isScaleOut()) {
         log.debug("Skipping destination datastores visibility " +
                   "check for scale-out replication group {}",
                   entity.getMoValue());
      } else {
         checkDatastoresVisibility(entity.getVirtualMachines());
      }
   }
}
