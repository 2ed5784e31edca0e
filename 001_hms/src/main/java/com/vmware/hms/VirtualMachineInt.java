/*
 * Declares the internal view of an hms VirtualMachine: extra getters, implemented by
 * VirtualMachineImpl from its stored entity, for the config file location, disk lists and backing
 * vCenter VM.
 */
package com.vmware.hms;

import com.vmware.vim.binding.hms.DatastorePath;
import com.vmware.vim.binding.hms.Disk;
import com.vmware.vim.binding.hms.VirtualMachine;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.List;

public interface VirtualMachineInt extends VirtualMachine {
   // Get the config file location.
   public DatastorePath getConfigFileLocation();

   // Get the included disks list.
   public Disk[] getIncludedDisks();

   // Get the disk list.
   public List<Disk> getDisks();

   // Get the excluded disk list.
   public int[] getExcludedDisks();

   // Get the VM represented by this hms VM.
   public ManagedObjectReference getVm();
}
