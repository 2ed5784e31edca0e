/*
 * Records whether a folder exists, plus a map from disk file name to capacity in KB. addDisk and
 * addAll put entries into the map, and a repeated name keeps the last capacity. getDiskCapacity
 * throws IllegalStateException for a name that is not present.
 */
package com.vmware.hms.replication;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class DisksInfo {

   private final boolean folderExists;
   private final Map<String, Long> contents = new HashMap<String, Long>();

   public DisksInfo(boolean folderExists) {
      super();
      this.folderExists = folderExists;
   }

   public boolean isFolderExists() {
      return folderExists;
   }

   /**
    * Copies only the other object's disks, not its folderExists flag.
    */
   public void addAll(DisksInfo another) {
      for (Map.Entry<String, Long> item : another.contents.entrySet()) {
         this.contents.put(item.getKey(), item.getValue());
      }
   }

   public Set<String> getAllDiskNames() {
      // Returns the map's live key set, so later additions show through it and removing a name
      // from it deletes that disk.
      return contents.keySet();
   }

   /**
    * Add disk to contents hash map
    */
   public void addDisk(String fileName, Long capacityKb) {
      // A null capacity is stored as given; containsDisk then reports true and getDiskCapacity
      // returns null.
      contents.put(fileName, capacityKb);
   }

   /**
    * Check if disk with the given filename was found in datastore folder
    *
    * @return
    *       true - if contents has diskFileName key
    */
   public boolean containsDisk(String diskFileName) {
      return contents.containsKey(diskFileName);
   }

   /**
    * Get disk capacity by the key found in contents hash map
    *
    * @throws IllegalStateException if hash map does not contain key requested
    *
    * @return
    *       disk capacity in Kb
    */
   public Long getDiskCapacity(String key) {
      if (!containsDisk(key)) {
         throw new IllegalStateException(key + " missing!");
      }
      return contents.get(key);
   }
}
