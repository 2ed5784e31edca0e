/*
 * Stand-in for one of the replication server API's datastore faults: StorageNoCapableHost,
 * a fault (exception) bean with the properties its callers read and set; serialises with Jackson.
 */
package com.vmware.vim.binding.hms.fault.datastore;

public class StorageNoCapableHost extends StorageFault {
   private static final long serialVersionUID = 1L;

   public StorageNoCapableHost() {
   }

   public StorageNoCapableHost(String message, String datastoreUUID, String datastorePath, String datastoreMoId) {
      setOriginalMessage(message);
      setMessage(message);
      setDatastoreUUID(datastoreUUID);
      setDatastorePath(datastorePath);
      setDatastoreMoId(datastoreMoId);
   }
}
