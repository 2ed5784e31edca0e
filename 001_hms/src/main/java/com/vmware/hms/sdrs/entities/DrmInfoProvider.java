/*
 * Serves DRM data for replicated VMs and their disks as a read-through cache. Each getter first
 * asks a DRM info repository. On a null result it resolves the secondary VM's hbr server and hbr
 * group from the database and reads live DrmDiskInfo through stubs on that server's admin view. It
 * then stores the space requirement and single-host-move datastores (plus the movable flag for
 * disks) in one write and answers from the stored entity. Update methods overwrite single cached
 * values, turning datastore UUIDs into managed object references first, and removal clears the VM
 * entry and each non-null disk entry.
 */
package com.vmware.hms.sdrs.entities;

import com.vmware.hms.ManagedObjectImpl;
import com.vmware.hms.db.entities.DiskEntity;
import com.vmware.hms.db.entities.HbrServerEntity;
import com.vmware.hms.db.entities.SecondaryGroupEntity;
import com.vmware.hms.db.entities.SecondaryVirtualMachineEntity;
import com.vmware.hms.db.entities.VirtualMachineEntity;
import com.vmware.hms.db.repository.DiskRepository;
import com.vmware.hms.db.repository.SecondaryGroupRepository;
import com.vmware.hms.db.repository.SecondaryVirtualMachineRepository;
import com.vmware.hms.net.HbrServer;
import com.vmware.hms.net.HbrServerView;
import com.vmware.hms.net.ServerRegistryHms;
import com.vmware.hms.replication.DatastoreInfoMap;
import com.vmware.hms.util.HmsCollections;
import com.vmware.hms.util.ManagedObjectNameAndReference;
import com.vmware.vim.binding.hbr.replica.Disk;
import com.vmware.vim.binding.hbr.replica.DrmDiskInfo;
import com.vmware.vim.binding.hbr.replica.ReplicationGroup;
import com.vmware.vim.binding.hbr.replica.VirtualMachine;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

/**
 * Class used by consumers of DRM related data providing transparent access to
 * cached DRM data and live data from hbr servers. Live data is persisted in the
 * HMS db for later use.
 */
public class DrmInfoProvider {

   /**
    * VM-level cache keyed by HMS VM mo id; its getters return null on a miss, which is what makes
    * the public getters fall back to a live hbr fetch.
    */
   @Autowired
   private HbrVmDrmInfoRepository         hbrVmDrmInfoRepo;

   /**
    * Disk-level cache; getters and removal key it by replicated disk id, while the update methods
    * pass an hbr disk UUID.
    */
   @Autowired
   private HbrDiskDrmInfoRepository       hbrDiskDrmInfoRepo;

   @Autowired
   private SecondaryVirtualMachineRepository secVmRepo;

   @Autowired
   private DiskRepository                 diskRepo;

   @Autowired
   private ServerRegistryHms              serverRegistry;

   @Autowired
   private SecondaryGroupRepository       secGrRepo;

   /**
    * Resolves a datastore UUID to zero or more name-and-reference pairs; used by every path that
    * stores datastores.
    */
   @Autowired
   private DatastoreInfoMap               dsInfoMap;

   private final Logger log     = LoggerFactory.getLogger("hms.replica.sdrs");

   /**
    * On a miss both the space requirement and the datastores are fetched and stored together, so a
    * later getVmDatastoresForSingleHostMove for the same VM is a cache hit. If the fetch fails, a
    * DrmInfoRetrievalException propagates and nothing is stored.
    */
   public long getVmSpaceRequirements(String hmsVmMoId) {
      Long vmSpaceRequirement = hbrVmDrmInfoRepo.getVmSpaceRequirements(hmsVmMoId);

      if (vmSpaceRequirement != null) {
         return vmSpaceRequirement;
      }

      DrmDiskInfo vmDrmDiskInfo = getVmDrmInfoFromHbr(hmsVmMoId);
      List<ManagedObjectReference> dsMoRefs = getDsMoRefsFromUuids(vmDrmDiskInfo.getDatastoresForSingleHostMove());
      DrmInfoEntity vmDrmInfoEntity = hbrVmDrmInfoRepo.setVmDrmInfo(hmsVmMoId, vmDrmDiskInfo.getSpaceRequirement(),
            dsMoRefs);
      // The value comes from the entity returned by setVmDrmInfo, so the caller sees what was
      // stored rather than the raw hbr value.
      return vmDrmInfoEntity.getSpaceRequirement();
   }

