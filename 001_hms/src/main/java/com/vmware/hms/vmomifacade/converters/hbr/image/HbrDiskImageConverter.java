/*
 * Turns the disk images reported by an HBR Server VM image into DiskImageEntity objects tied to
 * one VirtualMachineImageEntity. The array overload first indexes the secondary VM's configured
 * disks by replicated disk id, then converts each image in order with the single-image overload.
 * The device key and storage profile come from the matching DiskEntity. If there is no match, they
 * come from an HbrDiskEntity found through HbrDiskRepository by replication id, and a failed
 * lookup becomes an HMS runtime fault. The datastore moid is resolved through DatastoreInfoMap
 * from the image's host datastore UUID together with the VM's config files datastore moid.
 */
package com.vmware.hms.vmomifacade.converters.hbr.image;

import com.vmware.hms.db.entities.DiskEntity;
import com.vmware.hms.db.entities.DiskImageEntity;
import com.vmware.hms.db.entities.SecondaryVirtualMachineEntity;
import com.vmware.hms.db.entities.VirtualMachineImageEntity;
import com.vmware.hms.db.repository.HbrDiskRepository;
import com.vmware.hms.fault.FaultFactory;
import com.vmware.hms.replica.HbrDiskEntity;
import com.vmware.hms.replication.DatastoreInfoMap;
import com.vmware.vim.binding.hbr.replica.DiskImage;
import com.vmware.vim.binding.hbr.replica.HostFilePathLocation;
import com.vmware.vim.binding.hbr.replica.IdentSpec;
import com.vmware.vim.binding.hms.fault.CannotDetermineDatastore;
import com.vmware.vim.binding.pbm.profile.ProfileId;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.NoResultException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

public class HbrDiskImageConverter {
   private static final Logger log = LoggerFactory.getLogger(HbrDiskImageConverter.class
            .getName());

   @Autowired
   private DatastoreInfoMap datastoreInfoMap;

   @Autowired
   HbrDiskRepository hbrDiskRepository;

   /**
    * Returns null rather than an empty list when diskImages is null, and the caller stores that
    * value as is. Otherwise there is one entity per image, in input order.
    */
   public List<DiskImageEntity> fromVmodl(DiskImage[] diskImages, VirtualMachineImageEntity vmImageEntity, SecondaryVirtualMachineEntity vmEntity)
            throws CannotDetermineDatastore {
      if (diskImages == null) {
         return null;
      }
      List<DiskImageEntity> diskImageEntities = new ArrayList<DiskImageEntity>(diskImages.length);
      // The map is built once per call so each image is matched with one hash lookup instead of a
      // scan of the VM's disks.
      Map<String, DiskEntity> configuredDisks = getConfiguredDisks(vmEntity);
      for(DiskImage diskImg : diskImages) {
         // An image whose ident id has no configured disk gets a null DiskEntity here, which sends
         // the single-image overload to the repository lookup.
         DiskEntity diskEntity = configuredDisks.get(diskImg.getDiskIdent().getId());
         DiskImageEntity diskImageEntity = fromVmodl(diskImg, vmImageEntity, vmEntity, diskEntity);
         diskImageEntities.add(diskImageEntity);
      }
      return diskImageEntities;
   }

   /**
    * A null disk list yields an empty map, so every image then takes the repository path. If two
    * disks share a replicated disk id, the later one in the list overwrites the earlier one.
    */
   private static Map<String, DiskEntity> getConfiguredDisks(SecondaryVirtualMachineEntity vmEntity) {
      Map<String, DiskEntity> configuredDisks = new HashMap<String, DiskEntity>();
      if (vmEntity.getDisks() != null) {
         for (DiskEntity disk : vmEntity.getDisks()) {
            configuredDisks.put(disk.getReplicatedDiskId(),  disk);
         }
      }
      return configuredDisks;
   }

   public DiskImageEntity fromVmodl(DiskImage diskImg, VirtualMachineImageEntity vmImageEntity, SecondaryVirtualMachineEntity vmEntity,
            DiskEntity disk) throws CannotDetermineDatastore {
      IdentSpec       diskIdentSpec = diskImg.getDiskIdent();
      // The cast requires the ident location to be a HostFilePathLocation; any other location type
      // throws ClassCastException.
      HostFilePathLocation location = (HostFilePathLocation)diskIdentSpec.getLocation();

      // Get information not provided by HBR Server.
      int diskDeviceKey;
      String diskProfile;

      if (disk != null) {
         diskDeviceKey = disk.getDeviceKey();
         diskProfile = disk.getStorageProfileIdentifier();
      } else {
         // Disk is missing in HMS DB but was present in HBR Server image.

         // In this case get disk information (for example device id) from HBR Server replication
         // information.
         log.warn("missing DiskEntity for disk " + diskIdentSpec.getId() + " present in HBR Server image");

         // The group moid is passed only to build the error message if the lookup fails.
         HbrDiskEntity removedDisk = lookupRemovedDisk(diskIdentSpec.getId(), vmEntity.getGroupEntity().getMoValue());

         diskDeviceKey = removedDisk.getDeviceKey();

         diskProfile = removedDisk.getStorageProfileId();
      }
      // The UUID and path stored below are the raw HBR values, while the datastore moid is
      // whatever DatastoreInfoMap resolves for that UUID.
      ManagedObjectReference diskImageDsRef =
               datastoreInfoMap.lookupDatastore(location.getHostDatastoreUUID(),
                        vmEntity.getConfigFilesDatastoreMoid());
      DiskImageEntity    diskImageEntity = new DiskImageEntity();
      diskImageEntity.setIdentSpecId(diskIdentSpec.getId());
      diskImageEntity.setIdentSpecDatastoreUuid(location.getHostDatastoreUUID());
      diskImageEntity.setIdentSpecPathName(location.getHostPathname());
      diskImageEntity.setDatastoreMoid(diskImageDsRef.getValue());
      // A missing profile stays null instead of being wrapped in a ProfileId.
      diskImageEntity.setStorageProfileId(diskProfile == null
               ? null : new ProfileId(diskProfile));
      diskImageEntity.setDeviceKey(diskDeviceKey);
      diskImageEntity.setVmImage(vmImageEntity);
      return diskImageEntity;
   }

   /**
    * Translates the repository's NoResultException into an HMS runtime fault, logging first, so a
    * disk known neither to the HMS VM nor to the HBR replication records aborts the whole image
    * conversion.
    */
   @Transactional
   private HbrDiskEntity lookupRemovedDisk(String diskReplicationId, String groupMoId) {
      try {
        return hbrDiskRepository.findByReplicationId(diskReplicationId);
      } catch (NoResultException e) {
        String msg = "Unable to find disk info for disk " + diskReplicationId +
                     " while creating image for group '" + groupMoId + "'";
        log.error(msg);
        throw FaultFactory.newHmsRuntimeFault(msg);
      }
   }
}
