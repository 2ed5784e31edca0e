/*
 * Applies new storage policies on vSAN to a replica VM's configuration files and to chosen disks,
 * then records each successful change in the database. go() loads the secondary group and takes
 * its first VM entity. The two create methods then fill applyProfileSpecs and register a callback
 * in uuidRunnableMap under the same key that each spec targets. All specs are sent in one call.
 * Each returned status is matched back to its callback by entity key. Successes are persisted even
 * when other entries fail, and the task then ends with a fault.
 */
package com.vmware.hms.sdrs;

import com.vmware.hms.db.entities.DiskEntity;
import com.vmware.hms.db.entities.SecondaryVirtualMachineEntity;
import com.vmware.hms.db.repository.DiskRepository;
import com.vmware.hms.db.repository.SecondaryGroupRepository;
import com.vmware.hms.db.repository.SecondaryVirtualMachineRepository;
import com.vmware.hms.net.ServerRegistryHms;
import com.vmware.hms.replication.DatastoreInfoMap;
import com.vmware.hms.replication.SecondaryGroupImpl;
import com.vmware.hms.replication.utils.ConfigHelper;
import com.vmware.hms.replication.utils.DiskInfo;
import com.vmware.hms.task.TaskRunnable;
import com.vmware.hms.updates.ChangeMonitor;
import com.vmware.hms.updates.ChangeRecord.ChangeType;
import com.vmware.hms.util.DatastoreHelper;
import com.vmware.jvsl.util.MoRef;
import com.vmware.vim.binding.hms.VirtualMachine;
import com.vmware.vim.binding.hms.fault.HmsMethodFault;
import com.vmware.vim.binding.pbm.profile.AssociateAndApplyPolicyStatus;
import com.vmware.vim.binding.pbm.profile.AssociateAndApplyPolicyStatus.PolicyStatus;
import com.vmware.vim.binding.pbm.profile.AssociateAndApplyProfileSpec;
import com.vmware.vim.binding.pbm.profile.ProfileId;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Configurable;
import org.springframework.transaction.annotation.Transactional;

/**
 * This workflow is responsible for applying new storage profiles to VM and/or its disks.
 *
 */
@Configurable
public class ApplyReplicaStoragePolicyOnVsanWorkflow extends TaskRunnable {
   protected static final Logger log = LoggerFactory.getLogger(ApplyReplicaStoragePolicyOnVsanWorkflow.class);

   @Autowired
   private ServerRegistryHms serverRegistry;
   @Autowired
   private ChangeMonitor changeMonitor;
   @Autowired
   private SecondaryGroupRepository secondaryGroupRepository;
   @Autowired
   private DiskRepository diskRepository;
   @Autowired
   private SecondaryVirtualMachineRepository secondaryVirtualMachineRepository;
   @Autowired
   private DatastoreInfoMap datastoreInfoMap;

   /**
    * Input of the workflow: the group id, an optional VM profile id and a per-disk map of profile
    * plus native-snapshot flag.
    */
   private ReplicaStorageProfileSpec profileSpec;
   // List of constructed profile specs that is going to be applied for VM and/or its disks
   private List<AssociateAndApplyProfileSpec> applyProfileSpecs = new ArrayList<>();
   // Callbacks keyed by config files path or disk backing uuid
   private Map<String, Runnable> uuidRunnableMap = new HashMap<>();

   public ApplyReplicaStoragePolicyOnVsanWorkflow(ReplicaStorageProfileSpec profileSpec) {
      this.profileSpec = profileSpec;
   }