   public List<ManagedObjectReference> getVmDatastoresForSingleHostMove(String hmsVmMoId) {
      // Only null counts as a miss; a stored empty list is returned as is without contacting the
      // hbr server.
      List<ManagedObjectReference> vmDsForSingleHostMove = hbrVmDrmInfoRepo.getVmDatastoresForSingleMove(hmsVmMoId);
      if (vmDsForSingleHostMove != null) {
         return vmDsForSingleHostMove;
      }

      DrmDiskInfo vmDrmDiskInfo = getVmDrmInfoFromHbr(hmsVmMoId);
      List<ManagedObjectReference> dsMoRefs = getDsMoRefsFromUuids(vmDrmDiskInfo.getDatastoresForSingleHostMove());
      DrmInfoEntity vmDrmInfoEntity = hbrVmDrmInfoRepo.setVmDrmInfo(hmsVmMoId, vmDrmDiskInfo.getSpaceRequirement(),
            dsMoRefs);
      return vmDrmInfoEntity.getDatastoresForSingleHostMove();
   }

   /**
    * The hbrVmMoId argument does not select the VM; getHmsVmMoId always takes the first VM of the
    * secondary group.
    */
   public void updateVmSpaceRequirements(String hbrVmMoId, String hmsGroupMoId, Long spaceRequirements) {
      String hmsVmMoId = getHmsVmMoId(hbrVmMoId, hmsGroupMoId);
      hbrVmDrmInfoRepo.updateVmSpaceRequirements(hmsVmMoId, spaceRequirements);
   }

   public void updateVmDatastoresForSingleHostMove(String hbrVmMoId, String hmsGroupMoId,
         String[] datastoresForSingleHostMove) {
      String hmsVmMoId = getHmsVmMoId(hbrVmMoId, hmsGroupMoId);
      // A null array becomes an empty list, so the stored datastores are replaced by an empty list
      // rather than left unchanged.
      List<ManagedObjectReference> dsMoRefs = getDsMoRefsFromUuids(datastoresForSingleHostMove);

      this.log.info("Updating datastores for single host move for hbrVm [" + hbrVmMoId + "] hmsGroup[" + hmsGroupMoId
            + "] to " + dsMoRefs);

      hbrVmDrmInfoRepo.updateVmDatastoresForSingleHostMove(hmsVmMoId, dsMoRefs);

   }

   /**
    * hmsVmMoId is only used on a miss, to find the hbr server and hbr group that hold the disk.
    */
   public long getDiskSpaceRequirements(String replicatedDiskId, String hmsVmMoId) {
      Long diskSpaceRequirements = hbrDiskDrmInfoRepo.getDiskSpaceRequirements(replicatedDiskId);

      if (diskSpaceRequirements != null) {
         return diskSpaceRequirements;
      }

      DrmDiskInfo diskDrmInfo = getDiskDrmInfoFromHbr(replicatedDiskId, hmsVmMoId);
      List<ManagedObjectReference> dsMoRefs = getDsMoRefsFromUuids(diskDrmInfo.getDatastoresForSingleHostMove());
      // Disk entries store three values at once, including the movable flag, so isDiskMovable and
      // getDiskDatastoresForSingleHostMove hit the cache after this call.
      DrmInfoEntity vmDrmInfoEntity = hbrDiskDrmInfoRepo.setDiskDrmInfo(replicatedDiskId,
            diskDrmInfo.getSpaceRequirement(), dsMoRefs, diskDrmInfo.getMoveable());
      return vmDrmInfoEntity.getSpaceRequirement();
   }

   public List<ManagedObjectReference> getDiskDatastoresForSingleHostMove(String replicatedDiskId, String hmsVmMoId) {
      List<ManagedObjectReference> diskDsForSingleHostMove = hbrDiskDrmInfoRepo
            .getDiskDatastoresForSingleMove(replicatedDiskId);

      if (diskDsForSingleHostMove != null) {
         return diskDsForSingleHostMove;
      }

      DrmDiskInfo diskDrmInfo = getDiskDrmInfoFromHbr(replicatedDiskId, hmsVmMoId);
      List<ManagedObjectReference> dsMoRefs = getDsMoRefsFromUuids(diskDrmInfo.getDatastoresForSingleHostMove());
      DrmInfoEntity vmDrmInfoEntity = hbrDiskDrmInfoRepo.setDiskDrmInfo(replicatedDiskId,
            diskDrmInfo.getSpaceRequirement(), dsMoRefs, diskDrmInfo.getMoveable());
      return vmDrmInfoEntity.getDatastoresForSingleHostMove();
   }

