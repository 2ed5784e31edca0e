/*
 * Stand-in for one of the replication server API's datastore faults: StorageFault,
 * a fault (exception) bean with the properties its callers read and set; serialises with Jackson.
 */
package com.vmware.vim.binding.hms.fault.datastore;

import com.vmware.vim.binding.hms.fault.HmsMethodFault;

public class StorageFault extends HmsMethodFault {
   private static final long serialVersionUID = 1L;

   private String datastoreUUID;
   private String datastorePath;
   private String datastoreMoId;

   public StorageFault() {
   }

   public StorageFault(String message, String datastoreUUID, String datastorePath, String datastoreMoId) {
      setOriginalMessage(message);
      setMessage(message);
      this.datastoreUUID = datastoreUUID;
      this.datastorePath = datastorePath;
      this.datastoreMoId = datastoreMoId;
   }

   public String getDatastoreUUID() {
      return datastoreUUID;
   }

   public void setDatastoreUUID(String datastoreUUID) {
      this.datastoreUUID = datastoreUUID;
   }

   public String getDatastorePath() {
      return datastorePath;
   }

   public void setDatastorePath(String datastorePath) {
      this.datastorePath = datastorePath;
   }

   public String getDatastoreMoId() {
      return datastoreMoId;
   }

   public void setDatastoreMoId(String datastoreMoId) {
      this.datastoreMoId = datastoreMoId;
   }
}
