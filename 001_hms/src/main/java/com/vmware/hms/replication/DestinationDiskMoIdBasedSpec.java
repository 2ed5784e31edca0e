/*
 * Immutable holder for the settings of one destination disk, with the datastore given by managed
 * object id. The constructor stores nine values and the class exposes only getters.
 */
package com.vmware.hms.replication;

public class DestinationDiskMoIdBasedSpec {
   private final int deviceKey;
   private final String replicatedDiskId;
   private final String datastoreMoid;
   private final String path;
   private final String diskFileName;
   /**
    * Boxed, so it can be null; isNativeSnapshotSupported returns it unchanged, and unboxing a null
    * in a condition throws NullPointerException.
    */
   private final Boolean nativeSnapshotSupported;
   private final String contentId;
   private final String allocationType;
   /**
    * Boxed like nativeSnapshotSupported, so null is possible, whereas deviceKey is a primitive int
    * and always holds a value.
    */
   private final Long capacity;

   public DestinationDiskMoIdBasedSpec(
        int deviceKey, String replicatedDiskId, String datastoreMoid, String path,
        String diskFileName, Boolean nativeSnapshotSupported, String contentId, String allocationType,
        Long capacity) {
    this.deviceKey = deviceKey;
    this.replicatedDiskId = replicatedDiskId;
    this.datastoreMoid = datastoreMoid;
    this.path = path;
    this.diskFileName = diskFileName;
    this.nativeSnapshotSupported = nativeSnapshotSupported;
    this.contentId = contentId;
    this.allocationType = allocationType;
    this.capacity = capacity;
   }

   /**
    * The vim device key
    */
   public int getDeviceKey() {
      return deviceKey;
   }

   public String getReplicatedDiskId() {
      return replicatedDiskId;
   }

   public String getDatastoreMoid() {
      return datastoreMoid;
   }

   public String getPath() {
      return path;
   }

   public String getDiskFileName() {
      return diskFileName;
   }

   public Boolean isNativeSnapshotSupported() {
      return nativeSnapshotSupported;
   }

   public String getContentId() {
      return contentId;
   }

   public String getAllocationType() {
      return allocationType;
   }

   public Long getCapacity() {
      return capacity;
   }
}
