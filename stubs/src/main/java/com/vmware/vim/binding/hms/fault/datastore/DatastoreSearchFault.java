/*
 * Stand-in for one of the replication server API's datastore faults: DatastoreSearchFault,
 * a fault (exception) bean with the properties its callers read and set; serialises with Jackson.
 */
package com.vmware.vim.binding.hms.fault.datastore;

import com.vmware.vim.binding.hms.fault.HmsMethodFault;

public class DatastoreSearchFault extends HmsMethodFault {
   private static final long serialVersionUID = 1L;

   private String path;

   public DatastoreSearchFault() {
   }

   public DatastoreSearchFault(String message, String path) {
      setOriginalMessage(message);
      setMessage(message);
      this.path = path;
   }

   public String getPath() {
      return path;
   }

   public void setPath(String path) {
      this.path = path;
   }
}
