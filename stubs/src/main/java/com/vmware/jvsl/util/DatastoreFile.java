/* Stand-in for the helper library's address of a file for the datastore HTTP file access: the file
 * path inside the datastore, the datacenter's inventory path and the datastore name. */
package com.vmware.jvsl.util;

public class DatastoreFile {

   private final String filePath;
   private final String datacenterPath;
   private final String datastoreName;

   public DatastoreFile(String filePath, String datacenterPath, String datastoreName) {
      this.filePath = filePath;
      this.datacenterPath = datacenterPath;
      this.datastoreName = datastoreName;
   }

   public String getFilePath() {
      return filePath;
   }

   public String getDatacenterPath() {
      return datacenterPath;
   }

   public String getDatastoreName() {
      return datastoreName;
   }

   @Override
   public String toString() {
      return "[" + datastoreName + "] " + filePath + " (" + datacenterPath + ")";
   }
}