   public boolean isDiskMovable(String replicatedDiskId, String hmsVmMoId) {
      Boolean diskMovable = hbrDiskDrmInfoRepo.isDiskMovable(replicatedDiskId);

      if (diskMovable != null) {
         return diskMovable;
      }

      DrmDiskInfo diskDrmInfo = getDiskDrmInfoFromHbr(replicatedDiskId, hmsVmMoId);
      List<ManagedObjectReference> dsMoRefs = getDsMoRefsFromUuids(diskDrmInfo.getDatastoresForSingleHostMove());
      DrmInfoEntity vmDrmInfoEntity = hbrDiskDrmInfoRepo.setDiskDrmInfo(replicatedDiskId,
            diskDrmInfo.getSpaceRequirement(), dsMoRefs, diskDrmInfo.getMoveable());
      // Boolean.TRUE.equals turns a null movable flag into false instead of failing on unboxing.
      return Boolean.TRUE.equals(vmDrmInfoEntity.isMovable());
   }

   public void updateDiskSpaceRequirements(ManagedObjectReference hbrDiskMoRef, String hbrDiskUuid,
         String hmsGroupMoId, Long diskSpaceRequirements) {
      // The disk managed object reference and group id appear only in this log line; the cache is
      // updated by hbrDiskUuid alone.
      this.log.info("Updating diskSpaceRequirements [" + hbrDiskMoRef + "] hmsGroup[" + hmsGroupMoId + "] to "
            + diskSpaceRequirements);

      hbrDiskDrmInfoRepo.updateDiskSpaceRequirements(hbrDiskUuid, diskSpaceRequirements);
   }

   public void updateDiskMovable(ManagedObjectReference hbrDiskMoRef, String hbrDiskUuid, String hmsGroupMoId,
         Boolean diskMovable) {
      this.log.info("Updating diskMovable [" + hbrDiskMoRef + "] hmsGroup[" + hmsGroupMoId + "] to " + diskMovable);

      hbrDiskDrmInfoRepo.updateDiskIsMovable(hbrDiskUuid, diskMovable);
   }

   public void updateDiskDatastoresForSingleHostMove(ManagedObjectReference hbrDiskMoRef, String hbrDiskUuid,
         String hmsGroupMoId, String[] datastoresForSingleHostMove) {

      // Example: if one UUID maps to two datastore references and another maps to none, two
      // references are stored.
      List<ManagedObjectReference> dsMoRefs = getDsMoRefsFromUuids(datastoresForSingleHostMove);

      this.log.info("Updating datastores for single host move for hbrDisk [" + hbrDiskMoRef + "] hmsGroup["
            + hmsGroupMoId + "] to " + dsMoRefs);

      hbrDiskDrmInfoRepo.updateDiskDatastoresForSingleHostMove(hbrDiskUuid, dsMoRefs);
   }

   /**
    * Removes the cached DRM data for a secondary group
    * 
    * @param hmsVmMoId
    *           the vm id
    * @param replicatedDiskIds
    *           the replicated disk ids of the disks of the vm
    */
   public void removeDrmInfo(String hmsVmMoId, List<String> replicatedDiskIds) {
      // The VM entry is removed first and independently of the disk list, so an empty
      // replicatedDiskIds still clears the VM-level data.
      hbrVmDrmInfoRepo.removeVmDrmInfo(hmsVmMoId);

      for (String replicatedDiskId : replicatedDiskIds) {
         // Null ids are skipped; getReplicatedDiskIdsForHmsVm copies disk entities' ids as they
         // are, so nulls can reach this loop.
         if (replicatedDiskId == null) {
            continue;
         }

         hbrDiskDrmInfoRepo.removeDiskDrmInfo(replicatedDiskId);
      }
   }

   /**
    * Removes the DRM info for a group id
    * 
    * @param hmsGroupMoId
    *           the group id for which the DRM info is removed
    */
   public void removeDrmInfoByHmsGroup(String hmsGroupMoId) {
      // Passing null is harmless because getHmsVmMoId never reads its first argument; the VM is
      // the group's first VM.
      String hmsVmMoId = getHmsVmMoId(null, hmsGroupMoId);
      List<String> replicatedDiskIds = getReplicatedDiskIdsForHmsVm(hmsVmMoId);
      removeDrmInfo(hmsVmMoId, replicatedDiskIds);
   }

