/*
 * Stand-in for one of the replication server API's datastore faults: DatastoreNotFound,
 * a fault (exception) bean with the properties its callers read and set; serialises with Jackson.
 */
package com.vmware.vim.binding.hms.fault.datastore;

import com.vmware.vim.binding.hms.fault.HmsMethodFault;

public class DatastoreNotFound extends HmsMethodFault {
   private static final long serialVersionUID = 1L;

   private String datastoreMoId;

   public DatastoreNotFound() {
   }

   public DatastoreNotFound(String message, String datastoreMoId) {
      setOriginalMessage(message);
      setMessage(message);
      this.datastoreMoId = datastoreMoId;
   }

   public String getDatastoreMoId() {
      return datastoreMoId;
   }

   public void setDatastoreMoId(String datastoreMoId) {
      this.datastoreMoId = datastoreMoId;
   }
}
