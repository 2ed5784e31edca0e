/*
 * Holds, without persisting it, one VM instance's id together with its config file names and disk
 * instances, all fixed when the object is constructed.
 */
package com.vmware.hms.db.entities;

import java.util.List;

/**
 * Represents a particular instance of a VM with its config files and disks.
 */

public class VirtualMachineInstanceEntity {

   private String id;
   private List<String> configFiles;
   private List<DiskInstanceEntity> disks;

   /**
    * Stores the given list references as they are, so later changes to those lists show through
    * the getters.
    */
   public VirtualMachineInstanceEntity(String id, List<String> configFiles, List<DiskInstanceEntity> disks) {
      this.id = id;
      this.configFiles = configFiles;
      this.disks = disks;
   }

   public String getId() {
      return id;
   }

   public List<String> getConfigFiles() {
      return configFiles;
   }

   public List<DiskInstanceEntity> getDisks() {
      return disks;
   }

}