   /**
    * Flattens the lookups in order. Example: UUIDs ["a","b"], where "a" has two matching
    * datastores and "b" none, give a list of two references. Null input gives an empty list, never
    * null.
    */
   private List<ManagedObjectReference> getDsMoRefsFromUuids(String[] dsUuids) {
      List<ManagedObjectReference> dsMoRefs = new LinkedList<ManagedObjectReference>();

      if (dsUuids == null) {
         return dsMoRefs;
      }

      for (String dsUuid : dsUuids) {
         for (ManagedObjectNameAndReference moNameAndRef : dsInfoMap.getDatastoresByUuid(dsUuid)) {
            dsMoRefs.add(moNameAndRef.getRef());
         }
      }

      return dsMoRefs;
   }

   @Transactional(readOnly = true, noRollbackFor = { DrmInfoRetrievalException.class })
   private DrmDiskInfo getVmDrmInfoFromHbr(String hmsVmMoId) {

      // These database lookups run outside the try block, so a missing VM, group id or server
      // surfaces as their own DrmInfoRetrievalException without the error log below.
      String hbrGroupMoId = getHbrGroupMoIdFromHmsVmMoId(hmsVmMoId);
      UUID hbrServerUuid = getHbrServerUuid(hmsVmMoId);

      try {
         ReplicationGroup hbrGroup = getHbrGroup(hbrGroupMoId, hbrServerUuid);
         // Only the first VM of the hbr group is read; an empty VM array throws inside the try and
         // is wrapped like any other failure.
         String hbrVmId = hbrGroup.getVms()[0].getValue();
         VirtualMachine hbrVm = getHbrVm(hbrVmId, hbrServerUuid);
         return hbrVm.getDrmInfo();
      } catch (Exception e) {
         this.log.error("Failed to retrieve vm drm info from hbr ", e);
         throw new DrmInfoRetrievalException("Could not retrieve vm drm info for " + hmsVmMoId + " , hbrServerUuid: "
               + hbrServerUuid + " , hbrGroupMoId: " + hbrGroupMoId, e);
      }
   }

   @Transactional(readOnly = true, noRollbackFor = { DrmInfoRetrievalException.class })
   private DrmDiskInfo getDiskDrmInfoFromHbr(String replicatedDiskId, String hmsVmMoId) {

      String hbrGroupMoId = getHbrGroupMoIdFromHmsVmMoId(hmsVmMoId);
      UUID hbrServerUuid = getHbrServerUuid(hmsVmMoId);

      try {
         ReplicationGroup hbrGroup = getHbrGroup(hbrGroupMoId, hbrServerUuid);
         String hbrVmId = hbrGroup.getVms()[0].getValue();
         VirtualMachine hbrVm = getHbrVm(hbrVmId, hbrServerUuid);
         // Each disk reference gets its own stub, and the first disk whose ident id equals
         // replicatedDiskId supplies the answer.
         for (ManagedObjectReference diskMoRef : hbrVm.getDisks()) {
            Disk hbrDisk = getHbrDisk(diskMoRef.getValue(), hbrServerUuid);

            if (hbrDisk.getDiskIdent().getId().equals(replicatedDiskId)) {
               return hbrDisk.getDrmInfo();
            }
         }
      } catch (Exception e) {
         this.log.error("Failed to retrieve disk drm info from hbr ", e);
         throw new DrmInfoRetrievalException("Could not retrieve drm info for disk " + replicatedDiskId
               + " , hbrServerUuid: " + hbrServerUuid + " , hbrGroupMoId: " + hbrGroupMoId, e);
      }

      // Reached only when the scan finds no matching disk; this exception is not logged because it
      // is thrown outside the try.
      throw new DrmInfoRetrievalException("Could not find hbr disk with replicated id " + replicatedDiskId
            + " for hbr server " + hbrServerUuid.toString());
   }

   @Transactional(readOnly = true)
   private String getHmsVmMoId(String hbrVmMoId, String hmsGroupMoId) {
      SecondaryGroupEntity secGrEntity = secGrRepo.find(hmsGroupMoId);
      if (secGrEntity == null) {
         throw new RuntimeException("Could not find group for id " + hmsGroupMoId);
      }

      if (!HmsCollections.hasElements(secGrEntity.getVirtualMachines())) {
         throw new RuntimeException("Could not find vms for group with id " + hmsGroupMoId);
      }

      VirtualMachineEntity vmEntity = secGrEntity.getVirtualMachines().get(0);
      return vmEntity.getMoValue();
   }

