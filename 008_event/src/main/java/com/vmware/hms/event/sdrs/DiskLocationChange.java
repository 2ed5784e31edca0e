/*
 * Plain value object describing where one replicated disk moves: the new datastore by MOID and
 * location, the new disk name and the device key. VmLocationChange holds a list of these and
 * MoveGroupEvent a list of those, so one event can describe many disk moves.
 */
package com.vmware.hms.event.sdrs;

import com.fasterxml.jackson.annotation.JsonTypeName;

@JsonTypeName("DiskLocationChange")
public class DiskLocationChange {
   private String replicatedDiskId;
   private String newDatastoreMoId;
   private String newDatastoreLocation;
   private String newDiskName;
   private int deviceKey;

   public DiskLocationChange() {
      // Lint
   }

   /**
    * The parameter order differs from the field order: deviceKey comes before the disk name, and
    * the disk name is stored as newDiskName.
    */
   public DiskLocationChange(String replicatedDiskId, String newDatastoreMoId,
         String newDatastoreLocation, int deviceKey, String diskName) {
      super();
      this.replicatedDiskId = replicatedDiskId;
      this.newDatastoreLocation = newDatastoreLocation;
      this.newDatastoreMoId = newDatastoreMoId;
      this.deviceKey = deviceKey;
      this.newDiskName = diskName;
   }

   public String getNewDatastoreMoId() {
      return newDatastoreMoId;
   }

   public String getNewDatastoreLocation() {
      return newDatastoreLocation;
   }

   public String getReplicatedDiskId() {
      return replicatedDiskId;
   }

   public String getNewDiskName() {
      return newDiskName;
   }

   public int getDeviceKey() {
      return deviceKey;
   }

   @Override
   public String toString() {
      // Starts with a newline so that each entry begins on its own line when VmLocationChange
      // prints its disk list.
      return "\nDiskLocationChange {"
             + "\nDisk Replication ID: " + replicatedDiskId
             + "\nNew Datastore Location: " + newDatastoreLocation
             + "\nNew Datastore MO ID: " + newDatastoreMoId
             + "\nNew Disk Name: " + newDiskName
             + "\nDevice Key: " + deviceKey
             + "\n}";
   }
}
