/* Stand-in for the storage-policy service's generated API: ServerObjectRef, written from its uses in this project. */
package com.vmware.vim.binding.pbm;

public class ServerObjectRef {
   public String key;
   public String objectType;
   public String serverUuid;

   public ServerObjectRef() {
   }

   public ServerObjectRef(String objectType, String key, String serverUuid) {
      this.objectType = objectType;
      this.key = key;
      this.serverUuid = serverUuid;
   }

   public String getKey() {
      return key;
   }
   public void setKey(String key) {
      this.key = key;
   }
   public String getObjectType() {
      return objectType;
   }
   public void setObjectType(String objectType) {
      this.objectType = objectType;
   }
   public String getServerUuid() {
      return serverUuid;
   }
   public void setServerUuid(String serverUuid) {
      this.serverUuid = serverUuid;
   }

   public static enum ObjectType {
      datastore, virtualDiskId, virtualMachine, vsanObjectId;
   }
}