   @Override
   public void go() throws Exception {
      task.setStateRunning();
      // The group must be fully loaded before its VM entities are read; only the first VM entity
      // is used for both config and disk specs.
      SecondaryGroupImpl<?, ?> secondaryGroup = loadSecondaryGroup(profileSpec.getSecondaryGroupMoId());
      SecondaryVirtualMachineEntity vmEntity = (SecondaryVirtualMachineEntity)secondaryGroup.getVmEntities().get(0);
      createVmApplyProfileSpec(vmEntity);
      createDiskApplyProfileSpecs(vmEntity);
      // When neither a VM profile nor any disk profile was requested, no vSAN call is made and the
      // task succeeds directly.
      if (!applyProfileSpecs.isEmpty()) {
         AssociateAndApplyPolicyStatus[] associateAndApplyPolicyStatuses = serverRegistry.getAdminPbmService()
               .associateAndApplyPolicySpecOnVsan(applyProfileSpecs);
         int failedCount = 0;
         for (AssociateAndApplyPolicyStatus status : associateAndApplyPolicyStatuses) {
            // The status is a string, so it is compared with the enum constant's name rather than
            // the constant itself.
            if (PolicyStatus.success.name().equals(status.getStatus())) {
               // Invoke the callback registered for the entity that was successfully updated on VC.
               // The callback saves the DiskEntity/SecondaryVirtualMachineEntity with the applied profile in DB.
               uuidRunnableMap.get(status.getEntity().getKey()).run();
            } else {
               failedCount++;
               log.error("Storage policy couldn't be applied to " + status.getEntity() +
                     ", status is: \"" + status.getStatus() + "\"", status.getFault());
            }
         }
         // The VM is reported as changed when at least one entry succeeded; for example, three
         // statuses with one failure gives 3 > 1 and a notification, while three failures gives
         // none.
         if (associateAndApplyPolicyStatuses.length > failedCount) {
            changeMonitor.onObjectChange(new MoRef(VirtualMachine.class, vmEntity.getVcVmMoId()), ChangeType.update);
         }
         // This is reached only after the successful callbacks have run, so partial updates stay
         // saved while the task still fails.
         if (failedCount > 0) {
            HmsMethodFault fault = new HmsMethodFault();
            fault.setOriginalMessage("There have been errors when applying new storage policies, " +
                  "please refer HMS log for detailed information.");
            throw fault;
         }
      }
      task.setStateSuccess();
   }


   private void createVmApplyProfileSpec(SecondaryVirtualMachineEntity vmEntity) {
      // A null VM profile id leaves the VM's configuration files untouched, and no callback is
      // registered for them.
      if (profileSpec.getVmProfileId() != null) {
         AssociateAndApplyProfileSpec applyProfileSpec = ConfigHelper.createApplyProfileSpecOnVsan(vmEntity.getConfigFilesPath(),
               profileSpec.getVmProfileId());
         applyProfileSpecs.add(applyProfileSpec);
         // The config files path is both the spec's target and the callback key, so the status
         // entity key returned by vSAN finds this callback; the entity changes only if that status
         // reports success.
         uuidRunnableMap.put(vmEntity.getConfigFilesPath(), () -> {
            log.debug("Changing VM storage profile from "
                  + vmEntity.getStorageProfileId() + " to " + profileSpec.getVmProfileId());
            vmEntity.setStorageProfileId(profileSpec.getVmProfileId());
            updateSecondaryVm(vmEntity);
         });
      }
   }

