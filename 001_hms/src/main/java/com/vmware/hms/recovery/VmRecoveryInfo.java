/*
 * Holds the details used to recover one VM: its name, the datastore MoId and path of its config
 * files, and its virtual hardware version. All are set once in the constructor and have no
 * setters, so an instance never changes after it is built.
 */
package com.vmware.hms.recovery;

public class VmRecoveryInfo {

   private String name;

   private String configFilesPathDatastoreMoId;

   private String configFilesPath;

   private String virtualHardwareVersion;

   /**
    * Values are stored as given, with no null or format checks.
    */
   public VmRecoveryInfo(String name, String configFilesPathDatastoreMoId,
         String configFilesPath, String virtualHardwareVersion) {
      this.name = name;
      this.configFilesPathDatastoreMoId = configFilesPathDatastoreMoId;
      this.configFilesPath = configFilesPath;
      this.virtualHardwareVersion = virtualHardwareVersion;
   }

   public String getName() {
      return name;
   }

   public String getConfigFilesPathDatastoreMoId() {
      return configFilesPathDatastoreMoId;
   }

   public String getConfigFilesPath() {
      return configFilesPath;
   }

   public String getVirtualHardwareVersion() {
      return virtualHardwareVersion;
   }

}