   @Transactional(readOnly = true)
   private List getReplicatedDiskIdsForHmsVm(String hmsVmMoId) {
      VirtualMachineEntity vmEntity = secVmRepo.find(hmsVmMoId);

      if (vmEntity == null) {
         throw new RuntimeException("Could not find vm for id " + hmsVmMoId);
      }

      List replicatedDiskIds = new LinkedList();

      for (DiskEntity diskEntity : vmEntity.getDisks()) {
         replicatedDiskIds.add(diskEntity.getReplicatedDiskId());
      }

      return replicatedDiskIds;
   }

   @Transactional(readOnly = true)
   private UUID getHbrServerUUIDFromHmsGroupId(String hmsGroupMoId) {
      SecondaryGroupEntity secGrEntity = secGrRepo.find(hmsGroupMoId);
      if (secGrEntity == null) {
         throw new RuntimeException("Could not find secondary hms group for id " + hmsGroupMoId);
      }

      return secGrEntity.getHbrServer().getUuid();
   }

   @Transactional(readOnly = true, noRollbackFor = { DrmInfoRetrievalException.class })
   private String getHbrGroupMoIdFromHmsVmMoId(String hmsVmMoId) {
      SecondaryVirtualMachineEntity sVm = secVmRepo.find(hmsVmMoId);
      if (sVm == null) {
         throw new DrmInfoRetrievalException("Secondary vm entity with id " + hmsVmMoId + " is missing.");
      }

      String hbrGroupMoId = sVm.getGroupEntity().getHbrServerGroupId();
      if (hbrGroupMoId == null) {
         throw new DrmInfoRetrievalException("Missing hbr group for hms vm with mo id " + hmsVmMoId);
      }
      return hbrGroupMoId;
   }

   @Transactional(readOnly = true, noRollbackFor = { DrmInfoRetrievalException.class })
   private UUID getHbrServerUuid(String hmsVmMoId) {
      SecondaryVirtualMachineEntity sVm = secVmRepo.find(hmsVmMoId);
      if (sVm == null) {
         throw new DrmInfoRetrievalException("Secondary vm entity with id " + hmsVmMoId + " is missing.");
      }

      HbrServerEntity hbrServer = sVm.getGroupEntity().getHbrServer();
      if (hbrServer == null) {
         throw new DrmInfoRetrievalException("Hbr server entity for hms vm with id " + hmsVmMoId + " is missing.");
      }

      return hbrServer.getUuid();
   }

   private ReplicationGroup getHbrGroup(String hbrGroupMoId, UUID hbrServerUuid) {
      return getHbrObject(hbrGroupMoId, hbrServerUuid, ReplicationGroup.class);
   }

   private VirtualMachine getHbrVm(String hbrVmMoId, UUID hbrServerUuid) {
      return getHbrObject(hbrVmMoId, hbrServerUuid, VirtualMachine.class);
   }

   private Disk getHbrDisk(String diskMoId, UUID hbrServerUuid) {
      return getHbrObject(diskMoId, hbrServerUuid, Disk.class);
   }

   /**
    * Despite its name, hbrGroupMoId carries any object id here. The reference pairs the VMODL type
    * name derived from clazz with that id; for example getHbrDisk passes Disk.class with a disk
    * id. The stub is created on the admin view of the server chosen by hbrServerUuid.
    */
   private <T extends ManagedObject> T getHbrObject(String hbrGroupMoId, UUID hbrServerUuid, Class<T> clazz) {
      HbrServerView hbrServerView = getHbrServerView(hbrServerUuid);
      T hbrObj = hbrServerView.createStub(clazz,
            new ManagedObjectReference(ManagedObjectImpl.getVmodlTypeName(clazz), hbrGroupMoId));
      return hbrObj;
   }

   /**
    * The admin view is cast to HbrServerView, so a registry entry whose admin view has another
    * type fails here with a ClassCastException.
    */
   private HbrServerView getHbrServerView(UUID hbrServerUuid) {
      HbrServer hbrServer = this.serverRegistry.getHbrServer(hbrServerUuid);
      return (HbrServerView) hbrServer.getAdminView();
   }
}
