/*
 * Converts replica VirtualMachineInstance and DiskInstance VMODL objects, singly or as arrays,
 * into database entities. Each array overload maps element by element through its single-object
 * overload, and the VM conversion calls the disk-array conversion for its disks. A null input at
 * any level yields null rather than an empty list, and a null array element becomes a null list
 * entry.
 */
package com.vmware.hms.vmomifacade.converters.hbr;

import com.vmware.hms.db.entities.DiskInstanceEntity;
import com.vmware.hms.db.entities.VirtualMachineInstanceEntity;
import com.vmware.vim.binding.hbr.replica.DiskInstance;
import com.vmware.vim.binding.hbr.replica.HostFilePathLocation;
import com.vmware.vim.binding.hbr.replica.VirtualMachineInstance;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class HbrGroupInstanceToEntityConverter {

   /**
    * An empty array yields an empty list, while null yields null; the output order matches the
    * input order.
    */
   public static List<VirtualMachineInstanceEntity> fromVmodl(VirtualMachineInstance[] hbrVms) {
      List<VirtualMachineInstanceEntity> vms = null;

      if (hbrVms == null) {
         // TODO log/handle
         return vms;
      }

      vms = new ArrayList<>(hbrVms.length);
      for (VirtualMachineInstance hbrVm : hbrVms) {
         // A null element adds a null entry, because the single-object overload returns null for
         // it.
         vms.add(fromVmodl(hbrVm));
      }

      return vms;
   }

   public static VirtualMachineInstanceEntity fromVmodl(VirtualMachineInstance vmInstance) {

      if (vmInstance == null) {
         // TODO add logging
         return null;
      }

      List<String> configFiles = null;

      String[] hbrConfigFiles = vmInstance.getConfigFiles();
      if (hbrConfigFiles != null) {
         // Arrays.asList wraps the returned array without copying, so the list is fixed-size and
         // writes through to that array.
         configFiles = Arrays.asList(hbrConfigFiles);
      }

      DiskInstance[] hbrDisks = vmInstance.getDisks();
      // If getDisks returns null the entity receives a null disk list; otherwise it receives one
      // entry per disk.
      return new VirtualMachineInstanceEntity(vmInstance.getId(), configFiles, fromVmodl(hbrDisks));
   }

   public static List<DiskInstanceEntity> fromVmodl(DiskInstance[] hbrDisks) {
      List<DiskInstanceEntity> disks = null;

      if (hbrDisks == null) {
         // TODO log/handle
         return disks;
      }

      disks = new ArrayList<>(hbrDisks.length);
      for (DiskInstance hbrDisk : hbrDisks) {
         disks.add(fromVmodl(hbrDisk));
      }

      return disks;
   }

   public static DiskInstanceEntity fromVmodl(DiskInstance hbrDisk) {
      if (hbrDisk == null) {
         // TODO: log/handle
         return null;
      }

      // The assert runs only when assertions are enabled; with them off, a null id surfaces as a
      // NullPointerException when the id is dereferenced below.
      assert (hbrDisk.getId() != null);

      // Only host file path locations are handled here
      HostFilePathLocation location = (HostFilePathLocation) hbrDisk.getId().getLocation();

      // Any location that is not a HostFilePathLocation fails the cast above with
      // ClassCastException; otherwise the entity gets the disk id, the datastore UUID and the
      // path.
      return new DiskInstanceEntity(
            hbrDisk.getId().getId(),
            location.getHostDatastoreUUID(),
            location.getHostPathname());
   }

}