   private void createDiskApplyProfileSpecs(SecondaryVirtualMachineEntity vmEntity) throws Exception {
      Map<DiskInfo, Entry<ProfileId, Boolean>> diskProfileMap = profileSpec.getDiskProfileMap();
      // With no disks requested, no backing lookup is made and only the VM spec, if any, is sent.
      if (diskProfileMap.isEmpty()) {
         return;
      }
      // Keeps only the VM's DB disks named in the request, indexed by DiskInfo; a duplicate
      // DiskInfo among them makes toMap throw IllegalStateException.
      Map<DiskInfo, DiskEntity> dbDisks = vmEntity.getDisks().stream()
            .filter(d -> diskProfileMap.containsKey(d.getDiskInfo()))
            .collect(Collectors.toMap(DiskEntity::getDiskInfo, Function.identity()));
      // Every requested disk must match one DB disk; for example, a spec naming three disks with
      // only two matches in the DB fails here before anything is sent.
      if (dbDisks.size() != diskProfileMap.size()) {
         throw new IllegalStateException("Disks amount found on database doesn't match amount "
               + "of disks that are present in ReplicaStorageProfileSpec");
      }
      Map<DiskInfo, String> diskBackingUuid = new HashMap<>();

      // Try to acquire backings uuids bases on Datastore Browsing mechanism
      // In case of failure - retrieve the rest fallback on vSAN internal API
      try {
         // Any failure here is only logged, so the internal-API fallback below can still supply
         // every UUID.
         diskBackingUuid.putAll(DatastoreHelper.getDiskBackingUuidOnVsan(serverRegistry,
               datastoreInfoMap, dbDisks.values()).get());
      } catch (Exception e) {
         log.error("Exception occurred while retrieving disks backing with DatastoreBrowser API.", e);
      }

      // The fallback is queried only for disks the first lookup missed, and its results are merged
      // into the same map.
      if (diskBackingUuid.size() != dbDisks.size()) {
         List<DiskEntity> missingDisks = dbDisks.values().stream()
               .filter(d -> !diskBackingUuid.containsKey(d.getDiskInfo()))
               .collect(Collectors.toList());
         log.warn("Failed to discover disks backing UUIDs for the following disks with VC DatastoreBrowser API: {}."
               + " Disks full list: {}. Using internal vSAN API instead.", missingDisks, dbDisks);
         diskBackingUuid.putAll(DatastoreHelper.getDiskBackingUuidOnVsanInternalApi(
               serverRegistry,
               missingDisks));
         // If some disk backing UUIDs still were not discovered, fail
         if(diskBackingUuid.size()!=dbDisks.size()){
            HmsMethodFault fault = new HmsMethodFault();
            fault.setOriginalMessage("Could not discover disks backings uuids on vSAN datastore "
                  + "for disks: "+dbDisks.values().stream()
                  .filter(d -> !diskBackingUuid.containsKey(d.getDiskInfo()))
                  .collect(Collectors.toList()));
            throw fault;
         }
      }

      // At this point every DB disk has a backing UUID, so each disk gets one spec and one
      // callback.
      for (Entry<DiskInfo, String> diskInfoToUuid : diskBackingUuid.entrySet()) {
         String uuid = diskInfoToUuid.getValue();
         Entry<ProfileId, Boolean> profileToSnapshots = diskProfileMap.get(diskInfoToUuid.getKey());
         // A backing entry whose DiskInfo is absent from the request map cannot get a profile, so
         // the whole workflow stops before anything is sent to vSAN.
         if (profileToSnapshots == null) {
            String message = "Couldn't find profile id data by DiskInfo '" + diskInfoToUuid.getKey() + "'. ";
            log.error(message + "diskProfileMap: {}, disks backing UUIDs map retrieved using VC API: {}.",
                  diskProfileMap, diskBackingUuid);
            throw new IllegalStateException(message);
         }
         ProfileId profileId = profileToSnapshots.getKey();
         Boolean useNativeSnapshots = profileToSnapshots.getValue();
         AssociateAndApplyProfileSpec applyProfileSpec =
            ConfigHelper.createApplyProfileSpecOnVsan(uuid, profileId);
         applyProfileSpecs.add(applyProfileSpec);
         DiskEntity diskEntity = dbDisks.get(diskInfoToUuid.getKey());
         // On success, the profile id and the native-snapshot flag from the request are both
         // written to the disk record.
         uuidRunnableMap.put(uuid, () -> {
            log.debug("Storage profile id for disk " + diskEntity.getFileName() +
                  " changed from " + diskEntity.getStorageProfileId() + " to " + profileId);
            diskEntity.setStorageProfileId(profileId);
            diskEntity.setNativeSnapshotSupported(useNativeSnapshots);
            updateDisk(diskEntity);
         });
      }
   }

   @Transactional(readOnly = true)
   private SecondaryGroupImpl<?, ?> loadSecondaryGroup(String secondaryGroupMoId) {
      // Builds the group wrapper from the stored entity found by its managed object id.
      SecondaryGroupImpl<?, ?> secondaryGroup = SecondaryGroupImpl.create(
            secondaryGroupRepository.find(secondaryGroupMoId));
      // Populates the group's state, including the VM entities that go() reads next.
      secondaryGroup.loadSecondaryGroup();
      return secondaryGroup;
   }

   @Transactional
   private void updateSecondaryVm(SecondaryVirtualMachineEntity entity) {
      secondaryVirtualMachineRepository.update(entity);
   }

   @Transactional
   private void updateDisk(DiskEntity entity) {
      diskRepository.update(entity);
   }
}
